/*
 * Listens to camera state changes and keeps one shared session bundle of timestamps, counters,
 * flags and exit details. Entering INIT_OPEN_CAMERA resets the bundle, later states add to it, and
 * idle states fire the camera-ready or camera-switch event. Entering CLOSE derives the final
 * durations and exit type and fires the exit event. The public setters and logging methods put
 * extra values into the same bundle from outside the state flow. Each event object receives the
 * analytics service and the whole bundle, so the keys written here are what those events read.
 */
package com.motorola.camera.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.lens.sdk.LensApi;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.device.execption.CameraErrorTypes;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

/**
 * This class acts as the bridge between the event observer and the logging services. It
 * passively listens for events and then determines which events to forward to the external
 * logging service
 */
public class AnalyticsHelper implements CameraStateListener {
    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    /**
     * One-shot flags in the session bundle. Each counter is raised only while its flag is true,
     * and the flag is then cleared. Entering an idle state sets all three again, so repeated
     * openings between two idles count once.
     */
    private static final String COUNT_SETTINGS_OPENED = "COUNT_SETTINGS_OPENED";
    private static final String COUNT_HELP_OPENED = "COUNT_HELP_OPENED";
    private static final String COUNT_SECURE_GALLERY_LAUNCHES =
            "COUNT_SECURE_GALLERY_LAUNCHES";

    /**
     * Bit flags ORed into the PROBE value; both cameras present give 3.
     */
    private static final int BACK_CAMERA_DETECTED = 2;
    private static final int FRONT_CAMERA_DETECTED = 1;

    public static final String CAPTURE_TRIGGER_TYPE_SHUTTER_BTN = "SHTRBTN";
    public static final String CAPTURE_TRIGGER_TYPE_VOICE = "AOV";
    public static final String CAPTURE_TRIGGER_TYPE_HEADSET = "HDSET";
    public static final String CAPTURE_TRIGGER_TYPE_CAMERA_HW_KEY = "CAMKEY";
    public static final String CAPTURE_TRIGGER_TYPE_VOLUME = "VOL";
    public static final String CAPTURE_TRIGGER_TYPE_WATCH = "WATCH";
    public static final String CAPTURE_TRIGGER_TYPE_TOUCH = "TOUCH";
    public static final String CAPTURE_TRIGGER_TYPE_KEYPAD = "KPAD";
    public static final String CAPTURE_TRIGGER_TYPE_CAMERA_HW_KEY_ONLY = "RCKEY";

    static final String FOLIO_OPEN  = "OPEN";
    static final String FOLIO_CLOSE = "CLOSE";

    /**
     * Key under which the folio setting is stored as a boolean when an idle state is entered.
     */
    static final String FOLIO_STATUS = "FOLIO_STATUS";

    /**
     * While this key is present in the bundle, entering CLOSE records nothing and fires no exit
     * event.
     */
    private static final String TIMED_OUT_EVENT = "TIMED_OUT_EVENT";

    /**
     * Shared by every event below and written from both the setters and the state callbacks. Its
     * keys live until the next INIT_OPEN_CAMERA entry clears them.
     */
    private final SynchronizedBundle mSessionValues = new SynchronizedBundle();

    /**
     * One event instance per kind, created once and reused for every log call.
     */
    private final CameraReadyEvent mCameraReadyEvent = new CameraReadyEvent();
    private final CameraSwitchEvent mCameraSwitchEvent = new CameraSwitchEvent();
    private final UserExitAppEvent mUserExitAppEvent = new UserExitAppEvent();
    private final PostCaptureImageEvent mPostCaptureImageEvent = new PostCaptureImageEvent();
    private final PostCaptureVideoEvent mPostCaptureVideoEvent = new PostCaptureVideoEvent();
    private final PostCapturePanoramaEvent mPostCapturePanoramaEvent =
            new PostCapturePanoramaEvent();
    private final ShotToShotEvent mShotToShotEvent = new ShotToShotEvent();
    private final AlwaysAwareEvent mAlwaysAwareEvent = new AlwaysAwareEvent();

    private final AnalyticsService mAnalyticsService = new AnalyticsService();

    public AnalyticsHelper() {
    }

    public void setCallingActivity(ComponentName callingActivity) {
        // A null caller is stored as "INITIALIZED". The value survives clearSessionValues, so it
        // is set once per launch rather than once per camera open.
        mSessionValues.putString("LAUNCHEDBY", callingActivity != null
                ? callingActivity.getPackageName() : "INITIALIZED");
    }

