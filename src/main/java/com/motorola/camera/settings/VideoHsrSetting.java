/*
 * Mirrors the camera's video-hsr parameter as a string, the same way VideoHfrSetting handles its
 * key. Initial setup sets the supported and allowed lists from the HFR values key. Reads store the
 * current parameter, and writes send only non-null values. When the value is replaced, the setting
 * returned by getMotIHdrSetting recomputes its allowed values.
 */
package com.motorola.camera.settings;

import android.content.res.Resources;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.ReplaceBehavior;

public class VideoHsrSetting extends Setting<String> {
    private static final String PARAM_KEY = "video-hsr";
    /**
     * This is the same values key VideoHfrSetting reads, so both settings offer the same list.
     */
    private static final String PARAM_VALUES = "video-hfr-values";

    /**
     * VideoSizeUiSetting keeps only formats whose capture rate is below this bound when choosing
     * its default.
     */
    public static final int FPS_HFR_MIN = 60;

    public VideoHsrSetting() {
        super(AppSettings.SETTING.VIDEO_HSR);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters p, int cameraId) {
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

        setReplaceBehavior(new ReplaceBehavior<String>() {
            @Override
            public void performWrite(ISetting<String> setting, String oldVal) {
                // Runs through the replace behavior, so that setting's allowed values are
                // recomputed each time this value is replaced.
                CameraApp.getInstance().getSettings().getMotIHdrSetting().updateAllowed();
            }
        });
    }

    @Override
    public String getDefaultValue() {
        Resources r = CameraApp.getInstance().getResources();
        return r.getString(R.string.pref_camera_slow_motion_default);
    }

}
