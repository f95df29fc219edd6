/*
 * Drives the settings list through SettingsListUi on a started PhoneSession and checks that
 * switching the tap-anywhere row on reaches both the stored preference and the live setting, with
 * the FSM staying in the settings-opened state.
 */
package com.motorola.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The user opens the settings list from the top bar and switches "tap anywhere" on; the choice is
 * stored in the app's preferences for the next launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsListPersistTest {

    @Test
    public void tapAnywhereSwitchedOnInSettingsListIsStored() {
        PhoneSession phone = PhoneSession.start();
        SharedPreferences prefs = CameraApp.getInstance().getPreferences();
        // The default passed is false, so this holds whether the key is stored false or absent,
        // and a later true can only come from the tap.
        assertFalse(prefs.getBoolean(TapAnywhereSetting.TAP_ANYWHERE_PREF, false));

        SettingsListUi.open(phone);
        SettingsListUi.tapSetting(phone, AppSettings.SETTING.TAP_ANYWHERE);

        assertTrue(prefs.getBoolean(TapAnywhereSetting.TAP_ANYWHERE_PREF, false));
        // The preference shows the choice was stored; the setting object shows the running app
        // took it as well.
        assertEquals(Boolean.TRUE,
                CameraApp.getInstance().getSettings().get(AppSettings.SETTING.TAP_ANYWHERE).getValue());
        assertEquals(States.SETTINGS_OPENED, phone.state());
    }
}
