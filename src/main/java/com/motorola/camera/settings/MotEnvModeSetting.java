/*
 * Mirrors the environment event mode camera parameter. Each read copies the current value and the
 * supported values list from the parameters, and each write sends the value back; the default is
 * "off".
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class MotEnvModeSetting extends Setting<String> {

    public MotEnvModeSetting() {
        super(AppSettings.SETTING.MOT_ENV_MODE);
        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                setValuePriv(params.get(PARAM_MOT_ENV_MODE));
                setSupportedValues(parseParameters(params, PARAM_MOT_ENV_MODE_VALUES));
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                // Skipped when the value is null, so a read that found no parameter never causes a
                // write.
                if (getValue() != null) {
                    params.set(PARAM_MOT_ENV_MODE, getValue());
                }
            }
        });
    }

    private static final String PARAM_MOT_ENV_MODE = "mot-env-event-mode";
    private static final String PARAM_MOT_ENV_MODE_VALUES = "mot-env-event-mode-values";

    @Override
    public String getDefaultValue() {
        return "off";
    }

}
