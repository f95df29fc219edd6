/*
 * Drives the video-recording part of the camera state machine. loadActions binds entry and exit
 * callbacks to each VID_* state, and each callback starts asynchronous work through CameraService,
 * then moves the machine on by sending an IState event from its completion or error listener. A
 * recording goes through parameter setup, recorder preparation, an optional start tone, start,
 * optional pause, resume and snapshots, and stop, which registers, hands off or deletes the file.
 * The per-recording state lives in this instance and is shared by the callbacks, so
 * PrepareCaptureOnEntry must fill it before start, stop and review read it; static helpers handle
 * audio focus and notification muting around recording.
 */
package com.motorola.camera.fsm.actions;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Event;
import com.motorola.camera.MediaFileInfo;
import com.motorola.camera.Notifier;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.PredicateFilter;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ProfileSelector;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.RecorderCallableData;
import com.motorola.camera.device.execption.DriveStateUnknownException;
import com.motorola.camera.device.execption.InitException;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.MediaPlayerStatusListener;
import com.motorola.camera.device.listeners.RecorderCallbackListener;
import com.motorola.camera.device.listeners.RecorderStatusListener;
import com.motorola.camera.env.SettingsGlobal;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.CaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecordDefault;
import com.motorola.camera.fsm.actions.callbacks.DtfeUnlockRoiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.MemoryAvailableOnEntry;
import com.motorola.camera.fsm.actions.callbacks.ModeSetupOnEntry;
import com.motorola.camera.fsm.actions.callbacks.NotifyOnEntry;
import com.motorola.camera.fsm.actions.callbacks.PreCaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.ReadParametersOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StartPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StopPreviewOnEntry;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FocusAreasSetting;
import com.motorola.camera.settings.FocusModeSetting;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.InterruptionFilterSetting;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.NotificationPolicySetting;
import com.motorola.camera.settings.PictureSizeSetting;
import com.motorola.camera.settings.PreviewFpsRangeSetting;
import com.motorola.camera.settings.QcVideoTnrSetting;
import com.motorola.camera.settings.RingerModeSetting;
import com.motorola.camera.settings.ShutterToneSetting;
import com.motorola.camera.settings.VideoFlipSetting;
import com.motorola.camera.settings.VideoHfrSetting;
import com.motorola.camera.settings.VideoHsrSetting;
import com.motorola.camera.settings.VideoStabilizationSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * The enclosing instance stores the state of one recording at a time. Its inner callbacks are
 * created once in loadActions, and they read and overwrite the protected and private fields below
 * as the machine moves from prepare to stop, sending events with sendMessage and sendNotify.
 */
public class VideoCameraActions extends CaptureActions {
    /**
     * Broadcast action that muteNotifications sends before it changes zen or ringer mode on
     * releases before Android P. EXTRA_SENDER below carries this app's package name in that
     * broadcast.
     */
    private static final String ACTION_RINGER_CHANGE = "com.androidintents.PRE_RINGER_MODE_CHANGE";
    private static final String EXTRA_SENDER = "com.androidintents.EXTRA_SENDER";

    /**
     * Mode string for ContentResolver.openFileDescriptor on the caller's EXTRA_OUTPUT URI, asking
     * for read-write access for the recorder.
     */
    private static final String PERM_RW = "rw";

    /**
     * Passed to RecordingTime.setCaptureRate when recording starts. It is a fixed 30 regardless of
     * the slow-motion capture rate set on mData.
     */
    protected static final double CAPTURE_RATE = 30;

    private static final String TAG = VideoCameraActions.class.getSimpleName();

    public static final long VID_MIN_LENGTH = 1600L;

    /**
     * File-name suffix passed to Storage.createFileName when the HDR setting reads "on"; otherwise
     * null is passed.
     */
    private static final String EXT_HDR = "HDR";

    /**
     * Key in the VID_POST_START_PREVIEW state Bundle. unsetVideoParameters stores true there when
     * either focus or metering areas were saved, and false when both were null.
     */
    public static final String SETROI = "setroi";

    /**
     * Milliseconds that WaitForStartToneOnEntry waits before posting RECORDER_START_TONE_FINSIHED
     * itself, used when the start tone has not been reported finished.
     */
    private static final int START_TONE_WAIT_TIMEOUT = 500; // 500ms

    /**
     * Key under which StartCaptureOnEntry puts the recorder-reported start time into the FSM's
     * VIDEO bundle.
     */
    public static final String EXTRA_REC_START_TIME = "rec_start_time";

    /**
     * Every place that plays this tone first checks File.exists and skips playTone when the file
     * is absent. Each caller decides at its call site how to go on without it.
     */
    protected static final String VIDEO_RECORDING_TONE = "/system/media/audio/ui/VideoRecord.ogg";

    /**
     * Boolean key that StopCaptureOnEntry sets to true in its own state data when the recording
     * could not be saved, either because storage was unmounted or because the recorder stop
     * failed.
     */
    public static final String ERROR = "error";

    /**
     * Set by setupCamcorderProfile during precapture setup. setupCameraParameters reads its
     * capture rate for HFR and HSR, and CaptureRecordVideo writes it into record metadata, so
     * setup must run before either.
     */
    protected VideoFormat mVideoFormat;

    /**
     * Profile picked by setupCamcorderProfile. The same object is stored in the video profile
     * setting, which PrepareCaptureOnEntry and setupCameraParameters read back.
     */
    protected CamcorderProfile mProfile;

    /**
     * Timeline of the current recording. PrepareCaptureOnEntry creates it fresh, and the start,
     * pause, resume and stop callbacks add their times. StopCaptureOnEntry builds one from the
     * capture record when it is null.
     */
    protected RecordingTime mRecordingTime;

    /**
     * Focus and metering areas are reached only through these two accessors. unsetVideoParameters
     * saves them and RestoreRoiOnEntry writes them back through whatever setting an override
     * returns.
     */
    protected MeteringAreasSetting getMeteringAreasSetting() {
        return CameraApp.getInstance().getSettings().getMeteringAreasSetting();
    }

    protected FocusAreasSetting getFocusAreasSetting() {
        return CameraApp.getInstance().getSettings().getFocusAreasSetting();
    }

    /**
     * MediaStore columns for the video, first filled by setContentValues at prepare time. Stop
     * adds SIZE and DURATION, then the values go either to an asynchronous MediaStore update or,
     * in service mode, to the synchronous one on review approval.
     */
    protected ContentValues mVideoContentValues;

    /**
     * Recorder configuration for the current recording, replaced at each prepare. Its filename is
     * also the file that gets deleted on failure or cancel and registered on success.
     */
    protected RecorderCallableData mData;

    /**
     * Caller-supplied output URI, set only in service mode. It is reset to null at each prepare,
     * and also when a video-player launch points to a file that no longer exists. When it is
     * non-null the recorder writes to its descriptor, and review approval returns no data URI.
     */
    protected Uri mExtraOutput;

    /**
     * Descriptor opened on mExtraOutput before prepareRecording, and null when recording to the
     * app's own file. closeFileDescriptor releases it once a service-mode stop completes or a stop
     * fails.
     */
    protected ParcelFileDescriptor mFileDescriptor;

    /**
     * MIME type taken from the profile at prepare time and passed with the file URI to VID_REVIEW.
     */
    protected String mMimeType;

    /**
     * Sentinel for the candidate indexes in getFPSRange. Real list indexes are zero or more, so -1
     * cannot clash with one.
     */
    private static final int NOT_SET = -1;

    /**
     * Areas saved by unsetVideoParameters just before it clears them after a recording;
     * RestoreRoiOnEntry writes them back. When both lists are null there is nothing to restore.
     */
    protected List<Camera.Area> mStoredFocusAreas;

    /**
     * Saved together with mStoredFocusAreas. Either list may be null on its own, and
     * RestoreRoiOnEntry then sets that setting to null.
     */
    protected List<Camera.Area> mStoredMeteringAreas;

    /**
     * Set from outside through setCurrentStorageUnmounted. The next stop completion shows the SD
     * access toast instead of saving, and clears the flag again.
     */
    private boolean mCurrentStorageUnmounted;

    /**
     * Sequence id of the video's capture record, assigned in getNewCaptureRecord. It is used to
     * look up the record, to key the MediaStore update and to remove the record after stop.
     */
    private int mCaptureSeqId;

    /**
     * Read from the capture intent at VID_SETUP_START. When true, prepare honors the intent's
     * output URI and limits, stop hands the file to VID_REVIEW instead of saving it, and stop
     * skips the completion KPI.
     */
    private boolean mServiceMode;

    /**
     * Number of snapshots taken during the current recording. logPostCapture logs it as
     * SNAPSHOT_COUNT, and it is reset to 0 after each stop, whether the stop succeeded or failed.
     */
    private int mSnapshotCount;

    /**
     * Joins width and height into the RESOLUTION column; for example, 1920 and 1080 give
     * "1920x1080".
     */
    private static final String RESOLUTION_SEPERATOR = "x";

