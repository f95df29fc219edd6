/*
 * Computes the preview rotation from the current display rotation and the sensor orientation of
 * the camera chosen in settings. The result is stored in CameraData and applied to the open
 * camera. Failures from the camera become a CameraHardwareException result.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.CameraDump;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.execption.CameraHardwareException;
import com.motorola.camera.device.listeners.CameraListener;

/**
 * Sets the preview's display orientation from the camera's sensor orientation and the current
 * display rotation.
 */
public class SetDisplayOrientationCallable extends CameraCallable<Void> {
    private static final String TAG = SetDisplayOrientationCallable.class.getSimpleName();

    /** Taken for the camera id in the settings when the callable is built. */
    private final Camera.CameraInfo mCameraInfo;

    public SetDisplayOrientationCallable(CameraListener listener) {
        super(listener);
        CameraApp app = CameraApp.getInstance();
        mCameraInfo = app.getCameraInfo(app.getSettings().getCameraIdSetting().getValue().intValue());
    }

    @Override
    public CallableReturn<Void> call() {
        Camera camera = getCameraData().mCamera;
        // No angle is computed or stored when no camera is open.
        if (camera == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }

        CameraHandlerThread.CameraData cameraData = getCameraData();
        // Stored before the camera call, so CameraData holds the new angle even when
        // setDisplayOrientation throws.
        cameraData.mDisplayOrientation = getDisplayOrientation(mCameraInfo);
        try {
            camera.setDisplayOrientation(cameraData.mDisplayOrientation);
        } catch (RuntimeException re) {
            Log.e(TAG, "Failed to set display orientation");
            CameraDump dump = new CameraDump();
            dump.evaluateProcessInfo();
            return new CallableReturn<>(new CameraHardwareException(re, dump.getAppName()));
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The clockwise rotation, in degrees, that shows the camera's preview upright on the display
     * at its current rotation; the front camera's preview is mirrored, so its angle is taken the
     * other way. A null info gives 0.
     */
    public static int getDisplayOrientation(Camera.CameraInfo info) {
        if (info == null) {
            return 0;
        }
        int degrees;
        // Any rotation value other than the three named ones is treated as 0 degrees.
        switch (CameraApp.getInstance().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 with the display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0; with the display at 0 it gives 360-270 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back sensor at 90 with the display at 0 gives 90; with the display at 90 it
        // gives (90-90+360)%360 = 0. Adding 360 keeps the result non-negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
