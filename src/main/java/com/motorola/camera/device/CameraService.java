package com.motorola.camera.device;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.SurfaceHolder;

import com.motorola.camera.Util;
import com.motorola.camera.device.callables.AddCallbackBufferCallable;
import com.motorola.camera.device.callables.AddRawCallbackBufferCallable;
import com.motorola.camera.device.callables.AutoFocusCallable;
import com.motorola.camera.device.callables.BgPrepareSnapshotCallable;
import com.motorola.camera.device.callables.BgProcessConnectCallable;
import com.motorola.camera.device.callables.BgReportTouchEventCallable;
import com.motorola.camera.device.callables.BgSWFlashCallable;
import com.motorola.camera.device.callables.CameraCallable;
import com.motorola.camera.device.callables.CloseCameraCallable;
import com.motorola.camera.device.callables.FaceDetectionCallable;
import com.motorola.camera.device.callables.LongShotCallable;
import com.motorola.camera.device.callables.OpenCameraCallable;
import com.motorola.camera.device.callables.PauseRecorderCallable;
import com.motorola.camera.device.callables.PlayToneCallable;
import com.motorola.camera.device.callables.PrepareRecorderCallable;
import com.motorola.camera.device.callables.ReadParamsCallable;
import com.motorola.camera.device.callables.RecorderCallableData;
import com.motorola.camera.device.callables.SetAutoFocusMoveCallbackCallable;
import com.motorola.camera.device.callables.SetDisplayOrientationCallable;
import com.motorola.camera.device.callables.SetEnvCallbackCallable;
import com.motorola.camera.device.callables.SetParamsCallable;
import com.motorola.camera.device.callables.SetPreviewCallable;
import com.motorola.camera.device.callables.SetPreviewCallbackCallable;
import com.motorola.camera.device.callables.SmoothZoomCallable;
import com.motorola.camera.device.callables.StartPreviewCallable;
import com.motorola.camera.device.callables.StartRecorderCallable;
import com.motorola.camera.device.callables.StopPreviewCallable;
import com.motorola.camera.device.callables.StopRecorderCallable;
import com.motorola.camera.device.callables.TakePictureCallable;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.device.listeners.ByteBufferCallbackListener;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.EnvCallbackListener;
import com.motorola.camera.device.listeners.ErrorCallbackListener;
import com.motorola.camera.device.listeners.FacesDetectedListener;
import com.motorola.camera.device.listeners.FocusResultListener;
import com.motorola.camera.device.listeners.MediaPlayerStatusListener;
import com.motorola.camera.device.listeners.ReadParametersListener;
import com.motorola.camera.device.listeners.RecorderCallbackListener;
import com.motorola.camera.device.listeners.RecorderStatusListener;
import com.motorola.camera.device.listeners.SmoothZoomListener;
import com.motorola.camera.device.listeners.StartPreviewListener;
import com.motorola.camera.device.listeners.VoidCallbackListener;
import com.motorola.camera.fsm.CameraFSM;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * This class implements a Message Queue that pull tasks and
 * executes them on a different Thread.
 *
 * <p>
 * CameraService class is a singleton; users of this class
 * access it through its static methods.
 */
public class CameraService {
    private static final String TAG = "CameraService";

    /** Message type for callables */
    private static final int DEFAULT_MSG_TYPE = 1;

    /** camera fsm instance hash */
    private static int sCameraFsmHash = 0;

    /**
     * This subclass implements a lazy initialization
     * for the CameraService singleton.
     */
    private static final class LazyLoader
    {
        /**
         * Built on first access through getInstance, which also starts the camera handler thread.
         */
        private static final CameraService INSTANCE = new CameraService();
    }

    /**
     * Provide the sole object of CameraService; this method is
     * intentionally private as users shouldn't have access to
     * this non-synchronized lazy initialization implementation
     * of the singleton class.
     *
     * @return the sole object of {@code CameraService},
     *         not synchronized.
     */
    private static CameraService getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Assigned once in the constructor and read from whichever thread calls the static methods.
     */
    private volatile Handler mServiceHandler;

