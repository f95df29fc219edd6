/*
 * Drives the single-shot capture path of the camera state machine: loadActions attaches entry and
 * exit callbacks to each SS_ state, and those callbacks run focus and exposure locking,
 * pre-capture setup, capture, post-capture cleanup and review. The callbacks share state through
 * fields of the enclosing instance. mForegroundSeqId is set when pre-capture setup creates a
 * capture record and is read by every later record lookup. The focus result is recorded by the
 * lock callback and copied into metadata at pre-capture setup, and the HDR mode is stored before
 * capture and restored in cleanup. Touch, trigger, key and timer details reach the capture record
 * from the SINGLE_SHOT bundle and from SS_PRECAPTURE_SETUP state data. Parameter updates finish
 * asynchronously through CameraListener onComplete or onError, which send the next event to the
 * state machine.
 */
package com.motorola.camera.fsm.actions;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Event.TriggerType;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.Util.ReturnResult;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.BgProcessCallbackListener.SnapType;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.IState.EVENTS;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.CaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecordDefault;
import com.motorola.camera.fsm.actions.callbacks.FaceDetectionOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FocusOnEntry;
import com.motorola.camera.fsm.actions.callbacks.MemoryAvailableOnEntry;
import com.motorola.camera.fsm.actions.callbacks.PreCaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.RecordKpiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StartPreviewOnEntry;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AutoExposureLockSetting;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.HdrSetting;
import com.motorola.camera.settings.PostCaptureReviewSetting;
import com.motorola.camera.settings.mods.ModFileFormatSetting;
import com.motorola.camera.settings.mods.ModReadOnlySetting;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

//---------------------------------------------------------------------
// Common single shot actions
//---------------------------------------------------------------------

public class SingleShotActions extends CaptureActions
{
    // elapsed time of INITIALIZED means unknown value
    private final static long INITIALIZED = -1;

    /**
     * Used for every log line in this class and returned by getTag.
     */
    private static final String TAG = SingleShotActions.class.getSimpleName();

    // flag to save the focus result
    private boolean mFocusSuccess = false;

    // focus elapsed time
    private long mFocusDuration = INITIALIZED;

    /**
     * HDR value read at pre-capture setup, before HDR may be forced to "off" for that shot;
     * post-capture cleanup compares it with the current value and writes it back when they differ,
     * so the forced "off" never outlives the shot.
     */
    protected String mStoredHdrMode;
    /**
     * Sequence id of the capture record made by getNewCaptureRecord; getCaptureRecord and the
     * SEQ_ID put into capture state data both use it, so it names the previous shot's record until
     * a new one is created.
     */
    protected int mForegroundSeqId;
    /**
     * A Handler built without a Looper argument posts to the looper of the thread that constructs
     * this object; the long-press check and the front-flash delay both run there.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared instance, so that WaitingLockOnExit can cancel exactly the runnable that
     * WaitingLockOnEntry posted.
     */
    private S2LongPressRunnable mS2LongPressRunnable = new S2LongPressRunnable();

    // Constructor
    public SingleShotActions(CameraFSM castABurst) {
        super(castABurst);
    }

    /**
     * Gets the capture record for the current capture request
     * @return reference to capture record
     * @throws NoSuchElementException if no capture record
     */
    protected CaptureRecordSingleShot getCaptureRecord() throws NoSuchElementException {
        // The cast relies on the record for this id having been created by getNewCaptureRecord
        // below, which always builds a CaptureRecordSingleShot.
        return (CaptureRecordSingleShot) mCameraFSM.getFsmData().getCaptureRecord(mForegroundSeqId);
    }

    /**
     * Focus callback that can also lock or unlock auto exposure: enable is true for SS_AUTO_FOCUS
     * and false for SS_CANCEL_AUTO_FOCUS. FOCUS_COMPLETE is sent either at once or, when an
     * exposure change is pushed, from onComplete after the parameters are applied.
     */
    protected class Lock3AOnEntry extends CameraStateOnEntryCallback implements CameraListener {

        private FocusOnEntry mFocusOnEntry;

