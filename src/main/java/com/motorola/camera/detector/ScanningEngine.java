/*
 * Decides when preview-frame scanning should run and relays detection results to one listener.
 * Camera state callbacks drive it: leaving a preview-start state calls initialize to choose a
 * detector mask and queue it to ScanningHandlerThread, entering an idle state calls
 * enableScanning(true), leaving it calls enableScanning(false), and ERROR or CLOSE tears
 * everything down. enableScanning re-reads the settings on every call and either starts the
 * handler thread with a fresh FrameInfo or stops it, holding a start back while captures are
 * pending. Results come back from the handler thread through objecteDetected, are reposted to the
 * main looper and passed to the weakly held callback.
 */
package com.motorola.camera.detector;

import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.device.callables.SetDisplayOrientationCallable;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.AlwaysAwareSupported;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.mods.ModReadOnlySetting;

import java.lang.ref.WeakReference;

/**
 * Coordinates interactions with the Detectors as well as caring for
 * maintenance events like rotation changes etc.
 */
public class ScanningEngine
        implements CameraStateListener, OrientationEvent.OnRotationChangeListener, Notifier.Listener {
    public static final boolean DEBUG = false;
    private static final String TAG = ScanningEngine.class.getSimpleName();

    //Handler msgs
    private static final int HANDLE_TIDBIT = 1;

    /**
     * Lazily created singleton; the handler thread reaches it through the static objecteDetected.
     */
    private static ScanningEngine sInstance;
    /**
     * Held weakly, so a callback nothing else references can be collected and handleTidbit then
     * drops results; only one callback is held at a time.
     */
    private WeakReference<DetectorCallback> mCallback = new WeakReference<DetectorCallback>(null);
    private Handler mUiHandler;
    /**
     * Bound to the looper of the thread that first calls getInstance, so that thread needs a
     * Looper; used only to rerun enableScanning after thermal updates.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by initialize; while false, enableScanning only records the request and rotation changes
     * are not forwarded.
     */
    private boolean mHasDetectors;
    /**
     * Last requested state, recorded even when enableScanning returns early, so thermal updates
     * can reapply it.
     */
    private boolean mScanEnable;
    /**
     * True while a start is held back by pending captures; onUpdate resumes the start when the
     * queue count reaches 0.
     */
    private boolean mWaitingForCaptureQueue;
    /**
     * Latest CAPTURE_QUEUE count from Notifier, reset to 0 on INIT_END and on ERROR or CLOSE.
     */
    private int mCaptureQueue;
    /**
     * Key of the last delivered tidbit; reset to -1 at every scanning start.
     */
    private int mLastQr;
    /**
     * Last device rotation, copied into each new FrameInfo.
     */
    private int mOrientation;

    /**
     * Interface that allow receiving notification about the scanning engine
     */
    public abstract static class DetectorCallback {
        /**
         * Called when any kind of tidbit is detected and a new one
         * was not returned before
         * @param tidbit The tibit detected
         */
        public void onNewTidbit(Tidbit tidbit) {
        }

        /**
         * Called if the previous tidbit is detected again.
         */
        public void onUpdatedTidbit(Tidbit tidbit) {
        }

        /**
         * Default no-op like the other callbacks, so subclasses override only what they need.
         */
        public void onObjectDetected(){
        }
    }

    private ScanningEngine() {
        // Bound to the main looper, so handleTidbit runs on the UI thread whichever thread sent
        // the message.
        mUiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case HANDLE_TIDBIT:
                    handleTidbit((Tidbit) msg.obj);
                    break;

                default:
                    // No-op
                }
                // Returning true marks the message handled, so the Handler's own handleMessage is
                // not called.
                return true;
            }

        });
    }

    /**
     * @return the singleton instance of the ScanningEngine
     */
    public synchronized static ScanningEngine getInstance() {
        // The method is synchronized, so concurrent first calls from the UI and scanning threads
        // create a single instance.
        if (sInstance == null) {
            sInstance = new ScanningEngine();
        }
        return sInstance;
    }

    /**
     * Records the request first, then returns early when no detectors were chosen or when a start
     * arrives while captures are pending. Otherwise the feature applies only if the always-aware
     * setting is non-zero, the feature is not limited, the mode is a photo mode and the mod camera
     * setting is absent or false; only then is a start with a new FrameInfo queued, else a stop.
     */
    public void enableScanning(boolean enable){
        mScanEnable = enable;
        if (!mHasDetectors) {
            return;
        }

        // do not start/stop detection while taking a picture
        if (enable && mCaptureQueue != 0){
            // Trace: enable with a queue count of 2 sets this flag and returns;
            // onUpdate(CAPTURE_QUEUE, 0) later calls enableScanning(true), the flag is cleared
            // below and scanning starts.
            mWaitingForCaptureQueue = true;
            return;
        }

        // setting mWaitingForCaptureQueue to false and disabling scanning means
        // that the scanning was canceled by the user, otherwise it is just waiting
        // for the capture queue to be empty
        if ((enable && mWaitingForCaptureQueue) || !enable){
            // Clearing on disable means a later queue drain will not restart scanning that was
            // turned off meanwhile.
            mWaitingForCaptureQueue = false;
        }

        AppSettings settings = CameraApp.getInstance().getSettings();

        boolean enableAlwaysAware = (settings.getAlwaysAwareSetting().getValue() != 0);
        boolean limitFunctionality = FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.ALWAYS_AWARE);
        boolean isPhotoMode = CameraApp.getInstance().getSettings().getModeSetting().isPhotoMode();
        enableAlwaysAware &= (!limitFunctionality & isPhotoMode);

        ModReadOnlySetting platformMode =
                (ModReadOnlySetting) settings.get(AppSettings.SETTING.MOD_MOD_CAMERA);
        // A mod camera setting whose value reads as true turns the feature off.
        enableAlwaysAware &= ((platformMode == null) || !Boolean.valueOf(platformMode.getValue()));

        int cameraId = settings.getCameraIdSetting().getValue();
        boolean isFrontCamera =
                (cameraId == CameraApp.getInstance().getFrontCameraId());
        // The display orientation of the chosen camera is what FrameInfo carries as the sensor
        // orientation.
        int sensorOrientation = SetDisplayOrientationCallable
                .getDisplayOrientation(CameraApp.getInstance().getCameraInfo(cameraId));
        int facing =
                isFrontCamera ? FrameInfo.LENS_FACING_FRONT
                        : FrameInfo.LENS_FACING_REAR;

        if (enable && enableAlwaysAware) {
            // Reset so a tidbit in the new session is not mistaken for an update of one from the
            // previous session.
            mLastQr = -1;

            int fmt = settings.getPreviewFormatSetting().getValue().intValue();
            // The handler thread keeps this object and later changes its device orientation and
            // focus lock time on its own thread.
            FrameInfo frameInfo =
                    new FrameInfo(settings.getPreviewSizeSetting().getValue(), fmt,
                            ImageFormat.getBitsPerPixel(fmt), facing, sensorOrientation,
                            mOrientation);
            // Only queues a message; the actual start happens later on the handler thread.
            ScanningHandlerThread.enableScanning(true, frameInfo);
        } else {
            // A stop is queued whenever the conditions fail, even if scanning was never started.
            ScanningHandlerThread.enableScanning(false, null);
        }
    }

    public void addCallback(DetectorCallback callback){
        // Replaces any previously registered callback.
        mCallback = new WeakReference<DetectorCallback>(callback);
    }

    public void removeCallback(DetectorCallback callback){
        // Clears the single callback slot.
        mCallback = new WeakReference<DetectorCallback>(null);
    }

    /**
     * Method to handle tidbit processing
     *
     * @param tidbit the data we have received
     */
    public void handleTidbit(Tidbit tidbit) {
        // Reached on the main thread through mUiHandler; results are dropped while no listener is
        // alive.
        if ((tidbit == null) || (mCallback.get() == null)) {
            return;
        }

        // Keys 5, 5, 7 in a row give onNewTidbit, onUpdatedTidbit, then onNewTidbit again.
        if (mLastQr != tidbit.getKey()){
            mLastQr = tidbit.getKey();
            mCallback.get().onNewTidbit(tidbit);
        }else{
            mCallback.get().onUpdatedTidbit(tidbit);
        }
    }

    // Called by ScanningHandlerThread to inform that a object was detected.
    static void objecteDetected(Tidbit tidbit) {
        // Called from the detector completion path, which posts here so the listener never runs on
        // the scanning thread.
        getInstance().mUiHandler.sendMessage(getInstance().mUiHandler.obtainMessage(HANDLE_TIDBIT, tidbit));
    }

    /**
     * Initializes the ScanningEngine, this should be called on the UI thread.
     */
    private void initialize() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        AlwaysAwareSupported aaSupported = settings.getAlwaysAwareSupported();
        int welchMode = settings.getAlwaysAwareSetting().getValue();
        // Bit 1 and bit 2 are turned into detector positions by
        // ScanningHandlerThread.createDetectors.
        int usedDetectorsMask = 0;

        // -2 selects the detectors automatically
        if (welchMode == -2){
            if (aaSupported.isSupported(1)){
                usedDetectorsMask |= 1;
            }

            // In code service mode only bit 1 can be chosen automatically.
            if (!CameraApp.getInstance().getSettings().getCaptureIntentSetting().isCodeServiceMode()) {
                if (aaSupported.isSupported(2)) {
                    usedDetectorsMask |= 2;
                }
            }
        } else {
            // Keeps each listed type whose bits are all set in the setting and which is supported;
            // with a setting of 3 and only type 1 supported the mask becomes 1.
            for (int type : Detector.mDetectorTypeList) {
                if ((welchMode & type) == type && aaSupported.isSupported(type)) {
                    usedDetectorsMask |= type;
                }
            }
        }
        // A zero mask sends nothing to the handler thread, and enableScanning then returns early.
        mHasDetectors = usedDetectorsMask > 0;

        if (mHasDetectors) {
            Bundle data = new Bundle();
            data.putInt(ScanningHandlerThread.DETECTORS_MASK, usedDetectorsMask);

            CaptureIntentSetting captureIntent =
                    CameraApp.getInstance().getSettings().getCaptureIntentSetting();
            // Passes the intent extras' format and mode strings under fixed keys for the detectors
            // to read.
            if (captureIntent.isCodeServiceMode()) {
                data.putBoolean("barcode-service-enabled", true);
                Bundle serviceInfo = captureIntent.getExtras();
                data.putString("barcode-service-formats",
                        serviceInfo.getString("SCAN_FORMATS"));
                data.putString("barcode-service-modes",
                        serviceInfo.getString("SCAN_MODE"));
            }
            // Queued on the same handler as later start messages, so detectors are created before
            // a subsequent start is processed.
            ScanningHandlerThread.initialize(data);
        }
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        case INIT_END:
            // A new session resets the count and registers listeners; ERROR and CLOSE remove the
            // same two.
            mCaptureQueue = 0;
            Notifier.getInstance().addListener(Notifier.TYPE.CAPTURE_QUEUE, this);
            Notifier.getInstance().addListener(Notifier.TYPE.ENV_THERMAL_LEVEL, this);
            break;
        case IDLE:
        case IDLE_BARCODE_SERVICE:
            // Each idle entry re-evaluates the settings from scratch.
            enableScanning(true);
            break;
        case ERROR:
        case CLOSE:
            // Detector teardown is queued before the listeners are removed.
            ScanningHandlerThread.cleanup();
            Notifier.getInstance().removeListener(Notifier.TYPE.CAPTURE_QUEUE, this);
            Notifier.getInstance().removeListener(Notifier.TYPE.ENV_THERMAL_LEVEL, this);
            mCaptureQueue = 0;
            break;
        default:
            // ignored
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
        case IDLE:
        case IDLE_BARCODE_SERVICE:
            enableScanning(false);
            break;
        case DEBUG_UI:
            // Exiting DEBUG_UI tears the detectors down, then re-creates them through the
            // preview-start cases below.
            ScanningHandlerThread.cleanup();
        case INIT_START_PREVIEW: // intentional fall through
        case SWITCH_START_PREVIEW:
            // Runs when preview start finishes, before the following IDLE entry enables scanning.
            initialize();
            break;
        default:
            // ignored
            break;
        }

    }

    @Override
    public void onRotationChanged(int rotation, int displayRotation) {
        // Stored even without detectors so the next FrameInfo starts with the current rotation.
        mOrientation = rotation;
        if (mHasDetectors) {
            ScanningHandlerThread.onRotationChanged(rotation);
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object value) {
        // Enables scan after taking a picture
        if (Notifier.TYPE.CAPTURE_QUEUE == type) {
            // The cast expects the queue notification to carry an Integer.
            mCaptureQueue = (int) value;
            if (mWaitingForCaptureQueue && mCaptureQueue == 0){
                enableScanning(true);
            }
        }
        // Enables scan when the thermal level changes
        else if (Notifier.TYPE.ENV_THERMAL_LEVEL == type){
            // Thermal changes matter only while scanning is requested.
            if (!mScanEnable) {
                return;
            }

            // Posted instead of run inline; enableScanning re-checks FeatureLimiter, so a limit
            // tied to the thermal level takes effect.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    enableScanning(mScanEnable);
                }
            });
        }
    }

    /**
     * Describes the preview frames given to detectors: size, format and bits per pixel are fixed
     * at creation, while facing, orientations and focus lock time stay writable for the handler
     * thread.
     */
    public static class FrameInfo {

        @CAMERA_FACING
        public int mLensFacing;
        public int mSensorOrientation;
        public int mDeviceOrientation;

        public final PreviewSize mSize;

        public final int mFormat;

        /**
         * Uptime in milliseconds when the lens last stopped moving, written by
         * ScanningHandlerThread.lensMoving.
         */
        public long mFocusLockTime;

        public final int mBpp;

        public @interface CAMERA_FACING { }

        public static final int LENS_FACING_REAR = 1;
        public static final int LENS_FACING_FRONT = 2;
        public static final int LENS_FACING_EXT = 3;

        public FrameInfo() {
            // Empty size, rear facing and zeros; the handler thread uses this until its first
            // start.
            this(null, 0, 0, LENS_FACING_REAR, 0, 0);
        }
        public FrameInfo(PreviewSize size, int format, int bpp, @CAMERA_FACING int deviceFacing, int sensorOrientation, int deviceOrientation) {
            // A null size is replaced, so mSize is never null.
            mSize = size != null ? size : new PreviewSize();
            mFormat = format;
            mBpp = bpp;
            mLensFacing = deviceFacing;
            mSensorOrientation = sensorOrientation;
            mDeviceOrientation = deviceOrientation;
        }

        public FrameInfo(FrameInfo other) {
            // A new PreviewSize is built so the copy does not share the size object.
            mSize = new PreviewSize(other.mSize.width, other.mSize.height);
            mBpp = other.mBpp;
            mFormat = other.mFormat;
            mLensFacing = other.mLensFacing;
            mSensorOrientation = other.mSensorOrientation;
            mDeviceOrientation = other.mDeviceOrientation;
        }
    }
}
