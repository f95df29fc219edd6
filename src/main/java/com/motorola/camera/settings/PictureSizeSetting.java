/*
 * Holds the still-picture resolution for the camera. Setup fills its supported list from the
 * camera parameters, sorted largest first, and derives a short allowed list from it: the largest
 * size for each aspect ratio, plus roughly half-size options on large sensors, unless a show-all
 * setting asks for every size. A separate video picture size is kept beside the normal value.
 * Parameter reads and writes use it whenever the mode setting reports video, and after a mode
 * change it is matched to the aspect ratio of the current video format. Summary strings label each
 * allowed size with a ratio and a megapixel figure, rounded according to whether the largest
 * sensor size is standard ratio.
 */
package com.motorola.camera.settings;

import android.content.res.Resources;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.PreviewSize.AspectRatio;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.device.execption.InitException;
import com.motorola.camera.fsm.actions.InitActions;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistPreviewSizeBehavior;
import com.motorola.camera.settings.behavior.ReplaceBehavior;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Picture size setting. In video mode a separate video picture size is kept, matched to the
 * aspect ratio of the selected video size.
 */
public class PictureSizeSetting extends Setting<PreviewSize> {

    /**
     * Pixel count above which getAllowedPictureValues also offers the roughly half-size entries
     * for each aspect ratio.
     */
    private static final int THRESHOLD_SIZE = 8000000;

    /**
     * DecimalFormat pattern with at most one decimal place, e.g. 12.34 formats as 12.3.
     */
    private static final String PATTERN_DECIMAL_TENTHS = "#.#";

    /**
     * Whole-number pattern, switched in by retrieveSensorResolutionInteger after it has floored
     * the value to tenths.
     */
    private static final String PATTERN_INTEGER = "#";

    /**
     * Compared with the default locale's language; on a match the megapixel figure is shown
     * multiplied by 100.
     */
    private static final String LANG_CODE_CHINESE = "zh";

    /**
     * getDefaultAspectRatio chooses among these by mod state and camera id; as written all three
     * name STANDARD.
     */
    private static final AspectRatio DEFAULT_BACK_ASPECT_RATIO = AspectRatio.STANDARD;
    private static final AspectRatio DEFAULT_FRONT_ASPECT_RATIO = AspectRatio.STANDARD;

    private static final AspectRatio DEFAULT_MOD_ASPECT_RATIO = AspectRatio.STANDARD;

    /**
     * A denominator equal to the back value, 1, makes getDefaultValue take the largest size of the
     * default ratio; any other value divides that size's pixel count by it.
     */
    private static final int DEFAULT_BACK_SCALING_DENOMINATOR = 1;
    private static final int DEFAULT_FRONT_SCALING_DENOMINATOR = 1;

    /**
     * Largest size per aspect ratio, usable while recording; rebuilt together with the allowed
     * values and searched by setVideoValue. Unlike the photo list, it ignores show-all and has no
     * half sizes.
     */
    private List<PreviewSize> mVideoAllowedSizes = new ArrayList<PreviewSize>();

    /**
     * Picture size used instead of the main value in video mode; null until a video-mode read or a
     * mode change sets it, and set to null when the video list is empty.
     */
    private PreviewSize mVideoPictureSize;

    /**
     * Camera id stored on each parameter read and used to pick back or front defaults; it is 0
     * before the first read.
     */
    private int mCurrentCameraId;

    /**
     * How getPictureSize scores candidate sizes against a target pixel count.
     */
    public enum ComparisonType {
        /**
         * Get the closest value.
         */
        CLOSEST,

        /**
         * Get the closest greater than or equal value.
         */
        GREATER_THAN_OR_EQUAL
    }

    /**
     * When false, performWrite leaves the picture size in the parameters unchanged; set from
     * outside through setNeedUpdate.
     */
    private boolean mNeedUpdate = true;