        public Lock3AOnEntry(CameraFSM fsmHandle, States state, boolean enable,
                BaseActions action) {
            super(fsmHandle, state, enable);
            // Anonymous FocusOnEntry that overrides two hooks: one decides whether an
            // exposure-lock update must run before completion, and the other keeps the focus
            // result for the next capture.
            mFocusOnEntry = new FocusOnEntry(fsmHandle, state, enable, action) {
                @Override
                protected void sendFocusCompleteMessage() {
                    AppSettings settings = CameraApp.getInstance().getSettings();
                    // get the SettingsValues that should be set, only set them if the
                    // "auto_focus" boolean has been set to true within the bundle
                    Bundle stateData = mCameraFSM.getFsmData().
                          getBundle(CameraFSM.BundleType.SINGLE_SHOT);
                    // getBoolean returns false when "auto_focus" is absent, so a missing key skips
                    // the exposure change and completes focus immediately; the SINGLE_SHOT bundle
                    // itself must exist.
                    if (stateData.getBoolean("auto_focus")) {
                        AutoExposureLockSetting autoExposureLockSetting = settings
                              .getAutoExposureLockSetting();
                        // AEL should only be set if its supported
                        if (autoExposureLockSetting.isSupported()) {
                            // The enable flag passed to the constructor goes straight into the
                            // setting, so the SS_AUTO_FOCUS instance locks exposure and the
                            // SS_CANCEL_AUTO_FOCUS instance unlocks it.
                            autoExposureLockSetting.setValue(mEnable);
                        }
                        // The outer Lock3AOnEntry is the listener, so its onComplete sends
                        // FOCUS_COMPLETE only after the parameters land, and onError sends ERROR
                        // instead.
                        CameraService.updateParameters(Lock3AOnEntry.this);
                    }
                    else {
                        sendMessage(EVENTS.FOCUS_COMPLETE);
                    }
                }

                @Override
                public void onFocusComplete(boolean success) {
                    // Only the enabling instance records a result, so running the cancel state
                    // does not overwrite the focus outcome of the shot; PreCaptureSetupOnEntry
                    // reads both fields and then resets them.
                    if (mEnable) {
                        SingleShotActions.this.mFocusSuccess = success;
                        SingleShotActions.this.mFocusDuration = getFocusTime();
                    }
                }
            };
        }

        @Override
        public void performAction() {
            // All work is delegated; completion is reached through the overridden
            // sendFocusCompleteMessage above.
            mFocusOnEntry.performAction();
        }

        @Override
        public void onComplete(Void result) {
            sendMessage(EVENTS.FOCUS_COMPLETE);
        }

        @Override
        public void onError(Exception e) {
            // A failed exposure update sends ERROR with this state attached instead of
            // FOCUS_COMPLETE.
            sendMessage(EVENTS.ERROR, mState);
        }
    }

    /**
     * Fires 300 ms after SS_AUTO_FOCUS_LOCK is entered with the key down; it reads "s2_down" when
     * it runs, not when it was posted, so the long-press event is raised only if the flag is still
     * true at that moment.
     */
    protected class S2LongPressRunnable implements Runnable {
        @Override
        public void run() {
            Bundle bundleSS = mCameraFSM.getFsmData().getBundle(
                    CameraFSM.BundleType.SINGLE_SHOT);
            if (bundleSS.getBoolean("s2_down", false)) {
                // Calls handleEvent directly rather than sendMessage, raising the long-press event
                // with no extra data.
                mCameraFSM.handleEvent(IState.EVENTS.CAMERA_KEY_LONG_PESS, null);
            }
        }
    }
    protected class WaitingLockOnEntry extends CameraStateOnEntryCallback {
        public WaitingLockOnEntry(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            Bundle bundleSS = mCameraFSM.getFsmData().getBundle(
                    CameraFSM.BundleType.SINGLE_SHOT);
            if (bundleSS.getBoolean("s2_down", false)) {
                // Posted only when the key was already down on entry, so entering the lock state
                // by any other path schedules no long-press check.
                mHandler.postDelayed(mS2LongPressRunnable, 300);
            }
        }
    }

    protected class WaitingLockOnExit extends CameraStateOnExitCallback {
        public WaitingLockOnExit(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            // Cancelled first so a pending long-press cannot fire once the lock state is left;
            // removing a runnable that was never posted does nothing.
            mHandler.removeCallbacks(mS2LongPressRunnable);
            Bundle bundleSS = mCameraFSM.getFsmData().getBundle(
                    CameraFSM.BundleType.SINGLE_SHOT);
            // When review is in effect and "ss_skip_kpi" is set, the current record is approved
            // and handed to processing on exit; without a record for mForegroundSeqId this sends
            // ERROR.
            if (holdForPostCaptureReview() && bundleSS.getBoolean("ss_skip_kpi", false)) {
                try {
                    CaptureRecordDefault captureRecord = getCaptureRecord();
                    captureRecord.setReviewResult(true);
                    captureRecord.checkForProcessing();
                }
                catch (NoSuchElementException e) {
                    Log.w(TAG, "Received JPEG capture without capture record in queue!");
                    sendMessage(EVENTS.ERROR);
                }
            }
        }
    }

