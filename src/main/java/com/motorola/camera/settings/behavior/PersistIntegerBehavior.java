/*
 * Stores an Integer setting in the shared preferences and applies a value read back only when the
 * setting lists it as supported. A write updates the cached value first and the preferences
 * second.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.ISetting;

/**
 * PersistMinMaxBehavior extends this class: it replaces the read with a range clamp and keeps this
 * write.
 */
public class PersistIntegerBehavior extends PersistBehavior<Integer> {

    @Override
    public void performRead(ISetting<Integer> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        // getInt takes a primitive default, so a null default value throws NullPointerException
        // when unboxed.
        mPersistedValue = sp.getInt(getKey(setting), setting.getDefaultValue());

        // A stored value that is not supported is kept in mPersistedValue but is not applied.
        if (setting.getSupportedValues().contains(mPersistedValue)) {
            setting.setValueFromPersist(mPersistedValue);
        }
    }

    @Override
    public void performWrite(ISetting<Integer> setting, Integer persist) {
        mPersistedValue = persist;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        // putInt unboxes persist, so a null value throws NullPointerException here, after
        // mPersistedValue has already been set to null.
        editor.putInt(getKey(setting), persist);
        editor.apply();
    }
}
