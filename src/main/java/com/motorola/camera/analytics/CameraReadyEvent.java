/*
 * Builds the camera-ready analytics record that is logged when the camera becomes usable after
 * launch. addData reads launch state from the shared SynchronizedBundle and works out the startup
 * duration, launch type, use case and calibration flags. It copies these, together with device
 * state, into the outgoing Bundle. It then clears the one-launch keys, so later events in the same
 * data are not reported as cold starts. getLaunchType classifies the launching Intent, while
 * setCalibrationIfRequired, clearCalibration and clearCameraCalibration keep per-build, per-camera
 * calibration timestamps in the check-in preferences.
 */
package com.motorola.camera.analytics;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.MediaControlReceiver;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.QuickDrawSetting;

import java.util.Locale;
import java.util.UUID;

public class CameraReadyEvent extends LogEvent {
    static final String LAUNCHEDBY = "LAUNCHEDBY";
    static final String ISCOLDSTART = "COLD";
    @Deprecated
    static final String QLAUNCHTIME = "QLAUNCHTIME";
    static final String STARTUP = "STARTUP";
    static final String EVENT_VERSION = "2.1";
    static final String QLNCH = "QLNCH";
    static final String FOLIO = "FOLIO";
    static final String EVTTME = "evttme";
    private static final String CAMVER = "CAMVER";
    static final iAttribute<Boolean> SECURE_MODE = new BooleanAttribute("SECUREMODE", false);
    static final iAttribute<String> MODMODEL = new StringAttribute("MODMODEL", null);

    private static final String CALIBRATION_BUILD_STRING = "CALIBRATION_BUILD_STRING";
    /**
     * Interval in seconds, compared against System.currentTimeMillis() / 1000: 15 × 24 × 60 × 60 =
     * 1,296,000 seconds.
     */
    private static final long CALIBRATION_CHECKIN_TIME = 15 * 24 * 60 * 60; // 15 days
    protected static final String REAR_CAMERA_LAST_CALIBRATION_TIME = "REAR_CAMERA_CALIBRATION_TIME";
    protected static final String FRONT_CAMERA_LAST_CALIBRATION_TIME = "FRONT_CAMERA_CALIBRATION_TIME";

    private static final String LAUNCHED_FROM_CAMERA_BUTTON = "BTN";
    private static final String LAUNCHED_FROM_VOICE = "AOV";
    private static final String LAUNCHED_FROM_D_TAP_PWR = "DTPWR";
    private static final String LAUNCHED_FROM_GESTURE = "QUIK";
    private static final String LAUNCHED_FROM_APP_TRAY = "TRAY";
    private static final String LAUNCHED_FROM_LOCK_SCREEN = "LOCK";
    private static final String LAUNCHED_FROM_MOD_POWER = "MODPWR";

