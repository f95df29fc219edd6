/*
 * Posts a delayed handler message that becomes an INACTIVITY_TIMEOUT event once the camera has
 * stayed in one of the listed idle-like states for the configured delay. Entering such a state, or
 * a zoom-moving or viewfinder-pan notification, restarts the countdown, and leaving the state
 * cancels it. Debug UI and paused video use the longer delay. The enabled flag is read from
 * feature config at construction and read again when the debug UI exits; while it is false nothing
 * is posted. Notifier listeners are added when the camera starts opening and removed on close or
 * error.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;

public class InactivityComponent extends AbstractComponent implements
        Notifier.Listener {

    private static final String TAG = InactivityComponent.class.getSimpleName();

    /**
     * Message "what" code used both to post and to cancel, so removeMessages with it clears only
     * the timer message.
     */
    private static final int INACTIVITY_TIMEOUT = 0;

    /**
     * Short delay in milliseconds, read from an integer resource; a value of 0 stops the timer
     * from being posted for every state.
     */
    private final int mInactivityDelay;

    /**
     * Long delay in milliseconds, used only on entering DEBUG_UI or VID_PAUSED.
     */
    private final int mInactivityLongDelay;

    /**
     * Not final because it is re-read when DEBUG_UI exits.
     */
    private boolean mTimeoutEnabled;

    /**
     * Handler bound to the constructing thread's looper; any message that reaches it means the
     * countdown ran out.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            inactivityTimeoutExpired();
            return true;
        }
    });

    public InactivityComponent(View button, EventListener eventHandler) {
        super(button, eventHandler);

        Resources resources = CameraApp.getInstance().getResources();

        mTimeoutEnabled = isInactivityEnabled();
        mInactivityDelay = resources.getInteger(R.integer.setting_inactivity_timeout_value);
        mInactivityLongDelay = resources.getInteger(R.integer.setting_inactivity_long_timeout_value);
        if (Util.DEBUG) {
            Log.d(TAG, "inactivity: enabled=" + mTimeoutEnabled + ", short=" + mInactivityDelay + ", long=" + mInactivityLongDelay);
        }
    }

    private void restartInactivityTimer() {
        restartInactivityTimer(mInactivityDelay);
    }

    /**
     * Removing first keeps at most one pending timeout, so each call pushes the deadline out
     * instead of stacking messages. Posting is skipped whenever mInactivityDelay is 0, whichever
     * delay was passed in; for example, a short delay of 0 and a long delay of 60000 posts nothing
     * in VID_PAUSED either.
     */
    private void restartInactivityTimer(int delay) {
        if (mTimeoutEnabled) {
            mHandler.removeMessages(INACTIVITY_TIMEOUT);
            if (mInactivityDelay != 0) {
                mHandler.sendEmptyMessageDelayed(INACTIVITY_TIMEOUT, delay);
            }
        }
    }

    /**
     * Feature flag lookup that falls back to the boolean default resource.
     */
    private boolean isInactivityEnabled() {
        return FeatureConfig.getBoolean(R.string.feature_inactivity_timeout, R.bool.pref_camera_inactivity_timeout_default);
    }

    private void inactivityTimeoutExpired() {
        if (Util.DEBUG) {
            Log.d(TAG, "timeout expired");
        }
        // Only raises the event; what the timeout does is decided by whoever handles it.
        mEventHandler.dispatchEvent(new Event(Event.ACTION.INACTIVITY_TIMEOUT));
    }

    @Override
    public void onCameraStateEntry(States state) {

        // States that are not listed neither start nor cancel the countdown.
        switch (state) {
            case INIT_OPEN_CAMERA:
                // Registration here pairs with removal in ERROR and CLOSE; zoom and pan updates
                // then count as user activity.
                Notifier.getInstance().addListener(Notifier.TYPE.ENV_ZOOM_MOVING, this);
                Notifier.getInstance().addListener(Notifier.TYPE.PAN_VIEWFINDER, this);
                break;

            case ERROR:
            case CLOSE:
                Notifier.getInstance().removeListener(Notifier.TYPE.ENV_ZOOM_MOVING, this);
                Notifier.getInstance().removeListener(Notifier.TYPE.PAN_VIEWFINDER, this);
                break;

            case IDLE:
            case IDLE_FOLIO:
            case FIRST_USE:
            case FIRST_USE_ANYWHERE_HELP:
            case FIRST_USE_PANORAMA_HELP:
            case CAMERA_SELECT_UI:
            case MODE_UI:
            case TUTORIAL_FEEDBACK:
            case SETTINGS_OPENED:
            case SETTINGS_OPENED_HELP:
            case SETTING_BAR_LIST_OPENED:
            case SETTINGS_PRO_WHEEL_OPENED:
            case SS_REVIEW:
            case VID_IDLE:
            case VID_REVIEW:
            case GALLERY_EMPTY:
            case GALLERY_SECURE_PHOTO:
                // Each entry restarts the full short delay.
                restartInactivityTimer();
                break;

            case DEBUG_UI:
            case VID_PAUSED:
                // These states use the long inactivity delay
                restartInactivityTimer(mInactivityLongDelay);
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case IDLE:
            case IDLE_FOLIO:
            case FIRST_USE:
            case FIRST_USE_ANYWHERE_HELP:
            case FIRST_USE_PANORAMA_HELP:
            case MODE_UI:
            case TUTORIAL_FEEDBACK:
            case SETTINGS_OPENED:
            case SETTINGS_OPENED_HELP:
            case SETTING_BAR_LIST_OPENED:
            case SETTINGS_PRO_WHEEL_OPENED:
            case SS_REVIEW:
            case VID_IDLE:
            case VID_REVIEW:
            case GALLERY_EMPTY:
            case GALLERY_SECURE_PHOTO:
            case VID_PAUSED:
                // Leaving any of these states cancels the pending timeout, so it only fires while
                // the camera stays in a single state.
                mHandler.removeMessages(INACTIVITY_TIMEOUT);
                break;

            case DEBUG_UI:
                // Re-read the enabled setting, the debug UI may have changed it
                mTimeoutEnabled = isInactivityEnabled();
                mHandler.removeMessages(INACTIVITY_TIMEOUT);
                break;
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE what, Object value) {
        // Both types mean the user is interacting even though the state has not changed; the value
        // is ignored.
        if (Notifier.TYPE.ENV_ZOOM_MOVING == what || Notifier.TYPE.PAN_VIEWFINDER == what) {
            restartInactivityTimer();
        }
    }

}
