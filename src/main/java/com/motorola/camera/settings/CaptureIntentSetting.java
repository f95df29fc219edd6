/*
 * Holds the Intent that launched the camera and derives launch flags from it. setValue caches the
 * Intent's action and extras and computes the image, video and scan service-mode flags plus the
 * video-mode and low-quality-video flags, which the getters then return as stored. Those fields
 * are filled only when a non-null Intent is set, so setValue must run before the getters that read
 * mExtras or the Boolean flags. The other methods turn the Intent into a camera id, a photo or
 * video mode index, a clamped timer in milliseconds, a launch action for the LaunchAction
 * component, or the output Uri that a calling app supplied.
 */
package com.motorola.camera.settings;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.mod.ModHelper;

public class CaptureIntentSetting extends Setting<Intent> {

    /**
     * The capture, secure capture and video capture actions here are the only strings
     * formatLaunchAction maps to something other than NONE.
     */
    public static final String INTENT_ACTION_CAPTURE = "motorola.camera.intent.action.IMAGE_CAPTURE";
    public static final String ACTION_SELFIE_CAPTURE = "motorola.camera.intent.action.FRONT_CAMERA";
    public static final String INTENT_ACTION_CAPTURE_SECURE = "motorola.camera.intent.action.IMAGE_CAPTURE_SECURE";
    public static final String INTENT_ACTION_VIDEO_CAPTURE = "motorola.camera.intent.action.VIDEO_CAPTURE";
    /**
     * Action that setValue treats as code service mode.
     */
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_MODE = "SCAN_MODE";
    public static final String SCAN_FORMATS = "SCAN_FORMATS";
    /**
     * Timer in seconds used by getTimerVoiceAssistant when neither timer extra is present.
     */
    public static final int TIMER_3_SEC = 3;
    /**
     * Substring that isCTSMode looks for in the output Uri.
     */
    public static final String CTS_TEST = "android.provider.cts.fileprovider/debug/capture.jpg";
    /**
     * Component class name that getOnLaunchAction requires before it interprets the action at all.
     */
    public static final String LAUNCH_ACTIONS_ACTIVITY = "com.motorola.camera.LaunchAction";

    /**
     * Bounds in seconds to which getTimerVoiceAssistant clamps the requested timer.
     */
    private static final int TIMER_MIN = 1;
    private static final int TIMER_MAX = 30;
    /**
     * Each option is read under an android key and an assistant key. For the boolean options
     * either key enables it, and for the timer the android key wins when both are present.
     */
    private static final String EXTRA_TIMER_ANDROID = "android.intent.extra.TIMER_DURATION_SECONDS";
    private static final String EXTRA_TIMER_GOOGLE = "com.google.assistant.extra.TIMER_DURATION_SECONDS";
    private static final String EXTRA_USE_FRONT_CAMERA_ANDROID = "android.intent.extra.USE_FRONT_CAMERA";
    private static final String EXTRA_USE_FRONT_CAMERA_GOOGLE = "com.google.assistant.extra.USE_FRONT_CAMERA";
    private static final String EXTRA_OPEN_CAMERA_ONLY_GOOGLE = "com.google.assistant.extra.CAMERA_OPEN_ONLY";
    private static final String EXTRA_OPEN_CAMERA_ONLY_ANDROID = "android.intent.extra.CAMERA_OPEN_ONLY";

    /**
     * Result of formatLaunchAction. getOnLaunchAction returns null rather than NONE when the
     * Intent is not aimed at LaunchAction.
     */
    public enum OnLaunchAction {
        CAPTURE, CAPTURE_SECURE, VIDEO_CAPTURE, NONE;
    }

    /**
     * Cached from the last non-null Intent passed to setValue, and null until then.
     */
    private String mAction;
    private Bundle mExtras;

    /**
     * Stays null until setValue sees a non-null Intent, and getMatchingMode unboxes it, so that
     * call must come first.
     */
    private Boolean mVideoMode;
    /**
     * The three service-mode flags start false, and isServiceMode ORs them.
     */
    private Boolean mImageServiceMode = false;
    private Boolean mVideoServiceMode = false;
    private Boolean mCodeServiceMode = false;

    /**
     * Extra holding the referrer. isGoogleAssistantLaunch compares its host with GOOGLE_ASSISTANT.
     */
    private static final String LAUNCH_APP = "android.intent.extra.REFERRER_NAME";
    private static final String GOOGLE_ASSISTANT = "com.google.android.googlequicksearchbox";

