/*
 * Holds the raw buffer size the camera reports for an attached mod: on each parameter read it
 * copies the integer under mot-mod-raw-buffer-size into the setting, and uses 0 when the key holds
 * no integer.
 */
package com.motorola.camera.settings.mods;

import android.hardware.Camera;

import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

public final class ModRawBufferSizeSetting extends Setting<Integer> {

    private static final String PARAM_KEY = "mot-mod-raw-buffer-size";

    public ModRawBufferSizeSetting() {
        super(AppSettings.SETTING.MOD_RAW_BUFFER_SIZE);
        setCameraBehavior(new CameraParamBehavior() {
                @Override
                protected void performRead(Camera.Parameters parameters, int cameraId) {
                    int value = 0;
                    // Camera.Parameters.getInt throws NumberFormatException when the key is
                    // missing or not an integer, so value stays 0 in that case.
                    try {
                        value = parameters.getInt(PARAM_KEY);
                    } catch (NumberFormatException e) {
                        // Do nothing. Default is 0
                    }
                    // The read result is always stored, so a missing key replaces an earlier size
                    // with 0.
                    setValueWithoutBehavior(value);
                }
            });
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }

}
