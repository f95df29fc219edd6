/*
 * Persists a VideoFormat as its string form in SharedPreferences, keyed per camera id and per mod
 * model name. performRead rebuilds the format from that string and applies it when supported,
 * whether it came from storage or from the default.
 */
package com.motorola.camera.settings.behavior;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;

public class PersistVideoSizeBehavior extends PersistBehavior<VideoFormat> {

    public PersistVideoSizeBehavior() {
    }

    @Override
    public void performRead(ISetting<VideoFormat> setting) {
        SharedPreferences sp = CameraApp.getInstance().getPreferences();
        VideoFormat defaultValue = setting.getDefaultValue();
        // A null or zero-size default yields an empty string, so with nothing stored
        // mPersistedValue ends up null and the setting is left unchanged.
        String defaultSetting = defaultValue != null
                && defaultValue.getSize() != 0 ? defaultValue.toString() : "";
        String prev = sp.getString(getKey(setting), defaultSetting);
        if (!prev.isEmpty()) {
            mPersistedValue = new VideoFormat(prev);
            // An unsupported format still stays in mPersistedValue but is not applied to the
            // setting.
            if (setting.getSupportedValues().contains(mPersistedValue)) {
                setting.setValueFromPersist(mPersistedValue);
            }
        } else {
            mPersistedValue = null;
        }
    }

    @Override
    public void performWrite(ISetting<VideoFormat> setting, VideoFormat value) {
        mPersistedValue = value;

        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        // The value must be non-null here, because toString is called on it.
        editor.putString(getKey(setting), value.toString());
        editor.apply();
    }

    @Override
    public String getKey(ISetting<VideoFormat> setting) {
        AppSettings settings = CameraApp.getInstance().getSettings();
        String modelName = (String) settings.get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
        // Example: camera id 0 and model name X give the base key plus ".0.X"; a null model name
        // drops the last part.
        return super.getKey(setting) + "."
                + String.valueOf(settings.getCameraIdSetting().getValue())
                + (modelName != null ? "." + modelName : "");
    }
}
