/*
 * Triggers a still capture on the open camera and routes each stage of the capture to its own
 * listener. call() wraps every non-null listener in a matching Camera callback and passes null for
 * the others, so takePicture() skips stages nobody asked for. It also applies the shutter-sound
 * choice and starts timing records before the request. When the camera later delivers a stage, the
 * wrapper ends that stage's timing record and hands the listener call to runOnUiThread. Image data
 * is tagged with the CallbackType ordinal, so one listener type can tell raw, postview and JPEG
 * apart.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.ByteBufferCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.VoidCallbackListener;

import java.nio.ByteBuffer;

/** Callable class to take a picture. */
public class TakePictureCallable extends CameraCallable<Void> {
    private static final String TAG = "TakePictureCallable";

    private final VoidCallbackListener mShutterCallback;
    private final ByteBufferCallbackListener mRawCallback;
    private final ByteBufferCallbackListener mPostViewCallback;
    private final ByteBufferCallbackListener mJpegCallback;
    /**
     * Applied with enableShutterSound on every capture, so each request sets the sound state
     * instead of inheriting it from the previous one.
     */
    private final boolean mShutterSound;

    /**
     * Initializes the callable class to take a picture.
     * @param shutterCb Shutter callback listener
     * @param rawCb Raw callback listener
     * @param postViewCb Postview callback listener
     * @param jpegCb Jpeg callback listener
     * @param shutterSound Whether to play the shutter sound
     * @param listener Generic camera operation status listener
     */
    public TakePictureCallable(VoidCallbackListener shutterCb,
                               ByteBufferCallbackListener rawCb,
                               ByteBufferCallbackListener postViewCb,
                               ByteBufferCallbackListener jpegCb,
                               boolean shutterSound,
                               CameraListener listener) {
        super(listener);

        // Assign the listener for each shutter, image callback
        mShutterCallback = shutterCb;
        mRawCallback = rawCb;
        mPostViewCallback = postViewCb;
        mJpegCallback = jpegCb;
        mShutterSound = shutterSound;
    }

