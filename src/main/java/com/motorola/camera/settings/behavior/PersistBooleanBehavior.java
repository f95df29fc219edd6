/*
 * Reads and writes a Boolean setting in the app's shared preferences under the key from getKey.
 * performRead loads the stored value, or the setting's default when none is stored, keeps it in
 * mPersistedValue and hands it to the setting through setValueFromPersist. performWrite updates
 * the cached value and then the preferences.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.ISetting;

public class PersistBooleanBehavior extends PersistBehavior<Boolean> {

    @Override
    public void performRead(ISetting<Boolean> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        // getBoolean takes a primitive default, so a null default value throws
        // NullPointerException when unboxed.
        mPersistedValue = sp.getBoolean(getKey(setting), setting.getDefaultValue());

        // A stored value that is not supported is kept in mPersistedValue but is not applied.
        if (setting.getSupportedValues().contains(mPersistedValue)) {
            setting.setValueFromPersist(mPersistedValue);
        }
    }

    @Override
    public void performWrite(ISetting<Boolean> setting, Boolean persist) {
        mPersistedValue = persist;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        editor.putBoolean(getKey(setting), persist);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so the caller is not blocked.
        editor.apply();
    }
}
