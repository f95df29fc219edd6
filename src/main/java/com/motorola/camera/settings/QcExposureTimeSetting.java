/*
 * Offers manual exposure time as a string setting limited to a fixed ladder of enum steps. Each
 * step holds a time in milliseconds, the string written to the "exposure-time" parameter and a
 * display resource; the constructor registers the string-to-resource map and uses all step strings
 * as the allowed values. At initial setup the camera's min and max bound which steps become
 * supported, with the auto step "0.0" first in every outcome, and a write sends the chosen string
 * to the camera. Mode changes reset the value to auto except in one transition.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;
import android.text.TextUtils;

import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QcExposureTimeSetting extends Setting<String> {

    // Exposure times in milliseconds with their display strings
    public enum ExposureValue {
        /**
         * Steps are declared in ascending time, which the setup code relies on to take the first
         * in-range step as the minimum and the last as the maximum.
         */
        EXPOSURE_TIME_0(0.0, R.string.pro_side_bar_auto),
        EXPOSURE_TIME_1_16000(0.1667, R.string.shutter_speed_1_6000),
        EXPOSURE_TIME_1_4000(0.25, R.string.shutter_speed_1_4000),
        EXPOSURE_TIME_1_3000(0.3333, R.string.shutter_speed_1_3000),
        EXPOSURE_TIME_1_2000(0.5, R.string.shutter_speed_1_2000),
        EXPOSURE_TIME_1_1500(0.6667, R.string.shutter_speed_1_1500),
        EXPOSURE_TIME_1_1000(1.0, R.string.shutter_speed_1_1000),
        EXPOSURE_TIME_1_750(1.3333, R.string.shutter_speed_1_750),
        EXPOSURE_TIME_1_500(2.0, R.string.shutter_speed_1_500),
        EXPOSURE_TIME_1_350(2.8571, R.string.shutter_speed_1_350),
        EXPOSURE_TIME_1_250(4.0, R.string.shutter_speed_1_250),
        EXPOSURE_TIME_1_180(5.5556, R.string.shutter_speed_1_180),
        EXPOSURE_TIME_1_125(8.0, R.string.shutter_speed_1_125),
        EXPOSURE_TIME_1_90(11.1111, R.string.shutter_speed_1_90),
        EXPOSURE_TIME_1_60(16.6667, R.string.shutter_speed_1_60),
        EXPOSURE_TIME_1_45(22.2222, R.string.shutter_speed_1_45),
        EXPOSURE_TIME_1_30(33.3333, R.string.shutter_speed_1_30),
        EXPOSURE_TIME_1_20(50.0, R.string.shutter_speed_1_20),
        EXPOSURE_TIME_1_15(66.6667, R.string.shutter_speed_1_15),
        EXPOSURE_TIME_1_10(100.0, R.string.shutter_speed_1_10),
        EXPOSURE_TIME_1_8(125.0, R.string.shutter_speed_1_8),
        EXPOSURE_TIME_1_6(166.6667, R.string.shutter_speed_1_6),
        EXPOSURE_TIME_1_4(250.0, R.string.shutter_speed_1_4),
        EXPOSURE_TIME_1_3(333.3333, R.string.shutter_speed_1_3),
        EXPOSURE_TIME_1_2(500.0, R.string.shutter_speed_1_2),
        EXPOSURE_TIME_1_1_5(666.6667, R.string.shutter_speed_1_1_5),
        EXPOSURE_TIME_1_1(1000.0, R.string.shutter_speed_1_1),
        EXPOSURE_TIME_1_5(1500.0, R.string.shutter_speed_1_5),
        EXPOSURE_TIME_2(2000.0, R.string.shutter_speed_2_1),
        EXPOSURE_TIME_3(3000.0, R.string.shutter_speed_3_1),
        EXPOSURE_TIME_4(4000.0, R.string.shutter_speed_4_1),
        EXPOSURE_TIME_6(6000.0, R.string.shutter_speed_6_1),
        EXPOSURE_TIME_8(8000.0, R.string.shutter_speed_8_1),
        EXPOSURE_TIME_12(12000.0, R.string.shutter_speed_12_1),
        EXPOSURE_TIME_16(16000.0, R.string.shutter_speed_16_1);

        public double mValue;
        public String mStringValue;
        public int mRes;

        private ExposureValue(double value, int res) {
            mRes = res;
            mValue = value;
            // The string comes from String.valueOf(double), so 0.0 becomes "0.0", 1000.0 becomes
            // "1000.0" and 0.1667 becomes "0.1667"; these exact strings are the setting values and
            // the parameter text.
            mStringValue = String.valueOf(value);
        }
    }

    private static final String PARAM_MAX_EXPOSURE_TIME = "max-exposure-time";
    private static final String PARAM_MIN_EXPOSURE_TIME = "min-exposure-time";
    private static final String PARAM_EXPOSURE_TIME = "exposure-time";

    /**
     * Unmodifiable list of every step string in declaration order, used as the allowed values.
     */
    private final List<String> mAllowedList;

    public QcExposureTimeSetting() {
        super(AppSettings.SETTING.EXPOSURE_TIME);

        final List<String> allowedList = new ArrayList<String>();
        for (ExposureValue ev: ExposureValue.values()) {
            allowedList.add(ev.mStringValue);
        }
        mAllowedList = Collections.unmodifiableList(allowedList);

        setPersistBehavior(new PersistStringBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performInitialSetup(Camera.Parameters parameters, int oldVal) {
                final String min = parameters.get(PARAM_MIN_EXPOSURE_TIME);
                final String max = parameters.get(PARAM_MAX_EXPOSURE_TIME);

                setAllowedValues(mAllowedList);

                // Both bounds must be present; if either is null or empty only auto is supported
                // and min and max both become "0.0".
                if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                    final List<String> values = new ArrayList<String>();
                    // Auto goes in first regardless of the bounds, so in-range steps start at
                    // index 1.
                    values.add(ExposureValue.EXPOSURE_TIME_0.mStringValue);
                    try {
                        // Unparsable bounds throw NumberFormatException here and end in the same
                        // auto-only fallback as an empty range.
                        final double minValue = Double.valueOf(min);
                        final double maxValue = Double.valueOf(max);
                        for (ExposureValue ev: ExposureValue.values()) {
                            // Inclusive check against the camera's bounds; for example min "1.0"
                            // and max "100.0" keep the steps from 1.0 through 100.0, so supported
                            // is "0.0", "1.0", "1.3333" ... "100.0".
                            if (ev.mValue >= minValue
                                    && ev.mValue <= maxValue) {
                                values.add(ev.mStringValue);
                            }
                        }

                        // Size 1 means no step lies in range. Otherwise index 1 is the smallest
                        // in-range step and the last entry the largest, giving min "1.0" and max
                        // "100.0" in the example.
                        if (values.size() >= 2) {
                            setMaxValue(values.get(values.size() - 1));
                            setMinValue(values.get(1));
                        } else {
                            // throw this exception to go into the NumberFormatException catch block
                            throw new NumberFormatException();
                        }

                        setSupportedValues(values);
                    } catch (NumberFormatException e) {
                        setSupportedValues(Collections
                                .singletonList(ExposureValue.EXPOSURE_TIME_0.mStringValue));
                        setMinValue(ExposureValue.EXPOSURE_TIME_0.mStringValue);
                        setMaxValue(ExposureValue.EXPOSURE_TIME_0.mStringValue);
                    }
                } else {
                    setMinValue(ExposureValue.EXPOSURE_TIME_0.mStringValue);
                    setMaxValue(ExposureValue.EXPOSURE_TIME_0.mStringValue);
                    setSupportedValues(Collections
                            .singletonList(ExposureValue.EXPOSURE_TIME_0.mStringValue));
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int oldVal) {
                // A null value leaves the parameter untouched.
                if (getValue() != null) {
                    parameters.set(PARAM_EXPOSURE_TIME, getValue());
                }
            }
        });

        // Maps each step string to its resource, for example "0.0" to pro_side_bar_auto.
        for (ExposureValue ev: ExposureValue.values()) {
            addValueToResourceEntry(ev.mStringValue, ev.mRes);
        }
    }

    @Override
    public String getDefaultValue() {
        return ExposureValue.EXPOSURE_TIME_0.mStringValue;
    }

    @Override
    public void onPostModeChange(int oldMode, int newMode, int recommendedMode) {
        // Keep the value only when leaving mode 4 with a new mode of -1
        if (4 != oldMode || newMode != -1) {
            // Any other transition puts the value back to "0.0", the auto step.
            setValue(getDefaultValue());
        }
    }

    @Override
    public String toString() {
        String res = super.toString();
        // Adds the bounds chosen at initial setup so logs show the range.
        res += " min:" + getMinValue() + " max:" + getMaxValue();
        return res;
    }

}
