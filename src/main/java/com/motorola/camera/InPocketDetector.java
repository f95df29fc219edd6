package com.motorola.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

/**
 * Launches mIntent unless an in-pocket condition is found. Each call to detect ends in one
 * MainHandler decision, after which all sensors are unregistered.
 */
public class InPocketDetector {
/***********************************************************
 * Detects whether the device is in a pocket using either a dedicated
 * in pocket sensor or the proximity and light sensors. The intent is
 * started unless an "in pocket" condition is detected.
 **********************************************************/


//Light sensor threshold for dark in lux
//Darkness is defined as a light level at or below this value
private static final float LIGHT_DARK_THRESHOLD = 10.0f;

//Proximity sensor threshold for "close to".
//Values of 5cm and above are treated as "far".
private static final float PROX_NEAR_THRESHOLD = 5.0f;

private static final String TAG = "InPocket";
/**
 * COMPLETE decides from the gathered sensor flags. TIMEOUT takes its result from msg.obj instead.
 */
private static final int DETECT_COMPLETE = 1;
private static final int DETECT_TIMEOUT = 2;

private SensorManager mSensorManager = null;
private Sensor mProxSensor = null;
private Sensor mLightSensor = null;
private Context mContext;
private Intent mIntent;
private Handler mHandler = new MainHandler();
private boolean mLightAcquired = false;
private boolean mLightData = false;
private boolean mProxAcquired = false;
private boolean mProxData = false;

private Vibrator mVibrator;
private int mVibratorLength;

private Sensor mInPocketSensor = null;
private int mInPocketSensorType = 0;
public interface Callback {
   public void onDetection(boolean result);
}

SensorEventListener mSensorEventListener = new SensorEventListener() {

    @Override
    public void onSensorChanged(SensorEvent event) {

        int sensorType = event.sensor.getType();

        if (Util.VERBOSE) Log.v(TAG, "sensor event: " + event.sensor.getName() + ": " +
                    sensorType + ": " + event.values[0] + ", " + event.values[1] + ", " +
                    event.values[2]);
        if (sensorType == Sensor.TYPE_LIGHT) {
            final float l = event.values[0];

            // A bright reading ends detection at once. mLightData stays false, so the result is
            // false and the intent is launched.
            if (isDark(l)) {
                mLightData = true;
            } else {
                mHandler.sendEmptyMessage(DETECT_COMPLETE);
            }

            mLightAcquired = true;

        } else if (sensorType == Sensor.TYPE_PROXIMITY) {
            // Only the first proximity reading is used, and later readings are ignored.
            if (!mProxAcquired) {
                final float p = event.values[0];
                //initial proximity sensor data
                if (isClose(p)) {
                    mProxData = true;

                    //initialize light sensor only if the covering object is
                    //close to reduce current leakage
                    mSensorManager
                            .registerListener(mSensorEventListener, mLightSensor,
                                    SensorManager.SENSOR_DELAY_UI);
                } else {
                    //far sensor reading means the user already get camera
                    //out from pocket before the camera is launched. So camera
                    //should be launched right away
                    mHandler.sendEmptyMessage(DETECT_COMPLETE);
                }
                mProxAcquired = true;
            }
        } else if (sensorType == mInPocketSensorType) {
            // A reading of exactly 1.0 sets both flags, so the result is true and nothing
            // launches. Any other value leaves them false and the intent launches. Either way, one
            // event completes detection.
            if (event.values[0] == 1.0f) {
                mProxData = true;
                mLightData = true;
            }
            mLightAcquired = true;
            mProxAcquired = true;
        }

        //detection is complete once both readings have been acquired
        if (mLightAcquired && mProxAcquired) {
                // COMPLETE can be sent more than once. The handler clears queued messages, and
                // after the first decision mContext is null, so nothing launches again.
                mHandler.sendEmptyMessage(DETECT_COMPLETE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // we don't have to have a specific action for accuracy change
    }
};

/**
 * Register listeners to detect if the camera has been brought out from pocket.
 * Listeners are unregistered on detection complete or time out.
 *
 * @param context Context used to access sensors and start the activity
 * @param intent Intent to launch camera
 */
public void detect(Context context, Intent intent) {
    if (Util.DEBUG) Log.d(TAG, "detection started");

    mContext = context;
    mIntent = intent;
    mLightAcquired = false;
    mLightData = false;
    mProxAcquired = false;
    mProxData = false;

    //initialize light and proximity sensor
    mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

    if (mSensorManager != null) {

        // Register in pocket sensor if available
        for (Sensor sensor : mSensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // The dedicated sensor is matched by exact name, and the first match wins. When it is
            // found, proximity and light are not used.
            if ("CT406 In Pocket sensor".equals(sensor.getName())) {
                mInPocketSensor = sensor;
                mInPocketSensorType = sensor.getType();
                mSensorManager.registerListener(
                        mSensorEventListener, mInPocketSensor, SensorManager.SENSOR_DELAY_UI);
                if (Util.VERBOSE) Log.v(TAG, "in pocket sensor registered");
                break;
            }
        }

        // The proximity and light fallback needs both sensors. If either is missing, detection
        // times out immediately.
        if (mInPocketSensor == null) {

            // Check that sensors are available
            if (!mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty()) {
                mProxSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }

            if (!mSensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty()) {
                mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            }

            //Both sensors are needed for detection
            if (mProxSensor != null && mLightSensor != null) {
                //register proximity sensor to initialize light sensor
                mSensorManager.registerListener(mSensorEventListener, mProxSensor,
                        SensorManager.SENSOR_DELAY_UI);
                if (Util.VERBOSE) Log.v(TAG, "prox sensor registered");
            } else {
                if (Util.VERBOSE) Log.v(TAG, "sensors not available");
                mHandler.sendEmptyMessage(DETECT_TIMEOUT);
            }
        }
    } else {
        if (Util.VERBOSE) Log.d(TAG, "sensor manager not available");
        mHandler.sendEmptyMessage(DETECT_TIMEOUT);
    }
}


/**
 * On timeout, blockCallback becomes the result: true suppresses the launch and false launches. If
 * detection completes first, the handler removes this queued timeout.
 */
public void detect(Context context, Intent intent, int timeoutDelay, Boolean blockCallback) {
    detect(context, intent);
    Message m = Message.obtain();
    m.what = DETECT_TIMEOUT;
    m.obj = blockCallback;
    mHandler.sendMessageDelayed(m, timeoutDelay);
}


/**
 * Terminates detection, useful if incorporating a delay
 *
 * @param delay blocking timeout
 */
public void setDelay(int delay) {
    // Forces a decision after the delay, using whatever flags have been gathered by then.
    mHandler.sendEmptyMessageDelayed(DETECT_COMPLETE, delay);
}

/**
 * Tell the class to provide feedback when performing in pocket recovery.
 *
 * @param context Application context
 */
public void setVibration(Context context, int delay) {
    // Vibration happens only together with a launch.
    mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    mVibratorLength = delay;
}


/**
 * true means in pocket, so no launch happens. mContext is always cleared, so any later decision
 * does nothing.
 */
private void performAction(boolean result) {
   if (Util.DEBUG) Log.d(TAG, "sensor data received: "+result);
   if (result == false) {
      if (mContext != null) {
        if (mVibrator != null) {
           mVibrator.vibrate(mVibratorLength);
        }
        mContext.startActivity(mIntent);
      }
   }
   mContext = null;
}

private boolean isDark(float currentLightValue) {
    // Inclusive comparison: 10.0 lux counts as dark and 10.1 does not.
    return currentLightValue <= LIGHT_DARK_THRESHOLD;
}

private boolean isClose(float currentProxValue) {
    // Strict comparison: 4.9 counts as near and 5.0 counts as far.
    return currentProxValue < PROX_NEAR_THRESHOLD;
}

private class MainHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        // All listeners are removed and the fields nulled before deciding, so no further sensor
        // events feed a finished detection.
        if (mLightSensor != null) {
            mSensorManager.unregisterListener(mSensorEventListener, mLightSensor);
            mLightSensor = null;
        }
        if (mProxSensor != null) {
            mSensorManager.unregisterListener(mSensorEventListener, mProxSensor);
            mProxSensor = null;
        }
        if (mInPocketSensor != null) {
            mSensorManager.unregisterListener(mSensorEventListener, mInPocketSensor);
            mInPocketSensor = null;
        }

        // Removing both kinds of pending message keeps one decision per detection.
        mHandler.removeMessages(DETECT_COMPLETE);
        mHandler.removeMessages(DETECT_TIMEOUT);
        if (msg.what != DETECT_TIMEOUT) {
            performAction(mLightData && mProxData);
        } else {
            performAction(Boolean.TRUE.equals(msg.obj));
        }
    }
}

}
