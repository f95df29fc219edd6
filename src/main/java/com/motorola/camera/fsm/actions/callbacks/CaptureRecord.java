/*
 * Holds the state of one capture request: a process-wide sequence id, session, shot type, camera,
 * file and storage URIs, GPS location, orientation, a metadata Bundle and a settings snapshot.
 * populateCaptureRecord fills most of this from AppSettings and from abstract getters that the
 * subclass supplies. populateExtendedInfo adds analytics data only when the record was built with
 * saveStats. markCaptureStart sets the time base for callback durations. Callbacks enter through
 * package-private handle* methods, which may store a timing and then call protected on* hooks that
 * do nothing unless overridden.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.graphics.PointF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.saving.ViewPoint;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.mods.ModSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class will record the important data points for a capture request.
 */
public abstract class CaptureRecord {
    protected final String TAG = getClass().getSimpleName();

    // logging keys
    public static final String CAF_SUPPORTED = "CAF_SUPPORTED";
    public static final String FOCUS_AREAS_SUPPORTED = "FOCUS_AREAS_SUPPORTED";
    public static final String ZOOM_RATIOS = "ZOOM_RATIOS";
    public static final String TOUCH_LOCATION = "TOUCH_LOCATION";
    public static final String KEY_CODE = "KEY_CODE";
    public static final String TIMER_CHECKIN = "TIMER_CHECKIN";
    public static final String CAPTURE_TRIGGER = "CAPTURE_TRIGGER";
    public static final String FOCUS_TIME = "FOCUS_TIME";
    public static final String FOCUS_SUCCESS = "FOCUS_SUCCESS";
    public static final String ROI_TOUCH_RECT = "ROI_TOUCH_RECT";
    public static final String PRESS_DURATION = "PRESS_DURATION";
    public static final String DURATION = "DURATION";
    public static final String MULTI_SHOT_COUNT = "MULTI_SHOT_COUNT";
    public static final String SNAPSHOT_COUNT = "SNAPSHOT_COUNT";
    public static final String PANO_FAILURE = "PANO_FAILURE";
    public static final String PANO_CANCELED = "PANO_CANCELED";
    public static final String PANO_IMAGE_WIDTH = "PANO_IMAGE_WIDTH";
    public static final String PANO_IMAGE_HEIGHT = "PANO_IMAGE_HEIGHT";
    public static final String JS_VIDEO = "JS_VIDEO";
    public static final String JS_BEST_SHOT = "JS_BEST_SHOT";
    public static final String PHOTO_SOLID_TIME = "PHOTO_SOLID_TIME";
    public static final String JPEG_CB_TIME = "JPEG_CB_TIME";
    public static final String SHUTTER_CB_TIME = "SHUTTER_CB_TIME";
    public static final String SAVE_TIME = "SAVE_TIME";
    public static final String VIDEO_FORMAT = "VIDEO_FORMAT";

    public final int mSessionId;
    public int mSeqId;
    /**
     * Shared by every record in the process, including EMPTY, which takes an id when the class
     * initialises.
     */
    private static int mSequence;

    // data for generating the media info
    public long mCaptureTime;
    public ShotType mShotType;
    public int mCameraId;
    public boolean mExitBeforeDone;

    // whether the extended info should be recorded
    public final boolean mRecordExtendedInfo;

    // time tracker
    public long mElapsedIntervalStart;

    // logging events data
    public boolean mAnalyticsLog;
    public Uri mFileLocation;
    public Uri mStorageLocation;
    public Location mGpsLocation;
    public int mOrientation;
    public boolean mUltraWide;
    public boolean mUltraWideFront;
    /**
     * Starts as an immutable empty map and is replaced by populateExtendedInfo or the copy
     * constructor.
     */
    public Map<AppSettings.SETTING, String> mSettingValues = Collections.emptyMap();

    // Comprehensive MetaData Record
    public Bundle mMetaData = new Bundle();

    //stitch
    public ViewPoint mViewPoint;

    /**
     * Increments first, so the first id is 1; if the counter wraps round to 0, for example from
     * -1, it is bumped again, so 0 is never returned.
     */
    private static int getSequenceId() {
        mSequence++;
        if (mSequence == 0) {
            mSequence++;
        }
        return mSequence;
    }

    /**
     * Every new record uses a fresh id; saveStats only decides whether populateExtendedInfo stores
     * anything.
     */
    public CaptureRecord(int sessionId, boolean saveStats) {
        mSeqId = getSequenceId();
        mSessionId = sessionId;
        mRecordExtendedInfo = saveStats;
    }

