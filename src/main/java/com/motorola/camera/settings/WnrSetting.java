/*
 * In-memory string with no persist or camera behavior and no supported values. Its default is a
 * string resource, read on every call to getDefaultValue.
 */
package com.motorola.camera.settings;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;

/**
 * Wavelet noise reduction mode. The camera parameter for it is not known, so the value is kept in
 * memory only and not written to the camera; with no supported values, bursts leave it as it is.
 */
public class WnrSetting extends Setting<String> {

    public WnrSetting() {
        super(AppSettings.SETTING.WNR);
    }

    @Override
    public String getDefaultValue() {
        return CameraApp.getInstance().getResources().getString(R.string.pref_camera_wnr_default);
    }
}