    /**
     * Keys are weak, so a listener that is no longer referenced elsewhere drops out without a
     * remove call. The synchronized wrapper does not guard iteration, which must hold the set's
     * lock.
     */
    private final Set<CAFMovementCallbackListener> mCAFMovementListeners =
                        Collections.synchronizedSet(Collections.newSetFromMap(
                                new WeakHashMap<CAFMovementCallbackListener, Boolean>()));
    /**
     * The <code>mCAFMovementListener</code> is used to pass camera autofocus
     * movement to application.
     */
    @SuppressWarnings("JdkObsolete")
    protected CAFMovementCallbackListener mCAFMovementListener = new CAFMovementCallbackListener() {
        // One shared dispatcher is handed to the camera and fans each autofocus movement event out
        // to every registered listener.
        @Override
        public void onEventCallback(int what, Boolean state) {
            // Listeners are called while the set's lock is held. Adding or removing from another
            // thread waits until dispatch ends, and changing the set from inside a callback breaks
            // the iteration.
            synchronized (mCAFMovementListeners) {
                for (CAFMovementCallbackListener cb : mCAFMovementListeners) {
                    cb.onEventCallback(what, state);
                }
            }
        }
    };

    /**
     * Instantiate a new camera service.
     */
    private CameraService() {
        // Every callable runs on this one thread, one at a time, in the order it was posted.
        CameraHandlerThread thread = new CameraHandlerThread();
        thread.start();
        mServiceHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((CameraCallable) msg.obj).run();
                return true;
            }
        });
    }

    /**
     * Close camera
     *
     * @param fsm
     * @param count The <code>count</code> is provided to access object
     *            for synchronized close camera.
     * @param cb The <code>cb</code> is provided to access object
     *            to camera close callback.
     */
    public static void closeCamera(CameraFSM fsm, CountDownLatch count, CameraListener cb) {
        // Only the FSM that last called openCamera may close the camera, so an outdated FSM cannot
        // close a camera opened by a newer one.
        if (sCameraFsmHash != fsm.hashCode()) {
            if (Util.DEBUG) {
                Log.d(TAG,"request rejected, fsm instance is outdated {new="
                        + sCameraFsmHash + ", old=" + fsm.hashCode() + "}");
            }
            return;
        }

        final CameraService inst = getInstance();
        // Pending operations are dropped first, so the queued steps below run right after any
        // callable already in progress. Environment callbacks are cleared and the background
        // process is disconnected before CloseCameraCallable, which always runs last.
        clearQueue();

        // Clear CAF movement listeners.
        inst.mCAFMovementListeners.clear();
        // Clear QcCamera environment observers.
        inst.addCallable(new SetEnvCallbackCallable(null, null));
        // Clear Bg process observers.
        inst.addCallable(new BgProcessConnectCallable(null, false, false, null));
        // close camera no matter the state.
        inst.addCallable(new CloseCameraCallable(count, cb));
    }

    /**
     * Open Camera.
     *
     * @param fsm
     * @param camId The <code>camId</code> is the camera identifier.
     * @param errCb The <code>errCb</code> is provided to access object
     *            for camera error callbacks.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle server died error.
     */
    public static void openCamera(CameraFSM fsm, int camId,
            ErrorCallbackListener errCb, CameraListener cb) {
        // Records which FSM owns the camera; closeCamera from any other FSM instance is ignored.
        sCameraFsmHash = fsm.hashCode();
        getInstance().addCallable(new OpenCameraCallable(camId, errCb, cb));
    }

    /**
     * Get camera parameters.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to camera parameters.
     */
    public static void readParameters(ReadParametersListener cb) {
        // Plain read; both flags are off, so no settings are applied.
        getInstance().addCallable(new ReadParamsCallable(cb, false, false));
    }

    /**
     * Get camera parameters.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to camera parameters.
     * @param applySettings to decide camera settings update in FW
     */
    public static void readParametersApplySettings(ReadParametersListener cb,
            boolean applySettings) {
        // Same read with the second flag set; applySettings decides whether settings are pushed to
        // the camera.
        getInstance().addCallable(new ReadParamsCallable(cb, true, applySettings));
    }

    /**
     * Set camera parameters.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to parameter operations error callbacks.
     */
    public static void writeParameters(CameraListener cb) {
        getInstance().addCallable(new SetParamsCallable(cb));
    }

    /**
     * Update camera parameters.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to parameter operations error callbacks.
     */
    public static void updateParameters(CameraListener cb) {
        // Defaults applySettings to false.
        updateParameters(cb, false);
    }

    /**
     * Update camera parameters.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to parameter operations error callbacks.
     */
    public static void updateParameters(CameraListener cb, boolean applySettings) {
        // Same callable as writeParameters, with an explicit applySettings flag.
        getInstance().addCallable(new SetParamsCallable(cb, applySettings));
    }

    /**
     * SetSurfaceTexture for wysawyg surface
     *
     * @param wysawygSurfaceTexture The <code>wysawygSurfaceTexture</code> is the
     *        SurfaceTexture that Camera will use to draw image in preview state
     * @param cb The <code>cb</code> is provided to access object
     *            to handle server died error.
     */
    public static void setPreviewTexture(SurfaceTexture wysawygSurfaceTexture, CameraListener cb) {
        getInstance().addCallable(new SetPreviewCallable(wysawygSurfaceTexture, cb));
    }

    /**
     * Setup preview surface.
     *
     * @param surface The <code>surface</code> is the preview surface
     *        support.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle server died error.
     */
    public static void setPreviewHolder(SurfaceHolder surface, CameraListener cb) {
        getInstance().addCallable(new SetPreviewCallable(surface, cb));
    }

    /**
     * Do autofocus.
     *
     * @param saveZsl <code>TRUE</code>for getting locked focus as parameter.
     * @param focusCb The <code>focusCb</code> is provided to access object
     *            to handle focus result.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void autoFocus(boolean saveZsl, FocusResultListener focusCb, CameraListener cb) {
        // The shared dispatcher is passed so that movement during this focus run reaches every
        // registered listener.
        getInstance().addCallable(new AutoFocusCallable(saveZsl, focusCb, cb, getInstance().mCAFMovementListener));
    }

    /**
     * Start the preview.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void startPreview(StartPreviewListener cb) {
        getInstance().addCallable(new StartPreviewCallable(cb));
    }

    /**
     * Start the preview with a SurfaceTexture.
     *
     * @param previewTexture The <code>previewTexture</code> is the SurfaceTexture to show
     *        as preview.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     *
     */
    public static void startPreview(SurfaceTexture previewTexture, StartPreviewListener cb)
    {
        getInstance().addCallable(new StartPreviewCallable(previewTexture, cb));
    }

    /**
     * Start the preview with a SurfaceHolder.
     *
     * @param previewSurface The <code>previewSurface</code> is the SurfaceHolder to show
     *        as preview.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     *
     */
    public static void startPreview(SurfaceHolder previewSurface, StartPreviewListener cb) {
        getInstance().addCallable(new StartPreviewCallable(previewSurface, cb));
    }

    /**
     * Stop camera preview.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera state.
     */
    public static void stopPreview(CameraListener cb) {
        getInstance().addCallable(new StopPreviewCallable(cb));
    }

    /**
     * Take picture and provide jpeg encoded picture.
     *
     * @param runParameters
     *                  true for updating camera parameters with latest setting
     *                  false for the case to skip setting parameters
     * @param shutterCb The <code>shutterCb</code> is provided to access object
     *            to handle shutter sound.
     * @param rawCb The <code>rawCb</code> is provided to access object
     *            to handle camera raw callbacks.
     * @param postviewCb The <code>postviewCb</code> is provided to access object
     *            to handle camera postview callbacks.
     * @param jpegCb The <code>jpegCb</code> is provided to access object
     *            to handle camera jpeg callbacks.
     * @param restartPreviewAfter to check restart preview after snapshot.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera picture error callbacks.
     */
    public static void takePicture(boolean runParameters, VoidCallbackListener shutterCb,
            ByteBufferCallbackListener rawCb, ByteBufferCallbackListener postviewCb,
            ByteBufferCallbackListener jpegCb, boolean restartPreviewAfter, CameraListener cb) {
        CameraService inst = getInstance();
        // force parameters setup for latest setting
        if (runParameters) {
            // Queued ahead of the capture, so the latest parameters are written before the picture
            // is taken. No listener is passed for this step.
            inst.addCallable(new SetParamsCallable(null, true));
        }
        inst.addCallable(new TakePictureCallable(shutterCb, rawCb, postviewCb, jpegCb,
                restartPreviewAfter, cb));
    }

    /**
     * Take picture and provide jpeg encoded picture.
     *
     * @param runParameters
     *                  true for updating camera parameters with latest setting
     *                  false for the case to skip setting parameters
     * @param shutterCb The <code>shutterCb</code> is provided to access object
     *            to handle shutter sound.
     * @param rawCb The <code>rawCb</code> is provided to access object
     *            to handle camera raw callbacks.
     * @param postviewCb The <code>postviewCb</code> is provided to access object
     *            to handle camera postview callbacks.
     * @param jpegCb The <code>jpegCb</code> is provided to access object
     *            to handle camera jpeg callbacks.
     * @param restartPreviewAfter to check restart preview after snapshot.
     * @param width scaled jpeg width
     * @param height scaled jpeg height
     * @param jpegFd scaled jpeg file descriptor
     * @param rawFd uncompressed jpeg file descriptor
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera picture error callbacks.
     */
    public static void takePicture(boolean runParameters, VoidCallbackListener shutterCb,
            ByteBufferCallbackListener rawCb, ByteBufferCallbackListener postviewCb,
            ByteBufferCallbackListener jpegCb, boolean restartPreviewAfter, int width, int height,
            FileDescriptor jpegFd, FileDescriptor rawFd, CameraListener cb) {
        CameraService inst = getInstance();
        // Configure snapshot configuration
        inst.addCallable(new BgPrepareSnapshotCallable(width, height, jpegFd, rawFd, null));
        if (runParameters) {
            inst.addCallable(new SetParamsCallable(null, true));
        }
        inst.addCallable(new TakePictureCallable(
                shutterCb, rawCb, postviewCb, jpegCb, restartPreviewAfter, cb));
    }

    /**
     * Smooth zoom from start to end.
     *
     * @param fromStart The <code>fromStart</code> is the starting position.
     * @param end The <code>end</code> is the ending position.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle smooth zoom data.
     */
    public static void smoothZoom(boolean fromStart, int end, SmoothZoomListener zoomCb,
            CameraListener cb) {
        getInstance().addCallable(new SmoothZoomCallable(fromStart, end, zoomCb, cb));
    }

    /**
     * Setup qcom specific callback handlers.
     *
     * @param envCb The <code>envCb</code> is the environment callback handlers.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void setEnvCallback(EnvCallbackListener envCb, CameraListener cb) {
        getInstance().addCallable(new SetEnvCallbackCallable(envCb, cb));
    }

    /**
     * Add callbacks to the callback buffer.
     *
     * @param bytes
     *            The <code>bytes</code> is the callback buffer array to set
     * @param cb
     *            The <code>cb</code> is provided to access object to parameter operations error callbacks.
     */
    public static void addCallbackBuffer(byte[] bytes, CameraListener cb) {
        getInstance().addCallable(new AddCallbackBufferCallable(bytes, cb));
    }

    /**
     * Add callbacks to the Raw callback buffer.
     *
     * @param bytes The <code>bytes</code> is the callback buffer array to set
     * @param cb The <code>cb</code> is provided to access object
     *            to parameter operations error callbacks.
     */
    public static void addRawCallbackBuffer(byte[] bytes, CameraListener cb) {
        getInstance().addCallable(new AddRawCallbackBufferCallable(bytes, cb));
    }

    /**
     * Setup preview callback handlers.
     *
     * @param previewCb The <code>previewCb</code> is the preview frames callback handler.
     * @param isVideo after extracting video frame from preview.
     * @param oneshot true delivers one frame into each buffer queued with addCallbackBuffer.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void setPreviewCallback(
            ByteBufferCallbackListener previewCb, boolean isVideo, boolean oneshot, CameraListener cb) {
        getInstance().addCallable(new SetPreviewCallbackCallable(previewCb, isVideo, oneshot, cb));
    }

    /**
     * Set display orientation.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to camera paramters.
     */
    public static void setDisplayOrientation(CameraListener cb) {
        getInstance().addCallable(new SetDisplayOrientationCallable(cb));
    }

    /**
     * Setup face detection callbacks.
     *
     * @param toStart The <code>toStart</code> is the switch for fds start.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void faceDetection(boolean toStart, FacesDetectedListener facesCb, CameraListener cb) {
        getInstance().addCallable(new FaceDetectionCallable(toStart, facesCb, cb));
    }

    /**
     * Start recording.
     *
     * @param recorderStatusCb The <code>recorderStatusCb</code> is the recorder status callback
     *            for the status recorder.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void startRecording(
            RecorderStatusListener recorderStatusCb, RecorderCallbackListener cb) {
        getInstance().addCallable(new StartRecorderCallable(recorderStatusCb, cb));
    }

    /**
     * Stop recording.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void stopRecording(RecorderCallbackListener cb) {
        getInstance().addCallable(new StopRecorderCallable(cb));
    }

    /**
     * Pause recording.
     *
     * @param toPause The <code>toPause</code> is the switch for recoder start and pause.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void pauseRecording(boolean toPause, RecorderCallbackListener cb) {
        getInstance().addCallable(new PauseRecorderCallable(toPause, cb));
    }

    /**
     * Play tone sound.
     *
     * @param toneUri The <code>toneUri</code> is the audio / file path to play.
     * @param mediaPlayerStatusCb The <code>mediaPlayerStatusCb</code> is the status
     *        callback for audio / file.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera callbacks.
     */
    public static void playTone(
            Uri toneUri, MediaPlayerStatusListener mediaPlayerStatusCb, CameraListener cb) {
        getInstance().addCallable(new PlayToneCallable(toneUri, mediaPlayerStatusCb, cb));
    }

    /**
     * Prepare a session for recording process.
     *
     * @param surface The <code>surface</code> is the recorder previewref.
     * @param params The <code>params</code> to configure encoder profile.
     * @param recorderChainCb The <code>recorderChainCb</code> is the callback for chain process.
     */
    public static void prepareRecording(
            RecorderCallableData params, ParcelFileDescriptor videofd, SurfaceHolder surface, RecorderCallbackListener recorderChainCb) {
        getInstance().addCallable(new PrepareRecorderCallable(params, videofd, surface, recorderChainCb));
    }

    /**
     * Add autofocus move listener.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera af movement callbacks.
     */
    public static void addAutoFocusMoveListener(CAFMovementCallbackListener cb) {
        getInstance().addAutoFocusMoveListenerPriv(cb);
    }

    /**
     * Remove autofocus move listener.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera af movement callbacks.
     */
    public static void removeAutoFocusMoveListener(CAFMovementCallbackListener cb) {
        getInstance().removeAutoFocusMoveListenerPriv(cb);
    }

    /**
     * Connect or disconnect the background process.
     *
     * @param connect The <code>connect</code> is provided to check connect / disconnect.
     * @param backgroundProcess The <code>backgroundProcess</code> is provided to access object
     *            to handle camera bg process client.
     * @param cb The <code>cb</code> is provided to access object
     *            to handle Bgprocess callbacks.
     */
    public static void backgroundProcess(boolean connect, boolean keepConnected,
            BgProcessCallbackListener backgroundProcess, CameraListener cb) {
        getInstance().addCallable(new BgProcessConnectCallable(backgroundProcess,
                                                            connect, keepConnected, cb));
    }

    /**
     * Toggle long shot mode for burst capture.
     *
     * @param enable
     */
    public static void longShot(boolean enable) {
        // Fire and forget; no listener receives the result.
        getInstance().addCallable(new LongShotCallable(enable, null));
    }

    /**
     * Report touch event.
     *
     * @param action
     * @param eventTime
     */
    public static void reportTouchEvent(int action, long eventTime) {
        // Fire and forget; no listener receives the result.
        getInstance().addCallable(new BgReportTouchEventCallable(action, eventTime, null));
    }

    /**
     * Clear camera thread queue.
     */
    public static void clearQueue() {
        // Removes only messages still waiting; a callable already running is not stopped.
        getInstance().mServiceHandler.removeMessages(DEFAULT_MSG_TYPE);
    }

    /**
     * Adds the callable.
     *
     * @param callable the camera operation.
     */
    private void addCallable(CameraCallable callable) {
        // Appends to the back of the queue and returns at once; the operation runs later on the
        // camera thread.
        mServiceHandler.sendMessage(
                mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, callable));
    }

    /**
     * Adds CAF autofocus move listener.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera af movement callbacks.
     */
    private void addAutoFocusMoveListenerPriv(CAFMovementCallbackListener cb) {
        mCAFMovementListeners.add(cb);
        if (Util.DEBUG) {
            Log.d(TAG, "addAutoFocusMoveListener size:" + mCAFMovementListeners.size());
        }
        // Each add queues a fresh registration of the shared dispatcher, even when one is already
        // registered.
        if (mCAFMovementListeners.size() > 0) {
            addCallable(new SetAutoFocusMoveCallbackCallable(mCAFMovementListener, null));
        }
    }

    /**
     * Remove CAF autofocus move listener.
     *
     * @param cb The <code>cb</code> is provided to access object
     *            to handle camera af movement callbacks.
     */
    private void removeAutoFocusMoveListenerPriv(CAFMovementCallbackListener cb) {
        mCAFMovementListeners.remove(cb);
        if (Util.DEBUG) {
            Log.d(TAG, "removeAutoFocusMoveListener size:" + mCAFMovementListeners.size());
        }
        // The dispatcher is unregistered from the camera only once the last listener is gone.
        // Entries dropped by garbage collection count toward reaching zero.
        if (mCAFMovementListeners.size() == 0) {
            addCallable(new SetAutoFocusMoveCallbackCallable(null, null));
        }
    }

    /**
     * Turns ON/OFF flash
     */
    public static void swflashControl(boolean toOn, CameraListener cb) {
        getInstance().addCallable(new BgSWFlashCallable(toOn, cb));
    }
}
