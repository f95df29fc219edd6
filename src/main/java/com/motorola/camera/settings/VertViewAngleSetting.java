/*
 * Copies the camera's vertical view angle into a Float each time parameters are read. There is no
 * write step, so the value only flows from camera to app. Until a read finds the key, it stays at
 * 0.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Read-only vertical view angle of the camera, in degrees.
 */
public class VertViewAngleSetting extends Setting<Float> {

    private static final String PARAM_KEY = "vertical-view-angle";

    public VertViewAngleSetting() {
        super(AppSettings.SETTING.VERT_VIEW_ANGLE);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // getVerticalViewAngle parses the parameter and throws when it is absent, so a
                // camera that does not report it keeps the current value.
                if (parameters.get(PARAM_KEY) != null) {
                    setValueWithoutBehavior(parameters.getVerticalViewAngle());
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
