/*
 * Defines the file-format setting for an attached camera mod, choosing between JPEG and JPEG with
 * RAW. Its persist behavior stores the enum name in SharedPreferences under a key suffixed with
 * the mod's model name, so each mod model keeps its own choice. After a mode change, and only when
 * a mod camera is reported, the value is either read again from storage or forced back to JPEG.
 */
package com.motorola.camera.settings.mods;

import android.content.SharedPreferences;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.behavior.PersistBehavior;

import java.util.Arrays;

public class ModFileFormatSetting extends Setting<ModFileFormatSetting.FileFormat> {

    public enum FileFormat {
        JPEG,
        JPEG_RAW;
    }

    public ModFileFormatSetting() {
        super(AppSettings.SETTING.MOD_FILE_FORMAT);
        setPersistBehavior(new PersistBehavior<FileFormat>() {
            @Override
            public void performRead(ISetting<FileFormat> setting) {
                SharedPreferences sp = CameraApp.getInstance().getPreferences();
                FileFormat defaultValue = setting.getDefaultValue();
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // FileFormat name; with nothing stored, the default's name "JPEG" is parsed.
                mPersistedValue = Enum.valueOf(FileFormat.class, sp.getString(getKey(setting),
                        defaultValue.toString()));
                if (setting.getSupportedValues().contains(mPersistedValue)) {
                    setting.setValueFromPersist(mPersistedValue);
                }
            }

            @Override
            public void performWrite(ISetting<FileFormat> setting, FileFormat persist) {
                mPersistedValue = persist;
                SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
                editor.putString(getKey(setting), persist.toString());
                editor.apply();
            }

            @Override
            public String getKey(ISetting<FileFormat> setting) {
                AppSettings settings = CameraApp.getInstance().getSettings();
                String modelName = (String) settings.get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
                // Unlike the preview and video size keys, this key has no camera id part, only the
                // optional model name suffix.
                return super.getKey(setting) + (modelName != null ? "." + modelName : "");
            }
        });
        // Both lists hold every constant, so the containment check in performRead accepts any
        // value that parses.
        setSupportedValues(Arrays.asList(FileFormat.values()));
        setAllowedValues(Arrays.asList(FileFormat.values()));
        addValueToSummaryEntry(FileFormat.JPEG, CameraApp.getInstance().getString(
                R.string.main_setting_file_format_jpeg));
        addValueToSummaryEntry(FileFormat.JPEG_RAW,
                CameraApp.getInstance().getString(
                        R.string.main_setting_file_format_raw_jpeg));
    }

    @Override
    public FileFormat getDefaultValue() {
        return FileFormat.JPEG;
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int camId) {
        AppSettings settings = CameraApp.getInstance().getSettings();
        ModReadOnlySetting modCamera = (ModReadOnlySetting) settings
                .get(AppSettings.SETTING.MOD_MOD_CAMERA);
        // Boolean.valueOf is true only for the string "true", ignoring case, so a null or any
        // other mod-camera value skips the whole block.
        if (modCamera != null && Boolean.valueOf(modCamera.getValue())) {
            // Modes 0 and 4 restore the persisted format; other modes use the default
            if (!(newMode == 0 || 4 == newMode)) {
                // Tests the mode entered, not the one being left. The value is reset only when it
                // differs from JPEG, and this bypasses the behaviors.
                if (!getDefaultValue().equals(super.getValue())) {
                    setValueWithoutBehavior(getDefaultValue());
                }
            } else {
                // Reading again through the persist behavior applies the stored format via
                // setValueFromPersist, which undoes an earlier reset to JPEG.
                getPersistBehavior().performRead(this);
            }
        }
    }
}
