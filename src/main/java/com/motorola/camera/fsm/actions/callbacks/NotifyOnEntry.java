/*
 * Entry callback that pairs a notification type with its data at construction and, on entry, sends
 * them through BaseActions before posting the event that moves the FSM on. Each instance always
 * sends the same notification.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * Sends one notification (e.g. a toast) on entry, then NOTIFY_COMPLETE.
 */
public class NotifyOnEntry extends CameraStateOnEntryCallback {
    private final Notifier.TYPE mType;
    /**
     * Handed through unchanged; its meaning depends on mType.
     */
    private final Object mData;
    private final BaseActions mBaseActions;

    /**
     * @param cameraFSM
     * @param state
     * @param type the notification to send
     * @param data the notification's data, e.g. a string resource id for a toast
     * @param baseActions see {@link BaseActions}
     */
    public NotifyOnEntry(final CameraFSM cameraFSM, final States state, final Notifier.TYPE type,
            final Object data, final BaseActions baseActions) {
        super(cameraFSM, state);

        mType = type;
        mData = data;
        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        super.performAction();
        // Sent before NOTIFY_COMPLETE so the notification goes out before the FSM leaves the
        // state.
        mBaseActions.sendNotify(mType, mData);
        mBaseActions.sendMessage(IState.EVENTS.NOTIFY_COMPLETE);
    }
}