    // -----------------------------------------------------
    // Capture Record management
    // -----------------------------------------------------
    protected class CaptureRecordSingleShot extends CaptureRecordDefault {
        /**
         * Each getter below forwards to the enclosing instance, which reads SS_PRECAPTURE_SETUP
         * state data, so the values reflect that data when the record asks for them, not when the
         * record was built.
         */
        public CaptureRecordSingleShot(int foregroundSeqId) {
            super(foregroundSeqId, true, SingleShotActions.this.mCameraFSM, SingleShotActions.this);
        }

        @Override
        protected PointF getTouchLocation() {
            return SingleShotActions.this.getTouchLocation();
        }

        @Override
        protected long getTouchDuration() {
            return SingleShotActions.this.getTouchDuration();
        }

        @Override
        protected TriggerType getCaptureTrigger() {
            return SingleShotActions.this.getCaptureTrigger();
        }

        @Override
        protected int getKeyCode() {
            return SingleShotActions.this.getKeyCode();
        }

        @Override
        protected int getCaptureTimerCheckin() {
            return SingleShotActions.this.getTimerCheckin();
        }

        @Override
        protected boolean holdForPostCaptureReview() {
            return SingleShotActions.this.holdForPostCaptureReview();
        }

        @Override
        protected void processForAnalytics() {
            // The base analytics run first; then media data is built from the NORMAL image buffer
            // and the extra output, its EXIF is processed, and the result is logged through the
            // app's analytics.
            super.processForAnalytics();

            if (Util.DEBUG) {
                Log.d(TAG, "processForAnalytics");
            }

            /* Do processing for analytics here */
            CapturedImageMediaData captureMedadata = new CapturedImageMediaData(
                    mImageData.get(SnapType.NORMAL), this, this.getExtraOutput());
            captureMedadata.processExif();
            CameraApp.getInstance().getAnalytics().logPostCapture(captureMedadata);
        }

        /**
         * if in service mode, then at this point all the user has to do is take a photo
         * and accept the taken photo
         *
         * this method converts the jpeg byte buffer from mImageData to a bitmap scaled to
         * have a max byte size of 50KB and returns this resulting bitmap across to the caller
         *
         * @throws NoSuchElementException
         */
        private void processForServiceMode() throws NoSuchElementException {
            if (Util.DEBUG) {
                Log.d(TAG, "processForServiceMode");
            }
            // In image service mode the approved shot goes back to the calling app: an inline
            // bitmap when possible, a save to the caller's URI when one was given, and RESULT_OK
            // stored either way.
            ReturnResult result = new ReturnResult();

            // get the output location from the caller
            Uri ouput = getExtraOutput();

            // jpeg byte buffer from mImageData
            ByteBuffer jpegByteBuffer = getJpegImageData();

            // bitmap returned inline to the caller, if any
            Bitmap b = null;

            // Example cases: no output URI gives an inline bitmap; an output URI with JPEG bytes
            // remaining gives both an inline bitmap and a save; an output URI with an empty buffer
            // gives only the save. The size limit passed is 50 * 1024 = 51200 bytes.
            if (ouput == null || (jpegByteBuffer != null && jpegByteBuffer.hasRemaining())) {
                // no extra output location, or we have an image in jpegByteBuffer,
                // hence we return the bitmap as the return data
                b = Util.createBitmap(jpegByteBuffer, 50 * 1024);
                // The intent is attached only when decoding produced a bitmap; otherwise the
                // result still carries RESULT_OK but no data.
                if (b != null) {
                    result.setResultData(new Intent("inline-data").putExtra("data", b));
                }
            }
            // saves to given location if exists, otherwise deletes from internal queue
            if (ouput != null) {
                // With an output URI the record goes through normal processing, which reaches
                // getExtraOutput; without one it is dropped from the FSM's capture queue, so the
                // inline bitmap is the only copy returned.
                this.checkForProcessing();
            } else {
                mCameraFsm.getFsmData().removeCaptureRecord(mSeqId);
            }

            // set the result to OK and store it as the final result to send on camera app
            // destruction
            result.setResult(Activity.RESULT_OK);
            // The result is held by the app rather than delivered here; the Javadoc says it is
            // sent when the camera app is destroyed.
            CameraApp.getInstance().setReturnResult(result);
        }

