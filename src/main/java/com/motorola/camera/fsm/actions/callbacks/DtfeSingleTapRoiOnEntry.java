/*
 * Handles a single tap for focus and exposure through a chain of asynchronous steps. If the region
 * of interest is locked, performAction clears the lock (and the auto-exposure lock when that
 * feature is on), cancels autofocus and then disables face detection; otherwise it disables face
 * detection directly. Once face detection is off, setRoi aims metering and focus at the tap,
 * resets exposure compensation, switches to auto focus and flash off while caching the previous
 * modes, and pushes the parameters. Autofocus then runs and is cancelled, the cached modes are
 * restored and pushed, and ONSINGLETAP_FOCUS_COMPLETE is sent. The steps are chained through
 * anonymous FocusOnEntry and FaceDetectionOnEntry subclasses whose completion hooks call the next
 * step.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.graphics.PointF;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ExposureCompSetting;
import com.motorola.camera.settings.FlashSetting;
import com.motorola.camera.settings.FocusAreasSetting;
import com.motorola.camera.settings.FocusModeSetting;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.settings.RoiLockSetting;

import java.util.List;

public class DtfeSingleTapRoiOnEntry extends CameraStateOnEntryCallback {
    private static final String TAG = DtfeSingleTapRoiOnEntry.class.getSimpleName();

    /**
     * mCachedFocusMode and mCachedFlashMode are written by setRoi and read by
     * restoreFocusFlashMode; null means that mode was not changed and needs no restoring.
     */
    private String mCachedFocusMode;

    private String mCachedFlashMode;

    /**
     * Listener for the parameter push in setRoi: success continues to autofocus.
     */
    private final CameraListener mSetRoiListener = new CameraListener() {
        @Override
        public void onComplete(Void data) {
            autoFocusThenCancel();
        }

        @Override
        public void onError(Exception e) {
            // The error is logged, then the cached modes are restored so completion is still sent.
            if (Util.DEBUG) {
                Log.d(TAG, "Focus mode is fail, Error Msg = " + e.getMessage());
            }
            restoreFocusFlashMode();
        }
    };

    /**
     * Both outcomes send completion, so the state machine receives ONSINGLETAP_FOCUS_COMPLETE even
     * when the restore push fails.
     */
    private final CameraListener mRestoreFocusModeListener = new CameraListener() {
        @Override
        public void onComplete(Void data) {
            sendComplete();
        }

        @Override
        public void onError(Exception e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Focus mode is fail, Error Msg = " + e.getMessage());
            }
            sendComplete();
        }
    };

    protected final BaseActions mBaseActions;

    public DtfeSingleTapRoiOnEntry(CameraFSM fsm, States state, BaseActions baseActions) {
        super(fsm, state);
        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        RoiLockSetting roiLockSetting = settings.getRoiLockSetting();
        // Locked path: the unlock and the autofocus cancel happen before face detection is
        // disabled, so both branches end in disableFaceDetect.
        if (roiLockSetting.getValue()) {
            // ROI currently locked. Unlock.
            roiLockSetting.setValue(false);
            cancelAutoFocus();

            if (FeatureConfig.getBoolean(R.string.feature_dtfe_exposure_lock_support,
                    R.bool.pref_camera_dtfe_exposure_lock_support_default)) {
                settings.getAutoExposureLockSetting().setValue(false);
            }
        } else {
            disableFaceDetect();
        }
    }

    protected void sendComplete() {
        mBaseActions.sendMessage(IState.EVENTS.ONSINGLETAP_FOCUS_COMPLETE);
    }

    // Subclasses may override to supply a different state
    protected States getState() {
        return mState;
    }

    protected void restoreFocusFlashMode() {
        CameraApp app = CameraApp.getInstance();
        AppSettings settings = app.getSettings();
        FocusModeSetting focusModeSetting = settings.getFocusModeSetting();
        FlashSetting flashSetting = settings.getFlashSetting();
        // Only modes that setRoi actually changed are restored; setValueWithoutBehavior leaves the
        // camera untouched until updateParameters.
        if (mCachedFocusMode != null) {
            /* Restore focus without trigger focus behavior */
            focusModeSetting.setValueWithoutBehavior(mCachedFocusMode);
        }
        if (mCachedFlashMode != null) {
            flashSetting.setValueWithoutBehavior(mCachedFlashMode);
        }
        // Pushed even when nothing was cached, because its listener is what sends completion.
        CameraService.updateParameters(mRestoreFocusModeListener);
    }

    private void setRoi() {
        CameraApp app = CameraApp.getInstance();
        AppSettings settings = app.getSettings();
        FocusAreasSetting focusAreasSetting = settings.getFocusAreasSetting();
        MeteringAreasSetting meteringAreasSetting = settings.getMeteringAreasSetting();
        ExposureCompSetting exposureCompSetting = settings.getExposureCompSetting();
        FocusModeSetting focusModeSetting = settings.getFocusModeSetting();
        FlashSetting flashSetting = settings.getFlashSetting();

        // Read through getState() rather than mState so subclasses can take tap data from another
        // state.
        Bundle data = (Bundle) getState().getStateData();

        // Fall back to the raw coordinates if no location is given
        PointF location = data.getParcelable("location");
        // Bundle.getFloat returns 0 for missing keys, so a bundle with neither "location" nor
        // "x"/"y" taps at (0, 0).
        if (location == null) {
            float x = data.getFloat("x");
            float y = data.getFloat("y");

            location = new PointF(x, y);
        }

        // Set metering area
        if (meteringAreasSetting.getMaxMeteringAreas() > 0) {
            // Areas are set only on devices reporting at least one supported area of that kind.
            meteringAreasSetting.setAreaFromTouch(location);
        }

        // set focus area
        if (focusAreasSetting.getMaxFocusAreas() > 0) {
            focusAreasSetting.setAreaFromTouch(location);
        }

        // reset ev
        exposureCompSetting.setValueWithoutBehavior(0);

        // switch focus mode to auto
        List<String> focusModeValues = focusModeSetting.getSupportedValues();
        // The previous mode is cached only when the switch happens; if auto focus is unsupported
        // the mode is left as is and nothing is restored.
        if (focusModeValues.contains(Parameters.FOCUS_MODE_AUTO)) {
            mCachedFocusMode = focusModeSetting.getValue();
            focusModeSetting.setValueWithoutBehavior(Parameters.FOCUS_MODE_AUTO);
        } else {
            mCachedFocusMode = null;
        }

        // switch flash mode to off
        String mCurrentFlashMode = flashSetting.getValue();
        List<String> flashModeValues = flashSetting.getSupportedValues();
        // Flash is forced off only when off is supported and the current mode is neither off nor
        // torch; for example "auto" is cached and set off, while "torch" stays on with nothing
        // cached.
        if (flashModeValues.contains(Parameters.FLASH_MODE_OFF)
                && !Parameters.FLASH_MODE_OFF.equals(mCurrentFlashMode)
                && !Parameters.FLASH_MODE_TORCH.equals(mCurrentFlashMode)) {
            mCachedFlashMode = mCurrentFlashMode;
            flashSetting.setValueWithoutBehavior(Parameters.FLASH_MODE_OFF);
        } else {
            mCachedFlashMode = null;
        }

        // One push applies the areas, exposure, focus and flash changes together.
        CameraService.updateParameters(mSetRoiListener);
    }

    private void disableFaceDetect() {
        // Disables face detection; the override makes its success path (or the "not supported"
        // path) call setRoi instead of sending FACE_DETECT_COMPLETE. On a face detection error it
        // sends ERROR and setRoi is never reached.
        FaceDetectionOnEntry faceDetection = new FaceDetectionOnEntry(mCameraFSM, mState,
                false, mBaseActions, false) {
            @Override
            protected void sendFaceDetectComplete() {
                setRoi();
            }
        };

        faceDetection.performAction();
    }

    private void cancelAutoFocus() {
        // Its completion hook continues to disableFaceDetect instead of sending the usual focus
        // complete message.
        FocusOnEntry focus = new FocusOnEntry(mCameraFSM, mState, false, mBaseActions, false) {
            @Override
            protected void sendFocusCompleteMessage() {
                disableFaceDetect();
            }
        };

        focus.performAction();
    }

    private void autoFocusThenCancel() {
        // Nested chain: when this focus finishes, a second FocusOnEntry built with false runs, and
        // its completion restores the cached focus and flash modes.
        FocusOnEntry focus = new FocusOnEntry(mCameraFSM, mState, true, mBaseActions) {
            @Override
            protected void sendFocusCompleteMessage() {
                FocusOnEntry cancel = new FocusOnEntry(mCameraFSM, mState, false, mBaseActions,
                        false) {
                    @Override
                    protected void sendFocusCompleteMessage() {
                        restoreFocusFlashMode();
                    }
                };

                cancel.performAction();
            }
        };

        focus.performAction();
    }
}
