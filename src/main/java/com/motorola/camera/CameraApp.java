/*
 * Process-wide application object that camera activities reach through getInstance to share state:
 * camera ids found at creation, screen and preview geometry, the current launch request code, and
 * the feature, settings, analytics and save helpers built in onCreate. Activities report their
 * lifecycle through the onActivity* methods, which keep clamped start and resume counts that
 * isCameraActivityStarted and isCameraActivityRunning read; each resume also refreshes the feature
 * list. Size queries such as hasSoftTSB, isLargeScreen and isLowDensity see empty points until
 * setScreenParameters has been called. The navigation bar size is read lazily from framework
 * dimens and cached until clearNavBarSize.
 */
package com.motorola.camera;

import static com.motorola.camera.Util.DEBUG;

import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.motorola.camera.Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE;
import com.motorola.camera.Util.ReturnResult;
import com.motorola.camera.analytics.AnalyticsHelper;
import com.motorola.camera.saving.SaveHelper;
import com.motorola.camera.settings.AppSettings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CameraApp extends Application {

    public static final String TAG = CameraApp.class.getSimpleName();

    public static final String SETTINGS_PREF_NAME = "com.motorola.camera_preferences";

    public static final String FEATURE_CONFIG_PREF_NAME = "com.motorola.camera_config";

    public static final String DEBUG_REPORT_PREF = "com.motorola.camera_debug_report";

    public static final String CHECKIN_REPORT_PREF = "com.motorola.camera_checkin";

    /**
     * Compared with the bare language code of the current locale in isRtlLanguage, so any country
     * variant of these languages matches.
     */
    public static final List<String> LOCALES_RTL = Arrays.asList("ar", "fa", "iw", "ur");

    // Preview widths above this (in dp) count as small size.
    public static final float STANDARD_WIDTH_DP = 360.0f;

    // On large screens, preview heights below this (in dp) count as low density.
    public static final float STANDARD_HEIGHT_DP = 720.0f;

    /**
     * Assigned in onCreate; holds null until the application object has been created.
     */
    private static CameraApp sInstance;

    // Reused so that a new toast replaces the one being shown
    private Toast mToast = null;

    /**
     * True from process creation until the first activity pause, which lets callers tell the first
     * launch in this process from later ones.
     */
    public boolean mIsColdStart;

    /**
     * One slot per camera index, filled by initCameraInfo; a slot stays null when querying that
     * index threw.
     */
    private android.hardware.Camera.CameraInfo[] mInfo = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to run before AppFeatures is constructed below, because that constructor is passed
        // getInstance() rather than this and would otherwise receive null.
        setInstance(this);
        this.mStartRefCount = 0;
        this.mResumeRefCount = 0;
        this.mSecure = false;
        this.mIsColdStart = true;

        initCameraInfo();
        this.mAppFeatures = new AppFeatures(getInstance());
        this.mAppSettings = new AppSettings();
        this.mAnalytics = new AnalyticsHelper();
        this.mSaveHelper = new SaveHelper();

        PackageManager packageManager = getPackageManager();
        // If the package lookup fails, mVersionNo keeps its initial -1, which getAppVersion then
        // returns.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            mVersionNo = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (Util.VERBOSE) Log.v(TAG, "Exception", e);
        }

    }

    public static CameraApp getInstance(){
        return sInstance;
    }

    private static void setInstance(CameraApp cameraApp) {
        sInstance = cameraApp;
    }

    /**
     * -1 means no camera of that kind was found.
     */
    private int mBackCameraId = -1;
    private int mFrontCameraId = -1;
    private int mExtCameraId = -1;
    /**
     * Counts of started and resumed activities; decrements are clamped at zero so an unmatched
     * stop or pause cannot drive them negative.
     */
    private int mStartRefCount;
    private int mResumeRefCount;

    private Point mRawSize = new Point();
    private Point mRealRawSize = new Point();
    private Point mDisplaySize = new Point();
    private int mDisplayRotation;
    private int mPreviewDisplayOrientation;
    private Rect mPreviewRect = new Rect();
    private Rect mTouchKeepOut = new Rect();
    /**
     * Null means not yet computed; getNavBarSize fills it on demand.
     */
    private Point mNavBarSize;
    /**
     * Reset to NONE on every activity pause, so a request code lasts only until the activity that
     * set it pauses.
     */
    private Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE mActivityRequestCode = Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE;

    private AppSettings mAppSettings;
    private AnalyticsHelper mAnalytics;
    private AppFeatures mAppFeatures;
    private SaveHelper mSaveHelper;

    private ReturnResult mReturnResult;

    private boolean mSecure;

    private Handler mHandler = new Handler();
    private boolean mMotorolaUser;
    private boolean mMonkeyUser;
    private int mVersionNo = -1;

    private CameraKpi mCameraKpi;
    private boolean mInFirstModeTutorial;
    private int mModPid = -1;
    private boolean mExitBefore;

    /**
     * Created on first request and the same instance is returned afterwards.
     */
    public CameraKpi getCameraKpi(){
        if (mCameraKpi == null) {
            mCameraKpi = new CameraKpi();
        }
        return mCameraKpi;
    }

    public void onActivityStart() {
        this.mStartRefCount += 1;
    }

    public void onActivityStop()
    {
        this.mStartRefCount -= 1;
        // Clamping means that after two stops with only one start, a single new start makes
        // isCameraActivityStarted true again.
        if (this.mStartRefCount <= 0) {
            this.mStartRefCount = 0;
        }
    }

    public void onActivityCreate() {
    }

    public void onActivityResume()
    {
        this.mResumeRefCount += 1;
        // Each resume re-reads the feature list, so changes made while no camera activity was
        // resumed are picked up.
        this.mAppFeatures.refreshFeatureList(this);
    }

    public void onActivityPause()
    {
        this.mResumeRefCount -= 1;
        if (this.mResumeRefCount <= 0) {
            this.mResumeRefCount = 0;
        }

        // Any pause ends the cold-start state for the rest of the process.
        this.mIsColdStart = false;

        this.mActivityRequestCode = Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE;
    }

    public void onActivityDestroy() {
    }

    /**
     * The first back-facing index becomes mBackCameraId and the first front-facing index
     * mFrontCameraId; any later camera with the same facing, or one with another facing, goes to
     * mExtCameraId, so with several extra cameras the last one wins. Example: facings back, front,
     * back give back 0, front 1, external 2.
     */
    void initCameraInfo() {
        int numOfCam = android.hardware.Camera.getNumberOfCameras();
        if (DEBUG) Log.d(TAG, "getNumberOfCameras:" + numOfCam);
        mInfo = new android.hardware.Camera.CameraInfo[numOfCam];

        mBackCameraId = -1;
        mFrontCameraId = -1;
        mExtCameraId = -1;

        for (int i = 0; i < numOfCam; i++) {
            android.hardware.Camera.CameraInfo tempInfo = new android.hardware.Camera.CameraInfo();
            try {
                android.hardware.Camera.getCameraInfo(i, tempInfo);
            } catch (Exception ex) {
                Log.e(TAG, "unable to open camera device, likely disconnected.", ex);
                // A failing index is skipped, leaving its mInfo slot null and assigning it to no
                // id.
                continue;
            }

            mInfo[i] = tempInfo;

            if (DEBUG)
                Log.d(TAG,
                        "found device-> ID: " + i + " facing: " + mInfo[i].facing + " orien: "
                                + mInfo[i].orientation + " disableShutter: "
                                + mInfo[i].canDisableShutterSound);
            if (mInfo[i].facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (mBackCameraId == -1) {
                    mBackCameraId = i;
                } else {
                    mExtCameraId = i;
                }
            } else if (mInfo[i].facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (mFrontCameraId == -1) {
                    mFrontCameraId = i;
                } else {
                    mExtCameraId = i;
                }
            } else {
                mExtCameraId = i;
            }
        }

    }

    /**
     * Returns a new object holding copies of the cached fields, so callers cannot change the
     * cached entry; cameraId must be an index whose query succeeded, since mInfo[cameraId] is
     * dereferenced directly.
     */
    public android.hardware.Camera.CameraInfo getCameraInfo(int cameraId) {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

        cameraInfo.canDisableShutterSound = mInfo[cameraId].canDisableShutterSound;
        cameraInfo.facing = mInfo[cameraId].facing;
        cameraInfo.orientation = mInfo[cameraId].orientation;

        return cameraInfo;
    }

    public int getBackCameraId() {
        return mBackCameraId;
    }

    public int getFrontCameraId() {
        return mFrontCameraId;
    }

    public int getExternalCameraId() {
        return mExtCameraId;
    }

    /**
     * Resume count above zero means at least one camera activity is in the foreground.
     */
    public boolean isCameraActivityRunning() {
        return this.mResumeRefCount > 0;
    }

    public boolean isCameraActivityStarted() {
        return this.mStartRefCount > 0;
    }

    public void setScreenParameters(Point rawSize, Point displaySize, Point realRawSize, int rotation) {
        // Unlike the other sizes, the real raw size is stored as given and may be null.
        mRealRawSize = realRawSize;
        mDisplayRotation = rotation;
        // A null display size becomes an empty point; a null or zero-sized raw size falls back to
        // the display size object itself, e.g. raw (0,1920) with display (1080,1794) stores raw as
        // (1080,1794).
        mDisplaySize = (displaySize==null) ? new Point() : displaySize;
        mRawSize = (rawSize==null || rawSize.x == 0 || rawSize.y == 0) ? mDisplaySize : rawSize;

        if (DEBUG)
            Log.d(TAG, "setScreenParameters - > RealRawSize:" + mRealRawSize + " RawSize:" + mRawSize
                    + " DisplaySize:" + mDisplaySize + " DisplayRotation:" + mDisplayRotation);

    }

    public LAUNCH_REQUEST_CODE getActivityRequestCode() {
        return mActivityRequestCode;
    }

    public int getRotation() {
        return mDisplayRotation;
    }

    public Point getDisplaySize() {
        return mDisplaySize;
    }

    public Point getRawSize() {
        return mRawSize;
    }

    public Point getRealRawSize() {
        return mRealRawSize;
    }

    /**
     * True when the raw size differs from the usable display size, e.g. raw 1080x1920 against
     * display 1080x1794 gives true; when setScreenParameters fell back to the display size the two
     * match and this is false.
     */
    public boolean hasSoftTSB() {
        return !mRawSize.equals(mDisplaySize.x, mDisplaySize.y);
    }

    public void setPreviewDisplayOrientation(int previewDisplayOrientation){
        mPreviewDisplayOrientation = previewDisplayOrientation;
    }

    public void setActivityRequestCode(LAUNCH_REQUEST_CODE requestCode) {
        mActivityRequestCode = requestCode;
    }

    public int getPreviewDisplayOrientation() {
        return mPreviewDisplayOrientation;
    }

    public void setPreviewRect(Rect previewRect) {
        // Null becomes an empty rect, so getPreviewRect never returns null; the touch keep-out
        // setter below follows the same rule.
        mPreviewRect = (previewRect==null) ? new Rect() : previewRect;
    }

    public Rect getPreviewRect() {
        return mPreviewRect;
    }

    public void setTouchKeepOut(Rect touchKeepOut) {
        mTouchKeepOut = (touchKeepOut==null) ? new Rect() : touchKeepOut;
    }

    public Rect getTouchKeepOut() {
        return mTouchKeepOut;
    }

    /**
     * Reads through sInstance, which is this same object once onCreate has run; each pref name
     * below is a separate private file.
     */
    public SharedPreferences getPreferences() {
        return sInstance.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getConfigPreferences() {
        return sInstance.getSharedPreferences(FEATURE_CONFIG_PREF_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getDebugReportPreferences() {
        return sInstance.getSharedPreferences(DEBUG_REPORT_PREF, Context.MODE_PRIVATE);
    }

    public SharedPreferences getCheckinReportPreferences() {
        return sInstance.getSharedPreferences(CHECKIN_REPORT_PREF, Context.MODE_PRIVATE);
    }

    public AppSettings getSettings() {
        return this.mAppSettings;
    }

    public AnalyticsHelper getAnalytics() {
        return this.mAnalytics;
    }

    public SaveHelper getSaveHelper() {
        return this.mSaveHelper;
    }

    public AppFeatures getAppFeatures() {
        return this.mAppFeatures;
    }

    public void setReturnResult(ReturnResult returnResult) {
        mReturnResult = returnResult;
    }

    public ReturnResult getReturnResult() {
        // With no stored result, every call returns a new default ReturnResult that is not kept,
        // so changes to it are lost.
        return (mReturnResult==null) ? new ReturnResult() : mReturnResult;
    }

    /**
     * Looks up the audio service on each call and reports the current system-wide microphone mute
     * state.
     */
    public boolean isMicrophoneMute() {
        AudioManager audioManager = (AudioManager) CameraApp.getInstance().getSystemService(
                Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    public boolean isUserAMonkey() {
        return mMonkeyUser;
    }

    public boolean isUserAMotorolan() {
        return mMotorolaUser;
    }

    public void setSecure(boolean secure) {
        this.mSecure = secure;
    }

    public boolean isSecure() {
        return this.mSecure;
    }

    /**
     * The Handler was created while this object was constructed, so posted runnables run on the
     * looper of that thread, the main thread for an Application.
     */
    public void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Returns nothing; it fills mMonkeyUser and mMotorolaUser, so isUserAMonkey and
     * isUserAMotorolan report false until this has run.
     */
    public void getUserType() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mMonkeyUser = ActivityManager.isUserAMonkey();
        AuthManager authManager = new AuthManager(this);
        mMotorolaUser = authManager.isUserAMotorolan();
    }

    public boolean isCarUiMode() {
        UiModeManager uiModeManager = (UiModeManager) getApplicationContext().getSystemService(
                Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public Point getNavBarSize() {
        if (mNavBarSize == null) {
            setNavBarSize();
        }

        return mNavBarSize;
    }

    /**
     * Looks up the framework's navigation bar dimens, switching to the car-mode names when the UI
     * mode is car; a dimen that cannot be found leaves that axis at 0, e.g. height found as 126 px
     * and width missing gives (0,126).
     */
    public void setNavBarSize() {
        Point size = new Point();

        Resources resources = getResources();

        boolean isCarUiMode = isCarUiMode();
        final String navBarHeightName = (isCarUiMode) ? "navigation_bar_height_car_mode" : "navigation_bar_height";
        final String navBarWidthName = (isCarUiMode) ? "navigation_bar_width_car_mode" : "navigation_bar_width";

        int heightId = resources.getIdentifier(navBarHeightName, "dimen", "android");
        if (heightId > 0) {
            size.set(0, resources.getDimensionPixelSize(heightId));
        }

        int widthId = resources.getIdentifier(navBarWidthName, "dimen", "android");
        if (widthId > 0) {
            size.set(resources.getDimensionPixelSize(widthId), size.y);
        }

        mNavBarSize = size;
    }

    /**
     * Forces the next getNavBarSize call to look the dimens up again.
     */
    public void clearNavBarSize() {
        mNavBarSize = null;
    }

    public int getAppVersion() {
        return mVersionNo;
    }

    /**
     * Builds an android.resource URI with the package name as authority and the numeric resource
     * id as path; synchronized so concurrent callers each build their own result under the lock.
     */
    synchronized public Uri getResourceUri(int resourceId) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
        uriBuilder.encodedAuthority(this.getPackageName());
        uriBuilder.appendEncodedPath(String.valueOf(resourceId));
        return uriBuilder.build();
    }

    /**
     * The first call creates the toast with the application context; later calls reuse it,
     * updating text and resetting the duration before showing it again.
     */
    public void showToast(int textId) {
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), textId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(textId);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    /**
     * Large means the raw height is at least twice the width, e.g. 1080x2160 gives 2.0 and true,
     * 1080x1920 gives about 1.78 and false; a zero width returns false instead of dividing by
     * zero.
     */
    public boolean isLargeScreen() {
        if(mRawSize == null){
            return false;
        }
        if(mRawSize.x == 0){
            return false;
        }
        float lengthRatio = (float) mRawSize.y / mRawSize.x;
        if(lengthRatio >= 2.0f){
            return true;
        } else {
            return false;
        }
    }

    public boolean isWiderThanStandard(PreviewSize previewSize, float xDensity){
        // Converts pixels to dp by dividing by the density, e.g. 1080 px at 3.0 is exactly 360 dp,
        // which is not above the limit, so the result is false.
        float screenWidth = (float)previewSize.width / xDensity;
        return screenWidth > STANDARD_WIDTH_DP;
    }

    /**
     * True only on large screens whose preview height in dp is below 720, e.g. 1920 px at 3.0 is
     * 640 dp, which gives true when isLargeScreen holds.
     */
    public boolean isLowDensity(PreviewSize previewSize, float xDensity){
        boolean isLargeScreen = isLargeScreen();
        float screenHeight = (float)previewSize.height / xDensity;
        boolean isLowDensity = screenHeight < STANDARD_HEIGHT_DP;
        return (isLargeScreen && isLowDensity);
    }

    /**
     * Decides from the locale's language alone, independent of the layout direction that
     * isRtlLayout reads from the same configuration.
     */
    public boolean isRtlLanguage() {
        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;
        return LOCALES_RTL.contains(locale.getLanguage());
    }

    public boolean isRtlLayout() {
        int layout = CameraApp.getInstance().getResources().getConfiguration().getLayoutDirection();
        return layout == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isInstantOnSupported(){
        return false;
    }

    public void setModPid(int pid){
        mModPid = pid;
    }

    public int getModPid() {
        return mModPid;
    }

    public void setInFirstModeTutorial(boolean inFirstModeTutorial) {
        mInFirstModeTutorial = inFirstModeTutorial;
    }

    public boolean isInFirstModeTutorial() {
        return mInFirstModeTutorial;
    }

    /**
     * Setter for mExitBefore despite the has prefix; isExitBefore reads the value back.
     */
    public void hasExitBefore(boolean exitBefore) {
        mExitBefore = exitBefore;
    }

    public boolean isExitBefore() {
        return mExitBefore;
    }
}
