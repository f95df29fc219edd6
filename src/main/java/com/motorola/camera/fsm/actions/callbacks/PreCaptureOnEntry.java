package com.motorola.camera.fsm.actions.callbacks;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.CaptureActions;
import com.motorola.camera.saving.ViewPoint;

/**
 * This class prepares the capture record for a new capture.
 * Each capture has one capture record, which is populated here
 * and added to the fsm data.
 */
public abstract class PreCaptureOnEntry extends CameraStateOnEntryCallback  {
    /**
     * Static, so ids are shared by every instance and subclass and keep rising across captures.
     */
    private static int mSequence = 0;

    private final String TAG =getClass().getSimpleName();
    private final CaptureActions mActions;

    /**
     * @param cameraFSM
     * @param state
     * @param actions see {@link CaptureActions}
     */
    public PreCaptureOnEntry(final CameraFSM cameraFSM, final States state,
            final CaptureActions actions) {
        super(cameraFSM, state);
        mActions = actions;
    }

    @Override
    public void performAction() {
        super.performAction();

        final int captureSessionId = getNewCaptureSessionId();

        /* start the shot-to-shot logging for this session */
        final ShotType shotType = mActions.getShotType();
        // Shot-to-shot logging covers only these three shot types.
        if (ShotType.SINGLE == shotType || ShotType.MULTI == shotType || ShotType.PANORAMA == shotType) {
            CameraApp.getInstance().getAnalytics().startShotToShotLogging(shotType, captureSessionId);
        }
        final CaptureRecord captureRecord = getNewCaptureRecord(captureSessionId);
        captureRecord.populateCaptureRecord();

        /**
         * Retrieve any initial data we may have
         */
        final Bundle bundle = (Bundle) States.SS_PRECAPTURE_SETUP.getStateData();
        // With no bundle, or no "initial_viewpoint" key, the record keeps the view point it was
        // populated with.
        if (bundle != null && bundle.containsKey("initial_viewpoint")) {
            captureRecord.setViewPoint((ViewPoint) bundle.get("initial_viewpoint"));
        }

        /**
         * Add the capture record to the fsmData
         */
        mCameraFSM.getFsmData().addCaptureRecord(captureRecord);
    }

    /**
     * @return a new capture record
     */
    protected CaptureRecord getNewCaptureRecord(int captureSessionId) {
        return new CaptureRecordDefault(captureSessionId, true, mCameraFSM, mActions);
    }

    /**
     * @return a new capture session id, never 0
     */
    protected int getNewCaptureSessionId() {
        mSequence++;
        // After Integer.MAX_VALUE the counter wraps to negative values, which are still returned.
        // Only 0 is skipped.
        if (mSequence == 0) {
            mSequence++;
        }

        return mSequence;
    }
}
