/*
 * Keeps the camera color effect in step with the camera parameters and stores it separately for
 * each attached mod model. The camera behavior fills the supported values from the parameters,
 * reads the current effect back and writes the chosen one. The persist key gets a MOD_MODEL_NAME
 * suffix whenever a model name is set. After a mode change, and only while the MOD_MOD_CAMERA
 * setting reads true, the value is restored or reset depending on the new mode.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;
import com.motorola.camera.settings.mods.ModReadOnlySetting;

/**
 * The color effect setting of camera app.
 *
 */
public class ColorEffectSetting extends Setting<String> {
    public static final String COLOR_MODE_COLOR = Camera.Parameters.EFFECT_NONE;
    public static final String COLOR_MODE_BLACK_AND_WHITE = Camera.Parameters.EFFECT_MONO;
    public static final String COLOR_MODE_PURE = "pure";

    public ColorEffectSetting() {
        super(AppSettings.SETTING.COLOR_EFFECT);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters params, int cameraId) {
                setSupportedValues(params.getSupportedColorEffects());
            }

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                setValuePriv(params.getColorEffect());
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                // A null value leaves the camera's color effect parameter untouched.
                if (getValue() != null) {
                    params.setColorEffect(getValue());
                }
            }
        });

        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public String getKey(ISetting<String> setting) {
                String model = (String) CameraApp.getInstance().getSettings()
                        .get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
                // With a model name such as X, the key becomes the base key plus ".X", so each mod
                // model keeps its own color effect. Without a model, the plain key is shared.
                return (model == null) ? super.getKey(setting) : super.getKey(setting) + "." + model;
            }
        });
    }

    @Override
    public String getDefaultValue() {
        return COLOR_MODE_COLOR;
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int cameraId) {
        ModReadOnlySetting modSetting = (ModReadOnlySetting) CameraApp.getInstance().getSettings().
                get(AppSettings.SETTING.MOD_MOD_CAMERA);
        // A missing mod setting counts as not attached. The value goes through Boolean.valueOf, so
        // only "true", in any letter case, enables the handling below.
        boolean isMod360Attached = (modSetting == null) ? false : Boolean.valueOf(modSetting.getValue());
        if (isMod360Attached) {
            // Mode 0 reloads the persisted effect. Mode 4 swaps black-and-white for the default
            // effect when that is supported, and otherwise reloads the persisted effect. Any other
            // mode forces the default without running behaviors, but only when the value differs
            // and the default is supported.
            if (0 == newMode) {
                getPersistBehavior().performRead(this);
            } else if (4 == newMode) {
                if (COLOR_MODE_BLACK_AND_WHITE.equals(getValue())
                        && getSupportedValues().contains(getDefaultValue())) {
                    setValue(getDefaultValue());
                } else {
                    getPersistBehavior().performRead(this);
                }
            } else if (!getDefaultValue().equals(getValue())
                    && getSupportedValues().contains(getDefaultValue())) {
                setValueWithoutBehavior(getDefaultValue());
            }
        }
    }
}
