/*
 * Builds the list of video resolution and frame-rate formats offered in the UI. Initial setup
 * merges the camera's supported video sizes with HFR size/rate pairs below 100 fps, sorts them
 * largest first, and then narrows the allowed list. Video service mode allows only the current
 * value, and the show-all option allows everything. Otherwise a short run of the largest sizes
 * plus VGA is kept, limited to equirectangular shapes under the 360 mod. The default picks the
 * first allowed non-HFR format at or below FHD, or EQU_4K under 360.
 */
package com.motorola.camera.settings;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistVideoSizeBehavior;
import com.motorola.camera.settings.mods.ModSettings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSizeUiSetting extends Setting<VideoFormat> {

    private static final String HFR_VALUES = "video-hfr-values";
    private static final String HFR_SIZES = "hfr-size-values";

    public VideoSizeUiSetting() {
        super(AppSettings.SETTING.VIDEO_SIZE_UI);

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int cameraId) {
                // Start with the supported video sizes
                List<PreviewSize> sizes = PreviewSize.transformFrom(
                            parameters.getSupportedVideoSizes());
                List<VideoFormat> formats = new ArrayList<VideoFormat>(sizes.size());
                for (PreviewSize size : sizes) {
                    formats.add(new VideoFormat(size));
                }

                // Add the HFR session resolutions
                List<String> availableFps = parseParameters(parameters, HFR_VALUES);
                List<String> availableSizes = parseParameters(parameters, HFR_SIZES);

                // Pairing needs exactly one more fps entry than size entries; the extra last fps
                // is never used, and any other count mismatch skips all HFR formats. For example,
                // fps [60, 90, 120] with sizes [A, B] pairs 60 with A and 90 with B.
                if (availableSizes.size() == availableFps.size() - 1) {
                    for(int i=0; i<availableSizes.size(); i++) {
                        // Integer.valueOf throws NumberFormatException on a non-numeric entry,
                        // which aborts this setup.
                        int fps = Integer.valueOf(availableFps.get(i));
                        // Do not support resolution equal or greater than 100 fps
                        if (fps < VideoHfrSetting.FPS_SLOW_MOTION_MIN) {
                            formats.add(new VideoFormat(new PreviewSize(availableSizes.get(i)),
                                    fps));
                        }
                    }
                }

                // Reversing the size comparator puts the largest size first; both
                // setupAllowedValues and getDefaultValue walk the list from the front and rely on
                // this order.
                Collections.sort(formats, Collections.reverseOrder(VideoFormat.SIZE_COMPARATOR));

                setSupportedValues(formats);
                // Must come after setSupportedValues, because it builds the allowed list from the
                // supported list.
                setupAllowedValues();
            }
        });

        setPersistBehavior(new PersistVideoSizeBehavior());
    }

    @Override
    public VideoFormat getDefaultValue() {
        // When no format qualifies, the result falls back to the first, largest allowed value, or
        // to an empty VideoFormat when nothing is allowed.
        VideoFormat result = getAllowedSupportedValues().size() > 0 ?
                getAllowedSupportedValues().get(0) : new VideoFormat();
        List<VideoFormat> formats = filterOutHfrSizes(getAllowedSupportedValues());
        // Because formats run largest first, the loop stops at the largest non-HFR format not
        // above the cap. For example, allowed [4K, FHD@30, HD] with the FHD cap yields FHD@30.
        float currentSize, defaultSize = ModSettings.is360() ? VideoFormat.EQU_4K.getSize() : VideoFormat.FHD.getSize();
        for (VideoFormat format : formats) {
            currentSize = format.getSize();
            if (currentSize <= defaultSize) {
                result = format;
                break;
            }
        }

        return result;
    }

    @Override
    public List<String> getAllowedSupportedSummaryStrings() {
        List<String> summaries = new ArrayList<String>();
        for (VideoFormat format : getAllowedSupportedValues()) {
            summaries.add(getResolutionString(CameraApp.getInstance(), format));
        }

        return summaries;
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        ISetting.UpdateType result = ISetting.UpdateType.NONE;
        // A change requests video setup only in video mode; in any other mode it triggers no
        // update.
        if (CameraApp.getInstance().getSettings().getModeSetting().isVideoMode()) {
            result = ISetting.UpdateType.VID_SETUP;
        }

        return result;
    }

    void clearCachedValues() {
        // The default is chosen from the current allowed list before setupAllowedValues recomputes
        // that list.
        getPersistBehavior().clearValue(this);
        setValue(getDefaultValue());
        setupAllowedValues();
    }

    static String getResolutionString(Context context, VideoFormat format) {
        Resources r = context.getResources();
        // Branches compare only the video size; any size not equal to a named constant falls
        // through to the SD label. EQU_4K shows no numbers, UHD_4K shows only the rate, and
        // EQU_FHD shows only the height.
        if (format.videoSize.equals(VideoFormat.EQU_4K)) {
            return r.getString(R.string.video_res_360_UHD_4K);
        } else if (format.videoSize.equals(VideoFormat.UHD_4K)) {
            return String.format(r.getString(R.string.video_res_UHD_4K),
                        NumberFormat.getInstance().format(format.videoCaptureRate));
        } else if (format.videoSize.equals(VideoFormat.EQU_FHD)) {
            return String.format(r.getString(R.string.video_res_360_FHD),
                        NumberFormat.getInstance().format(format.videoSize.height));
        } else if (format.videoSize.equals(VideoFormat.FHD)) {
            return String.format(r.getString(R.string.video_res_FHD),
                        NumberFormat.getInstance().format(format.videoSize.height),
                        NumberFormat.getInstance().format(format.videoCaptureRate));
        } else if (format.videoSize.equals(VideoFormat.HD)) {
            return String.format(r.getString(R.string.video_res_HD),
                        NumberFormat.getInstance().format(format.videoSize.height),
                        NumberFormat.getInstance().format(format.videoCaptureRate));
        } else if (format.videoSize.equals(VideoFormat.QHD)) {
            return String.format(r.getString(R.string.video_res_QHD),
                        NumberFormat.getInstance().format(format.videoSize.height),
                        NumberFormat.getInstance().format(format.videoCaptureRate));
        } else if (format.videoSize.equals(VideoFormat.VGA)) {
            return String.format(r.getString(R.string.video_res_VGA),
                        NumberFormat.getInstance().format(format.videoSize.height),
                        NumberFormat.getInstance().format(format.videoCaptureRate));
        } else {
            return String.format(r.getString(R.string.video_res_SD),
                        NumberFormat.getInstance().format(format.videoSize.height),
                        NumberFormat.getInstance().format(format.videoCaptureRate));
        }
    }

    private void setupAllowedValues() {
        List<VideoFormat> allowed = new ArrayList<VideoFormat>();
        List<VideoFormat> values = getSupportedValues();
        if (values.size() < 1) {
            // With no supported formats, the allowed list becomes null rather than empty.
            setAllowedValues(null);
            return;
        }
        if (CameraApp.getInstance().getSettings().getCaptureIntentSetting().isVideoServiceMode()) {
            // A zero size means no value is set yet. The persisted value is tried first, then the
            // largest supported format, so the single allowed entry has a real size.
            if (getValue().getSize() == 0) {
                getPersistBehavior().performRead(this);
                if (getValue().getSize() == 0) {
                    setValuePriv(getSupportedValues().get(0));
                }
            }
            allowed.add(getValue());
        } else {
            ShowAllPictureSizesSetting setting = CameraApp.getInstance().getSettings().getShowAllPictureSizesSetting();
            // Re-reads the show-all flag from persistence before testing it, so the latest stored
            // choice decides.
            setting.getPersistBehavior().performRead(setting);
            if ("on".equals(setting.getValue())) {
                allowed.addAll(getSupportedValues());
            } else {
                int index = 0;
                // start at the beginning and find the highest size with the
                // equirectangular aspect ratio
                if (ModSettings.is360()) {
                    PreviewSize equPreviewSize = PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE;
                    // Walks from the largest format to the first one with the equirectangular
                    // aspect ratio; if none matches, the allowed list becomes null.
                    while (true) {
                        if (values.get(index).videoSize.isSameAspectRatio(equPreviewSize)) {
                            break;
                        } else {
                            index++;
                            if (index == values.size()) {
                                setAllowedValues(null);
                                return;
                            }
                        }
                    }
                }
                PreviewSize maxSize = values.get(index).videoSize;
                float vgaSize = VideoFormat.VGA.getSize();
                allowed.add(values.get(index));
                // if first value supported is greater than FHD, num_sizes = 2
                int numSizes = 1;
                // numSizes is how many further distinct sizes may follow the first. Trace with
                // [FHD, FHD, HD, QHD, VGA] and numSizes 1: the second FHD is kept (1), HD drops
                // the count to 0 and is kept, QHD drops it to -1 and is skipped, and VGA at -2 is
                // kept by the VGA test.
                if (!ModSettings.is360() && maxSize.getSize() > VideoFormat.FHD.getSize()) {
                    numSizes = 2;
                }
                for (int i = index + 1; i < values.size(); i++) {
                    VideoFormat value = values.get(i);
                    float currentSize = value.videoSize.getSize();
                    // Skip over non equirectangular resolutions if user is in 360
                    if (ModSettings.is360()
                            && !value.videoSize.isSameAspectRatio(PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE)) {
                        continue;
                    }
                    if (maxSize.getSize() != currentSize) {
                        numSizes--;
                        maxSize = value.videoSize;
                    }
                    // Formats that share the previous size do not change the count, so they follow
                    // that size's fate; VGA is always kept once reached.
                    if (numSizes >= 0 || vgaSize == currentSize) {
                        allowed.add(value);
                    }
                }
            }
        }
        setAllowedValues(allowed);
    }

    private List<VideoFormat> filterOutHfrSizes(List<VideoFormat> values) {
        List<VideoFormat> result = new ArrayList<VideoFormat>();
        for(VideoFormat value : values) {
            // Keeps only formats whose capture rate is below 60, so high-rate formats never become
            // the default.
            if (value.videoCaptureRate < VideoHsrSetting.FPS_HFR_MIN) {
                result.add(value);
            }
        }
        return result;
    }
}
