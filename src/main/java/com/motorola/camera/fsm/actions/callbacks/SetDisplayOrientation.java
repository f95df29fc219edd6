/*
 * Entry callback that asks CameraService to set the display orientation and listens for the
 * result. performAction runs the base entry handling and starts the call; onComplete or onError
 * later posts the event that lets the FSM leave the state.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * Sets the camera display orientation on entry. SET_ORIENTATION_COMPLETE follows when done,
 * ERROR when it fails.
 */
public class SetDisplayOrientation extends CameraStateOnEntryCallback implements CameraListener {
    private final BaseActions mBaseActions;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     */
    public SetDisplayOrientation(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions) {
        super(cameraFSM, state);

        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        super.performAction();
        // Passes this as the listener; nothing is sent here, and the FSM waits for a callback.
        CameraService.setDisplayOrientation(this);
    }

    @Override
    public void onComplete(final Void data) {
        mBaseActions.sendMessage(IState.EVENTS.SET_ORIENTATION_COMPLETE);
    }

    @Override
    public void onError(final Exception ex) {
        // The state is attached to ERROR; the exception is dropped.
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }
}
