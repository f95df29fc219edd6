/*
 * Tracks the camera's high-frame-rate video value. Initial setup keeps the raw HFR size string and
 * sets both the supported and allowed values from the HFR values list. Reads store the current
 * parameter through setValuePriv, and writes send only non-null values back. The default comes
 * from the slow-motion string resource.
 */
package com.motorola.camera.settings;

import android.content.res.Resources;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

public class VideoHfrSetting extends Setting<String> {

    private static final String PARAM_KEY = "video-hfr";
    private static final String PARAM_VALUES = "video-hfr-values";
    private static final String PARAM_SIZES = "hfr-size-values";

    /**
     * Rates from 100 fps upward count as slow motion; VideoSizeUiSetting uses this bound to leave
     * out HFR sizes at or above it.
     */
    public static final int FPS_SLOW_MOTION_MIN = 100;

    private String mSizes;

    public VideoHfrSetting() {
        super(AppSettings.SETTING.VIDEO_HFR);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters p, int cameraId) {
                // Kept unparsed and used only by toString, which appends it for display.
                mSizes = p.get(PARAM_SIZES);
                setSupportedValues(parseParameters(p, PARAM_VALUES));
                setAllowedValues(getSupportedValues());
            }

            @Override
            protected void performRead(Camera.Parameters p, int cameraId) {
                setValuePriv(p.get(PARAM_KEY));
            }

            @Override
            protected void performWrite(Camera.Parameters p, int cameraId) {
                if (getValue() != null) {
                    p.set(PARAM_KEY, getValue());
                }
            }
        });
    }

    @Override
    public String getDefaultValue() {
        Resources r = CameraApp.getInstance().getResources();
        return r.getString(R.string.pref_camera_slow_motion_default);
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += " mSizes:[" + mSizes + "]";
        return s;
    }

}