    public VideoCameraActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    /**
     * Binds one entry callback and an optional exit callback to each VID_* state; null means the
     * state runs no callback and only waits for events. Several classes serve two states: the pre
     * and post ROI unlock, preview stop and start, the two read-parameter states, both snapshot
     * states, and StopCaptureOnEntry for both normal stop and save-and-exit.
     */
    @Override
    public void loadActions() {

        mCameraFSM.addStateCallbacks(States.VID_SETUP_START, new SetupStartOnEntry(mCameraFSM,
                States.VID_SETUP_START, this), null);

        mCameraFSM.addStateCallbacks(States.VID_PRE_UNLOCK_ROI, new DtfeUnlockRoiOnEntry(mCameraFSM,
                States.VID_PRE_UNLOCK_ROI, this), null);

        // Unlike the post-capture preview stop registered further down, this one passes an extra
        // true argument to StopPreviewOnEntry.
        mCameraFSM.addStateCallbacks(States.VID_PRE_STOP_PREVIEW, new StopPreviewOnEntry(mCameraFSM,
                States.VID_PRE_STOP_PREVIEW, this, true), null);

        mCameraFSM.addStateCallbacks(States.VID_PRECAPTURE_SETUP, new SetParametersOnEntry(mCameraFSM,
                States.VID_PRECAPTURE_SETUP), null);

        mCameraFSM.addStateCallbacks(States.VID_PRE_START_PREVIEW, new StartPreviewOnEntry(mCameraFSM,
                States.VID_PRE_START_PREVIEW, this), null);

        // Idle underlying state for video
        mCameraFSM.addStateCallbacks(States.VID_IDLE, new CameraStateOnEntryCallback(mCameraFSM,
                States.VID_IDLE), null);

        mCameraFSM.addStateCallbacks(States.VID_WAIT_FOR_MEMORY,
                new MemoryAvailableOnEntry(mCameraFSM, States.VID_WAIT_FOR_MEMORY, this), null);

        mCameraFSM.addStateCallbacks(States.VID_PREPARE_CAPTURE, new PrepareCaptureOnEntry(mCameraFSM,
                States.VID_PREPARE_CAPTURE), null);

        // The exit callback removes any pending delayed RECORDER_START_TONE_FINSIHED, so the
        // timeout posted on entry cannot arrive after the state has been left.
        mCameraFSM.addStateCallbacks(States.VID_WAIT_FOR_START_TONE, new WaitForStartToneOnEntry(mCameraFSM,
                States.VID_WAIT_FOR_START_TONE), new WaitForStartToneOnExit(mCameraFSM,
                States.VID_WAIT_FOR_START_TONE));

        mCameraFSM.addStateCallbacks(States.VID_START_CAPTURE,
                new StartCaptureOnEntry(mCameraFSM, States.VID_START_CAPTURE), null);

        mCameraFSM.addStateCallbacks(States.VID_START_CAPTURE_READ_PARAMS,
                new ReadParametersOnEntry(mCameraFSM, States.VID_START_CAPTURE_READ_PARAMS, this),
                null);

        mCameraFSM.addStateCallbacks(States.VID_CAPTURING, new CameraStateOnEntryCallback(mCameraFSM,
                States.VID_CAPTURING), null);

        // The same class handles snapshots both while recording and while paused; each snapshot
        // increments mSnapshotCount.
        mCameraFSM.addStateCallbacks(States.VID_SNAPSHOT, new SnapshotOnEntry(mCameraFSM,
                States.VID_SNAPSHOT), null);

        mCameraFSM.addStateCallbacks(States.VID_PAUSE_CAPTURE, new PauseCaptureOnEntry(mCameraFSM,
                States.VID_PAUSE_CAPTURE), null);

        mCameraFSM.addStateCallbacks(States.VID_PAUSED_SETUP, new PostPauseSetupOnEntry(mCameraFSM,
                States.VID_PAUSED_SETUP), null);

        mCameraFSM.addStateCallbacks(States.VID_PAUSED, null, null);

        mCameraFSM.addStateCallbacks(States.VID_PAUSED_SNAPSHOT, new SnapshotOnEntry(mCameraFSM,
                States.VID_PAUSED_SNAPSHOT), null);

        mCameraFSM.addStateCallbacks(States.VID_PAUSED_CLEANUP, new PreResumeCleanupOnEntry(mCameraFSM,
                States.VID_PAUSED_CLEANUP), null);

        mCameraFSM.addStateCallbacks(States.VID_RESUME_CAPTURE, new ResumeOnEntry(mCameraFSM,
                States.VID_RESUME_CAPTURE), null);

        // Stop has both callbacks: the entry stops the recorder and saves, and the exit releases
        // audio focus and ends the completion KPI.
        mCameraFSM.addStateCallbacks(States.VID_STOP_CAPTURE, new StopCaptureOnEntry(mCameraFSM,
                States.VID_STOP_CAPTURE), new StopCaptureOnExit(mCameraFSM, States.VID_STOP_CAPTURE));

        mCameraFSM.addStateCallbacks(States.VID_STOP_CAPTURE_READ_PARAMS, new ReadParametersOnEntry(mCameraFSM,
                States.VID_STOP_CAPTURE_READ_PARAMS, this), null);

        // VID_REVIEW runs no callback. Its state data is the MediaFileInfo stored by
        // StopCaptureOnEntry in service mode, and the approve and cancel states clear it again.
        mCameraFSM.addStateCallbacks(States.VID_REVIEW, null, null);

        mCameraFSM.addStateCallbacks(States.VID_REVIEW_CANCELED, new SvcVideoReviewCanceledOnEntry(mCameraFSM,
                States.VID_REVIEW_CANCELED), null);

        mCameraFSM.addStateCallbacks(States.VID_REVIEW_APPROVED, new SvcVideoReviewApprovedOnEntry(mCameraFSM,
                States.VID_REVIEW_APPROVED), null);

        mCameraFSM.addStateCallbacks(States.VID_RESTORE_ROI, new RestoreRoiOnEntry(mCameraFSM,
                States.VID_RESTORE_ROI), null);

        mCameraFSM.addStateCallbacks(States.VID_POST_UNLOCK_ROI, new DtfeUnlockRoiOnEntry(mCameraFSM,
                States.VID_POST_UNLOCK_ROI, this), null);

        mCameraFSM.addStateCallbacks(States.VID_POST_STOP_PREVIEW, new StopPreviewOnEntry(mCameraFSM,
                States.VID_POST_STOP_PREVIEW, this), null);

        // Post-capture cleanup reverts video-only parameters. It also saves the focus and metering
        // areas that VID_RESTORE_ROI later puts back.
        mCameraFSM.addStateCallbacks(States.VID_POSTCAPTURE_CLEANUP, new ClearParametersOnEntry(mCameraFSM,
                States.VID_POSTCAPTURE_CLEANUP), null);

        mCameraFSM.addStateCallbacks(States.VID_POST_START_PREVIEW, new StartPreviewOnEntry(mCameraFSM,
                States.VID_POST_START_PREVIEW, this), null);

        // Low battery only shows a toast through NotifyOnEntry.
        mCameraFSM.addStateCallbacks(States.VID_LOW_BATTERY, new NotifyOnEntry(mCameraFSM,
                States.VID_LOW_BATTERY, Notifier.TYPE.SHOW_TOAST, R.string.dialog_battery_drop, this), null);

        // Stop the recorder and save the video before exiting
        mCameraFSM.addStateCallbacks(States.VID_SAVE_AND_EXIT, new StopCaptureOnEntry(mCameraFSM,
                States.VID_SAVE_AND_EXIT), null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Slow-motion mode gives VIDEO_SLOW_MOTION and any other mode gives VIDEO. StartCaptureOnEntry
     * passes this to Storage.hasSufficientSpace when the file-size limit is hit.
     */
    @Override
    public ShotType getShotType() {
        if (ModeSetting.MODE_SLOW_MOTION == CameraApp.getInstance().getSettings().getModeSetting().getValue().intValue()) {
            return ShotType.VIDEO_SLOW_MOTION;
        }
        return ShotType.VIDEO;
    }

    /**
     * Runs when leaving VID_STOP_CAPTURE. It gives back the transient audio focus requested at
     * start and, when KPI logging is on, ends the VIDEO_COMPLETION record begun in
     * StopCaptureOnEntry.
     */
    protected static class StopCaptureOnExit extends CameraStateOnExitCallback {

        public StopCaptureOnExit(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            requestAudioFocus(false);

            if (Util.KPI) {
                CameraKpi cameraKpi = CameraApp.getInstance().getCameraKpi();
                cameraKpi.endKpiRecord(CameraKpi.KPI.VIDEO_COMPLETION);
            }
        }
    }

    /**
     * Entry for VID_PAUSED_CLEANUP, before recording resumes. It plays the recording tone and
     * restores parameters saved at pause, both asynchronously. With the tone off or its file
     * missing, WRITE_PARAMS_COMPLETE is sent when the parameter update ends. With the tone on,
     * it is sent from the tone status callback once the parameters are done.
     */
    protected class PreResumeCleanupOnEntry extends CameraStateOnEntryCallback implements
            CameraListener, MediaPlayerStatusListener {

        /**
         * WRITE_PARAMS_COMPLETE needs both flags. A flag starts true when its step has nothing to
         * do.
         */
        private boolean mSetParamsFinished;

        private boolean mToneFinished;

        public PreResumeCleanupOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            // With the shutter tone setting off there is no tone to wait for, so only the
            // parameter write decides when the event goes out.
            mToneFinished = !CameraApp.getInstance().getSettings().getShutterToneSetting()
                    .getValue();
            if (!mToneFinished) {
                File ringSoundFile = new File(VIDEO_RECORDING_TONE);
                if (ringSoundFile.exists()) {
                    Uri ringSoundUri = Uri.fromFile(ringSoundFile);
                    CameraService.playTone(ringSoundUri, this, null);
                } else {
                    // Without the tone file nothing plays, so there is no tone to wait for.
                    mToneFinished = true;
                }
            }
            // This is the Bundle that PostPauseSetupOnEntry created and stored as this state's
            // data.
            Bundle state = (Bundle) States.VID_PAUSED_CLEANUP.getStateData();
            // restoreParameters returns true only when it changed the preview fps range, so this
            // flag is true when there is nothing to write to the camera.
            mSetParamsFinished = !restoreParameters(state);
            if (!mSetParamsFinished) {
                // The write finishes in onComplete, which sends the event only if the tone has
                // also finished.
                CameraService.updateParameters(this);
            } else if (mToneFinished) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }

        @Override
        public void onComplete(Void result) {
            mSetParamsFinished = true;
            if (mToneFinished) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }

        @Override
        public void onError(Exception e) {
            // A failed parameter write reports ERROR with this state, whether or not the tone is
            // still playing.
            sendMessage(IState.EVENTS.ERROR, mState);
        }

        /**
         * Any player status counts here; the status type is not checked. The event goes out only
         * if the parameter write has already finished.
         */
        @Override
        public void onStatusCallback(PlayerStatus status) {
            if (mSetParamsFinished) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }
    }

    /**
     * Entry for VID_PAUSED_SETUP. It lifts the notification muting and plays the recording tone,
     * then sends WRITE_PARAMS_COMPLETE once both the tone and any parameter write are done. It
     * uses the same two-flag scheme as PreResumeCleanupOnEntry.
     */
    protected class PostPauseSetupOnEntry extends CameraStateOnEntryCallback implements
            CameraListener, MediaPlayerStatusListener {

        private boolean mParamsSetFinished;

        private boolean mToneFinished;

        public PostPauseSetupOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            Bundle paramsData = new Bundle();
            AppSettings settings = CameraApp.getInstance().getSettings();
            // Notifications are allowed again while paused; ResumeOnEntry mutes them again once
            // the recorder resumes.
            muteNotifications(false);

            mToneFinished = !settings.getShutterToneSetting().getValue();
            if (!mToneFinished) {
                File ringSoundFile = new File(VIDEO_RECORDING_TONE);
                if (ringSoundFile.exists()) {
                    Uri ringSoundUri = Uri.fromFile(ringSoundFile);
                    CameraService.playTone(ringSoundUri, this, null);
                } else {
                    // Without the tone file nothing plays, so there is no tone to wait for.
                    mToneFinished = true;
                }
            }
            // This Bundle becomes the VID_PAUSED_CLEANUP state data that PreResumeCleanupOnEntry
            // passes to restoreParameters, so any keys put here are what gets reverted before
            // resuming.
            States.VID_PAUSED_CLEANUP.setStateData(paramsData);
            // An empty Bundle means no parameter write is needed, which leaves only the tone to
            // wait for.
            mParamsSetFinished = paramsData.isEmpty();
            if (!mParamsSetFinished) {
                CameraService.updateParameters(this);
            } else if (mToneFinished) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }

        @Override
        public void onComplete(Void result) {
            mParamsSetFinished = true;
            if (mToneFinished) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }

        @Override
        public void onError(Exception e) {
            sendMessage(IState.EVENTS.ERROR, mState);
        }

        @Override
        public void onStatusCallback(PlayerStatus status) {
            if (mParamsSetFinished) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }

    }

