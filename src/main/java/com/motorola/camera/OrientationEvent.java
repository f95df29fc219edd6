package com.motorola.camera;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Turns raw sensor degrees into 0, 90, 180 or 270 with hysteresis and passes each change to
 * listeners.
 */
public class OrientationEvent extends OrientationEventListener {
    /**
     * The CameraOrientationEventListener is responsible for providing updates
     * related to orientation changes.
     */
    public static interface OnRotationChangeListener {
        void onRotationChanged(int orientation, int displayRotation);
    }

    @SuppressWarnings("unused")
    private static final String TAG = "OrientationEvent";

    /** Default orientation hysteresis */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /** Orientation of the application */
    private int mOrientation;

    /** Orientation of the current device */
    private static int mCurrentOrientation;

    /** Display rotation from it's natural orientation */
    private int mDisplayRotation;

    /** Listeners to be notified when orientation has changed */
    private final Set<OnRotationChangeListener> mOnRotationChangeListeners = Collections
            .newSetFromMap(new WeakHashMap<OnRotationChangeListener, Boolean>());

    /**
     * Constructor
     *
     * @param context
     *            application context
     */
    public OrientationEvent(Context context) {
        super(context);
        // Display rotation is read here and again in displayChanged. Other dispatches report
        // this stored value.
        mDisplayRotation = getDisplayRotation();
    }

    @Override
    public void onOrientationChanged(int theOrientation) {
        // The sensor reports ORIENTATION_UNKNOWN when the device lies near flat. Ignoring it keeps
        // the last orientation in place.
        if (ORIENTATION_UNKNOWN == theOrientation) {
            return;
        }

        mOrientation = roundOrientation(theOrientation, mOrientation);
        // mCurrentOrientation is static and shared by all instances. An instance only dispatches
        // when its rounded value differs from that shared value.
        if (mCurrentOrientation != mOrientation) {
            setOrientation(mOrientation);
            dispatchOnRotationChanged();
        }

    }

    /**
     * Adds an observer to be notified when orientation has changed.
     *
     * @param listener
     *            listener to be added
     */
    public void addOnRotationChangeListener(OnRotationChangeListener listener) {
        mOnRotationChangeListeners.add(listener);
        // Every registered listener, not just the new one, is called again with the current state.
        dispatchOnRotationChanged();
    }

    /**
     * Removes an observers from being notified.
     *
     * @param listener
     *            listener to be removed
     */
    public void removeOnRotationChangeListener(OnRotationChangeListener listener) {
        mOnRotationChangeListeners.remove(listener);
    }

    /**
     * Dispatches a rotation change event to all observers
     */
    protected void dispatchOnRotationChanged() {
        // The set is iterated directly, so onRotationChanged must not add or remove listeners.
        for (OnRotationChangeListener listener : mOnRotationChangeListeners) {
            listener.onRotationChanged(mCurrentOrientation, mDisplayRotation);
        }
    }

    public static int getOrientation() {
        return mCurrentOrientation;
    }

    private static void setOrientation(int orientation) {
        mCurrentOrientation = orientation;
    }

    /**
     * Update device display rotation.
     */
    public void displayChanged() {
        mDisplayRotation = getDisplayRotation();
        dispatchOnRotationChanged();
    }

    /**
     * Rounds the orientation so that the UI will not jitter if the orientation
     * is fluctuating between near values.
     *
     * @param orientation
     *            orientation to round
     * @param orientationHistory
     *            old orientation
     * @return rounded orientation
     */
    private static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = true;
        if (orientationHistory != ORIENTATION_UNKNOWN) {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            // A change needs 45 + 5 = 50 degrees from the current bucket. mOrientation starts at
            // 0, so a reading of 40 stays 0, while 50 gives (50 + 45) / 90 * 90 = 90. From 90, a
            // reading of 359 gives 404 / 90 * 90 % 360 = 0.
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Gets the current display rotation and returns it as a 0, 90, 180, or 270
     * sentinel integer.
     */
    private int getDisplayRotation() {
        WindowManager wm = (WindowManager) CameraApp.getInstance().getSystemService(
                Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        case Surface.ROTATION_0:
        default:
            return 0;
        }
    }
}
