/*
 * Mirrors the camera's "cds-mode" parameter as a string setting: a camera read takes the current
 * mode and its supported list from the parameters, a write pushes a non-null value back, and a
 * persist read restores a stored mode only when it appears in the supported list.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class QCCDSModeSetting extends Setting<String> {

    private static final String PARAM_KEY = "cds-mode";
    private static final String PARAM_VALUES_KEY = "cds-mode-values";

    public QCCDSModeSetting() {

        super(AppSettings.SETTING.QC_CDS);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int oldVal) {
                setValueWithoutBehavior(parameters.get(PARAM_KEY));
                setSupportedValues(parseParameters(parameters, PARAM_VALUES_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int oldVal) {
                if (getValue() != null) {
                    parameters.set(PARAM_KEY, getValue());
                }
            }
        });

        setPersistBehavior(new PersistStringBehavior() {

            @Override
            public void performRead(ISetting<String> setting) {
                // With no stored string the fallback is the setting's current value, which after a
                // camera read is the mode the camera reported.
                mPersistedValue = CameraApp
                        .getInstance()
                        .getPreferences()
                        .getString(getKey(setting),
                                QCCDSModeSetting.this.getValue());
                // A stored mode missing from the supported list is ignored, leaving the current
                // value unchanged.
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