    /**
     * Keeps the same sequence id, so both records refer to the same capture. rec.mFileLocation
     * must be non-null because it is re-parsed from its string. mGpsLocation and mSettingValues go
     * into new objects, while fields not assigned here, such as mUltraWide, mViewPoint and
     * mElapsedIntervalStart, keep their defaults.
     */
    public CaptureRecord(CaptureRecord rec) {
        mSeqId = rec.mSeqId;
        mSessionId = rec.mSessionId;
        mCaptureTime = rec.mCaptureTime;
        mStorageLocation = rec.mStorageLocation;
        mFileLocation = Uri.parse(rec.mFileLocation.toString());
        mGpsLocation = (rec.mGpsLocation != null) ? new Location(rec.mGpsLocation) : null;
        mOrientation = rec.mOrientation;
        mShotType = rec.mShotType;
        mCameraId = rec.mCameraId;
        mRecordExtendedInfo = rec.mRecordExtendedInfo;
        mExitBeforeDone = rec.mExitBeforeDone;
        mSettingValues = new HashMap<>();
        mSettingValues.putAll(rec.mSettingValues);
        mMetaData.putAll(rec.mMetaData);
    }

    @Override
    public String toString() {
        return "CaptureRecord:mSeqId:" + mSeqId + ", mCameraId=" + mCameraId + ", mShotType=" + mShotType
                + ", mCaptureTime=" + mCaptureTime + ", mFileLocation=" + mFileLocation + ", mGpsLocation="
                + mGpsLocation + ", mOrientation=" + mOrientation + ", mExitBeforeDone=" + mExitBeforeDone
                + ", mMetaData=" + mMetaData + ", mSettingValues=" + mSettingValues.size();
    }

    /**
     * This default reads wall-clock time at the call; populateCaptureRecord uses that one value
     * for both the file name and the location time.
     */
    public long getCaptureTimeForRecord() {
        // default implementation is what is the value for the record when it starts
        return System.currentTimeMillis();
    }

    protected abstract ShotType getCaptureType();

    protected abstract Uri getStoragePath();

    protected abstract int getOrientation();

    protected abstract Location getGpsLocation();

    public void populateCaptureRecord() {
        final AppSettings settings = CameraApp.getInstance().getSettings();

        // Order matters: mShotType and mCaptureTime must be set before the file name is built from
        // them, and the location setting gets the capture time before getGpsLocation runs.
        mShotType = getCaptureType();
        mCameraId = settings.getCameraIdSetting().getValue();

        mCaptureTime = getCaptureTimeForRecord();
        mStorageLocation = getStoragePath();
        mFileLocation = Storage.createFileName(mShotType.getStorageType(), mStorageLocation, mCaptureTime);

        mUltraWide = ModSettings.is360()
                       && settings.getModeSetting().isUltraWideMode();
        // Compares the ultra-wide facing setting with the front-facing constant, whether or not
        // ultra-wide mode is on.
        mUltraWideFront = settings.getUltraWideFacingSetting().getValue() == Camera.CameraInfo.CAMERA_FACING_FRONT;

        // Refresh location setting.
        settings.getLocationSetting().setLocationTime(mCaptureTime);
        mGpsLocation = getGpsLocation();

        mOrientation = getOrientation();
        // The computed orientation is also written back into the rotation setting.
        settings.getRotationSetting().setValue(mOrientation);
    }

    /**
     * Rebuilds only the storage and file URIs from the existing shot type and capture time, so
     * populateCaptureRecord must run first or mShotType is null.
     */
    public void setPathLocation() {
        mStorageLocation = getStoragePath();
        mFileLocation = Storage.createFileName(mShotType.getStorageType(), mStorageLocation, mCaptureTime);
    }

