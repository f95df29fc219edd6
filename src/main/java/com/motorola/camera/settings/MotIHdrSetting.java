/*
 * Controls video HDR. Initial setup reads the supported values and the sensor's HDR-capable sizes,
 * then keeps the video-size UI formats those sizes cover. updateAllowed allows on/off only in
 * plain video mode when the current size and capture rate match one of the kept formats, and it
 * reruns after every mode change. Reads and writes copy the value to and from the "video-hdr"
 * parameter.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.ArrayList;
import java.util.List;

public class MotIHdrSetting extends Setting<String> {

    public MotIHdrSetting() {
        super(AppSettings.SETTING.MOT_IHDR);
        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performInitialSetup(Camera.Parameters params, int cameraId) {
                setSupportedValues(parseParameters(params, PARAM_VALUES));
                // Each reported size string becomes a VideoFormat, so the sizes can be compared
                // with the video size setting's formats.
                List<String> supportedSizes = parseParameters(params, PARAM_SIZES);
                List<VideoFormat> formatList = new ArrayList<>(supportedSizes.size());
                for (String size : supportedSizes) {
                    formatList.add(new VideoFormat(size));
                }
                AppSettings settings = CameraApp.getInstance().getSettings();
                // Depends on the video size UI setting already having its supported values when
                // this setup runs.
                List<VideoFormat> availableFormats =
                        settings.getVideoSizeUiSetting().getSupportedValues();
                mSupportedSizes = filterOutUnSupportedSizes(availableFormats, formatList);
                updateAllowed();
            }

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                setValuePriv(params.get(PARAM_NAME));
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                if (getValue() != null) {
                    params.set(PARAM_NAME, getValue());
                }
            }
        });
    }

    @Override
    public void onPostModeChange(int fromModeId, int toModeId, int cameraId) {
        // The mode or video size may have changed, so the on/off options are recomputed.
        updateAllowed();
    }

    /**
     * Keeps the available formats whose capture rate matches a requested format
     * and whose size does not exceed it.
     * @param availableFormats formats offered by the video size setting
     * @param requestedFormats I-Hdr formats reported by the camera; if null or empty,
     *                         all available formats are returned
     */
    private List<VideoFormat> filterOutUnSupportedSizes(List<VideoFormat> availableFormats,
            List<VideoFormat> requestedFormats) {
        // A null or empty requested list returns the available list itself, not a copy, so every
        // video size is treated as HDR-capable.
        if (requestedFormats == null || requestedFormats.size() == 0){
            return availableFormats;
        }
        List<VideoFormat> supportedSizes = new ArrayList<VideoFormat>();
        for (VideoFormat validFormat : requestedFormats) {
            for (VideoFormat availFormat: availableFormats) {
                // A requested format at capture rate 30 keeps every available rate-30 format whose
                // getSize() is no larger than its own, and no format at any other rate.
                if (validFormat.videoCaptureRate == availFormat.videoCaptureRate &&
                        validFormat.getSize() >= availFormat.getSize() &&
                        !supportedSizes.contains(availFormat)) {
                    supportedSizes.add(availFormat);
                }
            }

        }
        return supportedSizes;
    }

    private static final String PARAM_NAME = "video-hdr";
    private static final String PARAM_VALUES = "video-hdr-values";
    private static final String PARAM_SIZES = "mot-sensor-video-hdr-supported-sizes";
    /**
     * Empty until initial setup, so updateAllowed called before then always clears the allowed
     * values.
     */
    private List<VideoFormat> mSupportedSizes = new ArrayList<>();

    @Override
    public String getDefaultValue() {
        return "off";
    }

    /**
     * Any mode other than video, including slow motion, clears the allowed values.
     */
    public void updateAllowed() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        int mode = settings.getModeSetting().getValue();
        if (mode != ModeSetting.MODE_VIDEO) {
            setAllowedValues(null);
            return;
        }
        String fpsString = settings.getVideoHsrSetting().getValue();
        PreviewSize size = settings.getVideoSizeSetting().getValue();
        VideoFormat format;

        try {
            // The HSR value is used as the capture rate. If it is not a number, the format is
            // built from the size alone.
            int videoCaptureRate = Integer.valueOf(fpsString);
            format = new VideoFormat(size, videoCaptureRate);
        } catch (NumberFormatException e) {
            format = new VideoFormat(size);
        }

        // VideoFormat equality decides the match; a match allows the shared on/off list, and no
        // match clears the allowed values.
        List<String> values = mSupportedSizes.contains(format)
                ? sOnOffArray
                : null;
        setAllowedValues(values);
    }

}