    private Boolean mLowQualityVideo;

    public CaptureIntentSetting() {
        super(AppSettings.SETTING.CAPTURE_INTENT);
    }

    /**
     * Override super to implement setting the app from the provided setting. Uses stored values for Intent
     * to set the Action/Extras to use in rest of our App.
     */
    @Override
    public void setValue(Intent newValue) {
        // The base class stores the Intent first, so getValue in the other methods returns this
        // same Intent.
        super.setValue(newValue);
        if (newValue != null) {
            mAction = newValue.getAction();
            // An Intent without extras gets an empty Bundle, so the later getBoolean and getInt
            // calls fall back to their defaults instead of reading a null Bundle.
            mExtras = newValue.getExtras() != null ? newValue.getExtras() : new Bundle();
            // Both the plain and the secure platform image-capture actions count as image service
            // mode.
            mImageServiceMode = MediaStore.ACTION_IMAGE_CAPTURE.equals(mAction) || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(mAction);
            mVideoServiceMode = MediaStore.ACTION_VIDEO_CAPTURE.equals(mAction);
            mCodeServiceMode = SCAN_ACTION.equals(mAction);
            // Video mode covers the platform video capture, video camera and vendor video capture
            // actions. It also covers the secure still-image camera action when the
            // OPEN_IN_VIDEO_MODE extra is true.
            mVideoMode = mVideoServiceMode || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(mAction)
                    || INTENT_ACTION_VIDEO_CAPTURE.equals(mAction)
                    || (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(mAction) && mExtras.getBoolean("com.google.assistant.extra.OPEN_IN_VIDEO_MODE"));
            // Only a video service request whose EXTRA_VIDEO_QUALITY is 0 counts as low quality. A
            // missing extra reads as 1, so a plain ACTION_VIDEO_CAPTURE gives false.
            mLowQualityVideo = mVideoServiceMode && mExtras.getInt(MediaStore.EXTRA_VIDEO_QUALITY, 1) == 0;
        }
    }

    @Override
    public Intent getDefaultValue() {
        // The default is the platform still-image camera action with no extras, which sets none of
        // the service or video flags.
        return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    }

    public String getAction() {
        return mAction;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * If external caller has provided a location to save their image to,
     * this method will return the Uri location. If an external caller has
     * not provided a location or we are not using external service mode,
     * null is returned.
     */
    public Uri getExtraOutput() {
        Intent intent = new Intent(getValue());
        boolean isServiceIntent = isServiceMode();
        Uri extraOutputUri = null;
        // Outside image, video or scan service mode the result is null, even when the Intent
        // carries an output.
        if (isServiceIntent && intent != null) {
            ClipData data = intent.getClipData();
            // The first ClipData item's Uri takes priority. EXTRA_OUTPUT is read only when there
            // is no clip or the first item has no Uri.
            if (data != null && data.getItemCount() > 0) {
                extraOutputUri = data.getItemAt(0).getUri();
            }

            if (extraOutputUri == null && intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                extraOutputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            }
        }

        return extraOutputUri;
    }

    /**
     * Picks a camera id in priority order. It returns the front camera for either selfie action,
     * either front-camera extra or ModHelper.isMotoAlexaMod(). Otherwise it returns the external
     * camera when ModHelper.isMod360Attached() is true, and otherwise the id held by the camera id
     * setting.
     */
    public int getMatchingCameraFacing() {
        // these special Intents request the front facing camera
        if ("motorola.camera.intent.action.TAKE_SELFIE".equals(getValue().getAction())
                || ACTION_SELFIE_CAPTURE.equals(getValue().getAction())
                // searching inside the extras for the front-camera value which our app
                // can currently work with
                || mExtras.getBoolean(EXTRA_USE_FRONT_CAMERA_ANDROID) || mExtras.getBoolean(EXTRA_USE_FRONT_CAMERA_GOOGLE)
                || ModHelper.isMotoAlexaMod()) {
            return CameraApp.getInstance().getFrontCameraId();
        } else if (ModHelper.isMod360Attached()) {
            return CameraApp.getInstance().getExternalCameraId();
        } else {
            return CameraApp.getInstance().getSettings().getCameraIdSetting().getValue();
        }
    }

    public int getMatchingMode() {
        // 1 is video mode, 0 is photo mode
        return mVideoMode ? 1 : 0;
    }

    public int getTimerVoiceAssistant() {
    // The android key wins, then the assistant key, then TIMER_3_SEC. For example, 45 clamps to 30
    // and returns 30000, 0 or a negative value clamps to 1 and returns 1000, and no extra returns
    // 3000.
    int timerExtra = mExtras.getInt(EXTRA_TIMER_ANDROID, mExtras.getInt(EXTRA_TIMER_GOOGLE, TIMER_3_SEC));
    return Math.max(Math.min(timerExtra, TIMER_MAX), TIMER_MIN) * 1000;
    }

    public OnLaunchAction getOnLaunchAction() {
        OnLaunchAction action;
        Intent intent = getValue();
        // A missing component counts as an empty class name, so only an Intent aimed at
        // LAUNCH_ACTIONS_ACTIVITY gets an action, and every other Intent gets null.
        if (LAUNCH_ACTIONS_ACTIVITY.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : "")) {
            String launchAction = mAction;
            action = formatLaunchAction(launchAction);
        } else {
            action = null;
        }
        return action;
    }

