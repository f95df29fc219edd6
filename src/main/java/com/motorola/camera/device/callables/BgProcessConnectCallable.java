/*
 * Connects or disconnects the background processing library for the open camera and bridges its
 * callbacks to a BgProcessCallbackListener. On first connect, call() creates the shared
 * CameraBgProcess instance and stores it in the camera data, where the other background callables
 * look it up. It then registers a wrapper that reposts each library callback through runOnUiThread
 * before calling the listener, and may send a configuration read from a raw resource. Failures
 * come back as a CallableReturn carrying the exception rather than being thrown.
 */
package com.motorola.camera.device.callables;

import android.content.res.Resources;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.FaceBeauty;
import com.motorola.camera.device.framework.CameraBgProcess;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/*
 * Connect, disconnect background processing
 */
public class BgProcessConnectCallable extends CameraCallable<Void> {

    /** TAG */
    private static final String TAG = BgProcessConnectCallable.class.getSimpleName();

    /**
     * True to connect, false to disconnect; mSendConfig is only consulted when connecting.
     */
    private final boolean mConnect;
    private final boolean mSendConfig;
    /**
     * Listener the wrapper forwards events to; it must be non-null when connecting and is ignored
     * when disconnecting.
     */
    private final BgProcessCallbackListener mBgProcCallback;

    public BgProcessConnectCallable(BgProcessCallbackListener bgProcCallback,
                               boolean connect,
                               boolean sendConfig,
                               CameraListener openCameraListener)
    {
        super(openCameraListener);
        mBgProcCallback = bgProcCallback;
        mConnect = connect;
        mSendConfig = sendConfig;
    }

