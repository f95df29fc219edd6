/*
 * Turns camera face detection on or off and reports when done. performAction combines the
 * requested mEnable with isFaceDetectAllowed and calls CameraService.faceDetection, passing itself
 * as the completion listener, when the device supports at least one face; otherwise it completes
 * immediately. onComplete clears stored face data when disabling was requested, then calls
 * sendFaceDetectComplete, which subclasses override to chain further steps. mFaceDetectListener
 * stores each detection result in the FSM data.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.hardware.Camera.Parameters;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.FacesDetectedListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.MaxFaceDetectionSetting;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.TouchToFocusSetting;

public class FaceDetectionOnEntry extends CameraStateOnEntryCallback implements CameraListener {
    private static final String TAG = FaceDetectionOnEntry.class.getSimpleName();

    protected final BaseActions mBaseActions;
    protected final boolean mEnable;

    /**
     * Each detection callback replaces the face data held in the FSM data, so it always holds the
     * latest result.
     */
    FacesDetectedListener mFaceDetectListener = new FacesDetectedListener() {
        @Override
        public void onEventCallback(int event, FacesDetectedListener.FaceData faceData) {
            if (Util.VERBOSE) {
                Log.v(TAG, "Number of faces detected: " + faceData.mFaces.length);
            }
            mCameraFSM.getFsmData().setFaceData(faceData);
        }
    };

    public FaceDetectionOnEntry(CameraFSM fsm, States state, boolean enable,
            BaseActions baseActions, boolean hasCameraFsmData) {
        super(fsm, state, hasCameraFsmData);

        mBaseActions = baseActions;
        mEnable = enable;
    }

    public FaceDetectionOnEntry(CameraFSM fsm, States state, boolean enable,
            BaseActions baseActions) {
        this(fsm, state, enable, baseActions, true);
    }

    @Override
    public void performAction() {
        super.performAction();
        // When enabling was requested but is not allowed, the camera is told to disable face
        // detection instead.
        boolean actuallyEnable = mEnable && isFaceDetectAllowed();
        if (Util.DEBUG)
            Log.d(TAG, (actuallyEnable ? "enable" : "disable") + " face detect");

        CameraApp app = CameraApp.getInstance();
        AppSettings settings = app.getSettings();
        MaxFaceDetectionSetting maxFaceDetectionSetting = settings.getMaxFaceDetectionSetting();
        // With a maximum of zero faces no camera call is made; completion is sent directly and
        // onComplete, with its clearing of face data, does not run.
        if (maxFaceDetectionSetting.getValue() > 0) {
            CameraService.faceDetection(actuallyEnable, mFaceDetectListener, this);
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Face detection not supported");
            }
            sendFaceDetectComplete();
        }
    }

    @Override
    public void onComplete(Void result) {
        // Clearing follows the requested mEnable, not actuallyEnable.
        if (!mEnable) {
            mCameraFSM.getFsmData().setFaceData(null);
        }
        sendFaceDetectComplete();
    }

    @Override
    public void onError(Exception msg) {
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }

    protected void sendFaceDetectComplete() {
        mBaseActions.sendMessage(IState.EVENTS.FACE_DETECT_COMPLETE);
    }

    private boolean isFaceDetectAllowed() {
        AppSettings settings = CameraApp.getInstance().getSettings();

        TouchToFocusSetting touchToFocusSetting = settings.getTouchToFocusSetting();
        MeteringAreasSetting meteringAreasSetting = settings.getMeteringAreasSetting();
        // A tap counts as active only when touch-to-focus is on and a metering touch rectangle
        // exists.
        boolean isTapActive = touchToFocusSetting.getValue()
                && meteringAreasSetting.getTouchRect() != null;

        ModeSetting modeSetting = settings.getModeSetting();
        boolean isPanorama = modeSetting.isPanoramaMode();

        // Checks whether continuous-picture focus is supported, not whether it is the current
        // mode.
        boolean isContinuousPictureFocus = settings.getFocusModeSetting().getSupportedValues()
                .contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        boolean isMeteringEnabled = meteringAreasSetting.getMaxMeteringAreas() > 0;
        boolean isVisionFwOn = "on".equals(settings.getVisionFwSetting()
                .getValue());

        boolean isLimited = FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.FACE_DETECTION);

        // Allowed only when the setting is "on", the feature is not limited, no tap is active, the
        // mode is not panorama, and at least one of continuous-picture support, metering areas or
        // the vision framework holds.
        return "on".equals(settings.getFaceDetectSetting().getValue())
                && !isLimited && !isTapActive && !isPanorama
                && (isContinuousPictureFocus || isMeteringEnabled || isVisionFwOn);
    }
}