        /**
         * if in image service mode, there may be an extra output request in the intent. Checks if
         * extra output exists, and returns it if it exists, and returns null if none was
         * found
         * @return the extra output if found, otherwise returns null
         */
        @Override
        protected Uri getExtraOutput() {
            // Precedence: the first ClipData item's URI wins; the "output" extra is read only when
            // ClipData is absent, empty or its first URI is null. Outside image service mode, or
            // when the intent is null, the result is null.
            Uri ouput = null;
            CaptureIntentSetting captureIntentSetting =
                  CameraApp.getInstance().getSettings().getCaptureIntentSetting();
            // only in image service mode there is an output location
            if (captureIntentSetting.isImageServiceMode()) {
                if (captureIntentSetting.getValue() != null) {
                    Intent photoIntent = captureIntentSetting.getValue();
                    ClipData cD = photoIntent.getClipData();
                    if (cD != null && cD.getItemCount() > 0) {
                        // clip data exists, with non zero elements
                        ouput = cD.getItemAt(0).getUri();
                    }
                    if (ouput == null) {
                        // check extras
                        ouput = captureIntentSetting.getExtras().getParcelable("output");
                    }
                }
            }
            return ouput;
        }

        /**
         * get the jpegByteBuffer from the record's image data using key of SnapType.NORMAL
         * @return jpegByteBuffer
         */
        private ByteBuffer getJpegImageData() {
            // Returns null when no NORMAL image has arrived; callers test for null before using
            // the buffer.
            return mImageData.get(SnapType.NORMAL);
        }
    }

    @Override
    public boolean isRawCapture() {
        // Raw capture is requested only when all three hold: raw support is at its "on" value, the
        // file format is JPEG_RAW, and the app is not in service mode.
        boolean rawCaptureRequested = false;
        AppSettings settings = CameraApp.getInstance().getSettings();
        ModReadOnlySetting rawSupportSetting =
                (ModReadOnlySetting)settings.get(AppSettings.SETTING.MOD_RAW_SUPPORT);
        ModFileFormatSetting fileFormatSetting =
            (ModFileFormatSetting)settings.get(AppSettings.SETTING.MOD_FILE_FORMAT);
        // This uses isServiceMode, which is a different check from the isImageServiceMode used by
        // the review paths.
        boolean captureIntent =
                CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode();
        // Disable DNG capture in service mode
        rawCaptureRequested = rawSupportSetting.getOnValue().equals(rawSupportSetting.getValue())
                && (ModFileFormatSetting.FileFormat.JPEG_RAW == fileFormatSetting.
                                getValue()) && !captureIntent;

        return rawCaptureRequested;
    }

    // -----------------------------------------------------
    // StartPreview Actions management
    // -----------------------------------------------------
    protected class StartPreviewOnEntryExt extends StartPreviewOnEntry {
        public StartPreviewOnEntryExt(CameraFSM fsmHandle, States state, BaseActions action) {
            super(fsmHandle, state, action);
        }

        @Override
        public void performAction() {
            // Adds no behavior, so SS_START_PREVIEW runs exactly as StartPreviewOnEntry does.
            super.performAction();
        }
    }

    // -----------------------------------------------------
    // Capture Actions management
    // -----------------------------------------------------
    protected class CaptureOnEntryExt extends CaptureOnEntry {
        public CaptureOnEntryExt(CameraFSM fsmHandle, States state) {
            // The enclosing actions object is passed so the capture callback can reach this
            // class's record lookup and raw decision.
            super(fsmHandle, state, SingleShotActions.this);
        }

        @Override
        protected boolean isSetParamsNeeded() {
            // Returning true reports that parameters must be set before every single-shot capture.
            return true;
        }

        @Override
        protected boolean isRawCapture() {
            return SingleShotActions.this.isRawCapture();
        }
        @Override
        protected CaptureRecord getCaptureRecord() throws NoSuchElementException {
            return SingleShotActions.this.getCaptureRecord();
        }

