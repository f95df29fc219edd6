/*
 * With no Lens app present, it checks that the LENS_SWITCH button texture is hidden, that the
 * Google Lens setting has no allowed values, and that a tap at the button's place starts no
 * activity. It then opens settings through SettingsJobTest.openSettings and checks that no row of
 * the settings list is bound to GOOGLE_LENS.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Lens from its button; on this phone Lens is not installed. */
@RunWith(RobolectricTestRunner.class)
public class LensButtonJobTest {

    @Test
    public void withoutLensTheButtonStaysHiddenAndTheSettingIsNotOffered() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);

        LensSwitch lens = GlTouch.component(phone, TextureManager.DrawOrder.LENS_SWITCH);
        assertFalse("Lens button shown", GlTouch.<Texture>field(lens, "mButtonTexture").isVisible());
        assertEquals(0, CameraApp.getInstance().getSettings().getGoogleLensSetting().getAllowedSupportedValues().size());
        // A tap where the button would be starts nothing.
        GlTouch.tap(phone, lens.getPosition().x, lens.getPosition().y);
        assertNull(shadowOf(phone.activity).getNextStartedActivity());

        // GlTouch.runUntil asserts, so a tap that took the camera away from the viewfinder fails
        // the test here.
        GlTouch.runUntil(phone, States.IDLE);
        SettingsJobTest.openSettings(phone);
        assertEquals(States.SETTINGS_OPENED, phone.state());
        ScrollableListTexture list = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.SETTINGS),
                "mSettingsListTexture");
        for (Texture row : list.getAdapter()) {
            // Every row is cast to SettingsListElement, so a row of any other type would throw
            // here.
            assertFalse("Lens row in settings",
                    ((SettingsListElement) row).getSetting() == AppSettings.SETTING.GOOGLE_LENS);
        }
    }
}
