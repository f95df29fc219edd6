/*
 * Keeps the camera scene mode string in step with the camera parameters and the HDR setting. The
 * camera behavior loads the supported and allowed lists from the parameters, reads the current
 * mode back, and writes any non-null value out. updateValue derives the scene from the HDR value
 * and resets exposure compensation when the result is hdr. Stored values are keyed per model name,
 * and onPostModeChange reloads or resets the value when MOD_MOD_CAMERA is true.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera.Parameters;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;
import com.motorola.camera.settings.mods.ModReadOnlySetting;

import java.util.List;

public class SceneModeSetting extends Setting<String> {

    public static final String SCENE_MODE_AUTO_HDR = "auto_hdr";
    public static final String SCENE_MODE_AUTO = "auto";
    public static final String SCENE_MODE_HDR = "hdr";
    public static final String SCENE_MODE_NIGHT = "night";
    public static final String SCENE_MODE_NIGHT_LANDSCAPE = "night-landscape";
    public static final String SCENE_MODE_NIGHT_PORTAIT = "night-portrait";
    public static final String SCENE_MODE_SPORTS = "sports";
    public static final String SCENE_MODE_LANDSCAPE = "landscape";
    public static final String SCENE_MODE_BACKLIGHT_PORTRAIT = "backlight-portrait";

    public SceneModeSetting() {
        super(AppSettings.SETTING.SCENE_MODE);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(
                    Parameters params, int updateLevel) {
                // A null list from the parameters becomes an empty list in setSupportedValues,
                // leaving no scene choices.
                setSupportedValues(params.getSupportedSceneModes());
                setAllowedValues(params.getSupportedSceneModes());
            }

            @Override
            protected void performRead(Parameters params, int updateLevel) {
                // Uses setValuePriv so listeners hear the hardware value but nothing is persisted
                // or replaced.
                setValuePriv(params.getSceneMode());
            }

            @Override
            protected void performWrite(Parameters params, int updateLevel) {
               if (getValue() != null) {
                   params.setSceneMode(getValue());
               }
            }
        });

        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public String getKey(ISetting<String> setting) {
                // Each model name gets its own stored scene mode: parent key K with name N gives
                // K.N, and a null name uses K alone.
                String name = (String) CameraApp.getInstance().getSettings()
                        .get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
                if (name == null) {
                    return super.getKey(setting);
                } else {
                    return super.getKey(setting) + PERIOD + name;
                }
            }
        });

        // auto_hdr, hdr and night get no icon entry, so their slots in the icon lists are null and
        // getDefaultIcon falls back to its default.
        addValueToIconEntry(SCENE_MODE_AUTO, 189);
        addValueToIconEntry(SCENE_MODE_SPORTS, 194);
        addValueToIconEntry(SCENE_MODE_LANDSCAPE, 191);
        addValueToIconEntry(SCENE_MODE_NIGHT_LANDSCAPE,
                192);
        addValueToIconEntry(SCENE_MODE_NIGHT_PORTAIT,
                193);
        addValueToIconEntry(SCENE_MODE_BACKLIGHT_PORTRAIT,
                190);

    }

    /**
     * Update the scene mode value.
     */
    public void updateValue() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        Setting<String> hdrSetting = settings.getHdrSetting();
        String hdrVal = hdrSetting.getValue();
        List<String> supportedScenes = getSupportedValues();

        // Checked in order: HDR on with hdr supported gives hdr, HDR auto with auto_hdr supported
        // gives auto_hdr, else auto if supported; if none applies the value stays as it was.
        if (PARAM_ON_VALUE.equals(hdrVal) &&
                supportedScenes.contains(SCENE_MODE_HDR)) {
            setValue(SCENE_MODE_HDR);
        } else if (PARAM_AUTO_VALUE.equals(hdrVal) &&
                supportedScenes.contains(SCENE_MODE_AUTO_HDR)) {
            setValue(SCENE_MODE_AUTO_HDR);
        } else if (supportedScenes.contains(SCENE_MODE_AUTO)) {
            setValue(SCENE_MODE_AUTO);
        }

        resetExposureComp(settings, SCENE_MODE_HDR.equals(getValue()));
    }

    /**
     * Removes the persisted value of this setting.
     */
    public void clearCachedValue() {
        SharedPreferences.Editor editor = CameraApp.getInstance().getPreferences().edit();
        ISetting<String> hdrCachedSetting = (ISetting<String>) this;
        // Builds the same per-model-name key the persist behavior uses, so only the entry for the
        // current name is removed.
        String key = getPersistBehavior().getKey(hdrCachedSetting);
        editor.remove(key);
        editor.apply();
    }

    @Override
    public void onPostModeChange(int oldMode, int newMode, int priority) {
        ModReadOnlySetting modCameraSetting = (ModReadOnlySetting) CameraApp.getInstance().getSettings().get(
                AppSettings.SETTING.MOD_MOD_CAMERA);
        boolean isModCamera = modCameraSetting != null &&
                Boolean.valueOf(modCameraSetting.getValue());
        if (isModCamera) {
            // From mode 0 the stored value is reloaded. From any other mode the value drops to the
            // default with no persist or replace write, and only when it differs, so listeners are
            // not told of a non-change.
            if (oldMode == 0) {
                // Read the value back from persist.
                getPersistBehavior().performRead(this);
            } else {
                if (!getDefaultValue().equals(getValue())) {
                    setValueWithoutBehavior(getDefaultValue());
                }
            }
        }
    }

    private void resetExposureComp(AppSettings settings, boolean reset) {
        ExposureCompSetting expCompSetting = settings.getExposureCompSetting();

        // Only in photo mode, and only when exposure compensation is not already at its default.
        if (reset && settings.getModeSetting().isPhotoMode() &&
                !expCompSetting.getValue().equals(expCompSetting.getDefaultValue())) {
            expCompSetting.setValue(expCompSetting.getDefaultValue());
        }
    }

    @Override
    public String getDefaultValue() {
        return PARAM_OFF_VALUE;
    }

}
