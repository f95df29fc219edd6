package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class TapAnywhereSetting extends Setting<Boolean> {

    public static final String TAP_ANYWHERE_PREF = "com.motorola.camera.settings.TapAnywhereSetting";

    /**
     * A String indicating that the capture function was set to tap anywhere.
     */
    public static final String TAP_ANYWHERE_VALUE = "tap_anywhere";

    /**
     * A String indicating that the capture function was set to the shutter button.
     */
    public static final String SHUTTER_BUTTON_VALUE = "shutter_button";

    /**
     * Preference/value to migrate
     */
    public static final String CAPTURE_ACTION_PREF = "com.motorola.camera.settings.CaptureActionSetting";

    /**
     * Default constructor
     */
    public TapAnywhereSetting() {
        super(SETTING.TAP_ANYWHERE);

        setSupportedValues(sBooleanArray);
        setAllowedValues(sBooleanArray);
        setPersistBehavior(new PersistBooleanBehavior());
    }

    @Override
    public Boolean getDefaultValue() {
        SharedPreferences pref = CameraApp.getInstance().getPreferences();
        // Migration from the older capture-action preference: yields true only while no
        // tap-anywhere value has been persisted and the old value equals TAP_ANYWHERE_VALUE.
        if (pref.contains(CAPTURE_ACTION_PREF) && !pref.contains(TAP_ANYWHERE_PREF)
                && TAP_ANYWHERE_VALUE.equals(pref.getString(CAPTURE_ACTION_PREF, SHUTTER_BUTTON_VALUE))) {
            // the old capture-action persist value selected tap anywhere
            return true;
        }

        // fallback result is no persist or persist value should be overridden
        return CameraApp.getInstance().getResources().getBoolean(R.bool.pref_camera_tap_anywhere_default);
    }

    /**
     * Report whether Tap Anywhere is enabled
     *
     * @return true, if tap anywhere is set for capture
     */
    public boolean isTapAnywhere() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        // Reads the value through AppSettings rather than this instance, and reports false when
        // settings are not yet available.
        return settings == null ? false : (Boolean) settings.get(SETTING.TAP_ANYWHERE).getValue();
    }

}
