/*
 * A slow-motion video format setting whose choices come from the camera's high-frame-rate
 * parameters during initial setup. The rate list and the size list are read and paired by index,
 * and a pair is kept when its rate is at least 100. The kept pairs become both the supported and
 * the allowed values, and the default is the last of them.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistVideoSizeBehavior;

import java.util.ArrayList;
import java.util.List;

public class SlowMotionUiSetting extends Setting<VideoFormat> {
    private static final String PARAM_VALUES = "video-hfr-values";
    private static final String PARAM_SIZES = "hfr-size-values";

    public SlowMotionUiSetting() {
        super(SETTING.SLOW_MOTION_UI_SIZE);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraID) {
                List<VideoFormat> allowedSupported = new ArrayList<VideoFormat>();

                List<String> hfrValues = parseParameters(parameters, PARAM_VALUES);
                List<String> hfrSizes = parseParameters(parameters, PARAM_SIZES);

                // start with non-disabled sizes
                if (hfrSizes.size() == hfrValues.size() - 1) {

                    // parse the values off slow motion
                    for (int index = 0; index < hfrSizes.size(); index++) {
                        int sampleRate = Integer.valueOf(hfrValues.get(index));
                        // Pairs with a rate below 100 are dropped; for example, (1280x720, 60) is
                        // skipped while (1280x720, 120) is kept.
                        if (sampleRate >= 100) {
                            allowedSupported.add(new VideoFormat(new PreviewSize(hfrSizes.get(index)), sampleRate));
                        }
                    }
                }
                setSupportedValues(allowedSupported);
                setAllowedValues(allowedSupported);
            }
        });

        setPersistBehavior(new PersistVideoSizeBehavior());
    }

    @Override
    public VideoFormat getDefaultValue() {
        // easiest way to get the max value out of the available
        List<VideoFormat> allowedSupported = getAllowedSupportedValues();
        int maxIndex = allowedSupported.size() - 1;
        // Returns the last element of the allowed-supported list, that is, the last qualifying
        // pair in parameter order. An empty list yields a default-constructed VideoFormat.
        return maxIndex >= 0 ? allowedSupported.get(maxIndex) : new VideoFormat();
    }

    @Override
    public List<String> getAllowedSupportedSummaryStrings() {
        List<String> results = new ArrayList<String>();

        List<VideoFormat> formats = getAllowedSupportedValues();
        for (VideoFormat format : formats) {
            // Summary strings line up one-to-one with getAllowedSupportedValues and use the
            // video-size setting's resolution formatter.
            String formatString = VideoSizeUiSetting.getResolutionString(CameraApp.getInstance(), format);
            results.add(formatString);
        }

        return results;
    }

}
