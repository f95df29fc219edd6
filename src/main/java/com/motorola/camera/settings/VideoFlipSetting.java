/*
 * Mirrors the camera's video flip parameter as a string. Initial setup fills the supported values
 * from the list under the flip-mode values key. Each read copies the current flip parameter into
 * the value without running behaviors. Each write sends the value back only when it is non-null.
 * With a null default, nothing is written until a value is read or chosen.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class VideoFlipSetting extends Setting<String> {

    public static final String PARAM_HORZ_VALUE = "flip-h";
    public static final String PARAM_VERT_VALUE = "flip-vh";
    public static final String PARAM_VH_VALUE = "flip-vh";

    private static final String PARAM_KEY = "video-flip";
    private static final String PARAM_VALUES_KEY = "flip-mode-values";

    public VideoFlipSetting() {
        super(AppSettings.SETTING.VIDEO_FLIP);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters p, int cameraId) {
                super.performInitialSetup(p, cameraId);
                setSupportedValues(parseParameters(p, PARAM_VALUES_KEY));
            }

            @Override
            protected void performRead(Camera.Parameters p, int cameraId) {
                // Parameters.get returns null for an absent key, which leaves the value null and
                // makes later writes skip the parameter.
                setValueWithoutBehavior(p.get(PARAM_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters p, int cameraId) {
                if (getValue() != null) {
                    p.set(PARAM_KEY, getValue());
                }
            }
        });
    }

    /**
     * Checks the supported list, not the allowed list.
     */
    public boolean supports(String value) {
        return getSupportedValues().contains(value);
    }

    @Override
    public String getDefaultValue() {
        return null;
    }
}
