/*
 * Copies the camera's horizontal view angle into a Float each time parameters are read. There is
 * no write step, so the value only flows from camera to app. Until a read finds the key, it stays
 * at 0.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Read-only horizontal view angle of the camera, in degrees.
 */
public class HorizViewAngleSetting extends Setting<Float> {

    private static final String PARAM_KEY = "horizontal-view-angle";

    public HorizViewAngleSetting() {
        super(AppSettings.SETTING.HORIZ_VIEW_ANGLE);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // getHorizontalViewAngle parses the parameter and throws when it is absent, so a
                // camera that does not report it keeps the current value.
                if (parameters.get(PARAM_KEY) != null) {
                    setValueWithoutBehavior(parameters.getHorizontalViewAngle());
                }
            }
        });
    }

    @Override
    public Float getDefaultValue() {
        // 0 marks an angle the camera has not reported yet.
        return 0f;
    }
}
