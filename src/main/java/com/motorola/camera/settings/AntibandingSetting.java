/*
 * Binds the antibanding camera parameter to a persisted string setting. Initial setup fills the
 * supported list, each read copies the current value out of the parameters, and writes send it
 * back only when it is non-null. The custom persist read looks up the stored string, using the
 * current value as the fallback, and applies it only when the supported list contains it.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class AntibandingSetting extends Setting<String> {
    private static final String PARAM_KEY = "antibanding";
    private static final String PARAM_VALUES_KEY = "antibanding-values";

    public AntibandingSetting() {
        super(AppSettings.SETTING.ANTIBANDING);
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
                if (getValue() != null) {
                    parameters.set(PARAM_KEY, getValue());
                }
            }
        });
        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public void performRead(ISetting<String> setting) {
                SharedPreferences preferences = CameraApp.getInstance().getPreferences();
                // Because the fallback is the current value, a missing entry passes along what the
                // camera already reports, as long as that value is supported.
                mPersistedValue = preferences.getString(getKey(setting), AntibandingSetting.this.getValue());
                if(setting.getSupportedValues().contains(mPersistedValue)) {
                    setting.setValueFromPersist(mPersistedValue);
                }
            }
        });

    }

    @Override
    public String getDefaultValue() {
        // There is no default value, so writes are skipped until a read or set happens.
        return null;
    }
}
