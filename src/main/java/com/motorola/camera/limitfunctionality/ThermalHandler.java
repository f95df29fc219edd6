/*
 * Limits features according to the thermal level published through Notifier. Starting subscribes
 * to ENV_THERMAL_LEVEL updates and reports the last known level. Each update stores the level and
 * reports it to FeatureLimiter, which treats levels above 1 as limited.
 */
package com.motorola.camera.limitfunctionality;

import android.util.Log;

import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;

import java.util.EnumSet;

public class ThermalHandler extends LimiterHandler implements Notifier.Listener {

    private static final String TAG = ThermalHandler.class.getSimpleName();
    private static final EnumSet<FeatureType> FEATURES_LEVEL_2 =
            EnumSet.of(FeatureType.BRIGHTNESS, FeatureType.ALWAYS_AWARE, FeatureType.JUST_SHOOT,
                    FeatureType.FACE_DETECTION);
    /**
     * Starts at 0 and keeps its last value across stop and start, so a restart reports the last
     * level seen.
     */
    private int mThermalLevel;

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        // The update data must be an Integer thermal level.
        mThermalLevel = (Integer) data;
        if (Util.DEBUG) {
            Log.d(TAG, "thermal level " + mThermalLevel);
        }
        processEvent();
    }

    @Override
    void start() {
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_THERMAL_LEVEL, this);
        processEvent();
    }

    @Override
    void stop() {
        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_THERMAL_LEVEL, this);
    }

    /**
     * Levels 2 and above set the limited flag; 0 and 1 clear it.
     */
    @Override
    public void processEvent() {
        // thermal level 2+ is hot
        FeatureLimiter.limitFeatures(getName(), mThermalLevel > 1);
    }

    @Override
    String getName() {
        return TAG;
    }

    @Override
    EnumSet<FeatureType> getFeatures() {
        // The feature set depends on the current level: levels 2 and 3 return the fixed set of
        // four features, and every other level returns an empty set.
        switch (mThermalLevel) {
            // limit features at thermal levels 2 and 3
            case 2:
            case 3:
                return FEATURES_LEVEL_2;
            default:
                return EnumSet.noneOf(FeatureType.class);
        }
    }

}
