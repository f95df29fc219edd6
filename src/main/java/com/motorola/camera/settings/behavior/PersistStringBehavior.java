/*
 * Stores a String setting in the shared preferences. A value read back is applied only when the
 * setting lists it as supported, and a write updates the cached value and then the preferences.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.ISetting;

public class PersistStringBehavior extends PersistBehavior<String> {

    @Override
    public void performRead(ISetting<String> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        // Unlike the Boolean and Integer readers, a null default passes through unchanged; whether
        // null is then applied depends on what the supported-values collection's contains returns.
        mPersistedValue = sp.getString(getKey(setting), setting.getDefaultValue());

        // A stored value that is not supported is kept in mPersistedValue but is not applied.
        if (setting.getSupportedValues().contains(mPersistedValue)) {
            setting.setValueFromPersist(mPersistedValue);
        }
    }

    @Override
    public void performWrite(ISetting<String> setting, String persist) {
        mPersistedValue = persist;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        // A null value removes the key, so the next read gives the default.
        editor.putString(getKey(setting), persist);
        editor.apply();
    }
}
