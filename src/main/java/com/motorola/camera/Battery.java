/*
 * Receives battery broadcasts to track the battery level and whether AC or USB power is connected,
 * and reports changes into and out of a low-power state. register subscribes to battery-changed
 * and power connect/disconnect broadcasts and seeds the state from the returned battery intent.
 * onReceive updates that state and dispatches BATTERY_LOW or BATTERY_OK to the listener only when
 * the low-power flag flips. The state is held in static fields, so canStartCapture needs no
 * instance.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class Battery extends EventReceiver {
    private static final String TAG = "MotoCameraBattery";

	@Override
    protected void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent at
        // once. This seeds the initial state without waiting for a broadcast, and no event is
        // dispatched for it.
        Intent intent = context.registerReceiver(this, filter);
        if (intent != null) {
            setPowerConnected(isPlugged(intent));
            setBatteryPercent(getBatteryPercent(intent));
            mLowPower = !isPowerConnected() && hasLowBattery();
        }
    }

    @Override
    protected void unregister(Context context) {
        context.unregisterReceiver(this);
    }


    private static final int LOW_BATTERY_LIMIT = 5;
    /**
     * Defaults of 100 percent and unplugged mean that, before any battery data arrives, the device
     * counts as not low power.
     */
    private static int mBatteryPercent = 100;
    private static boolean mPowerConnected = false;
    private static boolean mLowPower = false;
    private EventListener mEventDispatcher = null;

    private static int getBatteryPercent() {
        return mBatteryPercent;
    }

    private static void setBatteryPercent(int batteryPercent) {
        Battery.mBatteryPercent = batteryPercent;
    }

    private static boolean isPowerConnected() {
        return mPowerConnected;
    }

    private static void setPowerConnected(boolean powerConnected) {
        Battery.mPowerConnected = powerConnected;
    }

    public Battery(EventListener dispatcher)
    {
        mEventDispatcher = dispatcher;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent)
            return;

        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            setPowerConnected(true);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            setPowerConnected(false);
        } else {
            // Only the extras present in the intent are applied; a missing extra keeps the
            // previous value.
            if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
                setPowerConnected(isPlugged(intent));
            }
            if ((intent.hasExtra(BatteryManager.EXTRA_SCALE)) &&
                    (intent.hasExtra(BatteryManager.EXTRA_LEVEL))) {
                setBatteryPercent(getBatteryPercent(intent));
            }
        }

        // Low power means unplugged and at or below LOW_BATTERY_LIMIT; e.g. 5% unplugged is low,
        // while 6%, or any level with power connected, is not.
        boolean newLowPower = !isPowerConnected() && hasLowBattery();
        if (mLowPower != newLowPower) {
            // The flag is toggled only on a change, so repeated broadcasts with the same outcome
            // send no further events.
            mLowPower = !mLowPower;
            mEventDispatcher.dispatchEvent(new Event(mLowPower ? Event.ACTION.BATTERY_LOW : Event.ACTION.BATTERY_OK));
        }
    }


    public static boolean canStartCapture() {
        return !mLowPower;
    }


    private int getBatteryPercent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

        // Scales the level to a truncated percent; e.g. level 37 with scale 50 gives 74. The scale
        // default of 1 avoids dividing by zero when the extra is absent.
        int percentage = (int)(level * 100.0f/ (float)scale);
        if (Util.VERBOSE) Log.v(TAG, "level: " + level +
                ", scale: " + scale + ", percent: " + percentage);
        return percentage;
    }

    private boolean hasLowBattery() {
        return (getBatteryPercent() <= LOW_BATTERY_LIMIT);
    }

    private boolean isPlugged(Intent intent) {
        // Only AC and USB count as plugged; any other value, including the -1 default for a
        // missing extra, counts as unplugged.
        int pluggedStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean plugged = (pluggedStatus == BatteryManager.BATTERY_PLUGGED_AC
                || pluggedStatus == BatteryManager.BATTERY_PLUGGED_USB);
        if (Util.VERBOSE) Log.v(TAG, "plugged in: " + plugged);
        return plugged;
    }
}
