/*
 * Host stand-in: the phone's camera device under Robolectric. It extends Robolectric's ShadowCamera with what
 * the app calls and ShadowCamera leaves to the native camera: the 4-argument takePicture (shutter, a postview frame,
 * then a real JPEG of the current picture size with the EXIF a camera HAL writes from the parameters it was given:
 * orientation, picture size, date and time, GPS tags, thumbnail), autofocus results, preview frames into queued
 * buffers, smooth zoom, the preview texture, face detection and focus-move callbacks. Every callback arrives on the
 * main looper, as the camera service delivers them to the app's camera thread looper. The phone has two cameras
 * from the start (the app reads them when it is created): a back camera 0 and a front camera 1, whose HAL
 * also has face beauty.
 */
package com.motorola.camera.host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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
    private Camera.PreviewCallback mPlainCallback;
    private Camera.PreviewCallback mOneShotCallback;
    private Camera.OnZoomChangeListener mZoomListener;
    private SurfaceTexture mPreviewTexture;
    private boolean mFramePending;

    /** The standard parameters of this phone's camera HAL, beside those that ShadowCamera gives. */
    private static final String PHONE_PARAMETERS = "picture-size=1600x1200;picture-size-values=1600x1200,1280x960,640x480;"
            + "preview-size=1280x960;preview-size-values=1920x1080,1280x960,1280x720,640x480;"
            + "video-size=1920x1080;video-size-values=1920x1080,1280x720,640x480;"
            + "preferred-preview-size-for-video=1920x1080;"
            + "jpeg-quality=95;jpeg-thumbnail-width=320;jpeg-thumbnail-height=240;jpeg-thumbnail-quality=90;"
            + "jpeg-thumbnail-size-values=320x240,0x0;"
            + "zoom=0;max-zoom=4;zoom-ratios=100,150,200,300,400;zoom-supported=true;smooth-zoom-supported=true;"
            + "whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;"
            + "scene-mode=auto;scene-mode-values=auto,hdr,night;effect=none;effect-values=none,mono,sepia,negative;"
            + "antibanding=auto;antibanding-values=off,50hz,60hz,auto;"
            + "focus-mode=continuous-picture;focus-mode-values=auto,continuous-picture,continuous-video,infinity,macro;"
            + "focus-distances=0.10,1.20,Infinity;focal-length=4.0;horizontal-view-angle=62.0;vertical-view-angle=48.0;"
            + "auto-exposure-lock-supported=true;auto-exposure-lock=false;"
            + "auto-whitebalance-lock-supported=true;auto-whitebalance-lock=false;"
            + "video-stabilization-supported=true;video-stabilization=false;video-snapshot-supported=true;"
            + "max-num-detected-faces-hw=10;max-num-detected-faces-sw=0;recording-hint=false";

    private boolean mPhoneParameters;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!mPhoneParameters) {
            mPhoneParameters = true;
            for (String pair : PHONE_PARAMETERS.split(";")) {
                String[] keyValue = pair.split("=", 2);
                parameters.set(keyValue[0], keyValue[1]);
            }
            if (getLastOpenedCameraId() == 1) {
                parameters.set("mot-beauty-values", "auto,manual,off");
            }
        }
        return parameters;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        // Always two cameras here, whereas the real method reports however many cameras the device
        // has.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // Any id other than 0 is described as the front camera here; the real method throws a
        // RuntimeException for an id the device doesn't have.
        boolean back = cameraId == 0;
        info.facing = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = back ? 90 : 270;
        info.canDisableShutterSound = true;
    }

    /**
     * No check is made that the preview is running; the real method throws a RuntimeException when
     * it is called without an active preview.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postView, final Camera.PictureCallback jpeg) {
        // A real device stops the preview while it captures.
        stopPreview();
        final Camera.Parameters parameters = mRealCamera.getParameters();
        final Camera.Size size = parameters.getPictureSize();
        final byte[] data = writeExif(makeJpeg(size.width, size.height), parameters);
        // The HAL's postview: the captured frame at preview size, NV21.
        final byte[] postViewData = newFrame();
        sPicturesTaken++;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, mRealCamera);
                if (postView != null) postView.onPictureTaken(postViewData, mRealCamera);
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

    /**
     * The EXIF a camera HAL writes into its JPEG from the parameters it was given: the orientation from "rotation",
     * the picture size, date and time, the GPS tags from the "gps-*" parameters and a thumbnail of
     * "jpeg-thumbnail-size".
     */
    private static byte[] writeExif(byte[] jpeg, Camera.Parameters parameters) {
        try {
            File file = File.createTempFile("hal", ".jpg");
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(new int[] {1, 6, 3, 8}[parameters.getInt("rotation") / 90]));
            exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(parameters.getPictureSize().width));
            exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(parameters.getPictureSize().height));
            String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
            exif.setAttribute(ExifInterface.TAG_DATETIME, now);
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now);
            if (parameters.get("gps-latitude") != null) {
                double latitude = Double.parseDouble(parameters.get("gps-latitude"));
                double longitude = Double.parseDouble(parameters.get("gps-longitude"));
                double altitude = Double.parseDouble(parameters.get("gps-altitude"));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degreesMinutesSeconds(latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degreesMinutesSeconds(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 100) + "/100");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude < 0 ? "1" : "0");
                SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                long timestamp = Long.parseLong(parameters.get("gps-timestamp")) * 1000;
                String[] stamp = utc.format(new Date(timestamp)).split(" ");
                exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, stamp[0]);
                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, stamp[1]);
                exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, parameters.get("gps-processing-method"));
            }
            Camera.Size thumbnail = parameters.getJpegThumbnailSize();
            if (thumbnail.width > 0) {
                // ExifInterface has no setter for the thumbnail: it takes it as it would from a JPEG it read.
                byte[] thumbnailJpeg = makeJpeg(thumbnail.width, thumbnail.height);
                ReflectionHelpers.setField(exif, "mHasThumbnail", true);
                ReflectionHelpers.setField(exif, "mThumbnailBytes", thumbnailJpeg);
                ReflectionHelpers.setField(exif, "mThumbnailLength", thumbnailJpeg.length);
                ReflectionHelpers.setField(exif, "mThumbnailCompression", 6);   // JPEG
            }
            exif.saveAttributes();
            byte[] withExif = Files.readAllBytes(file.toPath());
            file.delete();
            return withExif;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A latitude or longitude as EXIF's degrees, minutes and seconds rationals. */
    private static String degreesMinutesSeconds(double value) {
        long millis = Math.round(Math.abs(value) * 3600 * 1000);
        return millis / 3_600_000 + "/1," + millis / 60_000 % 60 + "/1," + millis % 60_000 + "/1000";
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Focus always reports success here, where the real camera reports whether the
                // lens actually focused.
                if (callback != null) callback.onAutoFocus(true, mRealCamera);
            }
        });
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        mBufferCallback = callback;
        mPlainCallback = null;
        if (callback == null) mBuffers.clear();
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        mPlainCallback = callback;
        mBufferCallback = null;
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        mOneShotCallback = callback;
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

    private boolean hasFrameReceiver() {
        return mOneShotCallback != null || mPlainCallback != null
                || (mBufferCallback != null && !mBuffers.isEmpty());
    }

    /**
     * While previewing, hands the next frame (grey NV21 of the preview size) to the one-shot callback, else into
     * the next queued buffer of the buffer callback, else to the plain callback.
     */
    private void scheduleFrame() {
        if (mFramePending || !hasFrameReceiver()) return;
        mFramePending = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFramePending = false;
                if (!isPreviewing() || isReleased() || !hasFrameReceiver()) return;
                if (mOneShotCallback != null) {
                    Camera.PreviewCallback callback = mOneShotCallback;
                    mOneShotCallback = null;
                    callback.onPreviewFrame(newFrame(), mRealCamera);
                } else if (mBufferCallback != null && !mBuffers.isEmpty()) {
                    byte[] frame = mBuffers.poll();
                    java.util.Arrays.fill(frame, (byte) 0x80);
                    mBufferCallback.onPreviewFrame(frame, mRealCamera);
                } else if (mPlainCallback != null) {
                    mPlainCallback.onPreviewFrame(newFrame(), mRealCamera);
                }
                scheduleFrame();
            }
        }, FRAME_INTERVAL_MS);
    }

    private byte[] newFrame() {
        Camera.Size size = mRealCamera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        return frame;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        // The texture is only kept and nothing is ever drawn into it, whereas the real camera
        // streams the preview into it.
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
        // The zoom jumps straight to the target and the listener hears once, with stopped true;
        // the real camera reports each step of a smooth zoom on the way.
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

    /**
     * Does nothing here; the real method halts the zoom where it is and reports that value to the
     * listener with stopped true.
     */
    @Implementation
    protected void stopSmoothZoom() {
    }

    /**
     * No faces are ever reported here, while the real camera sends the faces it detects to the
     * listener during preview.
     */
    @Implementation
    protected void startFaceDetection() {
    }

    @Implementation
    protected void stopFaceDetection() {
    }

    /**
     * The listener is dropped, so onFaceDetection is never called.
     */
    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
    }

    /**
     * The callback is ignored, so focus moves are never reported, unlike the real camera in
     * continuous focus modes.
     */
    @Implementation
    protected void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback callback) {
    }
}
