/*
 * Names the camera thread and owns the single CameraData record that every camera callable reads
 * and updates through getCameraData.
 */
package com.motorola.camera.device;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.HandlerThread;

import com.motorola.camera.device.framework.CameraBgProcess;
import com.motorola.camera.device.framework.CameraMotExt;

/**
 * The one thread on which CameraService runs every camera callable. Its name is {@link #TAG}, which
 * settings code checks before touching the camera parameters.
 */
public class CameraHandlerThread extends HandlerThread {
    public static final String TAG = CameraHandlerThread.class.getSimpleName();

    /**
     * The state of the open camera. There is one, shared by all callables; it is written only on
     * the camera thread but also read from camera callback threads.
     */
    private static final CameraData sCameraData = new CameraData();

    public CameraHandlerThread() {
        // The thread name is TAG, which is the name the settings check compares against.
        super(TAG);
    }

    public static CameraData getCameraData() {
        return sCameraData;
    }

    /**
     * The open camera and the objects bound to it. mCameraId is -1 while no camera is open.
     */
    public static class CameraData {
        /**
         * Volatile so that callback threads see a camera that was opened or released on the camera
         * thread.
         */
        public volatile Camera mCamera;
        public volatile int mCameraId = -1;
        public int mFacing;
        /**
         * OpenCameraCallable sets this to the facing of the camera it releases when it switches to
         * another id.
         */
        public int mLastFacing;
        /**
         * Read from the camera on open, and cleared to null when a camera is released for another.
         */
        public Camera.Parameters mParameters;
        public int mDisplayOrientation;
        public MediaRecorder mRecorder;
        public MediaPlayer mPlayer;
        public CameraMotExt mMotCameraExt;
        public CameraBgProcess mCameraBgProcess;
    }
}
