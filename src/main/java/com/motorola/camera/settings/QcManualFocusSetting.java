/*
 * Offers a manual focus position as a string setting bounded by the camera's min and max focus
 * position ratios. A camera read stores the bounds, a write sends the position with a fixed
 * position type, and a persist read restores a stored position only if it lies inside those
 * bounds. Because the default is the minimum, an out-of-range stored value, and every mode change
 * but one, fall back to the lowest position.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

public class QcManualFocusSetting extends Setting<String> {

    /**
     * Value stored as a bound when the camera reports that bound as null or empty.
     */
    public static final String NOT_SET = "-1";
    private static final String PARAM_MAX_FOCUS_POS = "max-focus-pos-ratio";
    private static final String PARAM_MIN_FOCUS_POS = "min-focus-pos-ratio";
    private static final String PARAM_MF_POS_TYPE = "manual-focus-pos-type";
    private static final String PARAM_MF_POSITION = "manual-focus-position";

    public QcManualFocusSetting() {
        super(AppSettings.SETTING.MANUAL_FOCUS);

        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public void performRead(ISetting<String> setting) {
                final SharedPreferences preferences = CameraApp.getInstance().getPreferences();
                final String key = getKey(setting);
                String persistedValue = preferences.getString(key, setting.getDefaultValue());
                final String minValue = getMinValue();
                final String maxValue = getMaxValue();
                boolean isValid = false;

                // Null bounds make the stored position invalid. All three strings must be integer
                // text for Integer.valueOf; a stored "150" with bounds "0" and "100" fails the
                // inclusive check, so the minimum "0" is used instead.
                if (persistedValue != null && minValue != null
                        && maxValue != null) {
                    final int persistedInt = Integer.valueOf(persistedValue);

                    isValid = (persistedInt >= Integer.valueOf(minValue)
                            && persistedInt <= Integer.valueOf(maxValue));
                }

                if (isValid) {
                    setting.setValueFromPersist(persistedValue);
                } else {
                    setting.setValueFromPersist(getDefaultValue());
                }
            }
        });

        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(final Camera.Parameters parameters, int oldVal) {
                setMinValue(parameters.get(PARAM_MIN_FOCUS_POS));
                setMaxValue(parameters.get(PARAM_MAX_FOCUS_POS));

                if (Util.DEBUG) {
                    Log.d(TAG, "MF min = " + parameters.get(PARAM_MIN_FOCUS_POS) + ", max = "
                            + parameters.get(PARAM_MAX_FOCUS_POS));
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int oldVal) {
                if (getValue() != null) {
                    // The position type is set to 2 on every write, and nothing is sent while the
                    // value is null.
                    parameters.set(PARAM_MF_POS_TYPE, 2);
                    parameters.set(PARAM_MF_POSITION, getValue());
                }
            }
        });
    }

    @Override
    protected void setMinValue(String minValue) {
        // With both bounds at "-1", only a stored "-1" passes the persist check.
        super.setMinValue((minValue == null || minValue.isEmpty()) ? NOT_SET: minValue);
    }

    @Override
    protected void setMaxValue(String maxValue) {
        super.setMaxValue((maxValue == null || maxValue.isEmpty()) ? NOT_SET: maxValue);
    }

    @Override
    public String getDefaultValue() {
        return getMinValue();
    }

    @Override
    public void onPostModeChange(int oldMode, int newMode, int recommendedMode) {
        // Keep the value only when leaving mode 4 with a new mode of -1
        if (4 != oldMode || newMode != -1) {
            setValue(getDefaultValue());
        }
    }

}
