/*
 * A JPEG thumbnail size setting bound directly to Camera.Parameters. Initial setup gathers the
 * supported sizes, sorts them largest first and drops any size without a positive width and
 * height. Read copies the camera's current thumbnail size into the value, and write pushes the
 * value's width and height back.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThumbnailSizeSetting extends Setting<PreviewSize> {
    public ThumbnailSizeSetting() {
        super(SETTING.THUMBNAIL_SIZE);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraID) {
                List<PreviewSize> sizes = PreviewSize.transformFrom(parameters.getSupportedJpegThumbnailSizes()); 

                // Reversing SIZE_COMPARATOR puts the sizes that comparator ranks larger first.
                Collections.sort(sizes, Collections.reverseOrder(PreviewSize.SIZE_COMPARATOR));

                List<PreviewSize> validSizes = new ArrayList<PreviewSize>(sizes.size());
                for (int i = 0, count = sizes.size(); i < count; i++) {
                    PreviewSize size = sizes.get(i);
                    
                    // skip sizes without a positive width and height
                    if (size.width > 0 && size.height > 0) {
                        validSizes.add(size);
                    }
                }

                // Only the supported values are set here; the allowed values are not touched.
                setSupportedValues(validSizes);
            }

            @Override
            protected void performRead(Camera.Parameters parameters, int cameraID) {
                PreviewSize thumbnailSize = new PreviewSize(parameters.getJpegThumbnailSize());
                setValuePriv(thumbnailSize);
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraID) {
                parameters.setJpegThumbnailSize(getValue().width, getValue().height);
            }
        });
    }
    
    @Override
    public PreviewSize getDefaultValue() {
        return new PreviewSize();
    }

}
