/*
 * Shared base for persisting behaviors. It caches the last value in a field, derives the
 * preference key from the setting's class, and can erase both the cache and the stored entry.
 * Subclasses supply performRead and performWrite for their value type.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.ISetting;

/**
 * Base for behaviors that keep a setting's value across launches. Values live in
 * CameraApp.getPreferences(), keyed by the setting's canonical class name unless a subclass
 * changes the key.
 */
public abstract class PersistBehavior<T> implements ISettingBehavior<T> {

    /**
     * The value last read or written; null until then, or after clearValue.
     */
    protected T mPersistedValue;

    public T getPersistedValue() {
        return mPersistedValue;
    }

    @Override
    public String getKey(ISetting<T> setting) {
        // getCanonicalName is null for anonymous or local setting classes.
        return setting.getClass().getCanonicalName();
    }

    /**
     * Removes the stored value, so the next read falls back to the default.
     */
    public void clearValue(ISetting<T> setting) {
        // The cached copy is cleared first. The preference entry is then removed under the same
        // key that reads and writes use.
        mPersistedValue = null;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        editor.remove(getKey(setting));
        // apply writes to disk asynchronously, but the in-memory SharedPreferences shows the
        // removal at once, so a read right after sees no stored value.
        editor.apply();
    }
}
