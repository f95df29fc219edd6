/*
 * Entry callback that asks CameraService to read the camera parameters and acts as the listener
 * for that read. performAction starts the read after the base entry handling; the result arrives
 * later through onComplete or onError, which post the matching event to the FSM through
 * BaseActions.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.ReadParametersListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * Reads the camera parameters back into the settings on entry, without applying the persisted
 * settings. READ_PARAMS_COMPLETE follows when done, ERROR when the read fails.
 */
public class ReadParametersOnEntry extends CameraStateOnEntryCallback
        implements ReadParametersListener {
    private final BaseActions mBaseActions;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     */
    public ReadParametersOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions) {
        super(cameraFSM, state);

        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        super.performAction();
        // Passes this as the listener, so the FSM waits in this state until one of the callbacks
        // below fires.
        CameraService.readParameters(this);
    }

    @Override
    public void onPreReadSettings() {
        // A plain read does not apply the persisted settings, so there is nothing to prepare.
    }

    @Override
    public void onPostReadSettings() {
    }

    @Override
    public void onComplete(final Void data) {
        mBaseActions.sendMessage(IState.EVENTS.READ_PARAMS_COMPLETE);
    }

    @Override
    public void onError(final Exception ex) {
        // The failing state goes with ERROR so the handler can tell where the read failed; the
        // exception itself is not passed on.
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }
}
