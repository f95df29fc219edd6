/*
 * Mirrors the autofocus pre-snap mode camera parameter. Each read copies the current value and the
 * supported values list from the parameters, and each write sends the value back; the default is
 * "on".
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class MotAfPreSnapModeSetting extends Setting<String> {

    public MotAfPreSnapModeSetting() {
        super(AppSettings.SETTING.MOT_AF_PRESNAP_MODE);
        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                setValuePriv(params.get(PARAM_AF_PRESNAP_MODE));
                setSupportedValues(parseParameters(params, PARAM_AF_PRESNAP_MODE_VALUES));
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                // A null value is not written, which leaves the parameter as the camera last
                // reported it.
                if (getValue() != null) {
                    params.set(PARAM_AF_PRESNAP_MODE, getValue());
                }
            }
        });
    }

    private static final String PARAM_AF_PRESNAP_MODE = "mot-autofocus-presnap-mode";
    private static final String PARAM_AF_PRESNAP_MODE_VALUES = "mot-autofocus-presnap-mode-values";

    @Override
    public String getDefaultValue() {
        return "on";
    }

}
