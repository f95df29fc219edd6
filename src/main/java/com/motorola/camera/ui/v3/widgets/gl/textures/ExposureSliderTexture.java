package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.os.Bundle;
import android.util.Range;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.ExposureCompSetting;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.util.Locale;

/**
 * Provides a streamlined version of the LateralSlider with custom behavior for
 * Exposure control.
 */
public class ExposureSliderTexture extends LateralSliderTexture {
    // Format exposure values to two decimal places
    private static final String FLOAT_PRECISION = "%.2f";
    // Values specific to the Exposure Slider UI
    private static final float SLIDER_MARGIN = 16f; // dp

    private static final float HASH_MARK_WIDTH_LARGE = 28f; // dp
    private static final float HASH_MARK_WIDTH_MEDIUM = 24f; // dp
    private static final float HASH_MARK_WIDTH_SMALL = 20f; // dp
    private static final float HASH_MARK_PADDING = 7f; // dp
    private static final float HASH_MARK_ACTIVE_DELTA = 10f; // dp

    // Value range struct for the slider
    private static final Range<Integer> VALUE_RANGE = new Range<Integer>(
            -12, 12);

    // The exposure range
    private Range<Integer> mExposureRange;
    // The exposure step taken for a single increment
    private float mAeCompensationStep;

    /**
     * Creates an instance of <code>ExposureSliderTexture</code>.
     *
     * @param renderer
     *            the renderer responsible for issuing draw and load commands
     * @param parent
     *            the parent component
     * @param animationTracker
     *            the tracker responsible for updating dynamic UI elements
     * @param previewSize
     *            the initial preview size
     */
    public ExposureSliderTexture(iRenderer renderer, iGlComponent parent,
            AnimationTracker animationTracker, PreviewSize previewSize) {
        // The slider spans VALUE_RANGE, -12 to 12, independent of the camera's own compensation
        // range.
        super(renderer, parent, animationTracker, previewSize, VALUE_RANGE,
                31, 32,
                HASH_MARK_PADDING, 0f, HASH_MARK_WIDTH_LARGE,
                SLIDER_MARGIN, Alignment.RIGHT);

        // Get the ranges
        ExposureCompSetting aeSetting = CameraApp.getInstance().getSettings()
                .getExposureCompSetting();
        mExposureRange = new Range<Integer>(aeSetting.getMinValue(),
                aeSetting.getMaxValue());
        mAeCompensationStep = aeSetting.getExposureStep();

        // Reset exposure
        resetExposure();
    }

    @Override
    protected float getHashMarkWidth(int hashMarkIndex) {
        // The centre mark is large and every quarter mark is medium; with 24 levels, 12 is large
        // and 0, 6, 18 and 24 are medium. The level count must be at least 4, or the second
        // interval is 0 and the modulo throws.
        int interval = getLevelCount() / 2;
        if (hashMarkIndex == interval) {
            return HASH_MARK_WIDTH_LARGE;
        }
        interval /= 2;
        if (hashMarkIndex % interval == 0) {
            return HASH_MARK_WIDTH_MEDIUM;
        }
        return HASH_MARK_WIDTH_SMALL;
    }

    @Override
    protected float getHashMarkActiveDelta(int hashMarkIndex) {
        return HASH_MARK_ACTIVE_DELTA;
    }

    @Override
    protected float getHashMarkSelectedDelta(int hashMarkIndex) {
        return 0f;
    }

    @Override
    protected void touchDown() {
        // Do nothing
    }

    @Override
    protected void touchUp() {
        // The final exposure is applied before the DONE event so listeners see the settled value.
        adjustExposure(getExposure());
        Bundle bundle = new Bundle();
        bundle.putBoolean("enable", false);
        mRenderer.dispatchEvent(new Event(
                Event.ACTION.EXPOSURE_COMPENSATION_DONE, bundle));
    }

    @Override
    protected void dragUpdate() {
        adjustExposure(getExposure());
        Bundle bundle = new Bundle();
        bundle.putBoolean("enable", true);
        mRenderer.dispatchEvent(new Event(
                Event.ACTION.EXPOSURE_COMPENSATION, bundle));
    }

    @Override
    protected String formatValue(int value) {
        // Only positive values get a sign. The shown value is the exposure index times the step:
        // index 3 with step 0.333 shows "+1.00", using the default locale's decimal mark.
        return (toExposure(value) > 0 ? "+" : "")
                + String.format(Locale.getDefault(), FLOAT_PRECISION, toExposure(value)
                    * mAeCompensationStep);
    }

    @Override
    protected float getValueStep() {
        // Slider units per exposure index: 24 / (max - min). A camera range of -6 to 6 gives 2.0.
        return ((VALUE_RANGE.getUpper() - VALUE_RANGE.getLower()) * 1.0f)
                / (mExposureRange.getUpper() - mExposureRange.getLower());
    }

    /** Resets the exposure component of this view */
    public void resetExposure() {
        // Zero is the centre of VALUE_RANGE.
        setValue(0, true);
    }

    /**
     * Updates the exposure according to the specified exposure value.
     *
     * @param exposure
     *            The exposure value to use.
     */
    public void setExposure(int exposure) {
        int value = (int) Math.ceil(Math.abs(exposure) * getValueStep());
        setValue(VALUE_RANGE.clamp(exposure < 0 ? -value : value), true);
    }

    /**
     * Returns the currently selected exposure value.
     *
     * @return the currently selected exposure value
     */
    public int getExposure() {
        return toExposure(getValue());
    }

    /**
     * Converts exposure slider value to exposure value.
     *
     * @param value
     *            the exposure slider value to convert
     * @return the converted value
     */
    private int toExposure(int value) {
        // The cast truncates toward zero, so slider value 5 with step 2.0 gives exposure 2, and -5
        // gives -2.
        return (int) (value / getValueStep());
    }

    /** Adjusts the exposure. */
    private void adjustExposure(int exposure) {
        ExposureCompSetting aeSetting = CameraApp.getInstance().getSettings()
                .getExposureCompSetting();
        // Clamped into the setting's current min and max before storing.
        int normalized = Math.max(Math.min(aeSetting.getMaxValue(), exposure),
                aeSetting.getMinValue());
        aeSetting.setValue(normalized);
    }
}
