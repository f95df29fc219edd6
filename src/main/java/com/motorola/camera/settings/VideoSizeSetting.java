/*
 * Mirrors the video-size parameter as a PreviewSize. Reads parse the parameter string, falling
 * back to an empty PreviewSize when the key is absent. Writes send the size's string form only
 * when PreviewSize.isValid accepts it. Replacing the value makes the setting from
 * getMotIHdrSetting recompute its allowed values, as in VideoHsrSetting.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.ReplaceBehavior;

public class VideoSizeSetting extends Setting<PreviewSize> {

    private static final String PARAM_KEY = "video-size";

    public VideoSizeSetting() {
        super(AppSettings.SETTING.VIDEO_SIZE);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters p, int cameraId) {
                String videoSizeString = p.get(PARAM_KEY);
                // A missing key gives an empty size instead of null, so the value after this read
                // is never null.
                setValuePriv((videoSizeString != null) ? new PreviewSize(videoSizeString)
                                           : new PreviewSize());
            }

            @Override
            protected void performWrite(Camera.Parameters p, int cameraId) {
                PreviewSize value = getValue();
                // The validity check keeps an empty or default size from being written to the
                // parameters.
                if (PreviewSize.isValid(value)) {
                    p.set(PARAM_KEY, value.toString());
                }
            }
        });

        setReplaceBehavior(new ReplaceBehavior<PreviewSize>() {
            @Override
            public void performWrite(ISetting<PreviewSize> setting, PreviewSize oldVal) {
                CameraApp.getInstance().getSettings().getMotIHdrSetting().updateAllowed();
            }
        });
    }

    @Override
    public PreviewSize getDefaultValue() {
        return new PreviewSize();
    }
}
