/*
 * Reads the preview format from the camera parameters into an integer and never writes it back.
 * Only the read step is overridden, and it acts only when the "preview-format" key is present.
 * Until such a read, the value stays at the NV21 default.
 */
package com.motorola.camera.settings;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;

/**
 * Read-only ImageFormat of the preview frames.
 */
public class PreviewFormatSetting extends Setting<Integer> {

    private static final String PARAM_KEY = "preview-format";

    public PreviewFormatSetting() {
        super(AppSettings.SETTING.PREVIEW_FORMAT);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // A camera that does not report the format keeps the current value.
                if (parameters.get(PARAM_KEY) != null) {
                    setValueWithoutBehavior(parameters.getPreviewFormat());
                }
            }
        });
    }

    /**
     * NV21, the format every camera supports for preview.
     */
    @Override
    public Integer getDefaultValue() {
        return ImageFormat.NV21;
    }
}
