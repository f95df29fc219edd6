/*
 * Keeps a boolean across launches through PersistBooleanBehavior, limited to the shared boolean
 * choices. Its default is read from a boolean resource on every call, so each build's resources
 * decide the starting state.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Persisted flag, true until the panorama help has been shown.
 */
public class FirstTimePanoramaUseSetting extends Setting<Boolean> {

    public FirstTimePanoramaUseSetting() {
        super(AppSettings.SETTING.FIRST_TIME_PANORAMA_USE);
        setPersistBehavior(new PersistBooleanBehavior());
        setSupportedValues(sBooleanArray);
    }

    @Override
    public Boolean getDefaultValue() {
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_first_time_panorama_use_default);
    }
}
