/*
 * Registers the switch under its SETTING key, limits it to the shared on/off pair, stores it as a
 * string and defaults it to on.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * Persisted "on"/"off" switch that lets the app raise the screen brightness while the camera
 * runs.
 */
public class BrightnessAllowedSetting extends Setting<String> {

    public BrightnessAllowedSetting() {
        super(AppSettings.SETTING.BRIGHTNESS_ALLOWED);
        setSupportedValues(sOnOffArray);
        setAllowedValues(sOnOffArray);
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public String getDefaultValue() {
        return PARAM_ON_VALUE;
    }
}
