/*
 * Mirrors the camera's 1x zoom-lock parameter as a nullable boolean. Each read takes the
 * parameter's text: when it is present it becomes the value and true and false are offered, and
 * when it is absent the value and the choices are cleared. Writes send the value back only when it
 * is not null. After a mode change the value is set to whether panorama mode is active, without
 * going through the camera behavior.
 */
package com.motorola.camera.settings.mods;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Controls 1x lock setting.
 */
public class ModZoomLock1xSetting extends Setting<Boolean> {

    private static final String PARAM_KEY = "mot-mod-zoom-lock-1x";

    public ModZoomLock1xSetting() {
        super(AppSettings.SETTING.MOD_ZOOM_1X);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                String lockValue = parameters.get(PARAM_KEY);
                if (lockValue != null) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    setValue(Boolean.valueOf(lockValue));
                    setAllowedValues(sBooleanArray);
                    setSupportedValues(sBooleanArray);
                } else {
                    setValue(null);
                    setAllowedValues(null);
                    setSupportedValues(null);
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                Boolean enabled = getValue();
                // The value is null after a read that found no key, so in that case nothing is
                // written.
                if (enabled != null) {
                    parameters.set(PARAM_KEY, String.valueOf(enabled));
                }
            }
        });
    }

    @Override
    public Boolean getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public void onPostModeChange(int oldId, int newId, int newPipeId) {
        // Panorama mode turns the lock on and every other mode turns it off.
        setValueWithoutBehavior(CameraApp.getInstance().getSettings().getModeSetting().isPanoramaMode());
    }
}
