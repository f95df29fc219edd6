/*
 * Runs the detector frame pipeline on one background looper thread. Static entry points and camera
 * callbacks only post messages to mScanningHandler, so the detector list, frame holder and flags
 * are changed on that thread. Scanning loops: lend a free holder buffer to CameraService, receive
 * it filled through onEventCallback, pass its position to every detector unless the lens is
 * moving, check it back in and request the next one. Each detector's completion also checks its
 * position back in and may trigger another request. INIT_DETECTORS must be processed before
 * START_SCANNING sizes the buffers for the detectors.
 */
package com.motorola.camera.detector;

import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.ByteBufferCallbackListener;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Separate {@link HandlerThread} implementation
 * for Code Detectors. Moves detector callbacks off the UI thread
 * in the case where setPreviewCallback has been used.
 */
public class ScanningHandlerThread extends HandlerThread implements ByteBufferCallbackListener {

    private static final String TAG = ScanningHandlerThread.class.getSimpleName();

    /**
     * Bundle key for the detector mask built by ScanningEngine.initialize.
     */
    public static final String DETECTORS_MASK = "detectors-mask";

    //Handler msg keys
    private static final int CLEANUP_DETECTORS = 1;
    private static final int DETECTOR_FINISHED = 2;
    private static final int INIT_DETECTORS = 3;
    private static final int LENS_MOVING = 4;
    private static final int PROCESS_FRAME = 5;
    private static final int REQ_FOR_FRAME = 6;
    private static final int START_SCANNING = 7;
    private static final int STOP_SCANNING = 8;
    private static final int DEVICE_ROTATION = 9;
    /**
     * Retry delay used when no holder buffer is free after a frame.
     */
    private static final int DELAY_FOR_FRAME_REQ = 30;//ms

    /**
     * Lazy singleton; the first static send creates and starts the thread.
     */
    private static ScanningHandlerThread sInstance;
    private Handler mScanningHandler;
    /**
     * Kept in position order, starting at position 1.
     */
    private List<Detector> mDetectors = new ArrayList<Detector>();
    /**
     * Gates both frame dispatch and new buffer requests; stopScanning clears it first.
     */
    private boolean mAcceptFrames;
    private boolean mLensMoving;
    private DetectorFrameHolder mFrameHolder = new DetectorFrameHolder();
    /**
     * Default until the first start, then replaced by each start; rotation and focus updates
     * change whichever object is current.
     */
    private ScanningEngine.FrameInfo mFrameInfo = new ScanningEngine.FrameInfo();
    /**
     * Position of the buffer lent to the camera, -1 when none is lent; it starts at 0, so no
     * buffer is requested until startScanning sets -1.
     */
    private int mFramePosition;

    /**
     * Posts any result to the engine and always sends DETECTOR_FINISHED, so the position is
     * returned even when nothing was found.
     */
    private Detector.OnDetectionCompleteCallback mDetectorCallback = new Detector.OnDetectionCompleteCallback() {

        @Override
        public void onDetectionComplete(int position, Tidbit tidbit) {
            if (tidbit != null) {
                ScanningEngine.objecteDetected(tidbit);
            }

            sendMessage(DETECTOR_FINISHED, position);
        }

    };

    private CAFMovementCallbackListener mCAFListener = new CAFMovementCallbackListener() {

        @Override
        public void onEventCallback(int cafID, Boolean isMoving) {
            // Turns autofocus movement events into LENS_MOVING messages for the handler thread.
            sendMessage(LENS_MOVING, isMoving);
        }

    };

