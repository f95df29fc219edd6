/*
 * Links a string camera parameter to a persisted setting: the supported list is filled at initial
 * setup, the value is refreshed from the parameters on each read, and it is written back only when
 * non-null.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class AltmSetting extends Setting<String> {
    private static final String PARAM_KEY = "mot-altm-mode";
    private static final String PARAM_VALUES_KEY = "mot-altm-mode-values";

    public AltmSetting() {
        super(AppSettings.SETTING.ALTM);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int mode) {
                setSupportedValues(parseParameters(parameters, PARAM_VALUES_KEY));
            }

            @Override
            protected void performRead(Camera.Parameters parameters, int mode) {
                setValueWithoutBehavior(parameters.get(PARAM_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int mode) {
                // The default is null, so a write before any read or set leaves the parameter
                // untouched.
                if (getValue() != null) {
                    parameters.set(PARAM_KEY, getValue());
                }
            }
        });
        setPersistBehavior(new PersistStringBehavior());
        // Allowed values come from the shared sAutoOnOffArray, independent of the supported list
        // the camera reports.
        setAllowedValues(sAutoOnOffArray);
    }

    @Override
    public String getDefaultValue() {
        return null;
    }
}