        @Override
        public void performAction() {
            // Save capture time - this will ultimately be embedded in MetaData
            Bundle stateData = mCameraFSM.getFsmData().getBundle(
                  CameraFSM.BundleType.SINGLE_SHOT);
            if (stateData != null) {
                Bundle msData = stateData.getBundle("ms_data");
                if (msData != null) {
                    // nanoTime is a monotonic counter, not wall-clock time; the value is stored
                    // only when both the SINGLE_SHOT bundle and its "ms_data" bundle exist.
                    msData.putLong("shot_time", System.nanoTime());
                }
            }

            // Any existing state data bundle is kept and reused; SEQ_ID is added before
            // super.performAction so the capture it starts is tied to the current record.
            stateData = (Bundle)mState.getStateData();
            if (stateData == null) {
                stateData = new Bundle();
            }
            stateData.putInt("SEQ_ID", mForegroundSeqId);
            mState.setStateData(stateData);
            super.performAction();
        }
    }

    protected class ReviewCanceledOnEntry extends CameraStateOnEntryCallback {
        public ReviewCanceledOnEntry(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            // The shot is marked rejected and still passed to checkForProcessing, so the record
            // takes its rejected path; REVIEW_COMPLETE is sent only when the record was found.
            super.performAction();
            try {
                CaptureRecordSingleShot captureRecord = getCaptureRecord();
                captureRecord.setReviewResult(false);
                captureRecord.checkForProcessing();
            }
            catch (NoSuchElementException e) {
                Log.w(TAG, "Received JPEG capture without capture record in queue!");
                sendMessage(EVENTS.ERROR);
                return;
            }

            sendMessage(EVENTS.REVIEW_COMPLETE);
        }
    }

    protected class SvcReviewApprovedOnEntry extends CameraStateOnEntryCallback {
        public SvcReviewApprovedOnEntry(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            // Registered for both SS_REVIEW_APPROVED and SS_REVIEW_PRINT. In image service mode
            // the image goes back to the caller through processForServiceMode; otherwise it
            // follows normal processing. A missing record sends ERROR and skips REVIEW_COMPLETE.
            super.performAction();
            try {
                CaptureRecordSingleShot captureRecord = getCaptureRecord();
                captureRecord.setReviewResult(true);

                boolean serviceMode =
                      CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                            .isImageServiceMode();
                if (serviceMode) {
                    captureRecord.processForServiceMode();
                } else {
                    captureRecord.checkForProcessing();
                }
            }
            catch (NoSuchElementException e) {
                Log.w(TAG, "Received JPEG capture without capture record in queue!");
                sendMessage(EVENTS.ERROR);
                return;
            }

            sendMessage(EVENTS.REVIEW_COMPLETE);
        }
    }

    /**
     * Clearing on exit matters because SvcReviewOnEntry replaces the state data with a map; a
     * leftover map would fail the Bundle cast the next time review is entered.
     */
    protected static class SvcReviewOnExit extends CameraStateOnExitCallback {
        public SvcReviewOnExit(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            mState.setStateData(null);
        }
    }

    protected class SvcReviewOnEntry extends CameraStateOnEntryCallback {
        public SvcReviewOnEntry(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            // Builds the review info: "jpeg_data" is added only when non-null, because
            // ConcurrentHashMap rejects null values, and "key_code" comes from the current Bundle
            // state data or defaults to 0.
            try {
                ConcurrentHashMap<String, Object> reviewInfo =
                      new ConcurrentHashMap<String, Object>();
                ByteBuffer jpegImageBuffer = getCaptureRecord().getJpegImageData();
                if (jpegImageBuffer != null) {
                    reviewInfo.put("jpeg_data", jpegImageBuffer);
                }
                Bundle currentData = (Bundle)mState.getStateData();
                if (currentData != null) {
                    int keyCode = currentData.getInt("key_code", 0);
                    reviewInfo.put("key_code", keyCode);
                }
                else {
                    reviewInfo.put("key_code", 0);
                }
                // The Bundle is replaced by the map before super.performAction runs; a missing
                // record sends ERROR and returns before super is called.
                mState.setStateData(reviewInfo);
            }
            catch (NoSuchElementException e) {
                Log.w(TAG, "Received JPEG capture without capture record in queue!");
                sendMessage(EVENTS.ERROR);
                return;
            }
            super.performAction();
        }
    }

    protected class PreCaptureSetupOnEntry extends PreCaptureOnEntry implements CameraListener {
        public PreCaptureSetupOnEntry(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state, SingleShotActions.this);
        }

