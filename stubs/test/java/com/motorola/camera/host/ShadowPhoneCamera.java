/*
 * Host stand-in: the phone's camera device under Robolectric. It extends Robolectric's ShadowCamera with what
 * the app calls and ShadowCamera leaves to the native camera: the 4-argument takePicture (shutter, then a real
 * JPEG of the current picture size), autofocus results, preview frames into queued buffers, smooth zoom, the
 * preview texture, face detection and focus-move callbacks. Every callback arrives on the main looper, as the
 * camera service delivers them to the app's camera thread looper. The phone has two cameras from the start (the
 * app reads them when it is created): a back camera 0 and a front camera 1.
 */
package com.motorola.camera.host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    /** Interval between two preview frames, as a 30 fps sensor gives them. */
    private static final long FRAME_INTERVAL_MS = 33;

    /** Number of pictures taken by all cameras since the test started. */
    public static int sPicturesTaken;

    @RealObject
    private Camera mRealCamera;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> mBuffers = new ArrayDeque<>();
    private Camera.PreviewCallback mBufferCallback;
    private Camera.OnZoomChangeListener mZoomListener;
    private SurfaceTexture mPreviewTexture;
    private boolean mFramePending;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        boolean back = cameraId == 0;
        info.facing = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = back ? 90 : 270;
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postView, final Camera.PictureCallback jpeg) {
        // A real device stops the preview while it captures.
        stopPreview();
        final Camera.Size size = mRealCamera.getParameters().getPictureSize();
        final byte[] data = makeJpeg(size.width, size.height);
        sPicturesTaken++;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, mRealCamera);
                if (postView != null) postView.onPictureTaken(null, mRealCamera);
                if (jpeg != null) jpeg.onPictureTaken(data, mRealCamera);
            }
        });
    }

    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /** A JPEG of the given size: a gradient, so that it is a real picture and not one flat colour. */
    static byte[] makeJpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < width; x += 8) {
            g.setColor(new Color((x * 255) / Math.max(1, width), 96, 160));
            g.fillRect(x, 0, 8, height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAutoFocus(true, mRealCamera);
            }
        });
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        mBufferCallback = callback;
        if (callback == null) mBuffers.clear();
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        mBuffers.add(buffer);
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        scheduleFrame();
    }

    /** Hands the next queued buffer, filled with a grey NV21 frame, to the callback while previewing. */
    private void scheduleFrame() {
        if (mFramePending || mBufferCallback == null || mBuffers.isEmpty()) return;
        mFramePending = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFramePending = false;
                if (!isPreviewing() || isReleased() || mBufferCallback == null || mBuffers.isEmpty()) return;
                byte[] frame = mBuffers.poll();
                java.util.Arrays.fill(frame, (byte) 0x80);
                mBufferCallback.onPreviewFrame(frame, mRealCamera);
                scheduleFrame();
            }
        }, FRAME_INTERVAL_MS);
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        mPreviewTexture = surfaceTexture;
    }

    public SurfaceTexture getPreviewTexture() {
        return mPreviewTexture;
    }

    @Implementation
    protected void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
        mZoomListener = listener;
    }

    @Implementation
    protected void startSmoothZoom(final int value) {
        final Camera.Parameters parameters = mRealCamera.getParameters();
        parameters.setZoom(value);
        mRealCamera.setParameters(parameters);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mZoomListener != null) mZoomListener.onZoomChange(value, true, mRealCamera);
            }
        });
    }

    @Implementation
    protected void stopSmoothZoom() {
    }

    @Implementation
    protected void startFaceDetection() {
    }

    @Implementation
    protected void stopFaceDetection() {
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
    }

    @Implementation
    protected void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback callback) {
    }
}
