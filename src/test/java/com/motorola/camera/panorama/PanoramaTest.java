/*
 * Walks the whole panorama flow on a started session. It opens the mode menu from the slider's
 * menu button, taps the panorama cell, presses and releases volume down to start the sweep, and
 * lets 300 frames run while preview frames are stitched. The result is checked in MediaStore and
 * on disk: exactly one image row of type image/jpeg whose file begins with the JPEG start marker
 * and carries panorama XMP with an equirectangular projection. The UI items are reached by
 * reflection on private fields of the slider and menu textures.
 */
package com.motorola.camera.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.ModeMenuComponent;
import com.motorola.camera.ui.v3.widgets.gl.ModeSliderComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The user picks panorama in the mode menu, sweeps, and gets a panorama JPEG (360 XMP) with its MediaStore row. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

    @Test
    public void panoramaSweepSavesPanoramaJpegWithMediaStoreRow() throws Exception {
        // The user has seen the panorama help before.
        CameraApp.getInstance().getSettings().getFirstTimePanoramaUseSetting().setValue(false);
        PhoneSession phone = PhoneSession.start();

        // Mode slider: the menu button opens the mode menu; its panorama cell switches the mode.
        ModesSliderTexture slider = ReflectionHelpers.getField(GlTouch.component(phone, ModeSliderComponent.class),
                "mTexture");
        // The menu button is a texture inside the slider's list, so GlTouch solves its point
        // through that list; the tap must leave the machine in MODE_UI.
        GlTouch.tap(phone, slider.getSlider(), (Texture) ReflectionHelpers.getField(slider, "mMenuBtn"));
        assertEquals(States.MODE_UI, phone.state());
        Object menu = ReflectionHelpers.getField(GlTouch.component(phone, ModeMenuComponent.class), "mMenuTex");
        // Menu cells are cached by mode id; the panorama cell is drawn in the mMenuPhoto list,
        // which the tap is solved against.
        Map<Integer, Texture> cells = ReflectionHelpers.getField(menu, "mModesItemCache");
        GlTouch.tap(phone, (ListTexture) ReflectionHelpers.getField(menu, "mMenuPhoto"),
                cells.get(ModeSetting.MODE_PANORAMA));
        // GlTouch.tap already ran 30 frames; 30 more let the mode switch settle back in IDLE.
        phone.run(30);
        assertEquals(States.IDLE, phone.state());
        assertEquals(ModeSetting.MODE_PANORAMA, (int) CameraApp.getInstance().getSettings().getModeSetting().getValue());

        // The shutter key starts the sweep; the camera's preview frames are stitched until the sweep is full.
        phone.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Both key events go straight to the activity's handlers, down before up, without passing
        // through a view.
        phone.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Long enough for the sweep to fill and the save to finish, after which the machine must
        // be in IDLE again.
        phone.run(300);
        assertEquals(States.IDLE, phone.state());

        try (Cursor c = CameraApp.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            // Exactly one image row, so the flow saved the panorama and no other picture.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("image/jpeg", c.getString(1));
            File jpeg = new File(c.getString(0));
            byte[] bytes = Files.readAllBytes(jpeg.toPath());
            // Masking with 0xff compares the bytes as unsigned; 0xFF 0xD8 is the JPEG
            // start-of-image marker.
            assertTrue(jpeg + " is a JPEG", (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
            // ISO-8859-1 maps every byte to one character, so the binary file decodes without loss
            // and the embedded XMP text can be searched.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            assertTrue("360 panorama XMP", text.contains("http://ns.google.com/photos/1.0/panorama/")
                    && text.contains("equirectangular"));
        }
    }
}