        @Override
        public void performAction() {
            // With review in effect, a record still in the queue is approved and processed here,
            // before super.performAction; at this point mForegroundSeqId holds the id last
            // assigned by getNewCaptureRecord.
            if (holdForPostCaptureReview()) {
                if (!mCameraFSM.getFsmData().isCaptureQueueEmpty(null)) {
                    try {
                        CaptureRecordDefault captureRecord = getCaptureRecord();
                        captureRecord.setReviewResult(true);
                        captureRecord.checkForProcessing();
                    }
                    catch (NoSuchElementException e) {
                        Log.w(TAG, "Received JPEG capture without capture record in queue!");
                        sendMessage(EVENTS.ERROR);
                        return;
                    }
                }
            }

            super.performAction();

            AppSettings settings = CameraApp.getInstance().getSettings();

            // Store the HDR mode so it can be restored after the capture
            HdrSetting hdrSetting = settings.getHdrSetting();
            mStoredHdrMode = hdrSetting.getValue();
            // Example: HDR "on", an ROI set and no DTFE support sets HDR to "off" for this shot
            // while mStoredHdrMode keeps "on"; cleanup then sees the mismatch and restores "on".
            if (mStoredHdrMode != null) {
                 // HDR cannot be combined with a set ROI or exposure compensation
                 // unless supported -> disable HDR mode
                 if ((!hdrSetting.supportsDtfe() && hasRoiBeenSet()) ||
                     (!hdrSetting.supportsExposureComp() && hasExposureCompensationBeenSet())) {
                     // Use "off" instead of null so that we can detect this later and
                     // understand that the user wanted HDR but we disabled it.

                     // Note We need to use setValueWithoutBehavior since
                     // setValue causes a behavior change of "setting a preference."
                     hdrSetting.setValueWithoutBehavior("off");
                 }
            }

            // Save ZSL Marker Time
            long onDown = ((Bundle)States.SS_PRECAPTURE_SETUP.getStateData())
                                    .getLong("on_down");
            // SS_PRECAPTURE_SETUP state data must be a non-null Bundle. Example: "on_down" 10200
            // and now 10500 gives an elapsed 300, passed together with 10500.
            long now = SystemClock.uptimeMillis();
            settings.getZslMarkerSetting().setValue(now - onDown, now);

            try {
                // Looked up by mForegroundSeqId, so this expects the record for this shot to exist
                // once super.performAction has returned.
                CaptureRecord currentCaptureRecord = getCaptureRecord();

                // update the extended info of the current capture record
                currentCaptureRecord.populateExtendedInfo();

                // Store the focus result in the metadata
                if (mFocusDuration != INITIALIZED) {
                    // INITIALIZED means no focus ran since the last shot; after copying, both
                    // fields are reset so a later shot without focus does not reuse this result.
                    currentCaptureRecord.mMetaData
                            .putBoolean("FOCUS_SUCCESS", mFocusSuccess);
                    currentCaptureRecord.mMetaData
                            .putLong("FOCUS_TIME", mFocusDuration);

                    mFocusDuration = INITIALIZED;
                    mFocusSuccess = false;
                }
            }
            catch (NoSuchElementException e) {
                // On failure this returns before updateParameters, so onComplete never runs and
                // PRECAPTURE_SETUP_COMPLETE is not sent.
                Log.e(TAG, e.getMessage());
                sendMessage(EVENTS.ERROR, mState);
                return;
            }

            // This will result in our onComplete being called
            CameraService.updateParameters(this);
        }

        @Override
        protected CaptureRecord getNewCaptureRecord(int seqId) {
            CaptureRecord captureRecord = new CaptureRecordSingleShot(seqId);
            // This makes the new record the one every later getCaptureRecord call returns,
            // including the capture state's SEQ_ID.
            mForegroundSeqId = captureRecord.mSeqId;
            return captureRecord;
        }

