/*
 * Ties this setting's string value to the camera parameter mot-lsc-calibration. Unlike the other
 * parameter settings here, each read refreshes both the current value and the supported list from
 * mot-lsc-calibration-values, and a non-null value is written back. Restoring from preferences
 * falls back to the current value and applies only values the camera lists, and there is no
 * default.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class LensShading extends Setting<String> {

    /** Parameter key for lens shading mode */
    private static final String PARAM_KEY = "mot-lsc-calibration";
    /** Parameter values key for lens shading mode */
    private static final String PARAM_VALUES_KEY = "mot-lsc-calibration-values";

    public LensShading() {
        super(AppSettings.SETTING.LENS_SHADING);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                setValueWithoutBehavior(parameters.get(PARAM_KEY));
                setSupportedValues(parseParameters(parameters, PARAM_VALUES_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                if (getValue() != null) {
                    parameters.set(PARAM_KEY, getValue());
                }
            }
        });
        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public void performRead(ISetting<String> setting) {
                mPersistedValue = CameraApp.getInstance().getPreferences()
                        .getString(getKey(setting), LensShading.this.getValue());
                // Checks against the list refreshed on the last read; an unsupported stored value
                // leaves the camera's value in place.
                if (setting.getSupportedValues().contains(mPersistedValue)) {
                    setting.setValueFromPersist(mPersistedValue);
                }
            }
        });
    }

    @Override
    public String getDefaultValue() {
        return null;
    }
}
