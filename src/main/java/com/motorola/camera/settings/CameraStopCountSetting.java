/*
 * A persisted integer with a default of 0. Its custom persist read always applies the stored
 * number, or 0 when nothing is stored.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

/**
 * Persisted count of camera stops.
 */
public class CameraStopCountSetting extends Setting<Integer> {
    public CameraStopCountSetting() {
        super(AppSettings.SETTING.CAMERA_STOP_COUNT);
        setPersistBehavior(new PersistIntegerBehavior() {
            @Override
            public void performRead(ISetting<Integer> setting) {
                final SharedPreferences preferences = CameraApp.getInstance().getPreferences();
                final Integer defaultValue = setting.getDefaultValue();
                mPersistedValue = preferences.getInt(getKey(setting), defaultValue);
                // No supported list is checked here, unlike the string settings, so any stored
                // integer is accepted.
                setting.setValueFromPersist(mPersistedValue);
            }
        });

    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