        @Override
        public void onComplete(Void result) {
            /*
             * For front flash, delay to wait for the sw flash to be ready
             */
            Bundle stateData = (Bundle)mState.getStateData();
            AppSettings settings = CameraApp.getInstance().getSettings();
            boolean isFrontFlash = false;
            // "FRONT_FLASH" is absent or false for a normal shot, which sends
            // PRECAPTURE_SETUP_COMPLETE immediately.
            if ((stateData != null) && stateData.getBoolean("FRONT_FLASH", false)) {
                isFrontFlash = true;
            }

            if (isFrontFlash) {
                // The software flash is switched on only when its setting is true and background
                // processing is "on"; in every front-flash case completion still waits 1000 ms.
                if (settings.getMotSwFlashSetting().getValue().booleanValue() &&
                        "on"
                        .equals(settings.getBackgroundProcessingSetting().getValue())) {
                    CameraService.swflashControl(true, null);
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(EVENTS.PRECAPTURE_SETUP_COMPLETE);
                    }
                }, 1000);
            } else {
                sendMessage(EVENTS.PRECAPTURE_SETUP_COMPLETE);
            }
        }

        @Override
        public void onError(Exception e) {
            sendMessage(EVENTS.ERROR, mState);
        }
    }

    protected class PostCaptureCleanupOnEntry extends CameraStateOnEntryCallback
            implements CameraListener {
        public PostCaptureCleanupOnEntry(CameraFSM fsmHandle, States state) {
            super(fsmHandle, state);
        }

        @Override
        public void performAction() {
            // "FRONT_FLASH" is read from SS_PRECAPTURE_SETUP state data, and the same two settings
            // checked at setup decide whether the software flash is switched off.
            super.performAction();
            AppSettings settings = CameraApp.getInstance().getSettings();
            boolean restoreSettings = false;
            boolean isFrontFlash = false;

            Bundle preCaptureData = (Bundle)States.SS_PRECAPTURE_SETUP.getStateData();
            if (preCaptureData != null) {
                isFrontFlash = preCaptureData.getBoolean("FRONT_FLASH", false);
            }

            // Turn off the sw front flash if it was used
            if (isFrontFlash) {
                if (settings.getMotSwFlashSetting().getValue().booleanValue() &&
                       "on"
                       .equals(settings.getBackgroundProcessingSetting().getValue())) {
                    CameraService.swflashControl(false, null);
                }
            }

            // Check if we need to restore the HDR state.
            if (mStoredHdrMode != null &&
                  !mStoredHdrMode.equals(settings.getHdrSetting().getValue())) {
                // Use setValueWithoutBehavior so the HDR preference itself is not changed
                settings.getHdrSetting().setValueWithoutBehavior(mStoredHdrMode);
                restoreSettings = true;
            }

            // Exactly one path sends POSTCAPTURE_CLEANUP_COMPLETE: after the HDR restore is
            // applied through onComplete, or immediately when nothing needed restoring; a failed
            // update sends ERROR instead.
            if (restoreSettings) {
                CameraService.updateParameters(this);
            }
            else {
                sendMessage(EVENTS.POSTCAPTURE_CLEANUP_COMPLETE);
            }
        }

        @Override
        public void onComplete(Void result) {
            sendMessage(EVENTS.POSTCAPTURE_CLEANUP_COMPLETE);
        }

        @Override
        public void onError(Exception e) {
            sendMessage(EVENTS.ERROR, mState);
        }
    }

    /**
     * Each SS_ state gets an entry callback and, where one is needed, an exit callback; null means
     * no exit action.
     */
    @Override
    public void loadActions() {
        // ----------------------------
        // General Capture States
        // ----------------------------
        mCameraFSM.addStateCallbacks(States.SS_PRE_KPI,
                new RecordKpiOnEntry(mCameraFSM, States.SS_PRE_KPI, this, true,
                                       CameraKpi.KPI.SHOT_TO_SHOT_O), null);
        // The same KPI is registered on both sides of the shot, at SS_PRE_KPI with true and at
        // SS_POST_KPI with false.
        mCameraFSM.addStateCallbacks(States.SS_WAIT_FOR_MEMORY,
                new MemoryAvailableOnEntry(mCameraFSM, States.SS_WAIT_FOR_MEMORY,
                                             this), null);
        // Lock3AOnEntry is registered twice: enabled here, and disabled for SS_CANCEL_AUTO_FOCUS
        // below.
        mCameraFSM.addStateCallbacks(States.SS_AUTO_FOCUS,
                new Lock3AOnEntry(mCameraFSM, States.SS_AUTO_FOCUS, true, this), null);
        // Its entry and exit callbacks work as a pair, posting and cancelling the same long-press
        // runnable.
        mCameraFSM.addStateCallbacks(States.SS_AUTO_FOCUS_LOCK,
                new WaitingLockOnEntry(mCameraFSM, States.SS_AUTO_FOCUS_LOCK),
                new WaitingLockOnExit(mCameraFSM, States.SS_AUTO_FOCUS_LOCK));
        // Creates the capture record and sets mForegroundSeqId, so it must run before the capture
        // and review states look up the record.
        mCameraFSM.addStateCallbacks(States.SS_PRECAPTURE_SETUP,
                new PreCaptureSetupOnEntry(mCameraFSM, States.SS_PRECAPTURE_SETUP), null);
        mCameraFSM.addStateCallbacks(States.SS_CAPTURE, new CaptureOnEntryExt(mCameraFSM,
                                                                  States.SS_CAPTURE), null);
        mCameraFSM.addStateCallbacks(States.SS_START_PREVIEW,
                new StartPreviewOnEntryExt(mCameraFSM, States.SS_START_PREVIEW, this), null);
        // Pairs with pre-capture setup: it undoes the HDR and front-flash changes made there.
        mCameraFSM.addStateCallbacks(States.SS_POSTCAPTURE_CLEANUP,
                new PostCaptureCleanupOnEntry(mCameraFSM, States.SS_POSTCAPTURE_CLEANUP), null);
        mCameraFSM.addStateCallbacks(States.SS_CANCEL_AUTO_FOCUS,
                new Lock3AOnEntry(mCameraFSM, States.SS_CANCEL_AUTO_FOCUS, false, this), null);
        mCameraFSM.addStateCallbacks(States.SS_START_FACE_DETECT,
                new FaceDetectionOnEntry(mCameraFSM, States.SS_START_FACE_DETECT, true, this), null);
        mCameraFSM.addStateCallbacks(States.SS_POST_KPI,
                new RecordKpiOnEntry(mCameraFSM, States.SS_POST_KPI, this, false,
                                       CameraKpi.KPI.SHOT_TO_SHOT_O), null);

        // ----------------------------
        // Post-Capture Review States
        // ----------------------------
        mCameraFSM.addStateCallbacks(States.SS_REVIEW,
                new SvcReviewOnEntry(mCameraFSM, States.SS_REVIEW),
                new SvcReviewOnExit(mCameraFSM, States.SS_REVIEW));
        // The same approval callback also handles SS_REVIEW_PRINT below.
        mCameraFSM.addStateCallbacks(States.SS_REVIEW_APPROVED,
                new SvcReviewApprovedOnEntry(mCameraFSM, States.SS_REVIEW_APPROVED), null);
        mCameraFSM.addStateCallbacks(States.SS_REVIEW_CANCELED_CLEANUP,
                new ReviewCanceledOnEntry(mCameraFSM, States.SS_REVIEW_CANCELED_CLEANUP), null);

        // ----------------------------
        // Post-Capture Print States
        // ----------------------------
        mCameraFSM.addStateCallbacks(States.SS_REVIEW_PRINT,
                new SvcReviewApprovedOnEntry(mCameraFSM, States.SS_REVIEW_PRINT), null);

        // ----------------------------
        // If timer, re-enter main loop
        // ----------------------------
        mCameraFSM.addStateCallbacks(States.SS_PRE_IDLE,
                new AutoAdvanceOnEntry(mCameraFSM, States.SS_PRE_IDLE, this), null);
    }

    // -----------------------------------------------------
    // Utility methods
    // -----------------------------------------------------

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public ShotType getShotType() {
        return ShotType.SINGLE;
    }

    /**
     * These getters read SS_PRECAPTURE_SETUP state data, which must be a non-null Bundle;
     * getTouchLocation and getCaptureTrigger return null when the key is absent.
     */
    protected PointF getTouchLocation() {
        return ((Bundle)States.SS_PRECAPTURE_SETUP.getStateData()).
                getParcelable("location");
    }

    protected long getTouchDuration() {
        // Defaults to 0 when no touch duration was stored.
        return ((Bundle)States.SS_PRECAPTURE_SETUP.getStateData()).
                getLong("touch_duration", 0);
    }

    protected TriggerType getCaptureTrigger() {
        return (TriggerType)((Bundle)States.SS_PRECAPTURE_SETUP.getStateData()).
                getSerializable("capture_trigger");
    }

    protected int getKeyCode() {
        // getInt returns 0 when the key is absent.
        return (((Bundle)States.SS_PRECAPTURE_SETUP.getStateData()).
                getInt("key_code"));
    }

    protected int getTimerCheckin() {
        // Likewise 0 when no timer value was stored.
        return (((Bundle)States.SS_PRECAPTURE_SETUP.getStateData())
                .getInt("timer"));
    }

    protected boolean holdForPostCaptureReview() {
        // True when the review setting asks for review or when the app is in image service mode;
        // the lock-exit, pre-capture and service-mode paths all use this test.
        return (PostCaptureReviewSetting.captureReviewNeeded()
                    || CameraApp.getInstance().getSettings().getCaptureIntentSetting().isImageServiceMode());
    }
}
