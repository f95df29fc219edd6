/*
 * Keeps the camera preview size as a setting: at initial setup it turns the camera's supported
 * preview sizes into PreviewSize objects for the supported list, on read it takes the current size
 * from the parameters, and on write it copies the stored width and height back.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.Collections;
import java.util.List;

public class PreviewSizeSetting extends Setting<PreviewSize> {

    public PreviewSizeSetting() {
        super(AppSettings.SETTING.PREVIEW_SIZE);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(final Camera.Parameters parameters, int oldVal) {
                List<PreviewSize> sizes = PreviewSize
                        .transformFrom(parameters.getSupportedPreviewSizes());
                // Reversing SIZE_COMPARATOR puts the supported list in the opposite of that
                // comparator's order.
                Collections.sort(sizes, Collections.reverseOrder(PreviewSize.SIZE_COMPARATOR));
                setSupportedValues(sizes);
            }

            @Override
            protected void performRead(final Camera.Parameters parameters, int oldVal) {
                Camera.Size s = parameters.getPreviewSize();
                if (s == null) {
                    Log.e(TAG, "Camera.Parameters returned a NULL preview size");
                }
                setValuePriv(new PreviewSize(s));
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int oldVal) {
                // Width and height come from the stored value, so a value set elsewhere reaches
                // the camera here.
                parameters.setPreviewSize(getValue().width, getValue().height);
            };
        });
    }

    @Override
    public PreviewSize getDefaultValue() {
        return new PreviewSize();

    }
}
