/*
 * Repeats PanoramaTest's mode setup, then takes two panoramas back to back, each given 300 frames.
 * The first is started from the volume key and the second from a tap on the ShutterButton
 * component. The test passes only if the machine ends in IDLE and the image MediaStore table holds
 * two rows, so the second sweep must both start after the first save and save in turn.
 */
package com.motorola.camera.panorama;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.ModeMenuComponent;
import com.motorola.camera.ui.v3.widgets.gl.ModeSliderComponent;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Two panoramas in a row, the shutter tone on (the default): the second sweep starts and saves too. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTwiceTest {

    @Test
    public void secondPanoramaSavesAfterTheFirst() {
        CameraApp.getInstance().getSettings().getFirstTimePanoramaUseSetting().setValue(false);
        PhoneSession phone = PhoneSession.start();
        ModesSliderTexture slider = ReflectionHelpers.getField(GlTouch.component(phone, ModeSliderComponent.class),
                "mTexture");
        // Opens the mode menu; unlike PanoramaTest, the MODE_UI state is not checked here.
        GlTouch.tap(phone, slider.getSlider(), (Texture) ReflectionHelpers.getField(slider, "mMenuBtn"));
        Object menu = ReflectionHelpers.getField(GlTouch.component(phone, ModeMenuComponent.class), "mMenuTex");
        Map<Integer, Texture> cells = ReflectionHelpers.getField(menu, "mModesItemCache");
        // Picks the panorama cell from the cache by mode id and taps it inside the mMenuPhoto
        // list.
        GlTouch.tap(phone, (ListTexture) ReflectionHelpers.getField(menu, "mMenuPhoto"),
                cells.get(ModeSetting.MODE_PANORAMA));
        phone.run(30);
        assertEquals(States.IDLE, phone.state());

        // The first sweep, from the volume key, is saved; the second starts from the shutter button.
        phone.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        phone.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        phone.run(300);
        // The machine must be back in IDLE after the first save before the second sweep is
        // started.
        assertEquals(States.IDLE, phone.state());
        phone.tap(ShutterButton.class);
        phone.run(300);

        assertEquals(States.IDLE, phone.state());
        // A null projection asks for every column; only the row count is used.
        try (Cursor c = CameraApp.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Two rows, one per sweep.
            assertEquals(2, c.getCount());
        }
    }
}
