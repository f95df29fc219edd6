/*
 * Stores an on/off string with PersistStringBehavior. Supported and allowed values are both the
 * on/off list. The default maps a boolean resource to the on or off string, so the resource alone
 * sets the starting state.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * Persisted "on"/"off" switch that sends the vision framework configuration to background
 * processing.
 */
public class VfwConfigSetting extends Setting<String> {

    public VfwConfigSetting() {
        super(AppSettings.SETTING.VFW_CONFIG);
        setSupportedValues(sOnOffArray);
        setAllowedValues(sOnOffArray);
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public String getDefaultValue() {
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_vfw_config_default) ? PARAM_ON_VALUE : PARAM_OFF_VALUE;
    }
}
