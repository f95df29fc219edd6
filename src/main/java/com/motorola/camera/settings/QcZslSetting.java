/*
 * Tracks the camera's "zsl" parameter: a read takes both the current value and the supported list
 * from the parameters, and a write sends a non-null value back.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class QcZslSetting extends Setting<String> {

    private static final String PARAM_ZSL = "zsl";
    public static final String PARAM_ZSL_VALUES = "zsl-values";

    public QcZslSetting() {
        super(AppSettings.SETTING.QC_ZSL);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(final Camera.Parameters parameters, int oldVal) {
                setValuePriv(parameters.get(PARAM_ZSL));
                setSupportedValues(parseParameters(parameters, PARAM_ZSL_VALUES));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int oldVal) {
                if (getValue() != null) {
                    parameters.set(PARAM_ZSL, getValue());
                }
            }
        });
    }

    @Override
    public String getDefaultValue() {
        // "off" holds only until a camera read replaces the value with the parameter's text, which
        // is null if the key is absent, and a null value is never written.
        return "off";
    }

}
