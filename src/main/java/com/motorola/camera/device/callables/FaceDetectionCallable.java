/*
 * Turns face detection on or off for the open camera. Enabling installs a wrapper listener that
 * captures the display orientation and facing at that moment. Every later batch of faces is
 * therefore reported with those values, even if the data changes afterwards. Disabling removes the
 * listener and stops detection. An IllegalArgumentException from the camera, such as when
 * detection is unsupported, is returned as an error. Any other RuntimeException, such as starting
 * detection that is already running, is swallowed and reported as success.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;

import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.FacesDetectedListener;

public class FaceDetectionCallable extends CameraCallable<Void> {
    private static final String TAG = "FaceDetectionCallable";

    private final boolean mEnable;
    private final FacesDetectedListener mFacesDetectedListener;

    public FaceDetectionCallable(boolean enable,
                                 FacesDetectedListener faceDetectionCallback,
                                 CameraListener exceptionCallback) {
        super(exceptionCallback);
        mEnable = enable;
        mFacesDetectedListener = faceDetectionCallback;
    }

    @Override
    public CallableReturn<Void> call() {
        CameraHandlerThread.CameraData cameraData = getCameraData();
        Camera camera = cameraData.mCamera;
        if (camera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }
        try {
            if (mEnable) {
                // Orientation and facing are copied by value here, not read from the data on each
                // callback.
                camera.setFaceDetectionListener(
                        new FaceDetectionCallbackWrapper(mFacesDetectedListener,
                                cameraData.mDisplayOrientation,
                                cameraData.mFacing));
                camera.startFaceDetection();
            } else {
                camera.setFaceDetectionListener(null);
                camera.stopFaceDetection();
            }
        } catch (IllegalArgumentException e) {
            return new CallableReturn<>(e);
        } catch (RuntimeException e) {
            // DO NOTHING
            return new CallableReturn<>((Void) null);
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Inner class, so it holds a reference to the outer callable for as long as the camera keeps
     * the listener.
     */
    private class FaceDetectionCallbackWrapper implements Camera.FaceDetectionListener {
        private final FacesDetectedListener mFacesDetectedListener;
        private final int mDisplayOrientation;
        private final int mCameraFacing;

        private FaceDetectionCallbackWrapper(FacesDetectedListener faceDetectionListener,
                                             int displayOrientation,
                                             int cameraFacing) {
            mFacesDetectedListener = faceDetectionListener;
            mDisplayOrientation = displayOrientation;
            mCameraFacing = cameraFacing;
        }

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // With a null listener, detected faces are dropped silently.
            if (mFacesDetectedListener != null) {
                FacesDetectedListener.FaceData data =
                        new FacesDetectedListener.FaceData(faces, mDisplayOrientation, mCameraFacing);
                // Always reports event code 0 with the faces and the captured orientation and
                // facing.
                mFacesDetectedListener.onEventCallback(0, data);
            }
        }
    }
}