    @Override
    public CallableReturn<Void> call() {
        Camera camera = getCameraData().mCamera;
        if (camera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        ShutterCallbackWrapper shutterWrapper = (mShutterCallback == null)
                ? null
                : new ShutterCallbackWrapper(mShutterCallback);
        // Raw data gets its own wrapper type because it arrives with a length prefix that has to
        // be stripped; postview and JPEG data are passed through whole.
        RawCallbackWrapper rawWrapper = (mRawCallback == null)
                ? null
                : new RawCallbackWrapper(mRawCallback, CallbackType.RAW);
        PictureCallbackWrapper postViewWrapper = (mPostViewCallback == null)
                ? null
                : new PictureCallbackWrapper(mPostViewCallback, CallbackType.POSTVIEW);
        PictureCallbackWrapper jpegWrapper = (mJpegCallback == null)
                ? null
                : new PictureCallbackWrapper(mJpegCallback, CallbackType.JPEG);

        camera.enableShutterSound(mShutterSound);
        try {
            // The shutter timing record is started whatever Util.KPI is, while the raw, postview
            // and JPEG records below are started only when it is set.
            CameraApp.getInstance().getCameraKpi().
                    startKpiRecord(CameraKpi.KPI.HAL_SHUTTER_CALLBACK);
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().
                        endKpiRecord(CameraKpi.KPI.TAP_TO_TAKE_PICTURE);
                CameraApp.getInstance().getCameraKpi().
                        startKpiRecord(CameraKpi.KPI.HAL_PICTURE_CALLBACK_RAW);
                CameraApp.getInstance().getCameraKpi().
                        startKpiRecord(CameraKpi.KPI.HAL_PICTURE_CALLBACK_POST_VIEW);
                CameraApp.getInstance().getCameraKpi().
                        startKpiRecord(CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG);
            }
            // Returns once the request is issued; shutter and image data arrive later through the
            // wrappers, so a null result here means only that the capture was requested.
            camera.takePicture(shutterWrapper, rawWrapper, postViewWrapper, jpegWrapper);
        } catch (RuntimeException e) {
            return new CallableReturn<Void>(e);
        }

        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /** Wrapper class for the shutter callback. */
    private class ShutterCallbackWrapper implements Camera.ShutterCallback {
        private final VoidCallbackListener mListener;

        private ShutterCallbackWrapper(VoidCallbackListener listener) {
            mListener = listener;
        }

        @Override
        public void onShutter() {
            CameraApp.getInstance().getCameraKpi().
                    endKpiRecord(CameraKpi.KPI.HAL_SHUTTER_CALLBACK);
            // The listener call is deferred through runOnUiThread, with event type 0 and null
            // data.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onEventCallback(0, null);
                    }
                }
            });
        }
    } // ShutterCallbackWrapper

    private class RawCallbackWrapper implements Camera.PictureCallback {
        private final ByteBufferCallbackListener mListener;
        private final CallbackType mCallbackType;

        /**
         * The wrapper class for raw callback
         * @param listener Callback
         */
        public RawCallbackWrapper(ByteBufferCallbackListener listener, CallbackType type) {
            mListener = listener;
            mCallbackType = type;
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            if (Util.DEBUG) mCallbackType.endKpiRecord();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        final ByteBuffer byteBuffer;

                        // prefix: img size:8bytes
                        if (data != null && data.length > 8) {
                            // The first 8 bytes hold the image size as a big-endian long, which is
                            // ByteBuffer's default order. For example, a 1008-byte array whose
                            // prefix reads 1000 yields a buffer over the same array with position
                            // 8 and limit 1008, so the reader starts right after the prefix. Null
                            // arrays and arrays of 8 bytes or fewer become an empty buffer.
                            int imgSize = (int)ByteBuffer.wrap(data, 0, 8).getLong();
                            byteBuffer = ByteBuffer.wrap(data, 8, imgSize);
                        } else {
                            byteBuffer = ByteBuffer.wrap(new byte[0]);
                        }
                        // Only the range from position to limit is the image; the backing array
                        // still includes the prefix.
                        mListener.onEventCallback(mCallbackType.ordinal(), byteBuffer);
                    }
                }
            });
        }
    } // RawCallbackWrapper

    /** Wrapper class for the image data callback. */
    private class PictureCallbackWrapper implements Camera.PictureCallback {
        private final ByteBufferCallbackListener mListener;
        private final CallbackType mCallbackType;

        public PictureCallbackWrapper(ByteBufferCallbackListener listener, CallbackType type) {
            mListener = listener;
            mCallbackType = type;
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            if (Util.DEBUG) mCallbackType.endKpiRecord();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        // The whole array is wrapped without copying, with position 0 and limit
                        // equal to its length; null data becomes an empty buffer, so the listener
                        // never receives null.
                        final ByteBuffer byteBuffer = ByteBuffer.wrap(
                                (data != null) ? data : new byte[0]);
                        mListener.onEventCallback(mCallbackType.ordinal(), byteBuffer);
                    }
                }
            });
        }
    } // PictureCallbackWrapper

    // Picture callback types
    public static enum CallbackType {
        /**
         * These ordinals are sent to listeners as event types, so reordering the constants changes
         * what fromOrdinal returns for a given number.
         */
        RAW,
        POSTVIEW,
        JPEG,
        UNKNOWN;

        /**
         * Closes the timing record started in call() for this stage; UNKNOWN matches no case and
         * does nothing.
         */
        public void endKpiRecord() {
            switch(this) {
                case RAW:
                    CameraApp.getInstance().getCameraKpi().
                            endKpiRecord(CameraKpi.KPI.HAL_PICTURE_CALLBACK_RAW);
                    break;
                case POSTVIEW:
                    CameraApp.getInstance().getCameraKpi().
                            endKpiRecord(CameraKpi.KPI.HAL_PICTURE_CALLBACK_POST_VIEW);
                    break;
                case JPEG:
                    CameraApp.getInstance().getCameraKpi().
                            endKpiRecord(CameraKpi.KPI.HAL_PICTURE_CALLBACK_JPEG);
                    break;
            }
        }

        /**
         * Inverse of ordinal() for the three image stages: 0 gives RAW, 1 gives POSTVIEW and 2
         * gives JPEG. Any other value, including 3 or a negative number, gives UNKNOWN.
         */
        public static CallbackType fromOrdinal(int ordinal) {
            return (ordinal == CallbackType.RAW.ordinal())
                    ? CallbackType.RAW
                    : (ordinal == CallbackType.POSTVIEW.ordinal())
                            ? CallbackType.POSTVIEW
                            : (ordinal == CallbackType.JPEG.ordinal())
                                    ? CallbackType.JPEG
                                    : CallbackType.UNKNOWN;
        }
    }
} // TakePictureCallable