    public PictureSizeSetting() {
        super(AppSettings.SETTING.PICTURE_SIZE);

        setCameraBehavior(new CameraParamBehavior() {

            @Override
            protected void performInitialSetup(Camera.Parameters params, int cameraId) {
                List<PreviewSize> sizes = PreviewSize.transformFrom(params
                        .getSupportedPictureSizes());

                // Descending order puts the largest size at index 0, which isMaxStdRatio reads and
                // which makes getPictureSize keep the larger size on ties.
                Collections.sort(sizes, Collections.reverseOrder(PreviewSize.SIZE_COMPARATOR));

                setSupportedValues(sizes);
                // The allowed lists are built from the supported list, so they must be rebuilt
                // after it is set.
                setupAllowedValues();
            }

            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                // Stored first so later default lookups know whether this read came from the back
                // camera.
                mCurrentCameraId = cameraId;
                // In video mode the camera's current picture size goes into the video size, and
                // the photo value is left as it is.
                if (isVideoMode()) {
                    setVideoPictureSizeValue(new PreviewSize(params.getPictureSize()));
                } else {
                    setValuePriv(new PreviewSize(params.getPictureSize()));
                }
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                if (!mNeedUpdate) {
                    return;
                }
                // Falls back to the photo value while no video size has been chosen, even in video
                // mode.
                if (isVideoMode() && mVideoPictureSize != null) {
                    params.setPictureSize(mVideoPictureSize.width,
                            mVideoPictureSize.height);
                } else {
                    params.setPictureSize(getValue().width, getValue().height);
                }
            }
        });

        // On replace in photo mode, re-reads the persisted preview size and sets up the picture
        // and preview sizes again; a failure there is logged, not thrown.
        setReplaceBehavior(new ReplaceBehavior<PreviewSize>()
        {
            @Override
            public void performWrite(ISetting<PreviewSize> setting, PreviewSize data) {
                AppSettings appSettings = CameraApp.getInstance().getSettings();
                ModeSetting modeSetting = appSettings.getModeSetting();
                // Video mode keeps its own picture size, so a changed photo value needs no preview
                // setup here.
                if (modeSetting.isVideoMode()) {
                    return;
                }
                PreviewSizeSetting previewSizeSetting = appSettings.getPreviewSizeSetting();
                previewSizeSetting.getPersistBehavior().performRead(previewSizeSetting);
                try {
                    InitActions.setupPicturePreviewSize();
                } catch (InitException e) {
                    Log.e(TAG, "Error setting up picture & preview size", e);
                }
            }
        });