    public void setErrorType(CameraErrorTypes errorType) {
        // A null error type stores a null string under the key rather than removing it.
        mSessionValues.putString(UserExitAppEvent.ERROR_TYPE.name(),
                errorType != null ? errorType.getName() : null);
    }

    public void setLensStatus(@LensApi.LensAvailabilityStatus int lensStatus) {
        mSessionValues.putInt(UserExitAppEvent.LENS_STATUS.name(), lensStatus);
    }

    /**
     * Maps the launch request code to an exit type; any code not listed becomes MISC. The value is
     * written straight into the bundle, and the CLOSE branch then keeps it instead of deriving
     * one.
     */
    public void setExitType(Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE code) {
        UserExitAppEvent.ExitType type;

        switch(code) {
            case GALLERY:
                type = UserExitAppEvent.ExitType.GALLERY;
                break;
            case PRINTER:
                type = UserExitAppEvent.ExitType.PRINTER;
                break;
            case MOTOCAST:
                type = UserExitAppEvent.ExitType.MOTOCAST;
                break;
            case LIVE_STREAM:
                type = UserExitAppEvent.ExitType.LIVESTREAM;
                break;
            case VIDEO_PLAYER:
                type = UserExitAppEvent.ExitType.VIDEO_PLAYER;
                break;
            case SETTINGS_LOCATION:
                type = UserExitAppEvent.ExitType.SETTINGS_LOCATION;
                break;
            case MOTO_ACTIONS_QD_TUTORIAL:
                type = UserExitAppEvent.ExitType.MOTO_ACTIONS;
                break;
            case LENS:
                type = UserExitAppEvent.ExitType.GOOGLE_LENS;
                break;
            default:
                type = UserExitAppEvent.ExitType.MISC;
                break;
        }

        mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(), type);
    }

    public void setCameraInUse(String processName, String version) {
        // Only the exact string "NOT_FOUND" is rewritten to "NOTFOUND"; other values, including
        // null, pass through unchanged.
        processName = "NOT_FOUND".equals(processName) ? "NOTFOUND" : processName;
        version = "NOT_FOUND".equals(version) ? "NOTFOUND" : version;

        mSessionValues.putString(UserExitAppEvent.CAMERA_PROCESS_NAME.name(), processName);
        mSessionValues.putString(UserExitAppEvent.CAMERA_PROCESS_VERSION.name(), version);
    }

    public void logPostCapture(CapturedMediaData capturedMediaData) {

        // The logged flag is set before dispatch, so each capture is reported at most once. A
        // capture that is neither an image nor a video is still marked as logged but sends no
        // event.
        if (capturedMediaData.isCaptureLogged()) {
            return;
        }

        capturedMediaData.setCaptureLogged(true);

        if (capturedMediaData instanceof CapturedImageMediaData) {
            if (capturedMediaData.getShotType() == ShotType.PANORAMA) {
                mPostCapturePanoramaEvent.logEvent(mAnalyticsService, mSessionValues,
                        capturedMediaData);
            } else {
                mPostCaptureImageEvent.logEvent(mAnalyticsService, mSessionValues, capturedMediaData);
            }
        } else if(capturedMediaData instanceof CapturedVideoData) {
            mPostCaptureVideoEvent.logEvent(mAnalyticsService, mSessionValues, capturedMediaData);
        }
    }

    public void startShotToShotLogging(ShotType shotType, long timeStamp) {
        // The timestamp is stored under SHOTSEQID so that a later idle or SS_REVIEW entry can end
        // the same session by this id.
        mSessionValues.putLong("SHOTSEQID", timeStamp);
        mShotToShotEvent.startShotToShotSession(shotType, timeStamp);
    }

    public void stopShotToShotLogging(long timeStamp) {
        // An event is logged only when the shot-to-shot event reports that stopping completed a
        // session.
        if (mShotToShotEvent.stopShotToShotSession(timeStamp)) {
            mShotToShotEvent.logEvent(mAnalyticsService, mSessionValues, timeStamp);
        }
    }

    public void setShotToShotMode(long timeStamp, String nextMode) {
        // Changing mode logs the session only when the shot-to-shot event returns true.
        if (mShotToShotEvent.setShotToShotMode(timeStamp, nextMode)) {
            mShotToShotEvent.logEvent(mAnalyticsService, mSessionValues, timeStamp);
        }
    }

    public void logAlwaysAwareObject(Tidbit tidbit) {
        if (tidbit == null) {
            return;
        }

        // Without field data, mTotFields keeps whatever it already held, which is 0 on a fresh
        // AlwaysAwareData.
        if (tidbit.mData != null) {
            tidbit.mAlwaysAwareData.mTotFields = tidbit.mData.getFieldsCount();
        }
        mAlwaysAwareEvent.logEvent(mAnalyticsService, mSessionValues, tidbit.mAlwaysAwareData);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case INIT_OPEN_CAMERA:
                // The same elapsedRealtime value is stored under three keys, so startup, event
                // time and app time share one origin.
                clearSessionValues();
                long startupTime = SystemClock.elapsedRealtime();
                mSessionValues.putLong("evttme", startupTime);
                mSessionValues.putLong("STARTUP", startupTime);
                mSessionValues.putLong(UserExitAppEvent.APP_TIME.name(), startupTime);
                break;

            case SWITCH_CAMERA_CLOSE:
                mSessionValues.putLong("SWITCHTIME", SystemClock.elapsedRealtime());
                // With no state data, or no "switch_type" key, the trigger falls back to the TOUCH
                // ordinal.
                int stateType = Event.SwitchType.TOUCH.ordinal();
                Bundle stateData = (Bundle)state.getStateData();
                if (stateData != null) {
                    stateType = stateData.getInt("switch_type",
                            Event.SwitchType.TOUCH.ordinal());
                }
                mSessionValues.putInt("SWITCHTRIGGER",stateType);
                break;

            case IDLE:
            case IDLE_BARCODE_SERVICE:
                // Only one branch runs per idle entry, checked in order STARTUP, SWITCHTIME,
                // SHOTSEQID. While STARTUP is in the bundle, a pending switch or shot-to-shot
                // session is not handled on this entry.
                if (mSessionValues.containsKey("STARTUP")) {
                    // The MOD setting holds a string, and Boolean.valueOf gives true only for
                    // "true" in any letter case. Any other value, including null, gives false.
                    mSessionValues.putBoolean("MOD_ATTACHED",
                            Boolean.valueOf(
                                    (String)CameraApp.getInstance().getSettings()
                                            .get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue()));
                    mSessionValues.putBoolean(FOLIO_STATUS,
                            CameraApp.getInstance().getSettings().getFolioSetting().getValue());
                    mCameraReadyEvent.logEvent(mAnalyticsService, mSessionValues, null);
                } else if (mSessionValues.containsKey("SWITCHTIME")) {
                    mCameraSwitchEvent.logEvent(mAnalyticsService, mSessionValues, null);
                } else if (mSessionValues.containsKey("SHOTSEQID")) {
                    stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
                    mSessionValues.remove("SHOTSEQID");
                }
                // Re-arms the three one-shot counters. Because clearSessionValues drops these
                // flags, openings before the first idle entry after a camera open are not counted.
                mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, true);
                mSessionValues.putBoolean(COUNT_SECURE_GALLERY_LAUNCHES, true);
                mSessionValues.putBoolean(COUNT_HELP_OPENED, true);

                break;

            case IDLE_FOLIO:
                // Same as the idle case, except that it does not record MOD_ATTACHED and never
                // logs a camera switch.
                if (mSessionValues.containsKey("STARTUP")) {
                    mSessionValues.putBoolean(FOLIO_STATUS,
                            CameraApp.getInstance().getSettings().getFolioSetting().getValue());
                    mCameraReadyEvent.logEvent(mAnalyticsService, mSessionValues, null);
                } else if (mSessionValues.containsKey("SHOTSEQID")) {
                    stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
                    mSessionValues.remove("SHOTSEQID");
                }
                mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, true);
                mSessionValues.putBoolean(COUNT_SECURE_GALLERY_LAUNCHES, true);
                mSessionValues.putBoolean(COUNT_HELP_OPENED, true);
                break;

            case SETTINGS_OPENED:
                // Settings is counted once per arming. Opening it also re-arms the help flag, so
                // help can be counted once for each time settings is opened.
                if (mSessionValues.getBoolean(COUNT_SETTINGS_OPENED)) {
                    int count = mSessionValues.getInt(UserExitAppEvent.SETTINGS_OPENED.name(), 0);
                    mSessionValues.putInt(UserExitAppEvent.SETTINGS_OPENED.name(), ++count);
                    mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, false);
                }
                mSessionValues.putBoolean(COUNT_HELP_OPENED, true);
                break;

            case SETTINGS_OPENED_HELP:
                if (mSessionValues.getBoolean(COUNT_HELP_OPENED)) {
                    int count = mSessionValues.getInt(UserExitAppEvent.HELP_ACCESSED.name(), 0);
                    mSessionValues.putInt(UserExitAppEvent.HELP_ACCESSED.name(), ++count);
                    mSessionValues.putBoolean(COUNT_HELP_OPENED, false);
                }
                break;

            case GALLERY_SECURE_PHOTO:
                // Counted only once between two idle entries.
                if (mSessionValues.getBoolean(COUNT_SECURE_GALLERY_LAUNCHES)) {
                    int count = mSessionValues.getInt(UserExitAppEvent.SECURE_PHOTO_ROLL.name(), 0);
                    mSessionValues.putInt(UserExitAppEvent.SECURE_PHOTO_ROLL.name(), ++count);
                    mSessionValues.putBoolean(COUNT_SECURE_GALLERY_LAUNCHES, false);
                }
                break;

            case SS_REVIEW:
                // Reviewing a shot ends any open shot-to-shot session and removes its id so that
                // no later state ends it again.
                if (mSessionValues.containsKey("SHOTSEQID")) {
                    stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
                    mSessionValues.remove("SHOTSEQID");
                }
                break;

            case ZOOM_START:
                // Counts pinch or scroll zooms from the drag type stored in the ZOOM state.
                recordZoom();
                break;

            case MS_POSTCAPTURE_CLEANUP:
                // fall through.
            case PANO_CLEANUP:
                // fall through.
            case SS_CAPTURE:
                // Each of these three states counts one picture.
                int count = mSessionValues.getInt(UserExitAppEvent.CAPTURED_PICS.name(), 0);
                count++;
                mSessionValues.putInt(UserExitAppEvent.CAPTURED_PICS.name(), count);
                break;

            case VID_STOP_CAPTURE:
            case VID_SAVE_AND_EXIT:
                // Uses the count variable declared in the picture case, because all cases of a
                // switch share one scope. Both video states add one video.
                count = mSessionValues.getInt(UserExitAppEvent.CAPTURED_VIDS.name(), 0);
                count++;
                mSessionValues.putInt(UserExitAppEvent.CAPTURED_VIDS.name(), count);
                break;

            case VID_ZOOM_END:
                // Keeps the highest zoom seen at the end of a video zoom. If the stored value is
                // 3, a current zoom of 5 stores 5 and a current zoom of 2 leaves 3.
                int previousZoom =  mSessionValues.getInt("ZOOM", 0);

                int currentZoom = CameraApp.getInstance().getSettings().getZoomSetting().getValue();
                if (currentZoom > previousZoom) {
                    mSessionValues.putInt("ZOOM", currentZoom);
                }
                break;

            case GALLERY:
                int queueSize = ((Bundle)state.getStateData()).getInt("OUTSTANDING_QUEUE_SIZE", 0);
                // With saves still queued, the current time is stored here. The CLOSE entry later
                // replaces it with the elapsed time.
                if (queueSize > 0) {
                    mSessionValues.putLong(UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name(),
                                SystemClock.elapsedRealtime());
                }
                mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                        UserExitAppEvent.ExitType.GALLERY);
                break;

            case PRINTER:
                queueSize = ((Bundle)state.getStateData()).getInt("OUTSTANDING_QUEUE_SIZE", 0);
                // Stores the time when a printer launch leaves saves queued. The CLOSE branch does
                // not change this value.
                if (queueSize > 0) {
                    mSessionValues.putLong(UserExitAppEvent.PRINTER_TO_CLOSE.name(),
                            SystemClock.elapsedRealtime());
                }
                mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                        UserExitAppEvent.ExitType.PRINTER);
                break;

            case INACTIVE_TIMEOUT:
                // Setting the exit type here means the CLOSE branch keeps TIMEDOUT instead of
                // deriving its own.
                mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                        UserExitAppEvent.ExitType.TIMEDOUT);
                break;

            case CLOSE:
                if (mSessionValues.containsKey(UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name())) {
                    // Turns the stored gallery timestamp into a duration. For example, a stamp of
                    // 10000 ms and a close at 12500 ms give 2500.
                    mSessionValues.putLong(UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name(),
                            SystemClock.elapsedRealtime() -
                                    mSessionValues.getLong(UserExitAppEvent.GALLERY_SWIPE_TO_CLOSE.name()));
                }

                if (!mSessionValues.containsKey(TIMED_OUT_EVENT)) {
                    Bundle exitBundle = (Bundle)state.getStateData();
                    // A queue size of 0 or less is not written, so the key is present only when
                    // saves are outstanding.
                    int totalQueueSize = exitBundle.getInt("OUTSTANDING_QUEUE_SIZE", 0);
                    if (totalQueueSize > 0) {
                        mSessionValues.putInt(UserExitAppEvent.OUTSTANDING_QUEUE_SIZE.name(), totalQueueSize);
                    }

                    // An exit type already in the bundle wins. Otherwise POWER is used when the
                    // device is not interactive, and if it is, the value comes from the close
                    // state data, which may be null.
                    if (!mSessionValues.containsKey(UserExitAppEvent.EXITTYPE.name())) {
                        PowerManager powerManager =
                                (PowerManager)CameraApp.getInstance().getSystemService(
                                        Context.POWER_SERVICE);
                        if (!powerManager.isInteractive()) {
                            mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                                    UserExitAppEvent.ExitType.POWER);
                        } else {
                            mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                                    exitBundle
                                            .getSerializable(UserExitAppEvent.EXITTYPE.name()));
                        }
                    }

                    int cameraProbe = 0;

                    // A negative camera id means that camera is absent. The ternary then ORs
                    // cameraProbe with itself, which leaves it unchanged. For example, a back
                    // camera with no front camera gives 2.
                    cameraProbe = cameraProbe | (CameraApp.getInstance().getBackCameraId() < 0
                            ? cameraProbe : BACK_CAMERA_DETECTED);

                    cameraProbe = cameraProbe | (CameraApp.getInstance().getFrontCameraId() < 0
                            ? cameraProbe : FRONT_CAMERA_DETECTED);

                    // PROBE is written only when a camera is missing, so a device with both
                    // cameras (value 3) has no PROBE key.
                    if (cameraProbe != (BACK_CAMERA_DETECTED | FRONT_CAMERA_DETECTED)) {
                        mSessionValues.putInt(UserExitAppEvent.PROBE.name(), cameraProbe);
                    }

                    mUserExitAppEvent.logEvent(mAnalyticsService, mSessionValues, null);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // Only leaving the pre-capture setup state matters here. FLASHFIRED is true only when
        // flash is set to "auto" and the state data reports a front flash.
        if (States.SS_PRECAPTURE_SETUP == state) {
            Bundle bundle = (Bundle) state.getStateData();
            if (bundle != null ) {
                boolean autoFlash = "auto".equals(
                        CameraApp.getInstance().getSettings().getFlashSetting().getValue());
                mSessionValues.putBoolean("FLASHFIRED",
                        autoFlash && bundle.getBoolean("FRONT_FLASH", false));
            }
        }
    }

    private void recordZoom() {
        // Reads the data of the ZOOM state rather than the ZOOM_START state that triggered the
        // call. Any type other than the PINCH or SCROLL ordinal changes no counter.
        Bundle bundle = (Bundle)States.ZOOM.getStateData();
        int zoomType = bundle.getInt("type");

        if (Event.DragType.PINCH.ordinal() == zoomType) {
            int count = mSessionValues.getInt(UserExitAppEvent.ZOOM_PINCH.name(), 0);
            mSessionValues.putInt(UserExitAppEvent.ZOOM_PINCH.name(), ++count);
        } else if (Event.DragType.SCROLL.ordinal() == zoomType) {
            int count = mSessionValues.getInt(UserExitAppEvent.ZOOM_SCROLL.name(), 0);
            mSessionValues.putInt(UserExitAppEvent.ZOOM_SCROLL.name(), ++count);
        }
    }

    private void clearSessionValues() {
        Bundle temp = new Bundle();
        // Only COLD and LAUNCHEDBY survive a reset. COLD defaults to true when absent, and all
        // counters, flags, timestamps and the exit type are dropped.
        temp.putBoolean("COLD", mSessionValues.getBoolean("COLD", true));
        temp.putString("LAUNCHEDBY", mSessionValues.getString("LAUNCHEDBY"));

        mSessionValues.clear();
        mSessionValues.putAll(temp);
    }
}
