/*
 * Remembers a setting's value in memory between reads and applies it again on each read while it
 * is still supported. A write only replaces the cached value.
 */
package com.motorola.camera.settings.behavior;

import com.motorola.camera.settings.ISetting;

/**
 * Keeps the last written value in memory only, so it lasts for the life of the process and is
 * never stored in the preferences.
 */
public class ShallowPersistBehavior<T> extends PersistBehavior<T> {

    @Override
    public void performRead(ISetting<T> setting) {
        // Nothing is applied before the first write, or when the cached value is no longer
        // supported.
        if (mPersistedValue != null && setting.getSupportedValues().contains(mPersistedValue)) {
            setting.setValueFromPersist(mPersistedValue);
        }
    }

    @Override
    public void performWrite(ISetting<T> setting, T value) {
        // Writing null makes later reads apply nothing until a non-null value is written.
        mPersistedValue = value;
    }
}
