/*
 * Sends the capture rotation to the camera through a write-only parameter behavior. Nothing is
 * persisted, and the value starts at 0.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Clockwise rotation in degrees (0, 90, 180 or 270) of the picture to capture, written to the
 * camera's "rotation" parameter. The camera has no getter for it, so it is never read back.
 */
public class RotationSetting extends Setting<Integer> {

    public RotationSetting() {
        super(AppSettings.SETTING.ROTATION);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // Skipped when null, since unboxing null would throw. setRotation itself throws
                // IllegalArgumentException for angles other than 0, 90, 180 or 270.
                if (getValue() != null) {
                    parameters.setRotation(getValue());
                }
            }
        });
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
