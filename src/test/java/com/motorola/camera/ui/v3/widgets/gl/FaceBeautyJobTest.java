/*
 * Switches to the other camera, opens face beauty from the top bar, picks the second row of its
 * choice list, and taps the beauty slider bar near its left end. Every target is found through
 * private fields of GL components. Each tap adds the parent texture's post-translation to the
 * child's, because child translations are relative to the parent. The result is read from the
 * camera's "mot-beauty-level" parameter.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SettingTopBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** On the front camera, manual face beauty shows a bar whose level a tap sets. */
@RunWith(RobolectricTestRunner.class)
public class FaceBeautyJobTest {

    @Test
    public void aTapOnTheBeautyBarSetsTheLevel() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);
        // Sixty frames and then the IDLE wait give the camera switch time to complete before the
        // top bar is read.
        phone.tap(CameraSwitch.class);
        phone.run(60);
        GlTouch.runUntil(phone, States.IDLE);

        // Top bar: beauty opens its list; its second row is manual.
        SettingTopBar bar = GlTouch.component(phone, TextureManager.DrawOrder.SETTING_CONTROLS);
        int beauty = Arrays.asList(GlTouch.<AppSettings.SETTING[]>field(bar, "mSettingTypes"))
                .indexOf(AppSettings.SETTING.FACE_BEAUTY);
        SettingTopBarTexture barTexture = GlTouch.field(bar, "mTexture");
        // Only the item's x is offset; the tap uses the bar's own y.
        GlTouch.tap(phone, barTexture.getPostTranslation().x
                + barTexture.getItemTexture(beauty).getPostTranslation().x, barTexture.getPostTranslation().y);
        ListTexture choices = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.TOPBAR_CONTROLS),
                "mControlsList");
        // Adapter index 1 is the second row of the list held by the TOPBAR_CONTROLS component.
        Texture manual = choices.getAdapter().get(1);
        GlTouch.tap(phone, choices.getPostTranslation().x + manual.getPostTranslation().x,
                choices.getPostTranslation().y + manual.getPostTranslation().y);
        GlTouch.runUntil(phone, States.IDLE);

        // A tap near the left end of the bar, away from its knob in the middle, sets the lowest level.
        Texture sliderBar = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.BEAUTY_SLIDERBAR),
                "mTexture");
        assertTrue(sliderBar.isVisible());
        Texture slider = GlTouch.field(sliderBar, "mSliderTexture");
        Texture track = GlTouch.field(slider, "mBackgroundSlider");
        // A point 0.45 of the track's scaled width left of the slider centre lies just inside its
        // left end; a 400-wide track puts the tap 180 left of centre, 20 from the end.
        GlTouch.tap(phone, sliderBar.getPostTranslation().x + slider.getPostTranslation().x
                - 0.45f * track.getScaledWidth(), sliderBar.getPostTranslation().y + slider.getPostTranslation().y);
        phone.run(30);

        // The level is checked on the camera's parameters rather than on the slider itself.
        assertEquals("1", CameraHandlerThread.getCameraData().mCamera.getParameters().get("mot-beauty-level"));
    }
}
