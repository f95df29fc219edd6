/*
 * Reports the camera's recommended multishot mode as a string setting, read from
 * "recommended-multishot-mode" on each camera read; the behavior overrides only performRead, and
 * the public PARAM_MODE constants name the mode strings "0" to "3".
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class RecMultiShotModeSetting extends Setting<String> {

    private static final String PARAM_REC_MULTISHOT_MODE = "recommended-multishot-mode";
    public static final String PARAM_MODE_0 = "0";
    public static final String PARAM_MODE_1 = "1";
    public static final String PARAM_MODE_2 = "2";
    public static final String PARAM_MODE_3 = "3";

    public RecMultiShotModeSetting() {
        super(AppSettings.SETTING.REC_MULTI_SHOT_MODE);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int oldVal) {
                String mode = parameters.get(PARAM_REC_MULTISHOT_MODE);
                // A missing key yields null from Camera.Parameters.get, so the default "0" is
                // stored instead.
                if (mode == null) {
                    setValueWithoutBehavior(getDefaultValue());
                } else {
                    setValueWithoutBehavior(mode);
                }
            }
        });
    }

    @Override
    public String getDefaultValue() {
        return PARAM_MODE_0;
    }

}
