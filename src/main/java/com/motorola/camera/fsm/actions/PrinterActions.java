/*
 * Attaches callbacks to the printer states. Entering PRINTER stores a bundle as that state's data
 * holding the number of images still pending, capture records plus queued saves, under
 * OUTSTANDING_QUEUE_SIZE, and leaving PRINTER clears it. Entering PRINTER_CLEANUP sends
 * PRINTER_CLEANUP_COMPLETE at once.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;

/**
 * An Action class for things that are printer related.
 *
 */
public class PrinterActions extends BaseActions {
    private static final String TAG = "PrinterActions";

    public PrinterActions(CameraFSM landCameraFSM) {
        super(landCameraFSM);
    }

    /**
     * Bundle key under which the PRINTER state data carries the pending image count.
     */
    public static final String OUTSTANDING_QUEUE_SIZE = "OUTSTANDING_QUEUE_SIZE";

    @Override
    public void loadActions() {
        CameraStateOnEntryCallback printerOnEntry = new CameraStateOnEntryCallback(mCameraFSM,
                States.PRINTER) {
            @Override
            public void performAction() {
                // Example: 2 capture records plus 3 images waiting in the save queue gives 5.
                int outstandingImageCount = mCameraFSM.getFsmData().captureRecordSize()
                        + CameraApp.getInstance().getSaveHelper().getSaveQueueSize();
                Bundle parameters = new Bundle();
                parameters.putInt(OUTSTANDING_QUEUE_SIZE, outstandingImageCount);
                // The data is stored before super.performAction, so it is already in place when
                // the inherited entry action runs.
                mState.setStateData(parameters);
                super.performAction();

            }
        };
        CameraStateOnExitCallback printerOnExit = new CameraStateOnExitCallback(mCameraFSM,
                States.PRINTER) {
            @Override
            public void performAction() {
                super.performAction();
                // Cleared after the inherited exit action, so that action still sees the count and
                // the next entry never finds a stale value.
                mState.setStateData(null);
            }
        };

        mCameraFSM.addStateCallbacks(States.PRINTER, printerOnEntry, printerOnExit);

        CameraStateOnEntryCallback printerCleanupOnEntry = new CameraStateOnEntryCallback(mCameraFSM,
                States.PRINTER_CLEANUP) {
            @Override
            public void performAction() {
                super.performAction();
                PrinterActions.this.sendMessage(IState.EVENTS.PRINTER_CLEANUP_COMPLETE);
            }
        };

        mCameraFSM.addStateCallbacks(States.PRINTER_CLEANUP, printerCleanupOnEntry, null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
