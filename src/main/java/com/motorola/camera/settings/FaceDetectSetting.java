/*
 * Registers face detection under its SETTING key, limits it to the shared on/off pair, stores it
 * as a string and defaults it to on.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistStringBehavior;

/**
 * Persisted "on"/"off" switch for face detection.
 */
public class FaceDetectSetting extends Setting<String> {

    public FaceDetectSetting() {
        super(AppSettings.SETTING.FACE_DETECT);
        setSupportedValues(sOnOffArray);
        setAllowedValues(sOnOffArray);
        setPersistBehavior(new PersistStringBehavior());
    }

    @Override
    public String getDefaultValue() {
        return PARAM_ON_VALUE;
    }
}
