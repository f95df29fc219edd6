/*
 * Mirrors the camera's "recording-hint" parameter in a boolean, in both directions. A read turns
 * the parameter string into a boolean, and a write passes the value through setRecordingHint. The
 * default is false, and nothing is persisted.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Tells the camera whether video recording is about to start ("recording-hint"). Not persisted:
 * it is set on for video and off again at init.
 */
public class RecordingHintSetting extends Setting<Boolean> {

    private static final String PARAM_KEY = "recording-hint";

    public RecordingHintSetting() {
        super(AppSettings.SETTING.RECORDING_HINT);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // A camera that does not report the hint keeps the current value.
                String hint = parameters.get(PARAM_KEY);
                if (hint != null) {
                    // Only a string equal to PARAM_TRUE_VALUE gives true; any other reported text
                    // gives false.
                    setValueWithoutBehavior(PARAM_TRUE_VALUE.equals(hint));
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // A null value leaves the camera's parameter as it is and avoids unboxing null.
                if (getValue() != null) {
                    parameters.setRecordingHint(getValue());
                }
            }
        });
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }
}
