/*
 * Keeps a string camera parameter in step with this setting: each camera read takes both the
 * current value and the supported list from the parameters, each write sends a non-null value
 * back, and the persist read restores a stored value only when the supported list contains it.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class AfSetting extends Setting<String> {
    private static final String PARAM_KEY = "mot-af-calibration";
    private static final String PARAM_VALUES_KEY = "mot-af-calibration-values";

    public AfSetting() {
        super(AppSettings.SETTING.AF_SETTING);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int mode) {
                setValueWithoutBehavior(parameters.get(PARAM_KEY));
                // The supported list is taken on every read rather than at initial setup, so it
                // always matches the latest parameters.
                setSupportedValues(parseParameters(parameters, PARAM_VALUES_KEY));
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
                mPersistedValue = preferences.getString(getKey(setting),AfSetting.this.getValue());
                // A stored string outside that list is ignored and the camera's value stays; with
                // nothing stored, the fallback is the current value itself.
                if(setting.getSupportedValues().contains(mPersistedValue)) {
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
