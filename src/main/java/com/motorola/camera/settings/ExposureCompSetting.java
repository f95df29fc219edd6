/*
 * Tracks the exposure compensation index together with the camera's allowed range and EV step. The
 * camera behavior reads the current index, max, min and step from the parameters and writes back a
 * non-null index, while PersistMinMaxBehavior handles storage. getExposureCompensation turns the
 * index into EV for the check string. Every mode change resets the index to 0, except entering
 * mode 4 from -1.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistMinMaxBehavior;

/**
 * The exposure compensation setting of camera app.
 *
 */
public class ExposureCompSetting extends Setting<Integer> {
    /**
     * Set only in performRead, so it stays 0 until the parameters are read, and every EV value is
     * 0 until then.
     */
    private float mExposureStep;

    public ExposureCompSetting() {
        super(AppSettings.SETTING.EXPOSURE_COMPENSATION);

        setPersistBehavior(new PersistMinMaxBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                setValueWithoutBehavior(params.getExposureCompensation());
                setMaxValue(params.getMaxExposureCompensation());
                setMinValue(params.getMinExposureCompensation());
                mExposureStep = params.getExposureCompensationStep();
            }

            @Override
            protected void performWrite(Camera.Parameters params, int cameraId) {
                if (getValue() != null) {
                    params.setExposureCompensation(getValue());
                }
            }
        });
    }

    /**
     * Returns the exposure compensation value in EV. Exposure index multiplied
     * by EV step and rounded to nearest 1/100 value.
     */
    public float getExposureCompensation() {
        // For example, index 2 with step 0.1667 gives 0.3334, which times 100 rounds to 33, so the
        // result is 0.33 EV.
        return Math.round(getValue() * mExposureStep * 100) / 100f;
    }

    public float getExposureStep() {
        return mExposureStep;
    }

    @Override
    public Integer getDefaultValue() {
        return 0;
    }

    @Override
    public String getCheckValue() {
        return String.valueOf(getExposureCompensation());
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int cameraId) {
        // Keeps the current value only when moving into mode 4 from oldMode -1; every other change
        // resets to 0.
        if (4 != newMode || oldMode != -1) {
            setValue(getDefaultValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(" max:").append(getMaxValue())
                .append(" min:").append(getMinValue())
                .append(" step:").append(getExposureStep());
        return builder.toString();
    }
}
