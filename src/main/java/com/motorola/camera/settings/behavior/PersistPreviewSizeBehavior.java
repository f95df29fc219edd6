/*
 * Persists a PreviewSize as its string form in SharedPreferences, under a key that adds the
 * current camera id and, when one is reported, the mod's model name, so each camera and mod keeps
 * its own choice. performRead rebuilds the size from that string and applies it only when
 * supported.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;

public class PersistPreviewSizeBehavior extends PersistBehavior<PreviewSize> {

    @Override
    public void performRead(ISetting<PreviewSize> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        PreviewSize defaultValue = setting.getDefaultValue();
        // A null default, or one whose getSize() is 0, becomes the empty string, so with nothing
        // stored the read below finds nothing to restore.
        String defaultSetting = defaultValue != null &&
                defaultValue.getSize() != 0 ? defaultValue.toString() : "";
        String key = getKey(setting);
        String prev = sp.getString(key, defaultSetting);
        // An empty string clears mPersistedValue to null and leaves the setting unchanged.
        if (!prev.isEmpty()) {
            mPersistedValue = new PreviewSize(prev);
            if (setting.getSupportedValues().contains(mPersistedValue)) {
                // A value taken from the default rather than from storage goes through setValue
                // instead of setValueFromPersist.
                if (sp.contains(key)) {
                    setting.setValueFromPersist(mPersistedValue);
                } else {
                    setting.setValue(mPersistedValue);
                }
            }
        } else {
            mPersistedValue = null;
        }
    }

    @Override
    public void performWrite(ISetting<PreviewSize> setting, PreviewSize persist) {
        mPersistedValue = persist;
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        editor.putString(getKey(setting), persist.toString());
        editor.apply();
    }

    @Override
    public String getKey(ISetting<PreviewSize> setting) {
        AppSettings settings = CameraApp.getInstance().getSettings();
        String modelName = (String) settings.get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
        // Example: with camera id 1 and model name X the key is the base key followed by ".1.X";
        // with a null model name it ends in ".1".
        return super.getKey(setting) + "." + String.valueOf(
                settings.getCameraIdSetting().getValue()) +
                (modelName != null ? "." + modelName : "");
    }
}
