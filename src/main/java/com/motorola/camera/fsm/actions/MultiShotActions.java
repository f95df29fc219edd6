/*
 * Drives a multi-shot (burst) capture by registering the MS_* state callbacks of the camera state
 * machine, each of which reports back to it through sendMessage events. A session starts when
 * MsMemoryAvailableOnEntry picks a MultiShotMode from the setting. PreCaptureSetupOnEntry then
 * overrides that mode's settings and creates the first capture record.
 * CheckCaptureConditionsOnEntry paces each shot and CaptureOnEntryExt adds one record per extra
 * shot, while PostCaptureCleanupOnEntry logs the session, restores the saved settings and resets
 * the shared counters. The fields mMode, mFirstCaptureRecord, mShotCount and mShotToShotTime are
 * shared by these callbacks, so their order of entry matters.
 */
package com.motorola.camera.fsm.actions;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Event;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.CaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecordDefault;
import com.motorola.camera.fsm.actions.callbacks.FaceDetectionOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FocusOnEntry;
import com.motorola.camera.fsm.actions.callbacks.LockExposureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.MemoryAvailableOnEntry;
import com.motorola.camera.fsm.actions.callbacks.PreCaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StartPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StopPreviewOnEntry;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.AutoExposureLockSetting;
import com.motorola.camera.settings.AutoWhiteBalanceLockSetting;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.LocationSetting;
import com.motorola.camera.settings.mods.ModFileFormatSetting;
import com.motorola.camera.settings.mods.ModReadOnlySetting;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiShotActions extends CaptureActions {

    private static final String TAG = MultiShotActions.class.getSimpleName();
    /**
     * Chosen on entry to MS_CHECK_PRECONDITIONS; every later callback reads it, so the callbacks
     * that use it must run after that state.
     */
    private MultiShotMode mMode;
    /**
     * Holds each overridden setting's value from before the session, keyed by SETTING name, so
     * cleanup can put it back.
     */
    private Bundle mStoreBundle = new Bundle();
    /**
     * Created in precapture setup and cleared in cleanup; it carries the session metadata, and
     * each later shot's record copies its session id, UUID and capture time.
     */
    private CaptureRecordMultiShot mFirstCaptureRecord;
    /**
     * True from setup until the first capture, so that capture reuses the first record instead of
     * creating a new one.
     */
    private boolean mFirstShot;
    /**
     * Measured shot-to-shot gaps in milliseconds; filled only when KPI is on, and averaged at
     * cleanup.
     */
    private ArrayList<Long> mCaptureShotToShot = new ArrayList<Long>();
    private int mShotCount;
    /**
     * System.nanoTime() of the last paced shot, or the "shot_time" passed into setup, or 0, which
     * means the first shot must not wait.
     */
    private long mShotToShotTime;
    private CaptureRecordMultiShot mLastCaptureRecord;

    public MultiShotActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    /**
     * A preview stop/start around the burst is only done in modes 1 and 3; in the other modes the
     * preview callbacks skip straight to their completion events.
     */
    public boolean needsPreviewRestart() {
        return (MultiShotMode.MODE_1 == mMode) || (MultiShotMode.MODE_3 == mMode);
    }

    @Override
    public void loadActions() {
        // Registers only on-entry callbacks (the exit slot is null) for each multi-shot state.
        // Stop/start preview appear twice, before and after capture, and both use the Ms* variants
        // that honour needsPreviewRestart.
        mCameraFSM.addStateCallbacks(States.MS_CHECK_PRECONDITIONS,
                new MsMemoryAvailableOnEntry(mCameraFSM, States.MS_CHECK_PRECONDITIONS, this),
                null);
        mCameraFSM.addStateCallbacks(States.MS_STOP_FACE_DETECT,
                new FaceDetectionOnEntry(mCameraFSM, States.MS_STOP_FACE_DETECT,
                        false, this), null);
        mCameraFSM.addStateCallbacks(States.MS_PRE_STOP_PREVIEW,
                new MsStopPreviewOnEntry(mCameraFSM, States.MS_PRE_STOP_PREVIEW, this),
                null);
        mCameraFSM.addStateCallbacks(States.MS_PRECAPTURE_SETUP,
                new PreCaptureSetupOnEntry(mCameraFSM, States.MS_PRECAPTURE_SETUP)
                , null);
        mCameraFSM.addStateCallbacks(States.MS_PRE_START_PREVIEW,
                new MsStartPreviewOnEntry(mCameraFSM, States.MS_PRE_START_PREVIEW, this),
                null);
        mCameraFSM.addStateCallbacks(States.MS_AUTO_FOCUS,
                new FocusOnEntryExt(mCameraFSM, States.MS_AUTO_FOCUS, true, this), null);
        mCameraFSM.addStateCallbacks(States.MS_LOCK_EXPOSURE,
                new LockExposureOnEntry(mCameraFSM, States.MS_LOCK_EXPOSURE, true, this), null);
        mCameraFSM.addStateCallbacks(States.MS_WAIT_FOR_MEMORY,
                new CheckCaptureConditionsOnEntry(mCameraFSM,
                        States.MS_WAIT_FOR_MEMORY, this), null);
        mCameraFSM.addStateCallbacks(States.MS_CAPTURE,
                new CaptureOnEntryExt(mCameraFSM, States.MS_CAPTURE), null);
        mCameraFSM.addStateCallbacks(States.MS_START_PREVIEW,
                new StartPreviewOnEntry(mCameraFSM, States.MS_START_PREVIEW, this), null);
        mCameraFSM.addStateCallbacks(States.MS_START_PREVIEW_NO_MEMORY,
                new StartPreviewOnEntry(mCameraFSM, States.MS_START_PREVIEW_NO_MEMORY, this),
                null);
        mCameraFSM.addStateCallbacks(States.MS_CAPTURE_COMPLETE,
                new MsPostCaptureCompleteOnEntry(mCameraFSM, States.MS_CAPTURE_COMPLETE), null);
        mCameraFSM.addStateCallbacks(States.MS_CANCEL_AUTO_FOCUS,
                new FocusOnEntryExt(mCameraFSM, States.MS_CANCEL_AUTO_FOCUS, false, this), null);
        mCameraFSM.addStateCallbacks(States.MS_POST_STOP_PREVIEW,
                new MsStopPreviewOnEntry(mCameraFSM, States.MS_POST_STOP_PREVIEW, this),
                null);
        mCameraFSM.addStateCallbacks(States.MS_POSTCAPTURE_CLEANUP,
                new PostCaptureCleanupOnEntry(mCameraFSM, States.MS_POSTCAPTURE_CLEANUP), null);
        mCameraFSM.addStateCallbacks(States.MS_POST_START_PREVIEW,
                new MsStartPreviewOnEntry(mCameraFSM, States.MS_POST_START_PREVIEW, this),
                null);
        mCameraFSM.addStateCallbacks(States.MS_START_FACE_DETECT,
                new FaceDetectionOnEntry(mCameraFSM, States.MS_START_FACE_DETECT,
                        true, this), null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Capture record for one shot of a burst; all shots of a session share the same UUID and
     * capture time, so they group together.
     */
    public class CaptureRecordMultiShot extends CaptureRecordDefault {

        public String mUUID;
        public int mShotIdx;
        public long mCaptureTime;

        /**
         * Copy constructor that also carries over the burst UUID, shot index and capture time.
         */
        public CaptureRecordMultiShot(CaptureRecordMultiShot rh) {
            super(rh);
            this.mUUID = rh.mUUID;
            this.mShotIdx = rh.mShotIdx;
            this.mCaptureTime = rh.mCaptureTime;
        }

        /**
         * mShotIdx is taken from mShotCount at construction time, which counts shots already
         * taken. For example, the record built for the second shot gets index 1, because
         * CaptureOnEntryExt increments the count only after creating it.
         */
        public CaptureRecordMultiShot(int seqId, String uuid, long captureTime,
                boolean isProgressive) {
            super(seqId, isProgressive, MultiShotActions.this.mCameraFSM, MultiShotActions.this);
            this.mUUID = uuid;
            this.mShotIdx = MultiShotActions.this.mShotCount;
            this.mCaptureTime = captureTime;
        }

        @Override
        protected PointF getTouchLocation() {
            return MultiShotActions.this.getTouchLocation();
        }

        @Override
        protected long getTouchDuration() {
            return MultiShotActions.this.getTouchDuration();
        }

        @Override
        protected Event.TriggerType getCaptureTrigger() {
            return MultiShotActions.this.getCaptureTrigger();
        }

        @Override
        protected int getKeyCode() {
            return MultiShotActions.this.getKeyCode();
        }

        @Override
        protected boolean holdForPostCaptureReview() {
            // Burst shots never wait for a post-capture review.
            return false;
        }

        @Override
        protected void onBgCancelCapture() {
            // A shot that produced no image and has no settings of its own would be reported
            // empty. It takes the first record's settings and metadata, plus the current shot
            // count and press duration, before the base cancel handling runs.
            if (mImageData.isEmpty() && mExitBeforeDone && mSettingValues.isEmpty()) {
                mSettingValues = new HashMap<>();
                mSettingValues.putAll(MultiShotActions.this.mFirstCaptureRecord.mSettingValues);
                mMetaData.putAll(MultiShotActions.this.mFirstCaptureRecord.mMetaData);
                mMetaData.putInt("MULTI_SHOT_COUNT", MultiShotActions.this.mShotCount);
                mMetaData.putLong("PRESS_DURATION", getTouchDuration());
            }
            super.onBgCancelCapture();
        }

        @Override
        public long getCaptureTimeForRecord() {
            // Returns the burst's shared start time rather than this shot's own time.
            return mCaptureTime;
        }
    }

    protected class CaptureOnEntryExt extends CaptureOnEntry {

        public CaptureOnEntryExt(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state, MultiShotActions.this);
        }

        /**
         * New records are never progressive; only the first record, made during setup, is.
         */
        protected CaptureRecordMultiShot getNewCaptureRecord(int sequenceId, String uuid,
                long captureTime) {
            return new CaptureRecordMultiShot(sequenceId, uuid, captureTime, false);
        }

        @Override
        public boolean isSetParamsNeeded() {
            // Parameters need setting only to embed a location, and only when location is on, a
            // fix exists and fast capture is off.
            LocationSetting locationSetting = CameraApp.getInstance().getSettings().getLocationSetting();
            return locationSetting.getValue() && locationSetting.getLocation() != null &&
                    !isFastCaptureEnabled();
        }

        @Override
        protected CaptureRecord getCaptureRecord() {
            // The most recent shot's record is used if one exists; otherwise, as on the first
            // shot, the record made during setup is used.
            return mLastCaptureRecord != null ? mLastCaptureRecord : mFirstCaptureRecord;
        }

        @Override
        protected boolean isRawCapture() {
            return MultiShotActions.this.isRawCapture();
        }

        @Override
        public void performAction() {
            // After the first shot, each capture gets a new record that shares the first record's
            // session id, UUID and capture time. It is populated and queued in the state machine's
            // data.
            if (!mFirstShot) {
                mLastCaptureRecord = getNewCaptureRecord(mFirstCaptureRecord.mSessionId,
                        mFirstCaptureRecord.mUUID, mFirstCaptureRecord.mCaptureTime);
                mLastCaptureRecord.populateCaptureRecord();
                mCameraFSM.getFsmData().addCaptureRecord(mLastCaptureRecord);
            } else {
                // On the first shot, the first record's sequence id is stored under "SEQ_ID" in
                // the state's bundle. A bundle is created if the state has none.
                Bundle bundle = (Bundle) mState.getStateData();
                if (null == bundle) {
                    bundle = new Bundle();
                }
                bundle.putInt("SEQ_ID", mFirstCaptureRecord.mSeqId);
                mState.setStateData(bundle);
            }

            // The flag and count change before the base capture runs, so any record created during
            // it sees the updated shot count.
            mFirstShot = false;
            mShotCount ++;
            super.performAction();
        }
    }

    private class PreCaptureSetupOnEntry extends PreCaptureOnEntry
                        implements CameraListener {
        public PreCaptureSetupOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state, MultiShotActions.this);
        }

        @Override
        public void performAction() {
            // Runs the base precapture first, which is expected to create the first record through
            // getNewCaptureRecord below; that record is used further down by populateExtendedInfo.
            super.performAction();
            AppSettings settings = CameraApp.getInstance().getSettings();
            // Applies the mode's overrides pair by pair (mSettings[i] with mValues[i]). Each
            // previous value is saved first, and a setting missing from AppSettings is skipped
            // entirely.
            for (int i = 0; i < mMode.mSettings.length; i++) {
                ISetting setting = settings.get(mMode.mSettings[i]);
                if (null != setting &&
                        // Don't disable the flash if the torch is on.
                        (!(mMode.mSettings[i].equals(AppSettings.SETTING.FLASH) &&
                                "torch".equals(setting.getValue())))) {
                    String prevSettingValue = (String) setting.getValue();
                    mStoreBundle.putString(mMode.mSettings[i].name(), prevSettingValue);
                    // Don't set not supported settings to the unsupported value.
                    if (setting.getSupportedValues().contains(mMode.mValues[i])) {
                        setting.setValueWithoutBehavior(mMode.mValues[i]);
                    }
                }
            }
            // A "shot_time" in the state's bundle seeds the pacing clock; without it the first
            // shot is taken with no wait.
            Bundle bundle = (Bundle) mState.getStateData();
            if (null != bundle && bundle.containsKey("shot_time")){
                mShotToShotTime = bundle.getLong("shot_time");
            } else {
                mShotToShotTime = 0;
            }
            // Resets the per-session counters so a new burst never inherits values from an earlier
            // one.
            mFirstShot = true;
            mShotCount = 0;
            mCaptureShotToShot.clear();
            mFirstCaptureRecord.populateExtendedInfo();
            mLastCaptureRecord = null;
            // The result arrives through onComplete or onError below, which move the state machine
            // on.
            CameraService.updateParameters(this);
            // Mode 3 captures in long shot mode.
            if (MultiShotMode.MODE_3 == mMode) {
                CameraService.longShot(true);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.motorola.camera.device.listeners.CameraListener#onComplete(java.lang.Object)
         */
        @Override
        public void onComplete(Void obj) {
            MultiShotActions.this.sendMessage(IState.EVENTS.PRECAPTURE_SETUP_COMPLETE);
        }

        /*
         * (non-Javadoc)
         * @see com.motorola.camera.device.listeners.CameraListener#onError(java.lang.Exception)
         */
        @Override
        public void onError(Exception e) {
            // Passes the failing state along with the error event.
            MultiShotActions.this.sendMessage(IState.EVENTS.ERROR, States.MS_PRECAPTURE_SETUP);
        }

        @Override
        protected CaptureRecordMultiShot getNewCaptureRecord(int sequenceId) {
            // Each burst gets a fresh group id and a wall-clock start time, which all later
            // records copy.
            String uuid = BurstShotFileUtils.getInstance().generateBurstGroupID();
            mFirstCaptureRecord = new CaptureRecordMultiShot(sequenceId, uuid,
                    System.currentTimeMillis(), true);
            return mFirstCaptureRecord;
        }
    }

    protected class MsStartPreviewOnEntry extends StartPreviewOnEntry {

        public MsStartPreviewOnEntry(CameraFSM cameraFSM, States state,
                BaseActions baseActions) {
            super(cameraFSM, state, baseActions);
        }

        @Override
        public void performAction() {
            // In modes without a preview restart, the completion event is sent at once so the
            // state machine still advances.
            if (MultiShotActions.this.needsPreviewRestart()) {
                super.performAction();
            } else {
                MultiShotActions.this.sendMessage(IState.EVENTS.PREVIEW_COMPLETE);
            }
        }
    }

    protected class MsStopPreviewOnEntry extends StopPreviewOnEntry {

        public MsStopPreviewOnEntry(CameraFSM cameraFSM, States state,
                BaseActions baseActions) {
            super(cameraFSM, state, baseActions);
        }

        @Override
        public void performAction() {
            // Same rule as MsStartPreviewOnEntry: stopping is skipped in modes 0 and 2, but the
            // completion event is still sent.
            if (MultiShotActions.this.needsPreviewRestart()) {
                super.performAction();
            } else {
                MultiShotActions.this.sendMessage(IState.EVENTS.STOP_PREVIEW_COMPLETE);
            }
        }
    }

    private class MsPostCaptureCompleteOnEntry extends CameraStateOnEntryCallback
            implements CameraFSM.CaptureQueueListener {

        public MsPostCaptureCompleteOnEntry(CameraFSM cameraFSM, States mState) {
            super(cameraFSM, mState);
        }

        @Override
        public void performAction() {
            super.performAction();
            // The queue check gets this callback as listener. If queued captures remain, the
            // completion event is left to onEmpty once the queue drains.
            if (mCameraFSM.getFsmData().isCaptureQueueEmpty(this)) {
                // Queue is empty no need to wait.
                MultiShotActions.this.sendMessage(IState.EVENTS.MULTI_SHOT_COMPLETE);
            } else {
                if (Util.DEBUG) {
                    Log.d(MultiShotActions.TAG, "Queue isn't empty waiting...");
                }
            }
        }

        @Override
        public void onEmpty() {
            MultiShotActions.this.sendMessage(IState.EVENTS.MULTI_SHOT_COMPLETE);
        }
    }

    private class PostCaptureCleanupOnEntry extends CameraStateOnEntryCallback
                                implements CameraListener {

        public PostCaptureCleanupOnEntry(CameraFSM cameraFSM, States mState) {
            super(cameraFSM, mState);
        }

        @Override
        public void performAction() {
            super.performAction();
            // The total shot count and press duration are stored on the first record, which is
            // then logged once for the whole burst.
            mFirstCaptureRecord.mMetaData.putInt("MULTI_SHOT_COUNT",
                    mShotCount);
            mFirstCaptureRecord.mMetaData.putLong("PRESS_DURATION",
                MultiShotActions.this.getTouchDuration());

            CapturedImageMediaData mediaData =
                new CapturedImageMediaData(null, mFirstCaptureRecord, null);
            CameraApp.getInstance().getAnalytics().logPostCapture(mediaData);

            // The records must be cleared only after the analytics call, which still reads the
            // first record.
            mLastCaptureRecord = null;
            mFirstCaptureRecord = null;

            AppSettings settings = CameraApp.getInstance().getSettings();
            AutoExposureLockSetting autoExposureLockSetting = settings.getAutoExposureLockSetting();
            AutoWhiteBalanceLockSetting autoWhiteBalanceLockSetting = settings.getAutoWhiteBalanceLockSetting();
            // The exposure lock stays on when the ROI lock setting is on; the white balance lock
            // is always released when supported.
            if(autoExposureLockSetting.isSupported()) {
                // Release the exposure lock unless ROI lock is enabled.
                if (!settings.getRoiLockSetting().getValue()) {
                    autoExposureLockSetting.setValue(false);
                }
            }
            if(autoWhiteBalanceLockSetting.isSupported()) {
                // Release the white balance lock.
                autoWhiteBalanceLockSetting.setValue(false);
            }
            // Restores each value saved in setup. As in setup, flash is left alone while the torch
            // is on, so an overridden flash is not reset if the torch was turned on during the
            // burst.
            for (int i = 0; i < mMode.mSettings.length; i++) {
                ISetting setting = settings.get(mMode.mSettings[i]);
                if (null != setting &&
                        // Don't restore the flash if the torch is on.
                        (!(mMode.mSettings[i].equals(AppSettings.SETTING.FLASH) &&
                                "torch".equals(setting.getValue())))) {
                    String prevSettingValue = (String)
                            mStoreBundle.get(mMode.mSettings[i].name());
                    setting.setValueWithoutBehavior(prevSettingValue);
                }
            }
            // Averages the recorded gaps with integer division. For example, gaps of 100, 120 and
            // 110 ms give 330 / 3 = 110; with no gaps the average stays 0.
            if (Util.KPI) {
                Long shotToShot = 0L;
                for (Long cur : mCaptureShotToShot) {
                    shotToShot += cur;
                }
                if (mCaptureShotToShot.size() > 0) {
                    shotToShot = shotToShot / mCaptureShotToShot.size();
                }
                CameraApp.getInstance().getCameraKpi().commitKpiRecord(
                        CameraKpi.KPI.MULTI_SHOT_AVG, shotToShot);
                CameraApp.getInstance().getCameraKpi().commitKpiRecord(
                        CameraKpi.KPI.MULTI_SHOT_COUNT, (long) mShotCount);
            }
            // Clears the pacing and counting state; onComplete then reports cleanup completion
            // once parameters are applied.
            mShotToShotTime = 0;
            mShotCount = 0;
            mCaptureShotToShot.clear();
            CameraService.updateParameters(this);
            // Long shot mode is ended only for mode 3, matching where setup turned it on.
            if (MultiShotMode.MODE_3 == mMode) {
                CameraService.longShot(false);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.motorola.camera.device.listeners.CameraListener#onComplete(java.lang.Object)
         */
        @Override
        public void onComplete(Void obj) {
            MultiShotActions.this.sendMessage(IState.EVENTS.POSTCAPTURE_CLEANUP_COMPLETE);
        }

        /*
         * (non-Javadoc)
         * @see com.motorola.camera.device.listeners.CameraListener#onError(java.lang.Exception)
         */
        @Override
        public void onError(Exception e) {
            MultiShotActions.this.sendMessage(IState.EVENTS.ERROR, States.MS_POSTCAPTURE_CLEANUP);
        }
    }

    private class MsMemoryAvailableOnEntry extends MemoryAvailableOnEntry {
        public MsMemoryAvailableOnEntry(CameraFSM cameraFSM, States state,
                CaptureActions baseActions) {
            super(cameraFSM, state, baseActions);
        }

        @Override
        public void performAction() {
            String value = CameraApp.getInstance().getSettings()
                    .getRecMultiShotModeSetting().getValue();
            // "1", "2" and "3" select modes 1 to 3; any other value, including null, selects
            // MODE_0. The mode is set before the base memory check runs.
            mMode = "1".equals(value) ? MultiShotMode.MODE_1 :
                    "2".equals(value) ? MultiShotMode.MODE_2 :
                    "3".equals(value) ? MultiShotMode.MODE_3 : MultiShotMode.MODE_0;
            super.performAction();
        }
    }

    /**
     * Paces shots to the configured rate by delaying the base memory check until enough time has
     * passed since the previous shot.
     */
    protected class CheckCaptureConditionsOnEntry extends MemoryAvailableOnEntry {
        /**
         * Rate used when storage is external, in place of the user's multi-shot rate setting.
         */
        private static final int SDCARD_FRAME_RATE = 30;

        /**
         * Delayed shots are posted on the looper of the thread that built this callback.
         */
        Handler mHandler = new Handler();

        public CheckCaptureConditionsOnEntry(CameraFSM cameraFSM, States state,
                CaptureActions baseActions) {
            super(cameraFSM, state, baseActions);
        }

        @Override
        public void performAction() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            // With background processing off, shots are neither paced nor timed.
            if("off".equals(settings.getBackgroundProcessingSetting().getValue())) {
                // Delegate to super if background processing is disabled.
                super.performAction();
                return;
            }

            if (mShotToShotTime == 0) {
                // First shot.
                callSuperPerformAction();
                return;
            }

            // The limiter halves the rate with integer division. For example, a rate of 30 under
            // the limit gives 30 / 2 = 15, so fpsTime = 10000000000 / 15 = 666666666.
            final int shotRate;
            if ("external".equals(settings.getStorageSetting().getValue())) {
                shotRate = SDCARD_FRAME_RATE;
            } else {
                shotRate = CameraApp.getInstance().getSettings().getMultiShotRateSetting()
                        .getValue();
            }
            // Halve the rate when the feature is limited.
            final int rateLimit = FeatureLimiter.isFeatureLimited(
                    FeatureLimiter.FeatureType.MULTI_SHOT_RATE) ? 2 : 1;
            // Shot to shot time in nanoseconds.
            long fpsTime = (((10000000000L) / (shotRate / rateLimit)));
            long currentTime = System.nanoTime();
            currentTime = currentTime - mShotToShotTime;
            long waitTime = fpsTime - currentTime;
            // If the interval has already passed, the shot proceeds at once rather than posting a
            // zero or negative delay.
            if (waitTime <= 0) {
                callSuperPerformAction();
                return;
            }

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    callSuperPerformAction();
                }
            };
            // The wait is converted from nanoseconds to milliseconds for the handler. For example,
            // 233333333 becomes 233 ms, with the remainder truncated.
            mHandler.postDelayed(run, waitTime / 1000000);
        }

        private void callSuperPerformAction() {
            long currentShotTime = System.nanoTime();
            // No gap is measured for a session's first paced shot. The stored time is then
            // updated, so the next gap measures from this shot.
            if (mShotToShotTime !=0) {
                Long shotToShot = (currentShotTime - mShotToShotTime) / 1000000;
                Log.i(MultiShotActions.TAG, "multi shot-to-shot time: " + shotToShot + " ms");
                if (Util.KPI) {
                    mCaptureShotToShot.add(shotToShot);
                    CameraApp.getInstance().getCameraKpi().commitKpiRecord(
                            CameraKpi.KPI.MULTI_SHOT_TO_SHOT, shotToShot);
                }
            }
            mShotToShotTime = currentShotTime;
            super.performAction();
        }
    }

    /**
     * Per-mode setting overrides: entry i of mValues is applied to entry i of mSettings during
     * setup and undone in cleanup. Only mode 1 also turns on QC_ZSL, and mode 3 leaves ALTM
     * unchanged.
     */
    private enum MultiShotMode {
        MODE_0(new SETTING[] {
                        SETTING.FLASH,
                        SETTING.HDR,
                        SETTING.WNR,
                        SETTING.ALTM,
                        SETTING.BURST_STATUS,
                        SETTING.FACE_BEAUTY,
                },
                new String[] {
                        "off",
                        "off",
                        "cbcr",
                        "off",
                        "on",
                        "off",
                }),
        MODE_1(new SETTING[] {
                        SETTING.FLASH,
                        SETTING.HDR,
                        SETTING.WNR,
                        SETTING.ALTM,
                        SETTING.QC_ZSL,
                        SETTING.BURST_STATUS,
                        SETTING.FACE_BEAUTY,
                },
                new String[] {
                        "off",
                        "off",
                        "denoise-off",
                        "off",
                        "on",
                        "on",
                        "off"
                }),
        MODE_2(new SETTING[] {
                       SETTING.FLASH,
                       SETTING.HDR,
                       SETTING.WNR,
                       SETTING.ALTM,
                       SETTING.BURST_STATUS,
                       SETTING.FACE_BEAUTY,
                  },
                  new String[] {
                       "off",
                       "off",
                       "denoise-off",
                       "off",
                       "on",
                       "off"
                }),
        MODE_3(new SETTING[] {
                        SETTING.FLASH,
                        SETTING.HDR,
                        SETTING.WNR,
                        SETTING.BURST_STATUS,
                        SETTING.FACE_BEAUTY,
                },
                new String[] {
                        "off",
                        "off",
                        "cbcr",
                        "on",
                        "off"
                });

        final SETTING[] mSettings;
        final String[] mValues;

        private MultiShotMode(SETTING[] settings, String[] values) {
            // Checks at enum initialisation that the two arrays pair up; otherwise setup and
            // cleanup would index past the shorter array.
            if (settings.length != values.length) {
                throw new RuntimeException("Settings length doesn't match values length");
            }
            mSettings = settings;
            mValues = values;
        }
    }

    protected class FocusOnEntryExt extends FocusOnEntry {

        public FocusOnEntryExt(CameraFSM cameraFSM, States state,
                boolean enable, BaseActions baseActions) {
            super(cameraFSM, state, enable, baseActions);
        }

        @Override
        public void onFocusComplete(boolean focusSuccess) {
            // Only the focusing state (enable true) records focus success and time, on the first
            // record that cleanup later logs; the cancel-focus state records nothing.
            if (mEnable) {
                mFirstCaptureRecord.mMetaData.putBoolean(
                        "FOCUS_SUCCESS", focusSuccess);
                mFirstCaptureRecord.mMetaData.putLong("FOCUS_TIME",
                        getFocusTime());
            }
        }
    }

    @Override
    public ShotType getShotType(){
        return ShotType.MULTI;
    }

    @Override
    public boolean isRawCapture() {
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        ModReadOnlySetting rawSetting = (ModReadOnlySetting)
                appSettings.get(AppSettings.SETTING.MOD_RAW_SUPPORT);
        ModFileFormatSetting fileFormatSetting = (ModFileFormatSetting)
                appSettings.get(AppSettings.SETTING.MOD_FILE_FORMAT);
        boolean useQuickCapture = CameraApp.getInstance().getSettings()
                .getCaptureIntentSetting().isServiceMode();
        // Raw capture needs three things: the RAW support setting at its on value, the file format
        // set to JPEG plus RAW, and the capture intent not in service mode.
        return (rawSetting.getOnValue().equals(rawSetting.getValue()) &&
                ModFileFormatSetting.FileFormat.JPEG_RAW == fileFormatSetting.getValue() &&
                !useQuickCapture);
    }

    /**
     * These four accessors read the touch and trigger details from MS_START_PREVIEW's state data.
     * They expect a Bundle there, and each use by a capture record depends on it being set.
     */
    protected PointF getTouchLocation() {
        return ((Bundle) States.MS_START_PREVIEW.getStateData()).
            getParcelable("location");
    }

    protected long getTouchDuration() {
        return ((Bundle) States.MS_START_PREVIEW.getStateData()).
            getLong("touch_duration");
    }

    protected Event.TriggerType getCaptureTrigger() {
        return (Event.TriggerType) ((Bundle) States.MS_START_PREVIEW.getStateData()).
            getSerializable("capture_trigger");
    }

    protected int getKeyCode() {
        return ((Bundle) States.MS_START_PREVIEW.getStateData()).
            getInt("key_code");
    }
}
