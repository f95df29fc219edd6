/*
 * Starts the camera preview when its state is entered, and marks the preview as started in the fsm
 * data. When the service reports success, it applies the returned display orientation and sends
 * PREVIEW_COMPLETE; on failure it sends ERROR with this state. Subclasses can change the
 * completion message by overriding sendStartPreviewComplete.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.StartPreviewListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

public class StartPreviewOnEntry extends CameraStateOnEntryCallback implements StartPreviewListener {
    private final BaseActions mBaseActions;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     */
    public StartPreviewOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions) {
        // Throttling is on by default.
        this(cameraFSM, state, baseActions, true);
    }

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     * @param throttle
     */
    public StartPreviewOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions, final boolean throttle) {
        super(cameraFSM, state, throttle);

        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        super.performAction();
        CameraService.startPreview(this);
        // the preview is marked as started as soon as it is requested
        mCameraFSM.getFsmData().setPreviewStarted(true);
    }

    @Override
    public void onComplete(final StartPreviewData data) {
        // The orientation is applied before PREVIEW_COMPLETE, so states reached by that event see
        // the new orientation.
        CameraApp.getInstance().setPreviewDisplayOrientation(data.mDisplayOrientation);
        sendStartPreviewComplete();
    }

    @Override
    public void onError(Exception ex) {
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }

    /**
     * Overridable, so a subclass can send a different event once the preview has started.
     */
    protected void sendStartPreviewComplete() {
        mBaseActions.sendMessage(IState.EVENTS.PREVIEW_COMPLETE);
    }
}