        setPersistBehavior(new PersistPreviewSizeBehavior());
    }

    /**
     * Gives an empty PreviewSize when nothing is allowed; otherwise the largest supported size of
     * the default ratio, scaled down first if the denominator is not 1.
     */
    @Override
    public PreviewSize getDefaultValue() {
        PreviewSize value;

        List<PreviewSize> sizes = getAllowedSupportedValues();
        if (sizes.size() > 0) {
            int scalingDenom = getDefaultScalingDenominator();
            AspectRatio aspectRatio = getDefaultAspectRatio();
            // Example: a largest match of 12,000,000 pixels with denominator 2 targets 6,000,000
            // and picks the smallest supported size of that ratio at or above it.
            if (scalingDenom != DEFAULT_BACK_SCALING_DENOMINATOR) {
                // take the max sensor size and scale it down with the appropriate scaling
                // factor and round up to nearest supported value
                PreviewSize size = getPictureSize(this, aspectRatio, Integer.MAX_VALUE,
                        ComparisonType.CLOSEST);
                int scaledSize = (int) (size.getSize() / scalingDenom);
                size = getPictureSize(this, aspectRatio, scaledSize,
                        ComparisonType.GREATER_THAN_OR_EQUAL);
                value = size;
            } else {
               value = getPictureSize(this, aspectRatio, Integer.MAX_VALUE,
                        ComparisonType.CLOSEST);
            }
        } else {
            value = new PreviewSize();
        }
        return value;
    }

    @Override
    public List<String> getAllowedSupportedSummaryStrings() {
        List<String> strings = new ArrayList<String>();
        List<PreviewSize> allowedValues = getAllowedSupportedValues();
        // Worked out once so every label uses the same rounding rule; it needs a non-empty
        // supported list.
        boolean maxStdRatio = isMaxStdRatio();
        for (PreviewSize size : allowedValues) {
            strings.add(getResolutionString(size, maxStdRatio));
        }
        return strings;
    }

    @Override
    public ISetting.UpdateType getUpdateType() {
        // Only photo mode writes parameters and restarts preview on a change; in video and
        // panorama modes the change is not applied to the camera.
        return !isVideoMode() && !isPanoramaMode() ? ISetting.UpdateType.PARAM_AND_RESTART
                : ISetting.UpdateType.NONE;
    }

    @Override
    public void onPostModeChange(int previousMode, int currentMode, int flags) {
        // Entering video mode matches the video picture size to the current video format again.
        if (isVideoMode()) {
            setVideoValue();
        }
    }

    @Override
    public String getCheckValue() {
        // In video mode the check value shows the size that performWrite actually sends, not the
        // photo value.
        if (isVideoMode()) {
            // If we are in video mode and video picture size is null, just return null
            return (mVideoPictureSize == null) ? null : mVideoPictureSize.toString();
        } else {
            return super.getCheckValue();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " videoSize:" + mVideoPictureSize + " videoAllowedValues:"
                + Arrays.toString(mVideoAllowedSizes.toArray());
    }

    public AspectRatio getDefaultAspectRatio() {
        AspectRatio aspectRatio;
        CameraApp instance = CameraApp.getInstance();
        AppSettings settings = instance.getSettings();
        // The mod camera value is a string; Boolean.valueOf treats anything other than "true", in
        // any letter case, as false.
        Setting<String> modSetting = (Setting<String>) settings.get(AppSettings.SETTING.MOD_MOD_CAMERA);
        if (Boolean.valueOf(modSetting.getValue())) {
            aspectRatio = DEFAULT_MOD_ASPECT_RATIO;
        } else {
            // Compares the back camera id with the id saved by the last performRead.
            aspectRatio = instance.getBackCameraId() == mCurrentCameraId ?
                    DEFAULT_BACK_ASPECT_RATIO : DEFAULT_FRONT_ASPECT_RATIO;
        }
        return aspectRatio;
    }

    public int getDefaultScalingDenominator() {
        int scalingDenom;
        int backCameraId = CameraApp.getInstance().getBackCameraId();
        if (backCameraId == mCurrentCameraId) {
                scalingDenom = DEFAULT_BACK_SCALING_DENOMINATOR;
        } else {
                scalingDenom = DEFAULT_FRONT_SCALING_DENOMINATOR;
        }

        return scalingDenom;
    }

    public boolean isMaxStdRatio() {
        // Depends on the descending sort, so index 0 is the largest sensor size; this throws on an
        // empty supported list.
        return getSupportedValues().get(0).isSameAspectRatio(PreviewSize.STANDARD_PREVIEW_SIZE);
    }

    public void setNeedUpdate(boolean needUpdate) {
        mNeedUpdate = needUpdate;
    }

    /**
     * Scans every supported value, not only the allowed ones, and keeps the first size of the
     * requested ratio with the smallest difference from the target. A strict less-than keeps the
     * earlier entry on ties. Passing Integer.MAX_VALUE with CLOSEST therefore returns the largest
     * size of that ratio. If nothing matches, an empty PreviewSize is returned.
     */
    public static PreviewSize getPictureSize(Setting<PreviewSize> setting, AspectRatio aspectRatio,
            int size, ComparisonType comparisonType) {
        PreviewSize finalSize = null;
        int minDiff = Integer.MAX_VALUE;
        int diff = 0;
        for (PreviewSize curSize : setting.getSupportedValues()) {
            if (ComparisonType.GREATER_THAN_OR_EQUAL == comparisonType) {
                // Sizes below the target score Integer.MAX_VALUE, which can never be below
                // minDiff's starting value, so they are never chosen.
                if (size <= (int) curSize.getSize()) {
                    diff = (int) curSize.getSize() - size;
                } else {
                    diff = Integer.MAX_VALUE;
                }
            } else {
                diff = Math.abs(size - (int) curSize.getSize());
            }
            if (PreviewSize.isAspectRatio(curSize, aspectRatio)) {
                if (diff < minDiff) {
                    finalSize = curSize;
                    minDiff = diff;
                }
            }
        }
        if (finalSize == null) {
            return new PreviewSize();
        }
        return finalSize;
     }

    /**
     * Clears the persisted value, resets the value to the default and rebuilds the
     * allowed values.
     */
    void clearCachedValues() {
        getPersistBehavior().clearValue(this);
        setValue(getDefaultValue());
        setupAllowedValues();
    }

    private void setupAllowedValues() {
        setAllowedValues(getAllowedPictureValues());
        mVideoAllowedSizes = getAllowedVideoPictureValues();
    }

    private List<PreviewSize> getAllowedPictureValues() {
        List<PreviewSize> allowedValues = new ArrayList<PreviewSize>();
        ShowAllPictureSizesSetting rawSizesSetting = CameraApp.getInstance().getSettings().getShowAllPictureSizesSetting();
        rawSizesSetting.getPersistBehavior().performRead(rawSizesSetting);
        // With show-all on, every supported size is offered, largest first; otherwise only the
        // per-ratio maximums and, on large sensors, half sizes.
        if ("on".equals(rawSizesSetting.getValue())) {
            allowedValues.addAll(getSupportedValues());
        } else {
            PreviewSize hdMax = getPictureSize(this, AspectRatio.HD_WIDESCREEN, Integer.MAX_VALUE,
                    ComparisonType.CLOSEST);
            PreviewSize stdMax = getPictureSize(this, AspectRatio.STANDARD, Integer.MAX_VALUE,
                    ComparisonType.CLOSEST);
            PreviewSize sqrMax = getPictureSize(this, AspectRatio.SQUARE, Integer.MAX_VALUE,
                    ComparisonType.CLOSEST);
            PreviewSize eqrMax = getPictureSize(this, AspectRatio.EQUIRECTANGULAR, Integer.MAX_VALUE,
                    ComparisonType.CLOSEST);
            // Each maximum is added only if it passes isValid, in the fixed order widescreen,
            // standard, square, equirectangular, which sets the order shown.
            if (PreviewSize.isValid(hdMax)) {
                allowedValues.add(hdMax);
            }
            if (PreviewSize.isValid(stdMax)) {
                allowedValues.add(stdMax);
            }
            if (PreviewSize.isValid(sqrMax)) {
                allowedValues.add(sqrMax);
            }
            if (PreviewSize.isValid(eqrMax)) {
                allowedValues.add(eqrMax);
            }
            // if the largest size is greater than 8mpix, also offer sizes of about half
            // the maximum for each aspect ratio
            float hdMaxSize = hdMax.getSize();
            float stdMaxSize = stdMax.getSize();
            float sqrMaxSize = sqrMax.getSize();
            // Equirectangular takes no part in this threshold test and never gets a half size.
            float max = Collections.max(Arrays.asList(hdMaxSize, stdMaxSize, sqrMaxSize));
            // Example: a 12,000,000-pixel standard maximum passes, so a size near 6,000,000 is
            // tried for each of the three ratios.
            if (max > THRESHOLD_SIZE) {
                PreviewSize halfHdPreview = getHalfPictureSize(hdMax, AspectRatio.HD_WIDESCREEN);
                if (PreviewSize.isValid(halfHdPreview)) {
                    allowedValues.add(halfHdPreview);
                }
                PreviewSize halfStdPreview = getHalfPictureSize(stdMax, AspectRatio.STANDARD);
                if (PreviewSize.isValid(halfStdPreview)) {
                    allowedValues.add(halfStdPreview);
                }
                PreviewSize halfSqrPreview = getHalfPictureSize(sqrMax, AspectRatio.SQUARE);
                if (PreviewSize.isValid(halfSqrPreview)) {
                    allowedValues.add(halfSqrPreview);
                }
            }
        }
        return allowedValues;
    }

    /**
     * Aims at half of max's pixel count. It first takes the smallest same-ratio size at or above
     * that target, and falls back to the closest size if the first search returns max itself. It
     * returns null when max is invalid or both searches only find max. Example: for max 12,000,000
     * with a same-ratio 8,000,000 size, the target is 6,000,000, and the first search picks
     * 8,000,000 (difference 2,000,000 against 6,000,000).
     */
    private PreviewSize getHalfPictureSize(PreviewSize max, AspectRatio ratio) {
        if (!PreviewSize.isValid(max)) {
            return null;
        }
        // The float pixel count is cast to int before the division, so odd counts lose the
        // remainder.
        int secondLargest = (int) max.getSize() / 2;
        PreviewSize halfPreview = getPictureSize(this, ratio, secondLargest,
                ComparisonType.GREATER_THAN_OR_EQUAL);
        if (PreviewSize.isValid(halfPreview) && !max.equals(halfPreview)) {
            return halfPreview;
        } else {
            halfPreview = getPictureSize(this, ratio, secondLargest, ComparisonType.CLOSEST);
            if (PreviewSize.isValid(halfPreview) && !max.equals(halfPreview)) {
                return halfPreview;
            }
        }
        return null;
    }

    /**
     * Same per-ratio maximums as the photo list, but it does not depend on show-all and adds no
     * half sizes.
     */
    private List<PreviewSize> getAllowedVideoPictureValues() {
        List<PreviewSize> allowedValues = new ArrayList<PreviewSize>();

        PreviewSize hdMax = getPictureSize(this, AspectRatio.HD_WIDESCREEN, Integer.MAX_VALUE,
                ComparisonType.CLOSEST);
        if (PreviewSize.isValid(hdMax)) {
            allowedValues.add(hdMax);
        }
        PreviewSize stdMax = getPictureSize(this, AspectRatio.STANDARD, Integer.MAX_VALUE,
                ComparisonType.CLOSEST);
        if (PreviewSize.isValid(stdMax)) {
            allowedValues.add(stdMax);
        }
        PreviewSize sqrMax = getPictureSize(this, AspectRatio.SQUARE, Integer.MAX_VALUE,
                ComparisonType.CLOSEST);
        if (PreviewSize.isValid(sqrMax)) {
            allowedValues.add(sqrMax);
        }
        PreviewSize eqrMax = getPictureSize(this, AspectRatio.EQUIRECTANGULAR, Integer.MAX_VALUE,
                ComparisonType.CLOSEST);
        if (PreviewSize.isValid(eqrMax)) {
            allowedValues.add(eqrMax);
        }
        return allowedValues;
    }

    /**
     * Labels a size with its ratio's reference size and a megapixel figure. Standard sizes round
     * to whole numbers when the largest sensor size is standard and to tenths otherwise; other
     * ratios do the opposite.
     */
    private String getResolutionString(PreviewSize size, boolean maxStdRatio) {
        Resources res = CameraApp.getInstance().getResources();
        float mp = size.getSize();
        String sizeString = null;
        String finalString;
        if (PreviewSize.isAspectRatio(size, AspectRatio.STANDARD)) {
            if (maxStdRatio) {
                sizeString = retrieveSensorResolutionInteger(mp);
            } else {
                sizeString = retrieveSensorResolutionToTenths(mp);
            }
        } else {
            if (maxStdRatio) {
                sizeString = retrieveSensorResolutionToTenths(mp);
            } else {
                sizeString = retrieveSensorResolutionInteger(mp);
            }
        }
        String language = Locale.getDefault().getLanguage();
        // For the Chinese language code the figure is shown times 100, e.g. "12" becomes "1200"; a
        // string that will not parse is kept as it is.
        if (LANG_CODE_CHINESE.equals(language)) {
            float hundreds = 0;
            try {
                hundreds = Float.valueOf(sizeString) * 100;
                DecimalFormat f = new DecimalFormat("#");
                sizeString = f.format(hundreds);
            } catch (NumberFormatException e) {
                // Use the original string;
            }
        }

        PreviewSize ratio;
        // Any ratio not matched by the three checks is labelled as square.
        if (size.isSameAspectRatio(PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE)) {
            ratio = PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE;
        } else if (size.isSameAspectRatio(PreviewSize.STANDARD_PREVIEW_SIZE)) {
            ratio = PreviewSize.STANDARD_PREVIEW_SIZE;
        } else if (size.isSameAspectRatio(PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE)) {
            ratio = PreviewSize.EQUIRECTANGULAR_PREVIEW_SIZE;
        } else {
            ratio = PreviewSize.SQUARE_PREVIEW_SIZE;
        }

        // The format resource receives ratio width, ratio height, megapixel string and unit, in
        // that order.
        finalString = String.format(res.getString(R.string.image_ratio_res_summary),
                ratio.width, ratio.height, sizeString, res.getString(R.string.mega_pixels));

        return finalString;
    }

    /**
     * Floors the megapixels to tenths, parses that back, then formats a whole number with
     * HALF_DOWN: 12.58 floors to 12.5 and shows as 12, while 12.61 floors to 12.6 and shows as 13.
     */
    private String retrieveSensorResolutionInteger(float size) {
        DecimalFormat floorf = new DecimalFormat(PATTERN_DECIMAL_TENTHS);
        floorf.setRoundingMode(RoundingMode.FLOOR);
        Number floored = floorf.parse(floorf.format(size / 1000000), new ParsePosition(0));
        floorf.applyLocalizedPattern(PATTERN_INTEGER);
        floorf.setRoundingMode(RoundingMode.HALF_DOWN);
        return floorf.format(floored);
    }

    /**
     * Uses DecimalFormat's default HALF_EVEN rounding: 12.58 million pixels gives "12.6", and a
     * whole value such as 12.0 gives "12".
     */
    private String retrieveSensorResolutionToTenths(float size) {
        DecimalFormat f = new DecimalFormat(PATTERN_DECIMAL_TENTHS);
        return f.format(size / 1000000);
    }

    private boolean isVideoMode() {
        return CameraApp.getInstance().getSettings().getModeSetting().isVideoMode();
    }

    private boolean isPanoramaMode() {
        return CameraApp.getInstance().getSettings().getModeSetting().isPanoramaMode();
    }

    private boolean isSlowMotionVideo() {
        Setting<Integer> modeSetting = CameraApp.getInstance().getSettings()
                .getModeSetting();

        // mode value 3 is slow motion video
        return modeSetting.getValue() == ModeSetting.MODE_SLOW_MOTION;
    }

    private void setVideoValue() {
        VideoFormat videoFormat;
        // Slow motion keeps its video format in its own setting, so the format is read from there.
        if (isSlowMotionVideo()) {
            videoFormat = CameraApp.getInstance().getSettings()
                    .getSlowMotionUiSetting().getValue();
        } else {
            videoFormat = CameraApp.getInstance().getSettings()
                    .getVideoSizeUiSetting().getValue();
        }
        boolean videoValueSet = false;
        // Takes the first video size with the video's aspect ratio, searched in the order
        // widescreen, standard, square, equirectangular.
        if (PreviewSize.isValid(videoFormat.videoSize)) {
            for (PreviewSize size : mVideoAllowedSizes) {
                if (videoFormat.videoSize.isSameAspectRatio(size)) {
                    setVideoPictureSizeValue(size);
                    videoValueSet = true;
                    break;
                }
            }
        }
        // With no valid or matching video size, falls back to the first entry, or to null when the
        // list is empty.
        if (!videoValueSet) {
            setVideoPictureSizeValue(mVideoAllowedSizes.isEmpty() ? null : mVideoAllowedSizes.get(0));
        }
    }

    private void setVideoPictureSizeValue(PreviewSize size) {
        mVideoPictureSize = size;
        if (Util.DEBUG) {
            Log.d(TAG, "set video picture size to " + mVideoPictureSize);
        }
    }
}