    public void populateExtendedInfo() {
        if (mRecordExtendedInfo) {
            AppSettings settings = CameraApp.getInstance().getSettings();
            // request the camera capabilities
            mMetaData.putBoolean(FOCUS_AREAS_SUPPORTED, settings.getFocusAreasSetting().getMaxFocusAreas() > 0);
            // CAF is marked supported only when continuous-picture focus is among the focus mode's
            // supported values.
            mMetaData.putBoolean(CAF_SUPPORTED, settings.getFocusModeSetting().getSupportedValues().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));

            // gather the presets
            mMetaData.putParcelable(TOUCH_LOCATION, getTouchLocation());
            mMetaData.putLong(PRESS_DURATION, getTouchDuration());
            mMetaData.putParcelable(ROI_TOUCH_RECT, settings.getMeteringAreasSetting().getTouchRect());
            // The getters used here return neutral defaults (an empty point, 0 and a null trigger)
            // unless a subclass overrides them.
            mMetaData.putSerializable(CAPTURE_TRIGGER, getCaptureTrigger());
            mMetaData.putInt(KEY_CODE, getKeyCode());
            mMetaData.putInt(TIMER_CHECKIN, getCaptureTimerCheckin());

            // get the allowed zoom ratios
            mMetaData.putIntegerArrayList(ZOOM_RATIOS, (ArrayList<Integer>) settings.getZoomSetting().getZoomRatios());

            //populate settings
            mSettingValues = settings.pullSettingsForCheck();
        }
    }

    protected PointF getTouchLocation() {
        return new PointF();
    }

    protected long getTouchDuration() {
        return 0;
    }

    protected Event.TriggerType getCaptureTrigger() {
        return null;
    }

    protected int getKeyCode() {
        return 0;
    }

    protected int getCaptureTimerCheckin() {
        return 0;
    }

    /**
     * Uses elapsed realtime, so wall-clock changes do not skew the durations measured from this
     * mark.
     */
    public void markCaptureStart() {
        mElapsedIntervalStart = SystemClock.elapsedRealtime();
    }

    /**
     * Durations count from the last markCaptureStart; for example, a start at 10000 ms and a call
     * at 10450 ms store 450. Without a start mark the base is 0, and the raw uptime is stored.
     */
    public void updatePhotoSolidStackTime() {
        mMetaData.putLong(PHOTO_SOLID_TIME, SystemClock.elapsedRealtime() - mElapsedIntervalStart);
    }

    // Call backs
    void handleJpegCallback(ByteBuffer data) {
        mMetaData.putLong(JPEG_CB_TIME, SystemClock.elapsedRealtime() - mElapsedIntervalStart);
        onJpegCallback(data);
    }

    void handleRawCallback(ByteBuffer data) {
        onRawCallback(data);
    }

    void handlePostViewCallback(ByteBuffer data) {
        onPostViewCallback(data);
    }

    void handleShutterCallback() {
        mMetaData.putLong(SHUTTER_CB_TIME, SystemClock.elapsedRealtime() - mElapsedIntervalStart);
        onShutterCallback();
    }

    void handleBgJpegCallback(BgProcessCallbackListener.Data data) {
        // The background JPEG and shutter handlers reuse the normal-path keys, so a later callback
        // overwrites the earlier value.
        mMetaData.putLong(JPEG_CB_TIME, SystemClock.elapsedRealtime() - mElapsedIntervalStart);
        onBgJpegCallback(data);
    }

    void handleBgPostViewCallback(BgProcessCallbackListener.Data data) {
        onBgPostViewCallback(data);
    }

    void handleBgShutterCallback() {
        mMetaData.putLong(SHUTTER_CB_TIME, SystemClock.elapsedRealtime() - mElapsedIntervalStart);
        onBgShutterCallback();
    }

    void handleBgVideoCallback(BgProcessCallbackListener.Data data) {
        onBgVideoCallback(data);
    }

    void handleBgMetaDataCallback(BgProcessCallbackListener.Data data) {
        onBgMetaDataCallback(data);
    }

    void handleBgDoneCallback(BgProcessCallbackListener.Data data) {
        onBgDoneCallback(data);
    }

    void handleBgProgress(int useCaseId, int indicator) {
        onBgProgress(useCaseId, indicator);
    }

    /**
     * Called for each outstanding record by cancelCapturesInBgQueue; subclasses act on it through
     * onBgCancelCapture.
     */
    public void cancelBgCapture() {
        if (Util.DEBUG) Log.d(TAG, "cancelBgCapture " + this);

        onBgCancelCapture();
    }

    /**
     * The hooks are empty, so a subclass overrides only the callbacks it cares about.
     */
    protected void onJpegCallback(ByteBuffer data) {}

    protected void onRawCallback(ByteBuffer data) {}

    protected void onPostViewCallback(ByteBuffer data) {}

    protected void onShutterCallback() {}

    protected void onBgJpegCallback(BgProcessCallbackListener.Data data) {}

    protected void onBgPostViewCallback(BgProcessCallbackListener.Data data) {}

    protected void onBgShutterCallback() {}

    protected void onBgVideoCallback(BgProcessCallbackListener.Data data) {}

    protected void onBgMetaDataCallback(BgProcessCallbackListener.Data data) {}

    protected void onBgDoneCallback(BgProcessCallbackListener.Data data) {}

    protected void onBgProgress(int type, int status) {}

    protected void onBgCancelCapture() {}

    public void setViewPoint(ViewPoint vp) {
        mViewPoint = vp;
    }

    /**
     * Shared placeholder with session 0 and extended info off; its getters give a single shot, a
     * null storage path and GPS location, and orientation 0.
     */
    public static final CaptureRecord EMPTY = new CaptureRecord(0, false) {
        @Override
        protected ShotType getCaptureType() {
            return ShotType.SINGLE;
        }

        @Override
        protected Uri getStoragePath() {
            return null;
        }

        @Override
        protected int getOrientation() {
            return 0;
        }

        @Override
        protected Location getGpsLocation() {
            return null;
        }
    };

    public static void cancelCapturesInBgQueue(CameraFSM cameraFSM) {
        if (Util.DEBUG) Log.d(CaptureRecord.class.getSimpleName(), "cancelCapturesInBgQueue");

        CameraFSM.FsmData data = cameraFSM.getFsmData();
        Set<Integer> outstandingCapture = data.getOutstandingCaptureRecords();

        // Iterates a copy, so changes to the live set during cancellation cannot disturb the loop.
        Set<Integer> outstandingCopy = new HashSet<>();
        outstandingCopy.addAll(outstandingCapture);

        for (Integer seqId : outstandingCopy) {
            try {
                // A record removed between taking the copy and this lookup throws
                // NoSuchElementException, which is ignored.
                CaptureRecord captureRecord = data.getCaptureRecord(seqId);
                captureRecord.cancelBgCapture();
            } catch (NoSuchElementException e) {
                // Record already removed
            }
        }
    }
}