    private ScanningHandlerThread(String name) {
        super(name);
        // The thread must be started before getLooper, which waits for the looper to be ready.
        start();
        mScanningHandler = new Handler(getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case CLEANUP_DETECTORS:
                    cleanupDetectors();
                    break;
                case DETECTOR_FINISHED:
                    int position = (int) msg.obj;
                    // The detector that finished releases its use of this position.
                    mFrameHolder.checkIn(position);
                    // if a frame is available start another frame request
                    requestFrameForAvailableBuffer();

                    break;
                case INIT_DETECTORS:
                    Bundle data = (Bundle) msg.obj;
                    initializeDetectors(data);
                    break;
                case LENS_MOVING:
                    boolean lensMoving = (boolean) msg.obj;
                    lensMoving(lensMoving);
                    break;
                case PROCESS_FRAME:
                    sendFrameToDetectors((ByteBuffer) msg.obj);
                    break;
                case REQ_FOR_FRAME:
                    requestFrameForAvailableBuffer();
                    break;
                case START_SCANNING:
                    ScanningEngine.FrameInfo frameInfo = (ScanningEngine.FrameInfo) msg.obj;
                    startScanning(frameInfo);
                    break;
                case STOP_SCANNING:
                    stopScanning();
                    break;
                case DEVICE_ROTATION:
                    // Updates the current FrameInfo in place.
                    mFrameInfo.mDeviceOrientation = (int) msg.obj;
                    break;
                default:
                    // ignored
                }

                return true;
            }

        });
    }

    /**
     * Synchronized so two threads sending at once create a single thread.
     */
    synchronized static ScanningHandlerThread getInstance() {
        if (sInstance == null) {
            sInstance = new ScanningHandlerThread(TAG);
        }

        return sInstance;
    }

    static void initialize(Bundle data) {
        sendMessage(INIT_DETECTORS, data);
    }

    static void cleanup() {
        sendMessage(CLEANUP_DETECTORS);
    }

    static void enableScanning(boolean enable, ScanningEngine.FrameInfo info) {
        if (enable) {
            sendMessage(START_SCANNING, info);
        } else {
            sendMessage(STOP_SCANNING);
        }
    }

    static void onRotationChanged(int rotation) {
        sendMessage(DEVICE_ROTATION, rotation);
    }

    @Override
    public void onEventCallback(int cameraID, ByteBuffer frame) {
        // Called by the camera with the filled buffer; only hops onto the handler thread.
        sendMessage(PROCESS_FRAME, frame);
    }

    /**
     * For format 20 with 1000x600: strideY = ceil(62.5)*16 = 1008, slice16Y = ceil(31.5)*16 = 512,
     * ySize = 604800, uvSize = 153600, total 912000. Otherwise a 640x480 frame at 12 bits per
     * pixel gives 460800 + 32 = 460832.
     */
    private static int getPreviewBufferSize(PreviewSize size, int format) {
        if (format == 20) {
            int strideY = (int) Math.ceil(size.width / 16.0d) * 16;
            int slice16Y = (int) Math.ceil(strideY / 2.0d / 16.0d) * 16;
            int ySize = strideY * size.height;
            int uvSize = slice16Y * size.height / 2; // 2 chroma signal under one
                                                     // luminance
            return ySize + uvSize * 2;
        }
        int size_BitsPerPixels = ImageFormat.getBitsPerPixel(format);
        int buffsize = size.height * size.width * size_BitsPerPixels / 8 + 32; //+32
                                                                               //for
                                                                               //buffer
                                                                               //extra
                                                                               //size;
        return buffsize;
    }

    /**
     * Each send goes through getInstance, so the first message of any kind creates the thread.
     */
    private static void sendMessage(int msg) {
        getInstance().mScanningHandler.sendEmptyMessage(msg);
    }

    private static void sendMessageDelayed(int msg, long delay) {
        getInstance().mScanningHandler.sendEmptyMessageDelayed(msg, delay);
    }

    private static void sendMessage(int msg, Object obj) {
        getInstance().mScanningHandler
                .sendMessage(getInstance().mScanningHandler.obtainMessage(msg, obj));
    }

    /**
     * Performs detector initialization and setup work to allow the use of
     * the detectors as requested in the specified bundle. It does not start
     * frame requests as that is a separate step to give FrameHolder an
     * opportunity to prepare the buffers.
     *
     * @param data {@linkplain Bundle} with details on the detectors to be used in
     *            this initialization
     */
    private void initializeDetectors(Bundle data) {
        // Detectors are created, then each is initialized in position order.
        createDetectors(data);

        for (Detector detector : mDetectors) {
            detector.initialize();
        }
    }

    private void createDetectors(Bundle data) {
        // Reinitializing first cleans up the old detectors and the frame holder.
        if (mDetectors.size() > 0) {
            cleanupDetectors();
        }

        int usedDetectorsMask = data.getInt(DETECTORS_MASK, 0);
        // Positions are 1-based in the order detectors are added. MitavikDetector gets 1 when it is
        // the only detector.
        int startpos = 0;
        if ((usedDetectorsMask & 1) == 1) {
            startpos++;
            mDetectors.add(new ZxingDetector(mScanningHandler, startpos, data));
        }

        if ((usedDetectorsMask & 2) == 2) {
            startpos++;
            mDetectors.add(new MitavikDetector(mScanningHandler, startpos));
        }

        if (Util.DEBUG) {
            for (Detector d : mDetectors) {
                Log.d(TAG, "adding detector: " + d.getTag());
            }
        }
    }

    private void cancelDetectors() {
        for (Detector detector : mDetectors) {
            detector.cancelProcessing();
        }
    }

    /**
     * Returns true only when a buffer was actually lent to the camera.
     */
    private boolean requestFrameForAvailableBuffer() {

        // At most one buffer is lent at a time.
        if (mFramePosition >= 0) {
            return false;
        }

        int position = mFrameHolder.getAvailableBuffer();
        if (mAcceptFrames && position >= 0) {
            mFramePosition = position;
            CameraService.addCallbackBuffer(
                    mFrameHolder.checkout(position).array(), null);
            return true;
        }
        return false;
    }

    private void startScanning(ScanningEngine.FrameInfo info) {
        // A null FrameInfo leaves the scanning state unchanged.
        if (info == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "starting to scan preview frames");
        }

        mFrameInfo = info;

        int bufferSize = getPreviewBufferSize(info.mSize, info.mFormat);
        // Buffers are sized from the frame's size and format for the current detector list.
        mFrameHolder.setDetectors(mDetectors, bufferSize);
        mAcceptFrames = true;
        mLensMoving = false;
        // Marks no buffer lent so the request below can proceed.
        mFramePosition = -1;
        CameraService.addAutoFocusMoveListener(mCAFListener);
        CameraService.setPreviewCallback(this, false, true, null);
        requestFrameForAvailableBuffer();
    }

    private void stopScanning() {
        mAcceptFrames = false;
        // Drops queued frames and retries so nothing is processed after the stop.
        mScanningHandler.removeMessages(PROCESS_FRAME);
        mScanningHandler.removeMessages(REQ_FOR_FRAME);
        CameraService.setPreviewCallback(null, false, true, null);
        CameraService.removeAutoFocusMoveListener(mCAFListener);
        // A buffer still lent to the camera is returned to the holder.
        if (mFramePosition >= 0) {
            mFrameHolder.checkIn(mFramePosition);
            mFramePosition = -1;
        }
        cancelDetectors();

        if (Util.DEBUG) {
            Log.d(TAG, "stop scanning preview frames");
        }
    }

    private void cleanupDetectors() {
        for (Detector detector : mDetectors) {
            detector.cleanup();
        }
        mDetectors.clear();
        mFrameHolder.cleanup();
    }

    private void sendFrameToDetectors(ByteBuffer frame) {
        // While the lens moves, frames skip the detectors but the buffer is still recycled.
        if (mAcceptFrames && !mLensMoving) {
            for (Detector detector : mDetectors) {
                // Every detector receives the same buffer position.
                detector.processFrame(mFrameHolder, mFramePosition, mFrameInfo, mDetectorCallback);
            }
        }

        // The dispatcher's own hold ends here; detectors return theirs through DETECTOR_FINISHED.
        mFrameHolder.checkIn(frame);
        mFramePosition = -1;

        if (mAcceptFrames) {
            // If no buffer is free, earlier pending retries are removed so only one delayed retry
            // is queued.
            if (!requestFrameForAvailableBuffer()) {
                // No buffer available for request, remove pending unnecessary
                // requests and delay the request.
                mScanningHandler.removeMessages(REQ_FOR_FRAME);
                sendMessageDelayed(REQ_FOR_FRAME,
                        DELAY_FOR_FRAME_REQ);
            }
        }
    }

    private void lensMoving(boolean isMoving) {
        if (!isMoving) {
            // Records when focus settled so detectors can see it in the FrameInfo.
            mFrameInfo.mFocusLockTime = SystemClock.uptimeMillis();
        }
        mLensMoving = isMoving;
    }

}
