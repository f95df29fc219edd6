/*
 * Starts or cancels a camera auto focus when its state is entered, then reports FOCUS_COMPLETE to
 * the state machine. performAction first checks the settings and fsm data, and when nothing needs
 * doing it completes at once. Otherwise it records a start time, arms a one-shot flag and calls
 * CameraService.autoFocus with itself as both listeners. A cancel finishes in onComplete, which
 * clears the focus lock. A lock finishes in onEventCallback on the focus result, which stores the
 * elapsed time, sets the lock, notifies the result and calls the onFocusComplete hook. Any device
 * error sends ERROR with this state.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.hardware.Camera.Parameters;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.FocusResultListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FocusModeSetting;

import java.util.Arrays;
import java.util.List;

/**
 * Perform auto focus or cancel auto focus action.
 */
public class FocusOnEntry extends CameraStateOnEntryCallback implements FocusResultListener, CameraListener {
    private static final String TAG = FocusOnEntry.class.getSimpleName();
    /**
     * Focus modes in which a focus request is issued; any other current mode makes performAction
     * skip straight to completion.
     */
    private static final List<String> AUTO_FOCUS_MODES = Arrays.asList(
            Parameters.FOCUS_MODE_AUTO, Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Parameters.FOCUS_MODE_MACRO);

    protected final BaseActions mBaseActions;
    protected final boolean mEnable;
    /**
     * Holds the start time from elapsedRealtime while a focus is pending, then the elapsed
     * milliseconds once the result arrives; e.g. start 1000 and result at 1350 leaves 350.
     */
    protected long mFocusTime;
    /**
     * Armed when a request is issued and cleared after the first handled result, so later result
     * events for the same request are ignored.
     */
    protected boolean mOneShot;

    /**
     * @param cameraFSM
     * @param state
     * @param enable
     *            true: activate auto focus, false: cancel auto focus
     * @param baseActions
     */
    public FocusOnEntry(final CameraFSM cameraFSM, final States state,
            final boolean enable, final BaseActions baseActions) {
        // Throttling is on by default.
        this(cameraFSM, state, enable, baseActions, true);
    }

    /**
     * @param cameraFSM
     * @param state
     * @param enable
     *            true: activate auto focus, false: cancel auto focus
     * @param baseActions
     * @param throttle
     */
    public FocusOnEntry(final CameraFSM cameraFSM, final States state,
            final boolean enable, final BaseActions baseActions,
            final boolean throttle) {
        super(cameraFSM, state, throttle);

        mEnable = enable;
        mBaseActions = baseActions;
    }

    /**
     * @return time to do auto focus
     */
    public long getFocusTime() {
        // Holds a duration only after a focus result has been handled; before that it is the raw
        // start time, or 0 if no focus was ever issued.
        return mFocusTime;
    }

    @Override
    public void performAction() {
        super.performAction();

        final AppSettings settings = CameraApp.getInstance().getSettings();
        final FocusModeSetting focusModeSetting = settings
                .getFocusModeSetting();
        final boolean isFocusModeSupported = focusModeSetting
                .getSupportedValues().contains(Parameters.FOCUS_MODE_AUTO);
        final boolean isAutoFocusMode = AUTO_FOCUS_MODES
                .contains(focusModeSetting.getValue());
        boolean isFocusLocked = mCameraFSM.getFsmData()
                .isFocusLocked();
        final boolean isRoiPressed = settings.getRoiLockSetting().getValue();

        // mEnable == isFocusLocked means locking when already locked, or cancelling when already
        // unlocked, so there is nothing to do.
        if (!isFocusModeSupported || !isAutoFocusMode
                || mEnable == isFocusLocked || isRoiPressed) {
            if (Util.DEBUG) {
                if (isFocusModeSupported && isAutoFocusMode) {
                    if (mEnable == isFocusLocked) {
                        Log.d(TAG, "Auto focus is already "
                                + (mEnable ? "locked" : "unlocked") + ", skipping...");
                    } else {
                        Log.d(TAG, "Auto focus is locked from ROI, skipping...");
                    }
                } else {
                    Log.d(TAG, "Auto focus not supported, skipping...");
                }
            }

            // The skip path still sends FOCUS_COMPLETE so the state machine does not wait for a
            // callback that will never come.
            sendFocusCompleteMessage();
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, mEnable ? "auto focus" : "cancel auto focus");
            }

            // The start time is taken before the request so the measured time includes the whole
            // device round trip.
            mFocusTime = SystemClock.elapsedRealtime();
            mOneShot = true;
            CameraService.autoFocus(mEnable, this, this);
        }
    }

    @Override
    public void onComplete(final Void data) {
        // Only a cancel completes here; for a lock, completion waits for the result event, and
        // sending it here too would complete twice.
        if (!mEnable) {
            mCameraFSM.getFsmData().setFocusLocked(false);
            sendFocusCompleteMessage();
        }
    }

    @Override
    public void onError(final Exception ex) {
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }

    @Override
    public void onEventCallback(final int messageId, final Boolean result) {
        /* only the focus result event (id 0) of a pending one-shot focus is handled */
        if (messageId == 0 && mEnable && mOneShot) {
            mFocusTime = SystemClock.elapsedRealtime() - mFocusTime;
            mCameraFSM.getFsmData().setFocusLocked(true);
            // FOCUS_COMPLETE is sent before the result notification, and the flag is cleared
            // before the subclass hook runs.
            sendFocusCompleteMessage();
            mBaseActions.sendNotify(Notifier.TYPE.FOCUS, result);
            mOneShot = false;

            onFocusComplete(result);
        }
    }

    protected void sendFocusCompleteMessage() {
        mBaseActions.sendMessage(IState.EVENTS.FOCUS_COMPLETE);
    }

    /**
     * Called when the focus is complete
     * @param focusSuccess
     */
    public void onFocusComplete(boolean focusSuccess) {}
}