    public OnLaunchAction formatLaunchAction(String launchAction) {
        OnLaunchAction action;
        // Matches the action string exactly, so any other action, including the platform capture
        // actions, maps to NONE.
        switch (launchAction.toString()) {
            case INTENT_ACTION_CAPTURE:
                action = OnLaunchAction.CAPTURE;
                break;
            case INTENT_ACTION_CAPTURE_SECURE:
                action = OnLaunchAction.CAPTURE_SECURE;
                break;
            case INTENT_ACTION_VIDEO_CAPTURE:
                action = OnLaunchAction.VIDEO_CAPTURE;
                break;
            default:
                action = OnLaunchAction.NONE;
                break;
        }
        return action;
    }

    public Boolean hasLowQualityVideo() {
        return mLowQualityVideo;
    }

    public Boolean isImageServiceMode() {
        return mImageServiceMode;
    }

    public Boolean isCodeServiceMode() {
        return mCodeServiceMode;
    }

    /**
     * Reads the cached extras, so setValue must have run first.
     */
    public boolean isOpenCameraOnly() {
        return isOpenCameraOnly(mExtras);
    }

    /**
     * Static so that callers can test a raw Bundle. It is true when either the android or the
     * assistant open-only flag is set.
     */
    public static Boolean isOpenCameraOnly(Bundle extras) {
        return extras.getBoolean(EXTRA_OPEN_CAMERA_ONLY_ANDROID, false) || extras.getBoolean(EXTRA_OPEN_CAMERA_ONLY_GOOGLE, false);
    }

    /**
     * True for image capture, video capture or scan requests. getExtraOutput uses it to decide
     * whether an output Uri applies.
     */
    public Boolean isServiceMode() {
        return mImageServiceMode || mVideoServiceMode || mCodeServiceMode;
    }

    public Boolean isVideoServiceMode() {
        return mVideoServiceMode;
    }

    public Boolean isVideoMode() {
        return mVideoMode;
    }

    /**
     * True only when a service-mode output Uri exists and its string contains CTS_TEST.
     */
    public boolean isCTSMode() {
        Uri uri = getExtraOutput();
        if (uri != null) {
            return uri.toString().contains(CTS_TEST);
        }
        return false;
    }

    public boolean isGoogleAssistantLaunch() {
        String referrer = null;
        // The referrer is parsed as a Uri and only its host is compared. Without the extra the
        // referrer stays null and the result is false.
        if(mExtras.containsKey(LAUNCH_APP)) {
            referrer = mExtras.getString(LAUNCH_APP);
            referrer = Uri.parse(referrer).getHost();
        }
        return GOOGLE_ASSISTANT.equals(referrer);
    }

    public boolean isVoiceAssistantCapture() {
        OnLaunchAction action = getOnLaunchAction();
        // True for a LaunchAction capture, secure capture or video capture, unless an open-only
        // flag asks only to open the camera. NONE and null both give false.
        return (action == CaptureIntentSetting.OnLaunchAction.CAPTURE || action == OnLaunchAction.CAPTURE_SECURE
                || action == OnLaunchAction.VIDEO_CAPTURE) && !isOpenCameraOnly();
    }
}
