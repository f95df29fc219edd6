/*
 * Runs the ZoomActions zoom flow on the video zoom states, registering the same callbacks for
 * VID_ZOOM_START through VID_ZOOM_END. It differs in reading the zoom request from VID_ZOOM's
 * state data and in registering no exit callback for VID_ZOOM_END, where ZoomActions registers the
 * base one for ZOOM_END.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.UpdateParametersOnEntry;

public class VideoZoomActions extends ZoomActions {
    private final static String TAG = VideoZoomActions.class.getSimpleName();

    public VideoZoomActions(CameraFSM fsm) {
        super(fsm);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(
                States.VID_ZOOM_START,
                new AutoAdvanceOnEntry(mCameraFSM, States.VID_ZOOM_START, this),
                new NoNotifyOnExit(mCameraFSM, States.VID_ZOOM_START));

        mCameraFSM.addStateCallbacks(
                States.VID_ZOOM,
                new ZoomOnEntry(mCameraFSM, States.VID_ZOOM),
                new NoNotifyOnExit(mCameraFSM, States.VID_ZOOM));

        mCameraFSM.addStateCallbacks(
                States.VID_ZOOM_IDLE,
                new ZoomIdleOnEntry(mCameraFSM, States.VID_ZOOM_IDLE),
                new NoNotifyOnExit(mCameraFSM, States.VID_ZOOM_IDLE));

        mCameraFSM.addStateCallbacks(
                States.VID_ZOOM_CANCEL,
                new ZoomCancelOnEntry(mCameraFSM, States.VID_ZOOM_CANCEL),
                new NoNotifyOnExit(mCameraFSM, States.VID_ZOOM_CANCEL));

        mCameraFSM.addStateCallbacks(
                States.VID_ZOOM_END,
                new UpdateParametersOnEntry(mCameraFSM, States.VID_ZOOM_END, this),
                null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The inherited ZoomOnEntry and ZoomIdleOnEntry read "enable", "type", "value" and
     * "orientation" from this bundle, so video zoom requests must arrive as VID_ZOOM state data.
     */
    @Override
    protected Bundle getZoomBundle() {
        return (Bundle) States.VID_ZOOM.getStateData();
    }
}
