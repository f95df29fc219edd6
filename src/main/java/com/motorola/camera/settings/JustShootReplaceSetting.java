/*
 * Binds this setting's string value to the camera's jsreplace parameter. Supported values come
 * from jsreplace-values at initial setup, reads copy the parameter into the value without
 * behaviors, and writes send it back only when it is non-null. A persisted choice is restored only
 * if the camera lists it, and the setting has no default.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class JustShootReplaceSetting extends Setting<String> {
    /** Parameter key for the JustShootReplace setting */
    private static final String PARAM_KEY = "jsreplace";
    /** Parameter values key for the JustShootReplace setting */
    private static final String PARAM_VALUES_KEY = "jsreplace-values";

    public JustShootReplaceSetting() {
        super(AppSettings.SETTING.JUST_SHOOT_REPLACE);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraId) {
                // Supported values are read once here, not on each read.
                setSupportedValues(parseParameters(parameters, PARAM_VALUES_KEY));
            }

            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                setValueWithoutBehavior(parameters.get(PARAM_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // Skipping null keeps whatever the parameters already hold for jsreplace.
                if (getValue() != null) {
                    parameters.set(PARAM_KEY, getValue());
                }
            }
        });
        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public void performRead(ISetting<String> setting) {
                // Fall back to the current value when nothing has been persisted
                mPersistedValue = CameraApp.getInstance().getPreferences()
                        .getString(getKey(setting), JustShootReplaceSetting.this.getValue());
                // A stored value the current camera does not offer is ignored, which leaves the
                // value read from the camera in place.
                if (setting.getSupportedValues().contains(mPersistedValue)) {
                    setting.setValueFromPersist(mPersistedValue);
                }
            }
        });
    }

    /** Returns {@code null}; there is no fixed default. */
    @Override
    public String getDefaultValue() {
        return null;
    }
}
