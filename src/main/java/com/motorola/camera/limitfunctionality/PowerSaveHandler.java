/*
 * Limits brightness, always-aware, face detection and multi-shot rate while the system battery
 * saver is on. Starting registers a receiver for power-save mode changes and immediately reports
 * the current mode. Each broadcast re-reads the mode from PowerManager and reports it to
 * FeatureLimiter under this handler's name, and stopping unregisters the receiver.
 */
package com.motorola.camera.limitfunctionality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;

import java.util.EnumSet;

public class PowerSaveHandler extends LimiterHandler {
    private static final String TAG = PowerSaveHandler.class.getSimpleName();
    private PowerManager mPowerManager = (PowerManager) CameraApp.getInstance().getSystemService
            (Context.POWER_SERVICE);
    /**
     * Fixed set regardless of state, so these four features are limited exactly while power save
     * mode is on.
     */
    private static final EnumSet<FeatureType> FEATURES =
            EnumSet.of(FeatureType.BRIGHTNESS, FeatureType.ALWAYS_AWARE, FeatureType
                    .FACE_DETECTION, FeatureType.MULTI_SHOT_RATE);
    private BatterySaverReceiver mBatterySaverReceiver = null;

    public class BatterySaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Util.VERBOSE) {
                Log.v(TAG, "power save mode changed to " + mPowerManager.isPowerSaveMode());
            }
            // The broadcast content is ignored; the mode is always read fresh from PowerManager.
            processEvent();
        }
    }

    @Override
    void start() {
        IntentFilter powerSaveFilter = new IntentFilter();
        powerSaveFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        mBatterySaverReceiver = new BatterySaverReceiver();
        CameraApp.getInstance().registerReceiver(mBatterySaverReceiver, powerSaveFilter);

        // A change may have happened before the receiver was registered; process the current state here.
        processEvent();
    }

    @Override
    void stop() {
        // After the first stop the field is null, so a repeated stop does nothing.
        if (mBatterySaverReceiver != null) {
            CameraApp.getInstance().unregisterReceiver(mBatterySaverReceiver);
            mBatterySaverReceiver = null;
        }
    }

    @Override
    public void processEvent() {
        if (Util.VERBOSE) {
            Log.v(TAG, "power save mode is " + mPowerManager.isPowerSaveMode());
        }
        // Reports the current mode, turning limiting on or off for this handler.
        FeatureLimiter.limitFeatures(getName(), mPowerManager.isPowerSaveMode());
    }

    @Override
    String getName() {
        return TAG;
    }

    @Override
    EnumSet<FeatureType> getFeatures() {
        return FEATURES;
    }
}
