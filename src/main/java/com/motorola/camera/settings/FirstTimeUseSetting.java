/*
 * Stores the first-time-use flag as a persisted boolean, supports the shared boolean value list
 * and takes its default from a boolean resource.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Datastore for first time use.
 */
public class FirstTimeUseSetting extends Setting<Boolean> {

    public FirstTimeUseSetting() {
        super(AppSettings.SETTING.FIRST_TIME_USE);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        // The default is read from resources on each call.
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_first_time_use_default);
    }

    @Override
    public void setValue(Boolean value){
        super.setValue(value);
    }
}
