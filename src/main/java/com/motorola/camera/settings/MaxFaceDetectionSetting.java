/*
 * Copies the camera's face detection limit into an in-memory integer each time the camera
 * parameters are read. There is no write step, so the value only ever flows from the camera to the
 * app and is never persisted.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Read-only number of faces the camera can detect at once. 0 means face detection is not
 * supported.
 */
public class MaxFaceDetectionSetting extends Setting<Integer> {

    public MaxFaceDetectionSetting() {
        super(AppSettings.SETTING.MAX_FACE_DETECTION);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // A camera that does not report the count gives 0.
                setValueWithoutBehavior(parameters.getMaxNumDetectedFaces());
            }
        });
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