    /**
     * Entry for VID_PAUSE_CAPTURE. It asks the recorder to pause and, on success, stores the
     * reported time as the pause point that ResumeOnEntry's resume time later closes. A failure
     * sends VIDEO_PAUSE_FAILED and records no time.
     */
    protected class PauseCaptureOnEntry extends CameraStateOnEntryCallback implements
            RecorderCallbackListener {

        public PauseCaptureOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            CameraService.pauseRecording(true, this);
        }

        @Override
        public void onComplete(Long time) {
            mRecordingTime.setPauseTime(time);
            sendMessage(IState.EVENTS.VIDEO_PAUSE_COMPLETE);
        }

        @Override
        public void onError(Exception e) {
            sendMessage(IState.EVENTS.VIDEO_PAUSE_FAILED);
        }
    }

    /**
     * Entry for VID_REVIEW_CANCELED in service mode. It drops the review data, removes the
     * recording the caller rejected, then sends REVIEW_COMPLETE.
     */
    protected class SvcVideoReviewCanceledOnEntry extends CameraStateOnEntryCallback {

        public SvcVideoReviewCanceledOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            // Clear review data
            States.VID_REVIEW.setStateData(null);

            // Delete the file if no EXTRA_OUTPUT was specified
            Uri uri = CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                    .getExtraOutput();
            // This checks the capture intent's extra output, not mExtraOutput. Only when the
            // intent gave no URI did the recorder write the app's own file in mData, and that file
            // is then deleted; a caller-provided URI is left as it is.
            if (uri == null) {
                File file = new File(mData.getFilename().getPath());
                if (file.delete()) {
                    Log.w(TAG, "delete video file: " + file);
                }
            }

            sendMessage(IState.EVENTS.REVIEW_COMPLETE);
        }

    }

    /**
     * Entry for VID_REVIEW_APPROVED. It builds the activity result handed to CameraApp. Without an
     * output URI the app's own file is registered first and returned as the result data; with one,
     * the caller already has the file and only RESULT_OK is set.
     */
    protected class SvcVideoReviewApprovedOnEntry extends CameraStateOnEntryCallback {

        public SvcVideoReviewApprovedOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            Util.ReturnResult returnResult = new Util.ReturnResult();
            States.VID_REVIEW.setStateData(null);

            if (mExtraOutput == null) {
                // The insert is synchronous because the returned content URI must go into the
                // result intent. mVideoContentValues already includes the DURATION added at stop.
                Uri uri = CameraApp.getInstance().getSaveHelper()
                        .updateMediaStoreSync(mCaptureSeqId, mData.getFilename(), mVideoContentValues);
                Intent intent = new Intent();
                intent.setData(uri);
                // Read permission is granted on the returned URI so the calling app can open it.
                int resultFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                intent.addFlags(resultFlags);
                returnResult.setResultData(intent);
            }
            returnResult.setResult(Activity.RESULT_OK);
            CameraApp.getInstance().setReturnResult(returnResult);
            sendMessage(IState.EVENTS.REVIEW_COMPLETE);
        }
    }

    /**
     * Entry for VID_RESTORE_ROI. It writes back the focus and metering areas saved by
     * unsetVideoParameters and applies them, sending WRITE_PARAMS_COMPLETE when the write is done,
     * or at once when nothing was saved.
     */
    protected class RestoreRoiOnEntry extends CameraStateOnEntryCallback implements CameraListener {

        public RestoreRoiOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            if (mStoredMeteringAreas == null && mStoredFocusAreas == null) {
                sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            } else {
                // put back the focus and metering areas saved when recording ended
                getMeteringAreasSetting().setValue(mStoredMeteringAreas);
                getFocusAreasSetting().setValue(mStoredFocusAreas);
                // The false argument differs from the single-argument updateParameters used
                // elsewhere in this class; completion goes to onComplete below.
                CameraService.updateParameters(this, false);
            }
        }

        @Override
        public void onComplete(Void result) {
            sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
        }

        @Override
        public void onError(Exception e) {
            sendMessage(IState.EVENTS.ERROR, mState);
        }
    }

    /**
     * Reads the touch point from the Bundle stored as VID_PRE_UNLOCK_ROI state data; that state
     * data must be set before this is called.
     */
    protected PointF getTouchLocation() {
        return (PointF) ((Bundle) States.VID_PRE_UNLOCK_ROI.getStateData())
                .getParcelable("location");
    }

    /**
     * Touch duration stored under "on_down" in the same Bundle; it is 0 when the key is absent.
     */
    protected long getTouchDuration() {
        return ((Bundle) States.VID_PRE_UNLOCK_ROI.getStateData()).getLong("on_down", 0L);
    }

    /**
     * Looks up the video's record by mCaptureSeqId. It throws NoSuchElementException when the
     * record was never added or has been removed after stop, and callers turn that into ERROR.
     */
    protected CaptureRecord getCaptureRecord() throws NoSuchElementException {
        return mCameraFSM.getFsmData().getCaptureRecord(mCaptureSeqId);
    }

    /**
     * Trigger stored under "capture_trigger" in the VID_PREPARE_CAPTURE Bundle. CaptureRecordVideo
     * forwards to this and to getKeyCode, which returns 0 when "key_code" is missing.
     */
    protected Event.TriggerType getCaptureTrigger() {
        return (Event.TriggerType) ((Bundle) States.VID_PREPARE_CAPTURE.getStateData())
                .getSerializable("capture_trigger");
    }

    protected int getKeyCode() {
        return ((Bundle) States.VID_PREPARE_CAPTURE.getStateData()).getInt("key_code");
    }

    /**
     * Entry for VID_PREPARE_CAPTURE. It starts the start tone, resets per-recording state, names
     * the output file, applies the orientation flip and the size and duration limits, fills the
     * MediaStore values and opens any EXTRA_OUTPUT descriptor, then calls prepareRecording. The
     * recorder callback then sends RECORDER_PREPARED or RECORDING_ERROR.
     */
    protected class PrepareCaptureOnEntry extends PreCaptureOnEntry implements
            RecorderCallbackListener {

        public PrepareCaptureOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state, VideoCameraActions.this);
        }

        @Override
        public void performAction() {
            super.performAction();
            if (Util.DEBUG) {
                Log.d(TAG, "prepare");
            }
            CaptureRecord record = null;
            AppSettings settings = CameraApp.getInstance().getSettings();
            VideoFlipSetting videoFlipSetting = settings.getVideoFlipSetting();
            boolean needUpdateVideoFlipSetting = false;
            CamcorderProfile profile = settings.getVideoProfileSetting().getValue();
            boolean playShutterTone = settings.getShutterToneSetting().getValue();
            boolean appendHdrExt = false;

            // Wait for start tone only if it is needed
            States.VID_WAIT_FOR_START_TONE.setStateData(!playShutterTone);

            // The state data set just above is true when no tone is wanted. When a tone starts,
            // mPlayerStatusListener sets it to true on completion or error. If the tone file is
            // missing it stays false, and the wait state falls back to its timeout.
            if (playShutterTone) {
                File ringSoundFile = new File(VIDEO_RECORDING_TONE);

                if (ringSoundFile.exists()) {
                    Uri ringSoundUri = Uri.fromFile(ringSoundFile);
                    CameraService.playTone(ringSoundUri,
                            mPlayerStatusListener, null);
                }
            }

            // These are fresh objects for each recording. mExtraOutput is cleared so that a URI
            // from an earlier service-mode recording cannot carry over.
            mData = new RecorderCallableData();
            mExtraOutput = null;
            mRecordingTime = new RecordingTime();
            mMimeType = ProfileSelector.getMimeType(profile);
            mData.setProfile(profile);
            // Slow motion overrides the recorder's capture rate with the rate of the selected
            // slow-motion format.
            if (settings.getModeSetting().getValue() == ModeSetting.MODE_SLOW_MOTION) {
                mData.setCaptureRate(
                        settings.getSlowMotionUiSetting().getValue().videoCaptureRate);
            }
            // Without the record there is no file name or capture time, so the state reports an
            // error before any recorder work.
            try {
                record = getCaptureRecord();
            } catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
                sendMessage(IState.EVENTS.ERROR, mState);
                return;
            }
            // The HDR setting only affects the file name here, through the EXT_HDR suffix.
            appendHdrExt = "on".equals(settings
                    .getHdrSetting().getValue());

            record.mFileLocation = Storage.createFileName(
                    record.mShotType.getStorageType(),
                    record.mStorageLocation,
                    record.mCaptureTime,
                    appendHdrExt ? EXT_HDR : null);

            mData.setFilename(record.mFileLocation);

            Location location = record.mGpsLocation;
            mData.setGpsLocation(location);
            mData.setOrientation(record.mOrientation);

            String oldVideoFlip = videoFlipSetting.getValue();

            // Flip is used only when the record orientation is 180 degrees, the profile is not UHD
            // and the camera supports "flip-vh"; every other case forces "off". mData is told
            // about the flip only in the first case.
            if (record.mOrientation == 180
                    && !ProfileSelector.isUltraHighDefCapture(profile)
                    && videoFlipSetting.supports("flip-vh")) {
                videoFlipSetting.setValue("flip-vh");
                mData.setVideoFlip(true);
            } else {
                videoFlipSetting.setValue("off");
            }

            // An update is needed only when the old value was non-null and changed, for example
            // from "off" to "flip-vh". A null old value never triggers one.
            needUpdateVideoFlipSetting |= oldVideoFlip == null ? false : !oldVideoFlip
                    .equals(videoFlipSetting.getValue());

            // Outside service mode, maxDuration stays 0 and the size limit is the save helper's
            // maximum.
            long maxFileSize = CameraApp.getInstance().getSaveHelper().getMaxVideoFileSize();
            int maxDuration = 0;
            if (mServiceMode) {
                Bundle extras = settings.getCaptureIntentSetting().getExtras();
                mExtraOutput = extras.getParcelable(MediaStore.EXTRA_OUTPUT);

                // Verify the video URI still exists when launched from the video player
                if (Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.
                        VIDEO_PLAYER == CameraApp.getInstance().
                            getActivityRequestCode()) {
                    if (!Util.isFileExists(CameraApp.getInstance(), mExtraOutput)) {
                        mExtraOutput = null;
                    }
                }

                // The caller's size limit can only shrink the limit. A missing key falls back to
                // the maximum, and a 10 MB request against a larger maximum gives 10 MB.
                long sizeLimit = extras.getLong(MediaStore.EXTRA_SIZE_LIMIT, maxFileSize);
                maxFileSize = Math.min(sizeLimit, maxFileSize);

                // A missing EXTRA_DURATION_LIMIT reads as 0.
                maxDuration = extras.getInt(MediaStore.EXTRA_DURATION_LIMIT);
            }
            // The duration limit is written into the profile object itself before build.
            mData.getProfile().duration = maxDuration;
            mData.setMaxFileSize(maxFileSize);

            // build runs after every setter. setContentValues then reads the filename, profile and
            // location from mData.
            mData.build();
            record.populateExtendedInfo();
            setContentValues(record.mCaptureTime);

            // Opening the caller's URI read-write can throw FileNotFoundException. Prepare is then
            // abandoned with a toast and RECORDING_ERROR, and closeFileDescriptor clears any
            // leftover descriptor.
            if (mExtraOutput != null) {
                try {
                    mFileDescriptor = CameraApp.getInstance().getContentResolver().
                        openFileDescriptor(mExtraOutput, PERM_RW);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "uri is unavailable");
                    closeFileDescriptor();
                    sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_prepare_failure);
                    sendMessage(IState.EVENTS.RECORDING_ERROR, mState);
                    return;
                }
            }

            // A changed flip value is pushed to the camera, with no listener, before the recorder
            // is prepared.
            if (needUpdateVideoFlipSetting) {
                CameraService.updateParameters(null);
            }

            // mFileDescriptor is null here unless an EXTRA_OUTPUT URI was opened.
            CameraService.prepareRecording(mData, mFileDescriptor,
                    mCameraFSM.getFsmData().getSurfaceHolder(),
                    this);
        }

        @Override
        public void onComplete(Long time) {
            sendMessage(IState.EVENTS.RECORDER_PREPARED);
        }

        @Override
        public void onError(Exception e) {
            // DriveStateUnknownException gets the SD-access toast and anything else gets the
            // generic prepare-failure toast. Both report RECORDING_ERROR with VID_START_CAPTURE as
            // the data.
            if (e instanceof DriveStateUnknownException) {
                sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_access_sd_fail);
            } else {
                sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_prepare_failure);
            }

            sendMessage(IState.EVENTS.RECORDING_ERROR, States.VID_START_CAPTURE);
        }

        /**
         * Creates the video's record. Remembering its sequence id here is what lets
         * getCaptureRecord find it later, in this entry and in stop.
         */
        @Override
        protected CaptureRecord getNewCaptureRecord(int seqId) {
            CaptureRecord captureRecord = new CaptureRecordVideo(seqId);
            mCaptureSeqId = captureRecord.mSeqId;
            return captureRecord;
        }
    }

    /**
     * Marks the storage as unmounted. Only StopCaptureOnEntry.onComplete reads this flag and
     * clears it.
     */
    public void setCurrentStorageUnmounted() {
        mCurrentStorageUnmounted = true;
    }

    /**
     * Record for the video itself. It passes true to CaptureRecordDefault where snapshot records
     * pass false, and it takes its trigger and key code from the VID_PREPARE_CAPTURE Bundle.
     */
    private class CaptureRecordVideo extends CaptureRecordDefault {

        public CaptureRecordVideo(int seqId) {
            super(seqId, true, mCameraFSM, VideoCameraActions.this);
        }

        @Override
        protected void onBgCancelCapture() {
            // A background cancel drops the record from the FSM data, so later getCaptureRecord
            // calls throw.
            mCameraFSM.getFsmData().removeCaptureRecord(mSeqId);
        }

        @Override
        protected Event.TriggerType getCaptureTrigger() {
            return VideoCameraActions.this.getCaptureTrigger();
        }

        @Override
        protected int getKeyCode() {
            return VideoCameraActions.this.getKeyCode();
        }

        @Override
        public void populateCaptureRecord() {
            // Needs mVideoFormat, which setupCamcorderProfile sets during precapture setup.
            mMetaData.putString("VIDEO_FORMAT", mVideoFormat.toString());
            super.populateCaptureRecord();
        }
    }

    /**
     * Builds the MediaStore columns from mData, so it must run after mData.build. Title and
     * display name are the last segment of the file path; a path ending in clip.mp4 gives
     * clip.mp4. Latitude and longitude are added only when a GPS location exists.
     */
    protected void setContentValues(long captureTime) {

        final CamcorderProfile profile = mData.getProfile();
        final Location gpsLocation = mData.getGpsLocation();
        final String resolution = profile.videoFrameWidth + RESOLUTION_SEPERATOR +
            profile.videoFrameHeight;
        // This is only an initial capacity. ContentValues grows when the location and the
        // stop-time SIZE and DURATION are added.
        final int numValues = 6;
        mVideoContentValues = new ContentValues(numValues);
        mVideoContentValues.put(MediaStore.MediaColumns.TITLE,
                mData.getFilename().getLastPathSegment());
        mVideoContentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                mData.getFilename().getLastPathSegment());

        mVideoContentValues.put(MediaStore.Video.Media.DATE_TAKEN, captureTime);
        mVideoContentValues.put(MediaStore.MediaColumns.MIME_TYPE,
                ProfileSelector.getMimeType(profile));
        mVideoContentValues.put(MediaStore.MediaColumns.DATA, mData.getFilename().getPath());
        mVideoContentValues.put(MediaStore.Video.Media.RESOLUTION, resolution);
        if (gpsLocation != null) {
            mVideoContentValues.put(MediaStore.Video.Media.LATITUDE,
                    gpsLocation.getLatitude());
            mVideoContentValues.put(MediaStore.Video.Media.LONGITUDE,
                    gpsLocation.getLongitude());
        }

    }

    /**
     * Entry for VID_WAIT_FOR_START_TONE. True state data means the tone is done or was not wanted,
     * so the event goes out at once. Otherwise the event is posted after START_TONE_WAIT_TIMEOUT,
     * unless mPlayerStatusListener sends it first.
     */
    protected class WaitForStartToneOnEntry extends CameraStateOnEntryCallback {

        public WaitForStartToneOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            // Boolean set by PrepareCaptureOnEntry and mPlayerStatusListener. A tone that ended
            // before this state was entered shows up here as true.
            final boolean isTonePlayed = (Boolean) mState.getStateData();
            if (isTonePlayed) {
                sendMessage(IState.EVENTS.RECORDER_START_TONE_FINSIHED);
            } else {
                if (Util.DEBUG) {
                    Log.w(TAG, "Start video recording without ring tone played!"
                            + " Set waiting timeout");
                }
                sendMessageDelayed(IState.EVENTS.RECORDER_START_TONE_FINSIHED, null,
                        START_TONE_WAIT_TIMEOUT);
            }
        }

    }

    protected class WaitForStartToneOnExit extends CameraStateOnExitCallback {

        public WaitForStartToneOnExit(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            removeMessages(IState.EVENTS.RECORDER_START_TONE_FINSIHED);
        }
    }

    /**
     * Entry for VID_START_CAPTURE. It records the sequence id in the state data, takes audio
     * focus, starts the recorder and mutes notifications. onComplete stamps the start time and
     * reports RECORDING_STARTED, and onEventCallback turns the recorder's size or duration limits
     * into RECORDER_STOPPED.
     */
    protected class StartCaptureOnEntry extends CameraStateOnEntryCallback implements
            RecorderCallbackListener, RecorderStatusListener {

        public StartCaptureOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            // Existing state data is kept and extended; a new Bundle is made only when none is
            // set. SEQ_ID is stored before super.performAction runs.
            Bundle stateData = (Bundle) mState.getStateData();
            if (stateData == null) {
                stateData = new Bundle();
            }
            stateData.putInt("SEQ_ID", mCaptureSeqId);
            mState.setStateData(stateData);

            super.performAction();
            requestAudioFocus(true);
            CameraService.startRecording(this, this);
            // Muting happens right after startRecording is called, without waiting for it to
            // complete.
            muteNotifications(true);
        }

        @Override
        public void onComplete(Long time) {
            mRecordingTime.setStartTime(time);
            // The rate is the fixed CAPTURE_RATE, in slow-motion mode as well.
            mRecordingTime.setCaptureRate(CAPTURE_RATE);

            Bundle fsmBundle =
                    mCameraFSM.getFsmData().getBundle(CameraFSM.BundleType.VIDEO);
            fsmBundle.putLong(EXTRA_REC_START_TIME, time);

            // The UI receives a new RecordingTime built from mRecordingTime.
            sendNotify(Notifier.TYPE.VID_CAPTURING_TIME,
                    new RecordingTime(mRecordingTime));
            sendMessage(IState.EVENTS.RECORDING_STARTED);
        }

        @Override
        public void onError(Exception e) {
            sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_start_failure);
            // A failed start reports RECORDING_ERROR with VID_START_CAPTURE, the same as a failed
            // prepare.
            sendMessage(IState.EVENTS.RECORDING_ERROR, States.VID_START_CAPTURE);
        }

        @Override
        public void onEventCallback(int eventId, RecorderStatus status) {
            ShotType videoShotType = VideoCameraActions.this.getShotType();
            // Only the two limit codes are handled; any other recorder status is ignored.
            switch (status.mWhat) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_max_duration);
                    sendMessage(IState.EVENTS.RECORDER_STOPPED);
                    break;
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    long availStorage =
                            CameraApp.getInstance().getSettings().getStorageSetting()
                                    .getAvailableStorage();
                    // Reaching the size limit may mean storage ran out. If hasSufficientSpace
                    // still holds for this shot type, the size-limit toast is shown; otherwise the
                    // storage-full toast is shown.
                    if (Storage.hasSufficientSpace(availStorage, videoShotType)) {
                        sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_video_max_file_size);
                    } else {
                        sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_storage_full);
                    }
                    sendMessage(IState.EVENTS.RECORDER_STOPPED);
                    break;
            }
        }
    }

    /**
     * Entry for VID_STOP_CAPTURE and VID_SAVE_AND_EXIT. It stops the recorder, then in onComplete
     * hands the file to review in service mode, registers it in MediaStore, or deletes it.
     * Afterwards it removes the capture record and sends RECORDING_STOPPED, except on the early
     * returns.
     */
    protected class StopCaptureOnEntry extends CameraStateOnEntryCallback implements
            RecorderCallbackListener {

        private long mStartTime;

        public StopCaptureOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            // The completion KPI starts only outside service mode; StopCaptureOnExit ends it.
            if (Util.KPI && !mServiceMode) {
                CameraKpi cameraKpi = CameraApp.getInstance().getCameraKpi();
                cameraKpi.startKpiRecord(CameraKpi.KPI.VIDEO_COMPLETION);
            }
            super.performAction();
            // Start of the SAVE_TIME measurement that onComplete writes into the record metadata.
            mStartTime = SystemClock.elapsedRealtime();
            CameraService.stopRecording(this);
            VideoCameraActions.muteNotifications(false);
            ShutterToneSetting shutterToneSetting =
                    CameraApp.getInstance().getSettings().getShutterToneSetting();
            // The stop tone needs the setting on and at least one supported value. It is played
            // with no listener, so nothing waits for it.
            boolean playShutterTone =
                    shutterToneSetting.getValue() && shutterToneSetting.getSupportedValues()
                            .size() > 0;
            if (playShutterTone) {
                File ringSoundFile = new File(VIDEO_RECORDING_TONE);
                if (ringSoundFile.exists()) {
                    Uri ringSoundUri = Uri.fromFile(ringSoundFile);
                    CameraService.playTone(ringSoundUri, null, null);
                }
            }
        }

        @Override
        public void onComplete(Long time) {
            CaptureRecord record = null;
            try {
                record = getCaptureRecord();
            } catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
                sendMessage(IState.EVENTS.ERROR, mState);
                return;
            }

            // When prepare left no RecordingTime, the start and end times come from the capture
            // record instead of the recorder.
            if (mRecordingTime == null) {
                mRecordingTime = new RecordingTime();
                mRecordingTime.setStartTime(record.mCaptureTime);
                mRecordingTime.setEndTime(record.getCaptureTimeForRecord());
            } else {
                mRecordingTime.setEndTime(time);
            }

            // Duration from mRecordingTime once the end time is set; it decides below whether the
            // file is kept.
            Long lengthMillis = mRecordingTime.getVideoDuration();
            postVideoAnalysis();

            record.mMetaData.putLong("SAVE_TIME",
                    SystemClock.elapsedRealtime() - mStartTime);
            record.mMetaData.putLong("DURATION", lengthMillis);
            if (!mCurrentStorageUnmounted) {
                if (mServiceMode) {
                    // A zero or negative length in service mode reports RECORDING_ERROR and
                    // returns before the record is removed and before RECORDING_STOPPED is sent.
                    if (lengthMillis <= 0) {
                        sendMessage(IState.EVENTS.RECORDING_ERROR);
                        return;
                    }
                    mVideoContentValues.put(MediaStore.Video.Media.DURATION, lengthMillis);
                    closeFileDescriptor();
                    // Review gets the caller's URI when one was used, otherwise the app's own
                    // file, together with the MIME type set at prepare.
                    States.VID_REVIEW.setStateData(
                            new MediaFileInfo(mExtraOutput == null ? mData.getFilename() :
                                mExtraOutput, mMimeType));
                } else {
                    File file = new File(mData.getFilename().getPath());
                    // A file is kept only if it exists and its length is positive. Then SIZE and
                    // DURATION are added and the MediaStore update runs asynchronously under
                    // mCaptureSeqId. Otherwise the file is deleted on the thread pool.
                    if (file.exists() && lengthMillis > 0) {
                        mVideoContentValues.put(MediaStore.MediaColumns.SIZE, file.length());
                        mVideoContentValues.put(MediaStore.Video.Media.DURATION, lengthMillis);

                        CameraApp.getInstance().getSaveHelper()
                                .updateMediaStoreAsync(mCaptureSeqId, record.mFileLocation,
                                        mVideoContentValues);
                    } else {
                        new removeVideoFileTask(mData.getFilename().getPath()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                }

                logPostCapture(record);
            } else {
                // With storage unmounted nothing is saved or deleted. The flag is cleared for the
                // next recording and ERROR=true is added to the existing state data.
                sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_access_sd_fail);
                mCurrentStorageUnmounted = false;

                Bundle stateData = (Bundle) mState.getStateData();
                if (stateData == null) {
                    stateData = new Bundle();
                }
                stateData.putBoolean(ERROR, true);
                mState.setStateData(stateData);
            }
            // Every path that does not return early reaches this point, so the record and the
            // snapshot count are cleared for the next recording.
            mCameraFSM.getFsmData().removeCaptureRecord(mCaptureSeqId);
            mSnapshotCount = 0;

            sendMessage(IState.EVENTS.RECORDING_STOPPED);
        }

        @Override
        public void onError(Exception e) {
            // A failed stop cleans up like a finished one, but it replaces the state data with a
            // Bundle holding only ERROR=true and deletes the file.
            closeFileDescriptor();

            mCameraFSM.getFsmData().removeCaptureRecord(mCaptureSeqId);

            mSnapshotCount = 0;
            Bundle stateData = new Bundle();
            stateData.putBoolean(ERROR, true);
            mState.setStateData(stateData);

            sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_cant_capture_generic);

            new removeVideoFileTask(mData.getFilename().getPath()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

            // A RuntimeException reports RECORDING_ERROR; checked exceptions report ERROR with
            // this state.
            if (e instanceof RuntimeException) {
                sendMessage(IState.EVENTS.RECORDING_ERROR);
            } else {
                sendMessage(IState.EVENTS.ERROR, mState);
            }
        }

        /**
         * Adds the file's name and duration to this state's data, creating the Bundle if needed.
         * It needs mRecordingTime to hold an end time already, which onComplete sets just before
         * calling it.
         */
        private void postVideoAnalysis() {
            Bundle stateData = (Bundle) mState.getStateData();
            if (stateData == null) {
                stateData = new Bundle();
            }

            stateData.putString("Recent Video File", new File(mData.getFilename()
                    .toString()).getName());
            stateData.putLong("Recent Video File Duration",
                    mRecordingTime.getVideoDuration());

            mState.setStateData(stateData);
        }
    }

    /**
     * Entry for VID_RESUME_CAPTURE. It resumes the recorder, mutes notifications again and records
     * the resume time. A failed resume still sends VIDEO_RESUME_COMPLETE, but without muting or a
     * new time.
     */
    protected class ResumeOnEntry extends CameraStateOnEntryCallback implements
            RecorderCallbackListener {

        public ResumeOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();
            CameraService.pauseRecording(false, this);
        }

        @Override
        public void onComplete(Long time) {
            muteNotifications(true);
            mRecordingTime.setResumeTime(time);
            sendNotify(Notifier.TYPE.VID_CAPTURING_TIME,
                    new RecordingTime(mRecordingTime));
            sendMessage(IState.EVENTS.VIDEO_RESUME_COMPLETE);
        }

        @Override
        public void onError(Exception e) {
            sendMessage(IState.EVENTS.VIDEO_RESUME_COMPLETE);
        }
    }

    /**
     * Entry for VID_SETUP_START. mServiceMode is read here and used later by prepare, stop and
     * review. Without RECORD_AUDIO permission this state sends PERMISSION_REQUIRED instead of
     * advancing. The request code is 4 when the current camera id matches the back camera id, and
     * 5 otherwise.
     */
    protected class SetupStartOnEntry extends AutoAdvanceOnEntry {

        public SetupStartOnEntry(CameraFSM cameraFSM, States state, BaseActions actions) {
            super(cameraFSM, state, actions);
        }

        @Override
        public void performAction() {
            mServiceMode =
                    CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                            .isVideoServiceMode();
            if (!PermissionsManager.getInstance().getPermission(Manifest.permission.RECORD_AUDIO)) {
                Bundle stateData = new Bundle();
                int requestCode =
                        CameraApp.getInstance().getSettings().getCameraIdSetting().getValue() ==
                                CameraApp.getInstance().getBackCameraId() ? 4 : 5;
                stateData.putInt("perm_request_code", requestCode);
                sendMessage(IState.EVENTS.PERMISSION_REQUIRED, stateData);
            } else {
                super.performAction();
            }

        }
    }

    /**
     * Entry for VID_PRECAPTURE_SETUP. It starts the KPI, turns the recording hint on, sets scene
     * mode to auto, then does a first updateParameters. That write's onComplete runs
     * mModeSetupOnEntry, whose onSetupSettings builds the profile and camera parameters and whose
     * onSetupComplete sends PRECAPTURE_SETUP_COMPLETE, possibly after one more update for
     * stabilization. Any error sends ERROR.
     */
    protected class SetParametersOnEntry extends CameraStateOnEntryCallback {

        ModeSetupOnEntry mModeSetupOnEntry;

        CameraListener mParamUpdateListener;

        public SetParametersOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state, false);

            mModeSetupOnEntry = new ModeSetupOnEntry(cameraFSM, state) {
                private CameraListener mUpdateListner = new CameraListener() {
                    @Override
                    public void onComplete(Void result) {
                        sendMessage(IState.EVENTS.PRECAPTURE_SETUP_COMPLETE);
                    }

                    @Override
                    public void onError(Exception e) {
                        sendMessage(IState.EVENTS.ERROR, mState);
                    }
                };

                @Override
                protected void onSetupSettings() {
                    // The profile comes first because setupCameraParameters reads the video
                    // profile setting and mVideoFormat that setupCamcorderProfile writes.
                    setupCamcorderProfile();
                    setupCameraParameters();
                }

                @Override
                protected void onSetupComplete() {
                    if (needToReapplyVstab()) {
                        // The persisted stabilization value differs, so apply the parameters again
                        CameraService.updateParameters(mUpdateListner);
                    } else {
                        sendMessage(IState.EVENTS.PRECAPTURE_SETUP_COMPLETE);
                    }
                }

                @Override
                protected void onSetupError() {
                    sendMessage(IState.EVENTS.ERROR, mState);
                }

                @Override
                public void performAction() {
                    AppSettings settings = CameraApp.getInstance().getSettings();
                    Bundle stateData = (Bundle) States.MODE_SETUP.getStateData();
                    // The previous mode comes from "premode" in the MODE_SETUP Bundle; it is -1
                    // when there is no Bundle or no key.
                    int previousMode = stateData != null ?
                            stateData.getInt("premode", -1) : -1;
                    setModes(settings.getModeSetting().getValue(), previousMode);
                    super.performAction();
                }

                // Compares the current stabilization value with the value after a fresh read of
                // the persisted one; for example, current false and persisted true gives true.
                private boolean needToReapplyVstab() {
                    VideoStabilizationSetting vstabSetting =
                            CameraApp.getInstance().getSettings().getVideoStabilizationSetting();
                    boolean oldVstabSetting = vstabSetting.getValue();
                    vstabSetting.getPersistBehavior().performRead(vstabSetting);
                    return oldVstabSetting != vstabSetting.getValue();
                }
            };

            mParamUpdateListener = new CameraListener() {
                @Override
                public void onComplete(Void result) {
                    mModeSetupOnEntry.performAction();
                }
                @Override
                public void onError(Exception e) {
                    sendMessage(IState.EVENTS.ERROR, mState);
                }
            };
        }

        @Override
        public void performAction() {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.SHOT_TO_SHOT_O);
            super.performAction();
            // Turn the recording hint on for video
            AppSettings settings = CameraApp.getInstance().getSettings();
            settings.getRecordingHintSetting().setValue(true);
            // Set "Scene Mode" to "auto" without running the setting behavior
            settings.getSceneModeSetting().setValueWithoutBehavior("auto");
            // Parameters are written once here, and mParamUpdateListener starts the mode setup
            // only after that write completes.
            CameraService.updateParameters(mParamUpdateListener);
        }
    }

    /**
     * Picks the video format and profile. An EXTRA_VIDEO_QUALITY that the camera has a profile for
     * wins. Otherwise the format comes from the slow-motion or normal size UI setting and a
     * profile is matched to it. The frame size then follows the chosen format, audio is adjusted
     * for high rates, and the results go to mVideoFormat, mProfile and the video profile setting.
     */
    private void setupCamcorderProfile() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        final int cameraId = getCurrentCameraId();
        final int mode = settings.getModeSetting().getValue();

        CamcorderProfile profile = null;
        VideoFormat videoFormat;
        Bundle extras = settings.getCaptureIntentSetting().getExtras();
        if (extras.containsKey(MediaStore.EXTRA_VIDEO_QUALITY)) {
            int quality = extras.getInt(MediaStore.EXTRA_VIDEO_QUALITY);
            // A quality this camera has no profile for is ignored, and the UI size is used
            // instead.
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                profile = CamcorderProfile.get(cameraId, quality);
            }
        }

        if (profile != null) {
            videoFormat = new VideoFormat(profile);
        } else {
            // look for a profile matching our selected video size
            if (ModeSetting.MODE_SLOW_MOTION == mode) {
                videoFormat = (VideoFormat) settings.get(
                        AppSettings.SETTING.SLOW_MOTION_UI_SIZE).getValue();
            } else {
                videoFormat = (VideoFormat) settings.get(AppSettings.SETTING.VIDEO_SIZE_UI)
                        .getValue();
            }
        }

        // Apply the chosen video size
        settings.getVideoSizeSetting().setValue(videoFormat.videoSize);

        if (Util.DEBUG) {
            Log.d(TAG, "using video size: " + videoFormat);
        }

        if (profile == null) {
            profile = ProfileSelector.getMatchingProfile(videoFormat, cameraId);
        }

        // Forces the profile's frame size to the format's size, even when the profile came from
        // EXTRA_VIDEO_QUALITY.
        profile.videoFrameWidth = videoFormat.videoSize.width;
        profile.videoFrameHeight = videoFormat.videoSize.height;

        modifyAudio(profile, videoFormat);

        mVideoFormat = videoFormat;
        mProfile = profile;
        settings.getVideoProfileSetting().setValue(mProfile);

        if (Util.DEBUG) {
            Log.d(TAG, "using profile: " + ProfileSelector.convertProfileToString(mProfile));
        }
    }

    /**
     * For capture rates of 100 and above, such as 120, sets audio channels to 0 and the sample
     * rate to 24000. Lower rates, such as 60, leave the profile unchanged.
     */
    private void modifyAudio(CamcorderProfile profile, VideoFormat videoFormat) {

        if (videoFormat.videoCaptureRate >= 100) {
            profile.audioChannels = 0;
            profile.audioSampleRate = 24000;
        }
    }

    /**
     * Configures the camera for the profile stored by setupCamcorderProfile: preview size and fps
     * range, HFR or HSR from the capture rate, video focus mode, persisted stabilization, TNR and
     * HDR.
     */
    protected void setupCameraParameters() {
        AppSettings settings = CameraApp.getInstance().getSettings();

        // Set preview size to needed aspect ratio
        CamcorderProfile videoProfile =
                settings.getVideoProfileSetting().getValue();
        final VideoFormat videoFormat = new VideoFormat(videoProfile);

        // Remove unsupported previewSizes and select the best preview size for the video size
        final PreviewSize finalVideoSize = videoFormat.videoSize;
        // Keeps only preview sizes whose getSize() does not exceed the video size's, then picks
        // the best fit for the surface at the video's aspect ratio.
        Collection<PreviewSize> filteredPreviewSizes =
                PredicateFilter.filter(
                        settings.getPreviewSizeSetting()
                                .getSupportedValues(),
                        new PredicateFilter.Predicate<PreviewSize>() {
                            @Override
                            public boolean apply(PreviewSize previewSize) {
                                return previewSize.getSize() <= finalVideoSize.getSize();
                            }
                        });

        ArrayList<PreviewSize> suppurtedSize = new ArrayList<PreviewSize>(filteredPreviewSizes);
        PreviewSize pSize = InitActions.getOptimalPreviewSize(
                settings.getSurfaceSizeSetting().getValue(), suppurtedSize,
                videoFormat.videoSize.getAspectRatio());
        settings.getPreviewSizeSetting().setValueWithoutBehavior(pSize);

        // configure preview fps
        int fps = videoProfile.videoFrameRate;
        if (Util.VERBOSE) {
            Log.v(TAG, "max fps: " + fps);
        }
        // Camera fps ranges are in thousandths of a frame per second, so 30 fps becomes 30000.
        int[] fpsrange = getFPSRange(fps * 1000);
        settings.getPreviewFpsRangeSetting().setValue(fpsrange);

        // configure HFR
        VideoHfrSetting videoHfr = settings.getVideoHfrSetting();
        int videoCaptureRate = mVideoFormat.videoCaptureRate;
        // HFR is used for rates of 100 and above that it allows; for example, 120 gives "120".
        // Otherwise HFR is set to "off" if that value is offered.
        if (videoCaptureRate >= 100
                && videoHfr.getAllowedSupportedValues().contains(
                        Integer.toString(videoCaptureRate))) {
            videoHfr.setValue(Integer.toString(videoCaptureRate));
        } else {
            if (videoHfr.getSupportedValues().contains("off")) {
                videoHfr.setValue("off");

            }
        }

        // configure HSR
        VideoHsrSetting videoHsr = settings.getVideoHsrSetting();
        // HSR covers rates from 60 to 99, so 60 gives "60", while 30 or 120 set it to "off" if
        // offered. This code therefore never enables HFR and HSR together.
        if (videoCaptureRate >= 60 && videoCaptureRate < 100
                && videoHsr.getAllowedSupportedValues().contains(
                        Integer.toString(videoCaptureRate))) {
            videoHsr.setValue(Integer.toString(videoCaptureRate));
        } else {
            if (videoHsr.getSupportedValues().contains("off")) {
                videoHsr.setValue("off");
            }
        }
        FocusModeSetting focusModeSetting = settings.getFocusModeSetting();
        if (focusModeSetting.getSupportedValues().contains("continuous-video")) {
            focusModeSetting.setValueWithoutBehavior("continuous-video");
        }

        ISetting videoStabilizationSetting =
                settings.getVideoStabilizationSetting();
        // Reloads stabilization from its persisted value, which unsetVideoParameters forces to
        // false after recording.
        videoStabilizationSetting.getPersistBehavior().performRead(
                videoStabilizationSetting);

        // if tnr is supported, enable it for video recording
        QcVideoTnrSetting tnrSetting = settings.getQcVideoTnrSetting();
        // TNR is turned on when its on value is supported; unsetVideoParameters turns it off
        // again.
        if (tnrSetting.getSupportedValues().contains(tnrSetting.getOnValue())) {
            tnrSetting.setValue(tnrSetting.getOnValue());
        }

        // configure HDR
        CameraApp.getInstance().getSettings().getHdrSetting().updateFromDependencies();
    }

    private int getCurrentCameraId() {
        return CameraApp.getInstance().getSettings().getCameraIdSetting().getValue();
    }

    /**
     * Reverts the preview fps range if the Bundle holds it under the setting key's enum name. The
     * key is removed, so a second call on the same Bundle returns false. Returns true only when it
     * changed something; a null or empty Bundle gives false.
     */
    protected boolean restoreParameters(Bundle bundle) {

        boolean revertPersistent = false;

        if (bundle == null || bundle.isEmpty()) {
            return revertPersistent;
        }

        PreviewFpsRangeSetting previewFpsRange =
                CameraApp.getInstance().getSettings().getPreviewFpsRangeSetting();
        String setting = previewFpsRange.getKey().name();
        if (bundle.containsKey(setting)) {
            revertPersistent = true;
            previewFpsRange.setValueWithoutBehavior(bundle.getIntArray(setting));
            bundle.remove(setting);
        }

        return revertPersistent;
    }

    /**
     * Requests transient focus on the music stream, or abandons it, with a null listener; the
     * status is only logged. StartCaptureOnEntry requests focus and StopCaptureOnExit abandons it.
     */
    protected static void requestAudioFocus(boolean request) {
        AudioManager audioManager = (AudioManager) CameraApp.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        int status = request
                ? audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                : audioManager.abandonAudioFocus(null);
        if (Util.DEBUG) {
            Log.d(TAG, (request ? "request" : "abandon") + " AudioFocus status is " + status);
        }
    }

    /**
     * Silences interruptions for recording and restores them afterwards. On P and later it swaps
     * the DND filter and notification policy, saving the old ones in settings; earlier releases
     * save and silence the zen or ringer mode. A restore only touches values that differ from the
     * setting default. Start and resume call this with true; pause setup and stop call it with
     * false.
     */
    protected static void muteNotifications(boolean mute) {
        String tag = VideoCameraActions.class.getSimpleName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NotificationManager notificationManager = (NotificationManager) CameraApp
                    .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            // nothing to do without notification policy access
            if (notificationManager == null ||
                    !notificationManager.isNotificationPolicyAccessGranted()) {
                return;
            }
            ISetting dndSetting =
                    CameraApp.getInstance().getSettings().getInterruptionFilterSetting();
            ISetting notificationPolicySetting =
                    CameraApp.getInstance().getSettings().getNotificationPolicySetting();
            if (mute) {
                int currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                // save settings only if it's not DND set
                if (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
                        || currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                        || currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    // Returns with nothing saved or registered. After a first mute has set NONE, a
                    // repeated mute also stops here, so the saved values are not overwritten.
                    return;
                }
                // Saves the filter and the policy in settings so the later unmute can put them
                // back.
                dndSetting.setValue(VideoCameraActions.getMatchingDNDSetting(
                        currentInterruptionFilter));
                notificationPolicySetting.setValue(
                        notificationManager.getNotificationPolicy());
                notificationManager
                        .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                // A policy built from zeros replaces the user's policy while recording.
                notificationManager.setNotificationPolicy(
                        new NotificationManager.Policy(0, 0, 0, 0));
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NotificationManager.
                        ACTION_INTERRUPTION_FILTER_CHANGED);
                // The receiver watches for DND changes during recording. The static flag tracks
                // registration so that unmute unregisters only once.
                CameraApp.getInstance().registerReceiver(sInterruptionFilterChangeReceiver,
                        intentFilter);
                mIsInterruptionReceiverRegistered = true;
            } else {
                if (mIsInterruptionReceiverRegistered) {
                    CameraApp.getInstance().unregisterReceiver(sInterruptionFilterChangeReceiver);
                    mIsInterruptionReceiverRegistered = false;
                }
                // Nothing is restored when the saved filter equals the setting default, as it does
                // after a restore or after the receiver discards the saved value.
                if (!((Integer) dndSetting.getValue()).equals(dndSetting.getDefaultValue())) {
                    notificationManager
                            .setInterruptionFilter(VideoCameraActions.getMatchingDNDMode((Integer)
                                    dndSetting.getValue()));
                    dndSetting.setValue(dndSetting.getDefaultValue());
                }
                // The policy follows the same rule and may also be null.
                if (notificationPolicySetting.getValue() != null && !notificationPolicySetting
                        .getValue().equals(notificationPolicySetting.getDefaultValue())) {
                    notificationManager.setNotificationPolicy(
                            (NotificationManager.Policy) notificationPolicySetting.getValue());
                    notificationPolicySetting.setValue(notificationPolicySetting.getDefaultValue());
                }
            }
        } else {
            ISetting ringtoneModeSetting =
                    CameraApp.getInstance().getSettings().getRingerModeSetting();
            Context context = CameraApp.getInstance();
            if (mute) {
                // store zen mode or ringer mode first.
                Intent intent = new Intent(ACTION_RINGER_CHANGE);
                intent.putExtra(EXTRA_SENDER, context.getPackageName());
                context.sendBroadcast(intent);

                // Devices with zen mode save it and switch to no interruptions. Other devices save
                // the ringer mode and set it to silent; a SecurityException there is only logged.
                if (RingerModeSetting.ZEN_MODE_AVAILABLE) {
                    ringtoneModeSetting.setValue(SettingsGlobal.getZenMode(context));
                    if (Util.DEBUG) {
                        Log.d(tag, "Setting zen_mode ON");
                    }
                    SettingsGlobal.setZenModeNoInterruptions(context, tag);
                } else {
                    AudioManager audiomanager = (AudioManager) CameraApp.getInstance()
                            .getSystemService(Context.AUDIO_SERVICE);
                    ringtoneModeSetting.setValue(audiomanager.getRingerMode());
                    if (Util.DEBUG) {
                        Log.d(tag, "Setting RingerMode to Silent");
                    }
                    try {
                        audiomanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } catch (SecurityException secException) {
                        if (Util.DEBUG) {
                            Log.w(tag, "can't set ringer ", secException);
                        }
                    }
                }
            } else {
                // Restores only a value that differs from the default, then resets the setting so
                // that a second unmute does nothing.
                if (!((Integer) ringtoneModeSetting.getValue()).equals(ringtoneModeSetting
                        .getDefaultValue())) {
                    if (RingerModeSetting.ZEN_MODE_AVAILABLE) {
                        if (Util.DEBUG) {
                            Log.d(tag, "Setting zen_mode OFF");
                        }
                        SettingsGlobal.setZenMode(context,
                                (Integer) ringtoneModeSetting.getValue(), tag);
                    } else {
                        if (Util.DEBUG) {
                            Log.d(tag, "Restoring RingerMode");
                        }
                        try {
                            AudioManager audiomanager = (AudioManager) CameraApp.getInstance()
                                    .getSystemService(Context.AUDIO_SERVICE);
                            audiomanager.setRingerMode((Integer) ringtoneModeSetting.getValue());
                        } catch (SecurityException secException) {
                            if (Util.DEBUG) {
                                Log.w(tag, "can't set ringer ", secException);
                            }
                        }
                    }
                    ringtoneModeSetting.setValue(ringtoneModeSetting.getDefaultValue());
                }
            }
        }
    }

    /**
     * Does nothing when no descriptor is open. A close failure is only logged, and the field is
     * cleared either way, so a later call does nothing.
     */
    private void closeFileDescriptor() {
        if (mFileDescriptor == null) {
            return;
        }

        try {
            mFileDescriptor.close();
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.e(TAG, "Fail to close fd", e);
            }
        }
        mFileDescriptor = null;
    }

    /**
     * The snapshot count is added before logging so analytics sees it together with the video's
     * data.
     */
    private void logPostCapture(CaptureRecord record) {
        record.mMetaData.putInt("SNAPSHOT_COUNT", mSnapshotCount);
        CameraApp.getInstance().getAnalytics().logPostCapture(
                new CapturedVideoData(record, mData, mRecordingTime));
    }

    /**
     * Entry for VID_POSTCAPTURE_CLEANUP. It uses the same previous-mode lookup as precapture
     * setup, then onSetupSettings reverts the video parameters; an InitException from that sends
     * ERROR.
     */
    protected class ClearParametersOnEntry extends ModeSetupOnEntry {

        public ClearParametersOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            int previousMode = -1;
            AppSettings settings = CameraApp.getInstance().getSettings();
            Bundle stateData = (Bundle)States.MODE_SETUP.getStateData();
            if (stateData != null) {
                previousMode = stateData.getInt("premode", -1);
            }
            setModes(settings.getModeSetting().getValue(), previousMode);
            super.performAction();
        }

        @Override
        protected void onSetupSettings() {
            try {
                unsetVideoParameters();
            } catch (InitException e) {
                sendMessage(IState.EVENTS.ERROR, mState);
            }

        }

        @Override
        protected void onSetupComplete() {
            sendMessage(IState.EVENTS.POSTCAPTURE_CLEANUP_COMPLETE);
        }

        @Override
        protected void onSetupError() {
            sendMessage(IState.EVENTS.ERROR, mState);
        }

    }

    /**
     * Reverts recording-only settings. It reloads the persisted picture size, turns HFR, HSR, flip
     * and TNR off where offered, runs InitActions' post-read init and forces stabilization off. It
     * then saves and clears the focus and metering areas and turns the recording hint off.
     */
    private void unsetVideoParameters() throws InitException {
        AppSettings settings = CameraApp.getInstance().getSettings();

        PictureSizeSetting pictureSizeSetting =
                settings.getPictureSizeSetting();
        pictureSizeSetting.getPersistBehavior().performRead(pictureSizeSetting);

        VideoHfrSetting videoHfrSetting = settings.getVideoHfrSetting();
        if (videoHfrSetting.getSupportedValues().contains("off")) {
            videoHfrSetting.setValue("off");
        }
        VideoHsrSetting videoHsrSetting = settings.getVideoHsrSetting();
        if (videoHsrSetting.getSupportedValues().contains("off")) {
            videoHsrSetting.setValue("off");
        }

        // postReadPersistedSettingsInit comes from the InitActions registered with the same FSM.
        InitActions initActions = (InitActions) mCameraFSM.getActions(InitActions.class);
        initActions.postReadPersistedSettingsInit();

        ISetting videoStabilizationSetting =
                settings.getVideoStabilizationSetting();
        // Stabilization is forced off without running its behavior; setupCameraParameters reloads
        // the persisted value for the next recording.
        videoStabilizationSetting.setValueWithoutBehavior(false);

        final VideoFlipSetting videoFlipSetting = settings.getVideoFlipSetting();
        if (videoFlipSetting.supports("off")) {
            videoFlipSetting.setValue("off");
        }

        // Reset to the original persisted state
        QcVideoTnrSetting tnrSetting = settings.getQcVideoTnrSetting();
        if (tnrSetting.getSupportedValues().contains(tnrSetting.getOffValue())) {
            tnrSetting.setValue(tnrSetting.getOffValue());
        }

        // The focus and metering areas are cleared after recording and restored later.
        mStoredFocusAreas = getFocusAreasSetting().getValue();
        mStoredMeteringAreas = getMeteringAreasSetting().getValue();
        // The areas are saved before they are cleared. Reversing the order would store nulls and
        // leave RestoreRoiOnEntry nothing to put back.
        getFocusAreasSetting().setAreaFromTouch(null);
        getMeteringAreasSetting().setAreaFromTouch(null);
        Bundle stateData = new Bundle(1);
        // SETROI is true when at least one of the two lists was saved.
        stateData.putBoolean(SETROI,
                mStoredFocusAreas != null || mStoredMeteringAreas != null);
        States.VID_POST_START_PREVIEW.setStateData(stateData);

        AppSettings appSetting = CameraApp.getInstance().getSettings();
        // Turn the recording hint off after recording
        appSetting.getRecordingHintSetting().setValue(false);
    }

    /**
     * Deletes a recording file off the main thread; a failed delete is only logged.
     */
    private static class removeVideoFileTask extends AsyncTask<Void, Void, Void> {
        private final String mFile;

        private removeVideoFileTask(final String file) {
            mFile = file;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = new File(mFile);
            if (Util.DEBUG) {
                Log.d(TAG, "deleting file: " + mFile);
            }
            if (!file.delete()) {
                Log.w(TAG, "Failed deleting: " + mFile);
            }
            return null;
        }
    }

    /**
     * Chooses a supported preview fps range for a target given in thousandths. The order of
     * preference is: the narrowest non-fixed range whose max equals the target, then a fixed range
     * at the target, then a range that contains the target, else the current value. For example,
     * target 30000 with [15000,30000], [30000,30000] and [7500,30000] gives [15000,30000].
     */
    private int[] getFPSRange(int fps) {
        int[] targetFpsRange = null;
        AppSettings settings = CameraApp.getInstance().getSettings();
        PreviewFpsRangeSetting previewFpsRangeSetting =
                settings.getPreviewFpsRangeSetting();
        List<int[]> range = previewFpsRangeSetting.getSupportedValues();
        int[] def = previewFpsRangeSetting.getValue();
        if (Util.VERBOSE) {
            for (int[] item : range) {
                Log.v(TAG, "supported fps range: " + Arrays.toString(item));
            }
        }
        int fixedFramerate = NOT_SET;
        int curMinWidth = Integer.MAX_VALUE;
        int minRange = NOT_SET;
        int diffRangeWidth = Integer.MAX_VALUE;
        int nearst = NOT_SET;

        // Each range is checked as [min, max]. For example, with target 24000 and only
        // [15000,30000] supported, no range ends at 24000, but this one contains it, so it becomes
        // the containing candidate.
        for (int i = 0; i < range.size(); i++) {
            int[] temp = range.get(i);
            int width = temp[1] - temp[0];
            if (temp[1] == fps) {
                if (width == 0) {
                    fixedFramerate = i;
                } else if (width < curMinWidth) {
                    curMinWidth = width;
                    minRange = i;
                }
            } else if (fps <= temp[1] && fps >= temp[0]
                    && temp[1] - fps < diffRangeWidth) {
                diffRangeWidth = width;
                nearst = i;
            }
        }
        if (minRange != NOT_SET) {
            targetFpsRange = range.get(minRange);
        } else if (fixedFramerate != NOT_SET) {
            targetFpsRange = range.get(fixedFramerate);
        } else if (nearst != NOT_SET) {
            targetFpsRange = range.get(nearst);
        } else {
            // When nothing matches, the range currently set is kept.
            targetFpsRange = def;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "fixed rate " + (fixedFramerate == NOT_SET ? null :
                Arrays.toString(range.get(fixedFramerate))));
            Log.v(TAG, "min range for rate " + (minRange == NOT_SET ? null :
                Arrays.toString(range.get(minRange))));
            Log.v(TAG, "min range containing rate " + (nearst == NOT_SET ? null :
                Arrays.toString(range.get(nearst))));
            Log.v(TAG, "selecting fps range: " + Arrays.toString(targetFpsRange));
        }
        return targetFpsRange;
    }

    /**
     * Reacts to the start tone played by PrepareCaptureOnEntry; completion and error both count as
     * finished. Setting the state data as well as sending the event covers a tone that ends before
     * VID_WAIT_FOR_START_TONE is entered: that state's entry then sees true and sends the event
     * itself.
     */
    private MediaPlayerStatusListener mPlayerStatusListener = new MediaPlayerStatusListener() {
        @Override
        public void onStatusCallback(PlayerStatus status) {
            if (PlayerStatus.TYPE.COMPLETION == status.mType
                    || PlayerStatus.TYPE.ERROR == status.mType) {
                // even if the error occurred, the start video recording should continue
                States.VID_WAIT_FOR_START_TONE.setStateData(true);
                sendMessage(IState.EVENTS.RECORDER_START_TONE_FINSIHED);
            }
        }
    };

    /**
     * Entry for VID_SNAPSHOT and VID_PAUSED_SNAPSHOT. It creates a record for one still, registers
     * it with the FSM data and counts it, then lets CaptureOnEntry take the picture. Fast capture
     * is reported off and isSetParamsNeeded answers true.
     */
    protected class SnapshotOnEntry extends CaptureOnEntry {

        private CaptureRecord mCaptureRecord;

        public SnapshotOnEntry(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state, VideoCameraActions.this);
        }

        @Override
        protected boolean isFastCaptureEnabled() {
            return false;
        }

        @Override
        protected CaptureRecord getCaptureRecord() {
            return mCaptureRecord;
        }

        @Override
        public void performAction() {
            // Every snapshot record uses sequence id 1, and the JPEG callback removes the record
            // by that id.
            mCaptureRecord = getNewCaptureRecord(1);
            mCaptureRecord.populateCaptureRecord();

            mCameraFSM.getFsmData().addCaptureRecord(mCaptureRecord);
            mSnapshotCount++;
            super.performAction();
        }

        protected CaptureRecord getNewCaptureRecord(int seqId) {
            // Snapshot record: it passes false where the video record passes true, and it reports
            // VIDEO_SNAPSHOT as its shot type.
            return new CaptureRecordDefault(seqId, false, mCameraFSM, VideoCameraActions.this) {

                @Override
                protected ShotType getShotType() {
                    return ShotType.VIDEO_SNAPSHOT;
                }

                @Override
                protected void onJpegCallback(ByteBuffer jpegData) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "JPEG callback data: " + jpegData);
                        Log.d(TAG, toString());
                    }

                    // The record is removed before saving. If it is already gone, the callback
                    // reports ERROR and skips both the save and JPEG_COMPLETE.
                    try {
                        mCameraFsm.getFsmData().removeCaptureRecord(mSeqId);
                    } catch (NoSuchElementException e) {
                        Log.w(TAG, "Received JPEG capture without capture record in queue!");
                        mActions.sendMessage(IState.EVENTS.ERROR);
                        return;
                    }
                    // HDR on selects the VIDEO_HDR snap type for the saved image; otherwise the
                    // type is UNKNOWN.
                    boolean appendHdrExt = "on".equals(CameraApp.getInstance()
                            .getSettings().getHdrSetting().getValue());
                    // A buffer whose array has one byte or fewer counts as empty and is not saved,
                    // but JPEG_COMPLETE is still sent.
                    if (jpegData.array().length > 1) {
                        mAnalyticsLog = true;
                        // save the snapshot
                        CapturedImageMediaData mediaDataItem = new CapturedImageMediaData(jpegData, this, null,
                                appendHdrExt ? BgProcessCallbackListener.SnapType.VIDEO_HDR
                                        : BgProcessCallbackListener.SnapType.UNKNOWN,
                                false,
                                false);
                        CameraApp.getInstance().getSaveHelper()
                                .saveImage(mediaDataItem, true);
                    } else {
                        Log.w(TAG, "Capture JPEG is empty!");
                    }

                    mActions.sendMessage(IState.EVENTS.JPEG_COMPLETE);
                }
            };
        }

        @Override
        public boolean isSetParamsNeeded() {
            return true;
        }
    }

    /**
     * Maps a saved filter value back to a NotificationManager filter for restoring. The five known
     * constants map to themselves, and anything else maps to INTERRUPTION_FILTER_UNKNOWN.
     */
    private static int getMatchingDNDMode(int selectedDNDSetting) {
        int dndSelectedMode;
        switch (selectedDNDSetting) {
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                dndSelectedMode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                dndSelectedMode = NotificationManager.INTERRUPTION_FILTER_ALL;
                break;
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                dndSelectedMode = NotificationManager.INTERRUPTION_FILTER_NONE;
                break;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                dndSelectedMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                break;
            case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
            default:
                dndSelectedMode = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                break;
        }
        return dndSelectedMode;
    }

    /**
     * Maps the current filter to the value saved in settings. Known constants map to themselves,
     * so INTERRUPTION_FILTER_ALL stays ALL, and anything else maps to -1.
     */
    private static int getMatchingDNDSetting(int mode) {
        int dndMode;
        switch (mode) {
            case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                dndMode = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                dndMode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                break;
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                dndMode = NotificationManager.INTERRUPTION_FILTER_ALL;
                break;
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                dndMode = NotificationManager.INTERRUPTION_FILTER_NONE;
                break;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                dndMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                break;
            default:
                dndMode = -1;// Indicates an uninitialized value
        }
        return dndMode;
    }

    /**
     * Static, so all instances share it. It is set when muteNotifications registers the receiver
     * and cleared when unmute unregisters it.
     */
    private static boolean mIsInterruptionReceiverRegistered = false;
    /**
     * While muted, a DND change to anything other than NONE resets the saved filter and policy
     * settings to their defaults. Since unmute only restores values that differ from the default,
     * the user's new DND choice then stays in place.
     */
    private static final BroadcastReceiver sInterruptionFilterChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    NotificationManager notificationManager =
                            (NotificationManager) CameraApp.getInstance()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        if (Objects.equals(intent.getAction(),
                                NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)) {
                            int newDNDMode = notificationManager.getCurrentInterruptionFilter();
                            // DND was changed away from our setting while recording, so drop
                            // the saved state instead of restoring it later
                            if (newDNDMode != NotificationManager.INTERRUPTION_FILTER_NONE) {
                                InterruptionFilterSetting interruptionFilterSetting =
                                        CameraApp.getInstance().getSettings()
                                                .getInterruptionFilterSetting();
                                interruptionFilterSetting.setValue(interruptionFilterSetting.getDefaultValue());
                                NotificationPolicySetting notificationPolicySetting =
                                        CameraApp.getInstance().getSettings()
                                                .getNotificationPolicySetting();
                                notificationPolicySetting.setValue(notificationPolicySetting.getDefaultValue());
                                if (Util.DEBUG) {
                                    Log.d(TAG, "DND interruption filter changed to:"
                                            + notificationManager.getCurrentInterruptionFilter());
                                }
                            }
                        }
                    }
                }
            };

}
