/*
 * Boolean setting stored under AppSettings.SETTING.FIRST_TIME_OPTION_PERMISSION. It is persisted
 * by PersistBooleanBehavior and limited to sBooleanArray, with a default read from a resource.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class FirstTimeOptionPermissionSetting extends Setting<Boolean> {

    /**
     * Constructor
     */
    public FirstTimeOptionPermissionSetting() {
        super(AppSettings.SETTING.FIRST_TIME_OPTION_PERMISSION);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean getDefaultValue() {
        // Read from a boolean resource on every call through the CameraApp singleton.
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_first_time_option_permission_default);
    }

    @Override
    public void setValue(Boolean newValue) {
        // Forwards unchanged to the base class; the override adds no handling of its own.
        super.setValue(newValue);
    }
}
