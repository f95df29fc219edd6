/*
 * Face events carry a FaceData whose final fields are set once in its constructor; the faces array
 * is stored as given, not copied.
 */
package com.motorola.camera.device.listeners;

import android.hardware.Camera;

/**
 * Detected faces, with the display orientation and facing they were detected under.
 */
public interface FacesDetectedListener extends CallableEventListener<FacesDetectedListener.FaceData> {

    class FaceData {
        public final Camera.Face[] mFaces;
        public final int mDisplayOrientation;
        public final int mCameraFacing;

        public FaceData(Camera.Face[] faces, int displayOrientation, int cameraFacing) {
            mFaces = faces;
            mDisplayOrientation = displayOrientation;
            mCameraFacing = cameraFacing;
        }
    }
}
