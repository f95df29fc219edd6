/*
 * Opens the settings list from the top bar, taps the shutter sound row, and checks that the
 * setting reads false both in the preferences and in AppSettings. The helpers are package-level
 * because SettingsListTest also uses them. openSettings finds the SETTING_LIST icon by its index
 * in mSettingTypes. rowPosition scans the list adapter for the SettingsListElement of a setting
 * and sums the list's translation, its view-matrix offset and the row's translation.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.SettingTopBarTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.settings.SettingsListElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Change a setting from the settings list opened from the top bar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void topBarOpensSettingsListAndTappingShutterSoundTurnsItOffForGood() {
        PhoneSession phone = PhoneSession.start();
        GlTouch.runUntil(phone, States.IDLE);

        openSettings(phone);
        // The state is checked right after the tap, with no wait.
        assertEquals(States.SETTINGS_OPENED, phone.state());
        ScrollableListTexture list = GlTouch.field(GlTouch.component(phone, TextureManager.DrawOrder.SETTINGS),
                "mSettingsListTexture");
        tapRow(phone, list, AppSettings.SETTING.SHUTTER_TONE);

        // The preference default is true, so a key that was never written fails this assertion.
        assertFalse(CameraApp.getInstance().getPreferences()
                .getBoolean("com.motorola.camera.settings.ShutterToneSetting", true));
        // The in-memory setting is checked too, so the store and the live value must both have
        // changed.
        assertEquals(false, CameraApp.getInstance().getSettings().get(AppSettings.SETTING.SHUTTER_TONE).getValue());
    }

    /** Taps the settings-list icon of the top bar. */
    static void openSettings(PhoneSession phone) {
        SettingTopBar bar = GlTouch.component(phone, TextureManager.DrawOrder.SETTING_CONTROLS);
        AppSettings.SETTING[] types = GlTouch.field(bar, "mSettingTypes");
        // If SETTING_LIST is not in the bar, indexOf gives -1.
        int index = Arrays.asList(types).indexOf(AppSettings.SETTING.SETTING_LIST);
        SettingTopBarTexture texture = GlTouch.field(bar, "mTexture");
        Vector3F barPos = texture.getPostTranslation();
        Vector3F iconPos = texture.getItemTexture(index).getPostTranslation();
        // Unlike the pro button tap in ProModeJobTest, this tap adds the icon's own y.
        GlTouch.tap(phone, barPos.x + iconPos.x, barPos.y + iconPos.y);
    }

    /** Taps the row of the setting where the list shows it now. */
    static void tapRow(PhoneSession phone, ScrollableListTexture list, AppSettings.SETTING setting) {
        Vector3F row = rowPosition(list, setting);
        GlTouch.tap(phone, row.x, row.y);
    }

    /** The world position of the row's centre, as scrolled. */
    static Vector3F rowPosition(ScrollableListTexture list, AppSettings.SETTING setting) {
        for (Texture t : list.getAdapter()) {
            if (t instanceof SettingsListElement && ((SettingsListElement) t).getSetting() == setting) {
                Vector3F p = list.getPostTranslation();
                // The view-matrix offset carries the scroll, so a row moved by a drag is still hit
                // where it is drawn.
                p.add(list.getViewMatrixOffset());
                p.add(t.getPostTranslation());
                return p;
            }
        }
        // A missing setting fails the test here instead of tapping an empty spot.
        throw new AssertionError(setting + " is not in the settings list");
    }
}