    @Override
    public CallableReturn<Void> call() {
        if (getCameraData().mCamera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        CameraBgProcess cameraBgProcess = getCameraData().mCameraBgProcess;
        if (cameraBgProcess == null) {
            // The instance is only created on connect; a disconnect with no instance has nothing
            // to tear down and reports success.
            if (mConnect) {
                cameraBgProcess = new CameraBgProcess();
                // Stored before the isValid check, so the instance stays in the camera data even
                // when background processing is unsupported; later callables then fail on their
                // own isValid check rather than on the null check.
                getCameraData().mCameraBgProcess = cameraBgProcess;
            } else {
                return new CallableReturn<Void>((Void) null);
            }
        }

        // Unlike the other background callables, which return an exception here, lack of support
        // is reported as success.
        if (!CameraBgProcess.isValid()) {
            if (Util.DEBUG) Log.d(TAG, "Background processing isn't supported");
            return new CallableReturn<Void>((Void) null);
        }

        if (mConnect && mBgProcCallback == null) {
            return new CallableReturn<Void>(
                    new IllegalArgumentException("BgProgressCallbackListener must not be null"));
        }

        // The wrapper is built for both directions but only passed to connect.
        CameraBgProcess.BgProcCallback bgProcCallback =
                new BgProcCallbackWrapper(mBgProcCallback);

        try {
            if (mConnect) {
                cameraBgProcess.connect(bgProcCallback);
                // The config is sent only after connect returns, only when requested, and only if
                // the library reports applyVfwConfig as supported; a null result from
                // readVfwConfig skips it.
                if (mSendConfig && cameraBgProcess.isMethodSupported("applyVfwConfig")) {
                    byte[] data = readVfwConfig();
                    if ( data != null) cameraBgProcess.applyVfwConfig(data);
                }
            } else {
                cameraBgProcess.disconnect();
            }
        } catch (RuntimeException ex) {
            return new CallableReturn<Void>(ex);
        }

        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Reads the vfw_config raw resource into an array sized by available(); readFully keeps
     * reading until that array is full. Returns null when opening or sizing throws IOException,
     * and closes both streams in finally either way.
     */
    private byte[] readVfwConfig() {
        Resources resources = CameraApp.getInstance().getResources();
        InputStream vfwStream = null;
        DataInputStream in = null;
        byte[] config = null;
        try {
            vfwStream = resources.openRawResource(R.raw.vfw_config);
            config = new byte[vfwStream.available()];
            in = new DataInputStream(vfwStream);
            in.readFully(config);
        } catch (IOException e) {
            if (Util.DEBUG) Log.d(TAG, "No VFW config");
        } finally {
            Util.closeSilently(vfwStream);
            Util.closeSilently(in);
        }
        return config;
    }

    /**
     * Adapts CameraBgProcess.BgProcCallback to BgProcessCallbackListener: each callback posts a
     * Runnable through runOnUiThread that calls the listener only if it is non-null, passing the
     * CallbackType ordinal as the event id. Arguments are final because the anonymous Runnables
     * capture them.
     */
    private class BgProcCallbackWrapper implements CameraBgProcess.BgProcCallback
    {
        private final BgProcessCallbackListener mListener;

        public BgProcCallbackWrapper(BgProcessCallbackListener listener) {
            mListener = listener;
        }

        @Override
        public void onBeauty(final FaceBeauty[] faceBeauty) {
            if (Util.DEBUG) Log.d(TAG, "BgProcCallbackWrapper() onBeauty faceBeauty.length = :" + faceBeauty.length);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        // Arguments follow the order used in onJpeg (tag, cmd, snapType, buffer,
                        // face array): tag 0, cmd -1, snap type 0 and no buffer, with the face
                        // data in the last slot.
                        BgProcessCallbackListener.Data data = new BgProcessCallbackListener.Data(0, -1, 0, null, faceBeauty);
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.BEAUTY_FACE.ordinal(), data);
                    }
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onError");

                    if (mListener != null) {
                        // Error and disconnect events carry no Data, so the listener receives null
                        // as the second argument.
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.ERROR.ordinal(), null);
                    }
                }
            });
        }

        @Override
        public void onDisconnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onDisconnect");

                    if (mListener != null) {
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.DISCONNECT.ordinal(), null);
                    }
                }
            });
        }

        @Override
        public void onJpeg(final byte[] bytes, final int cmd, final int tag, final int snapType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onJpeg bytes:" + (bytes != null ? bytes.length : 0) + ", cmd:" + cmd
                            + ", seqId:" + tag + ", snapType:" + snapType);

                    if (mListener != null) {
                        // A null payload is replaced by an empty array, so the listener always
                        // gets a non-null buffer; for bytes == null the buffer has capacity 0.
                        // wrap shares the array rather than copying it.
                        ByteBuffer buffer = ByteBuffer.wrap(bytes != null ? bytes : new byte[0]);

                        BgProcessCallbackListener.Data data = new BgProcessCallbackListener.Data(tag, cmd, snapType, buffer, null);
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.JPEG.ordinal(), data);
                    }
                }
            });
        }

        @Override
        public void onPostView(final byte[] bytes, final int tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onPostview bytes:" + (bytes != null ? bytes.length : 0)
                            + ", seqId:" + tag);

                    if (mListener != null) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes != null ? bytes : new byte[0]);

                        // Postview gets no cmd or snap type from the library, so cmd is set to -1
                        // and the snap type to the UNKNOWN ordinal.
                        BgProcessCallbackListener.Data data = new BgProcessCallbackListener.Data(tag, -1,
                                BgProcessCallbackListener.SnapType.UNKNOWN.ordinal(), buffer, null);
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.POSTVIEW.ordinal(), data);
                    }
                }
            });
        }

        @Override
        public void onVideo(final byte[] bytes, final int cmd, final int tag, final int snapType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onVideo bytes:" + (bytes != null ? bytes.length : 0) + ", cmd:" + cmd
                            + ", seqId:" + tag + ", snapType:" + snapType);

                    if (mListener != null) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes != null ? bytes : new byte[0]);

                        // Video and metadata events are packed exactly like JPEG; only the
                        // CallbackType differs.
                        BgProcessCallbackListener.Data data = new BgProcessCallbackListener.Data(tag, cmd, snapType, buffer, null);
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.VIDEO.ordinal(), data);
                    }
                }
            });
        }

        @Override
        public void onMetaData(final byte[] bytes, final int cmd, final int tag, final int snapType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onMetaData bytes:" + (bytes != null ? bytes.length : 0) + ", cmd:" + cmd
                            + ", seqId:" + tag + ", snapType:" + snapType);

                    if (mListener != null) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes != null ? bytes : new byte[0]);

                        BgProcessCallbackListener.Data data = new BgProcessCallbackListener.Data(tag, cmd, snapType, buffer, null);
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.METADATA.ordinal(), data);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int app_seq_id, final int use_case, final int indicator) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onProgress seqId:" + app_seq_id + " useCase:" + use_case + " indicator:" + indicator);
                    if (mListener != null) {
                        // The three-argument progress form forwards a time of 0, so
                        // onProgressCallBack always receives four values.
                        mListener.onProgressCallBack(app_seq_id, use_case, indicator, 0);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int app_seq_id, final int use_case, final int indicator, final int time_ms) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onProgress seqId:" + app_seq_id + " useCase:" + use_case +
                                          " indicator:" + indicator + " time_ms: " + time_ms);
                    if (mListener != null) {
                        mListener.onProgressCallBack(app_seq_id, use_case, indicator, time_ms);
                    }
                }
            });
        }

        @Override
        public void onDone(final int tag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Util.DEBUG) Log.d(TAG, "onDone seqId:" + tag);

                    if (mListener != null) {
                        // Done events carry only the tag: cmd is 0, no buffer is attached, and the
                        // snap type comes from UNKNOWN.mIdx.
                        BgProcessCallbackListener.Data data = new BgProcessCallbackListener.Data(tag, 0,
                                BgProcessCallbackListener.SnapType.UNKNOWN.mIdx, null, null);
                        mListener.onEventCallback(BgProcessCallbackListener.CallbackType.DONE.ordinal(), data);
                    }
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldLogExceptions() {
        // Returns false for this callable's shouldLogExceptions hook; failures still reach the
        // caller in the returned CallableReturn.
        return false;
    }
}
