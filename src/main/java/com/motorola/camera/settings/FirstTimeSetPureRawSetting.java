/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_TIME_SET_PURE_RAW. It is persisted by
 * PersistBooleanBehavior and limited to sBooleanArray, and its default is a boolean resource.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstTimeSetPureRawSetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstTimeSetPureRawSetting() {
        super(AppSettings.SETTING.FIRST_TIME_SET_PURE_RAW);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Read through the CameraApp singleton on every call, so resource overlays can change the
        // starting value.
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_first_time_set_pure_raw_default);
    }
}
