/*
 * Holds the burst capture rate, chosen from 10 to 100 in steps of 5. A value the user saved in
 * preferences takes priority over the rate the camera parameters suggest, which in turn takes
 * priority over a default that depends on whether the build is a debug build. The camera read
 * captures the suggested rate once and applies it only while nothing has been saved.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;

public class MultiShotRateSetting extends Setting<Integer> {

    private static final String PARAM_MAX_MULTI_SHOT_RATE = "burst-max-fps";
    /**
     * i * 5 + 10 for i from 0 to 18 gives 10, 15, …, 100; for example, i = 18 gives 100.
     */
    private static final Integer[] ALLOWED_VALUES = new Integer[19];
    static {
        for (int i = 0; i < ALLOWED_VALUES.length ; i++) {
            ALLOWED_VALUES[i] = i * 5 + 10;
        }
    }

    /**
     * Both defaults, 30 for debug builds and 50 otherwise, are entries of the allowed list.
     */
    private static final Integer PARAM_DEBUG_DEFAULT = 30;
    private static final Integer PARAM_USER_DEFAULT = 50;
    /**
     * Null until the first successful parse of the camera parameter. After that it is never read
     * again.
     */
    private Integer mHalSuggestedValue;

    public MultiShotRateSetting() {
        super(AppSettings.SETTING.MULTI_SHOT_RATE);
        setAllowedValues(Arrays.asList(ALLOWED_VALUES));
        setSupportedValues(Arrays.asList(ALLOWED_VALUES));
        setPersistBehavior(new PersistIntegerBehavior() {
            @Override
            public void performRead(ISetting<Integer> settingObject) {
                SharedPreferences preferences = CameraApp.getInstance().getPreferences();
                //If the phone suggested a value, use it until the user does
                Integer value = mHalSuggestedValue != null
                        ? mHalSuggestedValue
                        : settingObject.getDefaultValue();

                // mPersistedValue records whether the user has saved a value; null means nothing
                // is stored and the suggested rate or the default applies.
                String key = getKey(settingObject);
                if (preferences.contains(key)) {
                    value = preferences.getInt(key, value);
                    mPersistedValue = value;
                } else {
                    mPersistedValue = null;
                }
                // A value outside the 10–100 step-5 list, such as a saved or suggested 33, is
                // ignored and the setting keeps its current value.
                if (settingObject.getSupportedValues().contains(value)) {
                    settingObject.setValueFromPersist(value);
                }
            }
        });
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters params, int cameraId) {
                // Runs only until a suggestion is captured, so later reads, for example after
                // rotation, do not replace it.
                if (mHalSuggestedValue == null) {
                    //Get the HAL's desired value, and then track that value for future use
                    try {
                        // A missing parameter gives null, and Integer.valueOf(null) throws
                        // NumberFormatException, so that case also ends in the catch below.
                        mHalSuggestedValue = Integer.valueOf(params.get(PARAM_MAX_MULTI_SHOT_RATE));
                        if (getPersistBehavior().getPersistedValue() == null &&
                                mHalSuggestedValue != null) {
                            //If there is no user saved value, set the auto config value.
                            //This check needs to be if the persist value was null, to avoid
                            //screen rotations resetting the value after the user has manually
                            //selected a different value
                            setValueWithoutBehavior(mHalSuggestedValue);
                        }
                        if (Util.DEBUG) {
                            Log.d(MultiShotRateSetting.this.TAG,
                                    "set from camera param: " + MultiShotRateSetting.this.toString());
                        }
                    } catch (NumberFormatException e) {
                        if (Util.DEBUG) {
                            Log.d(MultiShotRateSetting.this.TAG, "Multi shot rate not specified");
                        }
                    }

                }
            }
        });
    }

    @Override
    public Integer getDefaultValue() {
        // Util.DEBUG decides between the debug and user defaults.
        return Util.DEBUG ? PARAM_DEBUG_DEFAULT : PARAM_USER_DEFAULT;
    }

    @Override
    public String toString() {
        return super.toString()
                + " HAL suggested:" + mHalSuggestedValue
                + " persisted: " + getPersistBehavior().getPersistedValue();
    }
}