    private static final String OFF = "OFF";
    private static final String ON = "ON";

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.CAMERA_READY;
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    @Override
    void addData(SynchronizedBundle data, Bundle bundle, Object extra) {
        // The use case is Camcorder for video service mode and Barcode for code service mode; any
        // other service mode, or no service mode at all, gives Camera.
        CaptureIntentSetting setting = CameraApp.getInstance().getSettings().getCaptureIntentSetting();
        boolean isServiceMode = setting.isServiceMode();
        String useCase;
        if (isServiceMode) {
            if (setting.isVideoServiceMode()) {
                useCase = CAMCORDER;
            } else if (setting.isCodeServiceMode()) {
                useCase = BARCODE;
            } else {
                // Copy capture
                useCase = CAMERA;
            }
        } else {
            useCase = CAMERA;
        }

        long currentTime = SystemClock.elapsedRealtime();
        // A new random sequence id is stored in data; LogEvent.logEvent reads SEQID from data
        // after addData returns, so this event carries the new id.
        data.putLong(SEQID, UUID.randomUUID().getLeastSignificantBits());
        // STARTUP in data holds a start time on the elapsedRealtime clock and is replaced by the
        // elapsed duration. For example, a stored 10,000 ms and a current 11,250 ms give 1,250 ms;
        // the bundle copy below reads that duration back.
        data.putLong(STARTUP, currentTime - data.getLong(STARTUP));
        data.putString(LAUNCHTYPE, getLaunchType(setting.getValue()));
        data.putBoolean(SERVICEMODE.name(), isServiceMode);
        data.putString(USECASE, useCase);
        // May add REARCALIBRATION or FRONTCALIBRATION flags to data only; they are not copied into
        // this event's bundle.
        setCalibrationIfRequired(data);

        KeyguardManager km = (KeyguardManager)CameraApp.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing; recorded below as SECUREMODE.
        boolean secureMode = km.inKeyguardRestrictedInputMode();

        bundle.putInt(CAMVER, 1);
        bundle.putString(USECASE, useCase);
        bundle.putLong(STARTUP, data.getLong(STARTUP));
        bundle.putLong(EVTTME, data.getLong(EVTTME));
        bundle.putString(LAUNCHTYPE, data.getString(LAUNCHTYPE));
        // Missing keys fall back to defaults: an event with no stored cold-start flag counts as a
        // cold start, and LAUNCHEDBY reads INITIALIZED.
        bundle.putBoolean(ISCOLDSTART, data.getBoolean(ISCOLDSTART, true));
        bundle.putString(LAUNCHEDBY, data.getString(LAUNCHEDBY, INITIALIZED));
        bundle.putString(QLNCH, getQuickLaunch());
        // FOLIO is CLOSE only when data holds FOLIO_STATUS as true; a missing key reads as OPEN.
        bundle.putString(FOLIO, data.getBoolean("FOLIO_STATUS", false)? "CLOSE": "OPEN");
        SECURE_MODE.record(bundle, secureMode);
        SERVICEMODE.record(bundle, isServiceMode);

        // MOD model name, record only if one is set
        String modName = (String)CameraApp.getInstance().getSettings().get(AppSettings.SETTING.MOD_MODEL_NAME).getValue();
        if (modName != null) {
            // Uppercased with the English locale so the result does not depend on the device
            // language, since some locales map letters such as i differently.
            String modNameStr = modName.toUpperCase(Locale.ENGLISH);
            MODMODEL.record(bundle, modNameStr);
        }
        // Reset appropriate keys to ensure only first open of the app is logged
        data.putBoolean(ISCOLDSTART, false);
        // Removing STARTUP keeps a later event from measuring against this launch's start time.
        data.remove(STARTUP);
    }

