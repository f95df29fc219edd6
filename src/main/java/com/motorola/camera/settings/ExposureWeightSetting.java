/*
 * Registers under its SETTING key without persistence. The default comes from an integer resource,
 * read again on every call, so it follows the device's resource configuration.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;

/**
 * Weight of the touch metering area, from 1 to 100. The metering area uses ten times this value.
 */
public class ExposureWeightSetting extends Setting<Integer> {

    public ExposureWeightSetting() {
        super(AppSettings.SETTING.EXPOSURE_WEIGHT);
    }

    @Override
    public Integer getDefaultValue() {
        return CameraApp.getInstance().getResources().getInteger(
                R.integer.pref_camera_feature_exposure_weight_default);
    }
}
