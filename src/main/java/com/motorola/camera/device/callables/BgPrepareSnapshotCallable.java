/*
 * Asks the background processing instance stored in the shared camera data to prepare a snapshot,
 * passing the tag, feature mask and the video and metadata file descriptors through unchanged.
 * call() checks that a camera is open, then that an instance exists, then that background
 * processing is supported, and returns a failed result at the first check that fails.
 */
package com.motorola.camera.device.callables;

import com.motorola.camera.device.framework.CameraBgProcess;
import com.motorola.camera.device.listeners.CameraListener;

import java.io.FileDescriptor;

public class BgPrepareSnapshotCallable extends CameraCallable<Void>
{
    /** TAG */
    private static final String TAG = BgPrepareSnapshotCallable.class.getSimpleName();

    private final int mTag;
    private final int mFeatureMask;
    private final FileDescriptor mVideoFile;
    private final FileDescriptor mMetaFile;

    public BgPrepareSnapshotCallable(int tag,
                                     int featureMask,
                                     FileDescriptor videoFile,
                                     FileDescriptor metaFile,
                                     CameraListener openCameraListener)
    {
        super(openCameraListener);
        mTag = tag;
        mFeatureMask = featureMask;
        mVideoFile = videoFile;
        mMetaFile = metaFile;
    }

    @Override
    public CallableReturn<Void> call() {
        if (getCameraData().mCamera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        // BgProcessConnectCallable creates and stores this instance when connecting; without one,
        // call() returns the NullPointerException result instead of preparing anything.
        CameraBgProcess cameraBgProcess = getCameraData().mCameraBgProcess;
        if (cameraBgProcess == null) {
            return new CallableReturn<Void>(new NullPointerException("Background processing instance is null"));
        }

        if (!CameraBgProcess.isValid()) {
            return new CallableReturn<Void>(new Exception("Background processing isn't supported"));
        }

        try {
            cameraBgProcess.prepareSnapshot(mTag, mFeatureMask,
                    mVideoFile, mMetaFile);
        } catch (RuntimeException ex) {
            return new CallableReturn<Void>(ex);
        }

        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