    /**
     * Maps the launching Intent to a short launch code. A null intent, or an action that matches
     * none of the branches, gives TRAY. For still-image camera actions, the systemui launch-source
     * extra wins over the CALLER extra. For example, a caller of quick-draw or wiggle_gesture
     * gives QUIK, power_double_tap gives DTPWR, and an unrecognised caller gives LOCK.
     */
    String getLaunchType(Intent intent) {
        if (intent == null) {
            return LAUNCHED_FROM_APP_TRAY;
        }

        String action = intent.getAction();
        if (Util.DEBUG) Log.d(TAG, "action:" + action);
        if (action != null) {
            if (Intent.ACTION_CAMERA_BUTTON.equals(action)) {
                return LAUNCHED_FROM_CAMERA_BUTTON;
            } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action) ||
                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
                String caller = null;

                if (intent.hasExtra("com.android.systemui.camera_launch_source")) {
                    caller = intent.getStringExtra("com.android.systemui.camera_launch_source");
                } else if (intent.hasExtra("motorola.intent.extra.CALLER")) {
                    caller = intent.getStringExtra("motorola.intent.extra.CALLER");
                }
                if (caller == null) {
                    // No launch source given, check the capture intent for an assistant launch
                    CaptureIntentSetting cIntent = CameraApp.getInstance().getSettings().getCaptureIntentSetting();
                    if (cIntent.isVoiceAssistantCapture() || cIntent.isGoogleAssistantLaunch()) {
                        return LAUNCHED_FROM_VOICE;
                    } else {
                        return LAUNCHED_FROM_LOCK_SCREEN;
                    }
                } else {
                    // caller is non-null here, so switching on the string cannot throw;
                    // lockscreen_affordance and the default case both give LOCK.
                    switch (caller) {
                        case "snap_power_tap":
                            return LAUNCHED_FROM_MOD_POWER;

                        case "power_double_tap":
                            return LAUNCHED_FROM_D_TAP_PWR;

                        case "wiggle_gesture":
                            // fall through
                        case "quick-draw":
                            return LAUNCHED_FROM_GESTURE;

                        case "lockscreen_affordance":
                            return LAUNCHED_FROM_LOCK_SCREEN;

                        default:
                            return LAUNCHED_FROM_LOCK_SCREEN;
                    }
                }
            } else if (MediaControlReceiver.isMediaAction(action)) {
                String caller = intent.getStringExtra("motorola.intent.extra.CALLER");
                // A media action counts as a voice launch only when it has both the QUICK_LAUNCH
                // category and the caller moto-voice; otherwise it falls through to TRAY.
                if (intent.hasCategory("motorola.intent.category.QUICK_LAUNCH") && "moto-voice".equals(caller)) {
                    return LAUNCHED_FROM_VOICE;
                }
            }
        }

        return LAUNCHED_FROM_APP_TRAY;
    }

    private String getQuickLaunch() {
        QuickDrawSetting quick = CameraApp.getInstance().getSettings().getQuickDrawSetting();
        // Reported as ON or OFF only when the setting offers more than one value; with a single
        // supported value it is reported as NS.
        if (quick.getSupportedValues().size() > 1) {
            return quick.getValue() ? ON : OFF;
        } else {
            return NOT_SUPPORTED;
        }
    }

    /**
     * Queries AudioManager on each call, so the result reflects the mute state at that moment.
     */
    public boolean isMicrophoneMute() {
        AudioManager audioManager = (AudioManager) CameraApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    /**
     * Sets a calibration flag in data for each camera whose stored calibration time is more than
     * 1,296,000 seconds old. If the preferences are unavailable, the build string reads as empty
     * and no flag is set.
     */
    public static void setCalibrationIfRequired(SynchronizedBundle data) {
        SharedPreferences preferences = CameraApp.getInstance().getCheckinReportPreferences();

        // Check build string
        String currentBuildString = (preferences != null)?preferences.getString(CALIBRATION_BUILD_STRING, ""): "";

        // A different build fingerprint, or none stored, resets both stored times to 0 and saves
        // the current fingerprint, so both flags turn on for the new build.
        if (!Build.FINGERPRINT.equals(currentBuildString)) {
            // If build string does not align clear stored values and save new build string
            clearCalibration();
        }

        // Read again after the reset; apply updates the in-memory values at once, so the zeroed
        // times are seen here.
        preferences = CameraApp.getInstance().getCheckinReportPreferences();
        boolean takeRearCalibration = false;
        boolean takeFrontCalibration = false;

        if (preferences != null) {
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            long lastRearCalibrationTime = preferences.getLong(REAR_CAMERA_LAST_CALIBRATION_TIME, 0);
            long lastFrontCalibrationTime = preferences.getLong(FRONT_CAMERA_LAST_CALIBRATION_TIME, 0);
            // For example, now 2,400,000 s and last 1,000,000 s gives 1,400,000 > 1,296,000, so
            // the flag is set; a stored 0 makes the difference the full count of seconds since the
            // epoch, far past the interval.
            takeRearCalibration = ((currentTimeSeconds - lastRearCalibrationTime) > CALIBRATION_CHECKIN_TIME);
            takeFrontCalibration = ((currentTimeSeconds - lastFrontCalibrationTime) > CALIBRATION_CHECKIN_TIME);
        }

        if (takeRearCalibration) {
            data.putBoolean(REARCALIBRATION, true);
        }

        if (takeFrontCalibration) {
            data.putBoolean(FRONTCALIBRATION, true);
        }
    }

    /**
     * Writes the current build fingerprint and zeroes both calibration times, which makes the next
     * setCalibrationIfRequired call flag both cameras; does nothing if the preferences are
     * unavailable.
     */
    public static void clearCalibration() {
        SharedPreferences preferences = CameraApp.getInstance().getCheckinReportPreferences();

        if (preferences != null) {
            SharedPreferences.Editor checkinReportEditor = preferences.edit();
            checkinReportEditor.putString(CALIBRATION_BUILD_STRING, Build.FINGERPRINT);
            checkinReportEditor.putLong(REAR_CAMERA_LAST_CALIBRATION_TIME, 0);
            checkinReportEditor.putLong(FRONT_CAMERA_LAST_CALIBRATION_TIME, 0);
            checkinReportEditor.apply();
        }
    }

    /**
     * Stores the current time in seconds under key. Passing REAR_CAMERA_LAST_CALIBRATION_TIME or
     * FRONT_CAMERA_LAST_CALIBRATION_TIME keeps that camera's flag off for the next 1,296,000
     * seconds.
     */
    public static void clearCameraCalibration(String key) {
        SharedPreferences preferences = CameraApp.getInstance().getCheckinReportPreferences();

        if (preferences != null) {
            SharedPreferences.Editor checkinReportEditor = preferences.edit();
            checkinReportEditor.putLong(key, System.currentTimeMillis() / 1000);
            checkinReportEditor.apply();
        }
    }
}
