package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * {@link CameraStateOnEntryCallback} used to stop the camera preview
 */
public class StopPreviewOnEntry extends CameraStateOnEntryCallback implements CameraListener {

    /** {@link BaseActions} instance */
    private final BaseActions mBaseActions;

    private final boolean mCancelBgCaptures;

    /**
     * constructor
     * @param fsm the camera FSM
     * @param state the state
     * @param baseActions base actions
     */
    public StopPreviewOnEntry(final CameraFSM fsm, final States state, final BaseActions baseActions) {
        // By default, captures in the background queue are left running.
        this(fsm, state, baseActions, false);
    }

    /**
     * constructor
     * @param fsm the camera FSM
     * @param state the state
     * @param baseActions base actions
     * @param cancelBgCaptures whether captures still in the background queue are cancelled
     */
    public StopPreviewOnEntry(final CameraFSM fsm, final States state, final BaseActions baseActions,
            boolean cancelBgCaptures) {
        // The callback is enabled unless the full constructor says otherwise.
        this(fsm, state, baseActions, cancelBgCaptures, true);
    }

    /**
     * constructor
     * @param fsm reference to {@link CameraFSM}
     * @param state the camera state associated with this entry callback
     * @param baseActions {@link BaseActions} instance
     * @param cancelBgCaptures whether captures still in the background queue are cancelled
     * @param enabled flag to enable/disable this callback
     */
    public StopPreviewOnEntry(final CameraFSM fsm, final States state, final BaseActions baseActions,
            boolean cancelBgCaptures, final boolean enabled) {
        super(fsm, state, enabled);
        mBaseActions = baseActions;
        mCancelBgCaptures = cancelBgCaptures;
    }

    @Override
    public void performAction() {
        super.performAction();
        // Stop is issued with this object as listener, so the result arrives later in onComplete
        // or onError. The FSM data below is cleared straight away, without waiting for that
        // result.
        CameraService.stopPreview(this);
        //Update the FSM Data
        final CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
        fsmData.setPreviewStarted(false);
        fsmData.setFaceData(null);
    }

    /**
     * called following a successful camera operation
     * @param result the successful result
     */
    @Override
    public void onComplete(final Void result) {
	    //cancel all captures still in the background queue
        if(mCancelBgCaptures) {
            CaptureRecord.cancelCapturesInBgQueue(mCameraFSM);
        }
        sendStopPreviewComplete();
    }

    /**
     * called following an error on a camera operation
     * @param exception the exception thrown following the error
     */
    @Override
    public void onError(final Exception exception) {
        //cancel all captures still in the background queue
        if(mCancelBgCaptures) {
            CaptureRecord.cancelCapturesInBgQueue(mCameraFSM);
        }
        // On failure ERROR is sent with this state instead of STOP_PREVIEW_COMPLETE, so the FSM
        // does not treat the preview as stopped.
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }

    /**
     * send stop preview complete message
     */
    protected void sendStopPreviewComplete() {
        // Protected so a subclass can send a different completion event.
        mBaseActions.sendMessage(IState.EVENTS.STOP_PREVIEW_COMPLETE);
    }
}
