/*
 * Stores a Long setting in the app's SharedPreferences under the key from getKey, and reads it
 * back into the setting only when the stored number is one of the setting's supported values.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.ISetting;

public class PersistLongBehavior extends PersistBehavior<Long> {

    @Override
    public void performRead(ISetting<Long> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        Long defaultValue = setting.getDefaultValue();
        mPersistedValue = sp.getLong(getKey(setting), defaultValue);

        // The read value stays in mPersistedValue even when unsupported; in that case the setting
        // keeps the value it already had.
        if (setting.getSupportedValues().contains(mPersistedValue)) {
            setting.setValueFromPersist(mPersistedValue);
        }
    }

    @Override
    public void performWrite(ISetting<Long> setting, Long persist) {
        mPersistedValue = persist;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        editor.putLong(getKey(setting), persist);
        // apply() queues the write asynchronously, so performWrite returns before the preferences
        // file is written.
        editor.apply();
    }
}
