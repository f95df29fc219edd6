/*
 * Registers the gallery-related states, most of them without callbacks. On entering GALLERY, the
 * number of outstanding items is computed as FSM capture records plus the save helper's queue
 * size. That number is stored in a Bundle as the state data, and exit clears it. GALLERY_CLEANUP
 * does no work and sends GALLERY_CLEANUP_COMPLETE as soon as it is entered.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;

public class GalleryActions extends BaseActions {
    private static final String TAG = GalleryActions.class.getSimpleName();
    /**
     * Bundle key under which the GALLERY state data carries the outstanding count.
     */
    public static final String OUTSTANDING_QUEUE_SIZE = "OUTSTANDING_QUEUE_SIZE";

    public GalleryActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.DRAG_GALLERY, null, null);
        mCameraFSM.addStateCallbacks(States.DRAG_GALLERY_DELETE, null, null);
        mCameraFSM.addStateCallbacks(States.GALLERY_OPENING, null, null);

        mCameraFSM.addStateCallbacks(States.GALLERY, new CameraStateOnEntryCallback(mCameraFSM,
                States.GALLERY) {
            @Override
            public void performAction() {
                // Example: 2 capture records and 3 queued saves give a count of 5.
                final int outstandingQueueSize = mCameraFSM.getFsmData()
                        .captureRecordSize()
                        + CameraApp.getInstance().getSaveHelper().getSaveQueueSize();
                Bundle bundle = new Bundle();
                bundle.putInt(OUTSTANDING_QUEUE_SIZE, outstandingQueueSize);
                // The data is set before the base entry action runs, so anything that action
                // triggers can already read the count.
                mState.setStateData(bundle);
                
                super.performAction();
            }
        }, new CameraStateOnExitCallback(mCameraFSM, States.GALLERY) {
            @Override
            public void performAction() {
                super.performAction();
                // Cleared after the base exit action, so the state carries no count outside
                // GALLERY.
                mState.setStateData(null);
            }
        });

        mCameraFSM.addStateCallbacks(States.GALLERY_EMPTY, null, null);
        mCameraFSM.addStateCallbacks(States.GALLERY_CLEANUP, new CameraStateOnEntryCallback(
                mCameraFSM, States.GALLERY_CLEANUP) {
            @Override
            public void performAction() {
                super.performAction();

                // No cleanup to be done here.
                // Just send the complete message to exit.
                GalleryActions.this.sendMessage(IState.EVENTS.GALLERY_CLEANUP_COMPLETE);
            }
        }, null);

        mCameraFSM.addStateCallbacks(States.BOUNCE_GALLERY_TAB, null, null);
        mCameraFSM.addStateCallbacks(States.GALLERY_SECURE_PHOTO_OPENING, null, null);
        mCameraFSM.addStateCallbacks(States.GALLERY_SECURE_PHOTO, null, null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
