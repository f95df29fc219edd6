/*
 * Hosts the camera screen: it prepares a full-screen window, sizes the layout to the display,
 * builds a Controller over the root view and forwards lifecycle, key, configuration, permission,
 * focus and new-intent events to it. Broadcast receivers for folio state, the camera button, mod
 * attach or detach and, for quick or secure launches, screen off are registered in onResume and
 * released in onPause or onDestroy. Launches of gallery, Lens and live stream set exit flags,
 * which onStart, onPause and onStop read to keep state across the round trip; onResume clears
 * them. Shared state lives in the CameraApp singleton's settings, which checkIntent and the folio
 * handler update before the Controller acts.
 */
package com.motorola.camera;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.lens.sdk.LensApi;
import com.motorola.camera.CameraKpi.KPI;
import com.motorola.camera.Util.ActivityLaunchRequestInfo;
import com.motorola.camera.env.IRemoteCallback;
import com.motorola.camera.env.IntentReflection;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.BrightnessAllowedSetting;
import com.motorola.camera.settings.FolioSetting;
import com.motorola.camera.settings.PictureSizeSetting;
import com.motorola.camera.ui.v3.widgets.gl.SettingTopBar;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.wear.GoogleServicesClient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Implements the Controller's activity callbacks (closeApplication, checkPermission,
 * startActivity, displayLicensesDialog), so the Controller can finish the activity, ask for
 * permissions and open other screens only through this class.
 */
public class Camera extends ActivityBase implements Controller.ActivityCallbackInterface {
    private static final String TAG = "MotoCamera";
    private static final String MOT_CAMERA = "motcamera";

    private static final String ACTION_FOLIO = "com.motorola.intent.ACTION_FOLIO_STATE_CHANGED";
    public static final String ACTION_MOD_ENUMERATION_DONE =
            "com.motorola.mod.action.MOD_ENUMERATION_DONE";

    public static final String ACTION_MOD_DETACH = "com.motorola.mod.action.MOD_DETACH";

    private static final String FOLIO_PERMISSION =
            "com.motorola.permission.SEND_FOLIO_STATE_CHANGED";

    private static final String METHOD_POWER_MGR_AUTO_BRIGHTNESS = "getAutomaticScreenBrightness";

    /**
     * Written into the window's auto-brightness adjustment field by adjustScreenBrightness when a
     * boost is permitted; 0 is written otherwise.
     */
    private static final float AMP_UP_SCREEN_BRIGHTNESS = (float) 0.5;
    /**
     * Milliseconds hideSystemUi waits after the system bars become visible before dimming them
     * again.
     */
    private static final long LOW_PROFILE_DELAY = 3000;
    private static final String OSS_LICENSE_TEXT =
            "file:///android_asset/open_source_licenses.html";

    public static final String MODMANAGER_PERMISSION =
            "com.motorola.mod.permission.MOD_INTERNAL";
    /**
     * ORed into the window's private flags through reflection by disableStatusBarGesture.
     */
    public static final int PRIVATE_MOT_FLAG_DISABLE_SYSTEM_GESTURE_TOP_DOWN = 134217728;
    /**
     * Field names looked up by reflection on WindowManager.LayoutParams: the "_N" name is used
     * from API 24 and this one below it.
     */
    private static final String SCREEN_BRIGHTNESS = "screenAutoBrightnessAdjustment";
    private static final String SCREEN_BRIGHTNESS_N = "autoBrightnessAdjustment";
    private static final String LAYOUT_PARAMS_PRIVATE_FLAGS = "privateFlags";
    /**
     * Extras read by handleFolioIntent; the lid-open boolean defaults to false, so a broadcast
     * without it counts as a closed lid.
     */
    private static final String EXTRA_FOLIO_LID_OPEN = "FOLIO_STATE";
    private static final String EXTRA_FOLIO_TOP_POSITION = "FOLIO_TOP_POSITION";
    private static final String EXTRA_FOLIO_LEFT_POSITION = "FOLIO_LEFT_POSITION";
    private static final String EXTRA_FOLIO_WIDTH = "FOLIO_WIDTH";
    private static final String EXTRA_FOLIO_HEIGHT = "FOLIO_HEIGHT";

    /**
     * Public and static, so other classes can read it; every onResume resets it to false.
     */
    public static boolean mPictureTaken = false;
    private Controller mController;
    private int mOrientation;
    private AlertDialog mErrorDialog = null;
    private boolean mSecureLaunch = false;
    /**
     * These three exit flags are set by startActivity for gallery, Lens and live stream launches,
     * read by onStart, onPause and onStop, and cleared in onResume.
     */
    private boolean mGalleryReview = false;
    private boolean mExitForGoogleLens = false;
    private boolean mExitForLiveStream = false;
    /**
     * Static, so the value outlives a single activity instance; checkIntent overwrites it from
     * every intent it sees.
     */
    private static boolean mQuickLaunched = false;
    /**
     * Created as a field, so it is bound to the thread that constructs the activity; hideSystemUi
     * posts its delayed re-hide on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept by onWindowFocusChanged; onPause clears keyguard flags only when the window had focus.
     */
    private boolean mWindowHasFocus;
    /**
     * Tracks only the system registration made for folio broadcasts; the same receiver is also
     * registered with LocalBroadcastManager, so the two registrations are released separately in
     * onPause.
     */
    private boolean mForegroundReceiverRegistered = false;

    private static boolean isQuickLaunched() {
        return mQuickLaunched;
    }

    private static void setQuickLaunched(boolean value) {
        mQuickLaunched = value;
    }

    /**
     * Registered through LocalBroadcastManager, so only in-process broadcasts with this action
     * reach the receiver.
     */
    private static final IntentFilter mCameraButtonIntentFilter =
            new IntentFilter("motorola.camera.intent.action.START");
    private static final IntentFilter mFolioIntentFilter = new IntentFilter(ACTION_FOLIO);
    private AlertDialog mAlertDialog;

    /**
     * One receiver serves two sources, the local camera-button broadcast and the system folio
     * broadcast, told apart by action.
     */
    private final BroadcastReceiver mActivityForegroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("motorola.camera.intent.action.START".equals(action)) {
                // Lets the window show over the lock screen when the camera button fires while
                // this activity is already in front.
                disableKeyGuard(getWindow(), true);
            } else if (ACTION_FOLIO.equals(action)){
                handleFolioIntent(intent, true);
            }
        }
    };

    /**
     * Registered for ACTION_SCREEN_OFF only on quick or secure launches, so turning the screen off
     * closes a camera opened over the lock screen.
     */
    private final BroadcastReceiver mSecureLaunchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Re-applies the brightness boost when feature limits change; registered in onResume and
     * removed in onPause.
     */
    private final FeatureLimiter.FeatureLimiterListener mFeatureLimiterListener =
            new FeatureLimiter.FeatureLimiterListener() {
                @Override
                public void onChange() {
                    adjustScreenBrightness();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Split-screen launches are rejected before any setup; onStart repeats the check each time
        // the activity starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkMultiWindow();
        }
        disablePreviewScreenshots();
        // Started on every create, unlike the records below, which depend on Util.KPI.
        CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.STARTUP_PREVIEW_FRAME_O);
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.ON_CREATE);
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.START_TO_HAL_OPEN);
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.TOTAL_STARTUP_O);
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.TOTAL_STARTUP_W_CAF_O);
            CameraApp.getInstance().getCameraKpi().endKpiRecord(KPI.CAMERA_RECEIVER);
        }

        // Debug builds only; penaltyDeath in the VM policy ends the process on any VM violation,
        // not just logging it.
        if (Util.DEBUG) {
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectDiskReads()
                            .detectDiskWrites()
                            .detectAll()
                            .penaltyLog()
                            .build()
            );
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .penaltyLog()
                            .penaltyDeath()
                            .build()
            );
        }

        super.onCreate(savedInstanceState);

        // Device gate: the package manager must report a system feature named after this app's
        // package; otherwise a toast is shown and the activity finishes before the Controller
        // exists, so no later setup runs.
        if (!getPackageManager().hasSystemFeature(getPackageName())) {
            if (Util.DEBUG) {
                Log.w(TAG, "This is not a moto or lenovo device! exit...");
            }
            CameraApp.getInstance().showToast(R.string.dialog_device_not_supported);
            this.finish();
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onCreate - enter");
        }

        CameraApp app = CameraApp.getInstance();
        // Camera info is loaded before the window and Controller are built.
        app.initCameraInfo();

        // Requests the action bar with overlay
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // The platform requires window features to be requested before setContentView, so this
        // order must stay.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Removes action bar
        getActionBar().hide();

        Window window = getWindow();

        // Full screen, screen kept on, layout allowed past the screen edges, and the screen turned
        // on when the window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Runs before setContentView and the Controller, so CameraApp already holds the screen and
        // window sizes they use.
        setScreenParameters();

        setContentView(R.layout.camera);
        if (Util.DEBUG) {
            Log.d(TAG, "contentView set");
        }

        // Needs the inflated views, so it must follow setContentView.
        adjustLayoutToRealScreenSize();

        // The Controller is built on the root view R.id.main, which adjustLayoutToRealScreenSize
        // has just sized to the real display.
        mController = new Controller(this, (ViewGroup) findViewById(R.id.main));

        // The two helpers below edit this attributes object in place through reflection; neither
        // calls setAttributes itself.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        setWhiteListAppFlag(layoutParams);

        disableStatusBarGesture(layoutParams);

        // Cached settings are cleared at creation as well as in onStop.
        clearCachedSettings();

        if (Util.KPI) {
            app.getCameraKpi().endKpiRecord(KPI.ON_CREATE);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onCreate - exit");
        }
    }

    @Override
    protected void onStart() {
        CameraApp app = CameraApp.getInstance();

        //Get user status
        app.getUserType();
        // True when the user is coming back from an activity this one launched; it is taken here,
        // before onResume clears the flags.
        boolean comingFromExternalActivity = mExitForLiveStream || mExitForGoogleLens
                || mGalleryReview;

        app.hasExitBefore(comingFromExternalActivity);

        // Runs before the Controller starts so capture-intent, camera id and launch flags already
        // reflect the current intent.
        checkIntent(getIntent());

        app.getAnalytics().setCallingActivity(getCallingActivity());
        PermissionsManager.getInstance().updatePermissions(this);

        mController.onStart(this);

        // Brightness is reapplied on every start because the persisted setting or feature limits
        // may have changed while stopped.
        adjustScreenBrightness();

        super.onStart();
        // Connects to the google API service
        GoogleServicesClient.getInstance(this).connect();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkMultiWindow();
        }
    }

    @Override
    protected void onResume() {

        // Adds startup KPI marker if it is not already recorded
        if (!(CameraApp.getInstance().getCameraKpi().contains(KPI.STARTUP_PREVIEW_FRAME_O))) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.STARTUP_PREVIEW_FRAME_O);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onResume - enter");
            Log.d(TAG, "version: " + CameraApp.getInstance().getAppVersion());
        }
        if (Util.KPI) {
            // onPause removes these two records, so each resume after a pause starts a fresh
            // startup measurement.
            if (!(CameraApp.getInstance().getCameraKpi().contains(KPI.TOTAL_STARTUP_O))) {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.TOTAL_STARTUP_O);
            }
            if (!(CameraApp.getInstance().getCameraKpi().contains(KPI.TOTAL_STARTUP_W_CAF_O))) {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.TOTAL_STARTUP_W_CAF_O);
            }
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.ON_RESUME);
        }

        PermissionsManager.getInstance().updatePermissions(this);
        super.onResume();

        boolean isKeyguardLocked = Util.isSecureKeyGuardLocked(this);

        // Cache isKeyguardLocked for later usage.
        CameraApp.getInstance().setSecure(isKeyguardLocked);
        PackageManager pkgMgr = getPackageManager();
        Intent folioIntent = null;
        // The folio receiver is registered only when the package that defines FOLIO_PERMISSION is
        // a system app; FLAG_SYSTEM is the lowest bit, which is why the masked value is compared
        // with 1. A missing permission or package throws NameNotFoundException and skips
        // registration.
        try {
            // Try to find Folio app, make sure it has required permissions.
            PermissionInfo pi = pkgMgr.getPermissionInfo(FOLIO_PERMISSION,
                    PackageManager.GET_META_DATA);
            PackageInfo pk = pkgMgr.getPackageInfo(pi.packageName,
                    PackageManager.GET_PERMISSIONS);
            ApplicationInfo app = pk.applicationInfo;
            if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Folio app with permissions found, registering receiver.");
                }
                // Senders must hold FOLIO_PERMISSION; registerReceiver returns the last matching
                // sticky broadcast, if any, which is handled at once with fromReceiver false so
                // the current lid state applies on resume.
                folioIntent = registerReceiver(mActivityForegroundReceiver, mFolioIntentFilter,
                        FOLIO_PERMISSION, null);
                mForegroundReceiverRegistered = true;
                if (folioIntent != null) {
                    handleFolioIntent(folioIntent, false);
                }
            }
        } catch (NameNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Unable to find Folio app with permissions, "
                        + "skipping registration of Folio intent receiver.");
            }
        }

        mController.onResume();

        // Quick or secure launch: turn the screen on, show over the lock screen and finish when
        // the screen turns off; priority 1000 puts this receiver early among ordered receivers.
        if (isQuickLaunched() || mSecureLaunch) {
            if (Util.DEBUG) {
                Log.d(TAG, "quick launch use case");
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            disableKeyGuard(getWindow(), true);

            IntentFilter i = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            i.setPriority(1000);
            registerReceiver(mSecureLaunchReceiver, i);
        }
        // Stored so onConfigurationChanged forwards only real orientation changes.
        mOrientation = getResources().getConfiguration().orientation;

        // The exit flags have served onStart and onStop; clearing them makes the next exit count
        // as a normal one unless startActivity sets them again.
        mGalleryReview = false;
        mExitForGoogleLens = false;
        mExitForLiveStream = false;

        mPictureTaken = false;

        // The same receiver object is registered a second time, locally, for the camera-button
        // action.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mActivityForegroundReceiver, mCameraButtonIntentFilter);


        // The wearable notification is shown unless the capture intent is in video service mode;
        // onPause sends the matching cancel.
        if (!CameraApp.getInstance().getSettings().getCaptureIntentSetting().isVideoServiceMode()) {
            GoogleServicesClient.getInstance(this).sendMsgWhenConnected(
                    "/notification/show",
                    null);
        }
        FeatureLimiter.registerListener(mFeatureLimiterListener);
        final IntentFilter modManagerFilter = new IntentFilter();
        modManagerFilter.addAction(ACTION_MOD_ENUMERATION_DONE);
        modManagerFilter.addAction(ACTION_MOD_DETACH);
        // Only senders holding MODMANAGER_PERMISSION can deliver mod enumeration or detach
        // broadcasts here.
        registerReceiver(mModBroadcastReceiver, modManagerFilter,
                MODMANAGER_PERMISSION, null);
        CameraApp.getInstance().getSettings();
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(KPI.ON_RESUME);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onResume - exit");
        }
    }

    @Override
    protected void onPause() {
        if (Util.DEBUG) {
            Log.d(TAG, "onPause - enter");
        }
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(KPI.ON_PAUSE);
        }
        super.onPause();

        // The superclass is paused first, then the Controller.
        mController.onPause();

        GoogleServicesClient.getInstance(this).sendMsg("/notification/cancel", null);

        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }

        // Keyguard flags are only relaxed when the window had focus; disableKeyGuard keeps them
        // while the folio is closed.
        if (mWindowHasFocus) {
            disableKeyGuard(getWindow(), false);
        }

        FeatureLimiter.unregisterListener(mFeatureLimiterListener);
        // Released only if onResume registered it with the system, since unregisterReceiver throws
        // for a receiver that is not registered.
        if (mForegroundReceiverRegistered) {
            unregisterReceiver(mActivityForegroundReceiver);
            mForegroundReceiverRegistered = false;
        }

        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mActivityForegroundReceiver);
        // Unconditional because onResume always registers this receiver.
        unregisterReceiver(mModBroadcastReceiver);

        // The navigation bar color is kept when leaving for gallery or live stream, so it matches
        // on return.
        if (!mGalleryReview && !mExitForLiveStream) {
            final StatusBarManager statusBarManager = new StatusBarManager();
            statusBarManager.resetNavBarBackgroundColor(this);
        }
        if (mAlertDialog != null){
            mAlertDialog.dismiss();
        }
        // Removing the listener stops the repeated re-hide from hideSystemUi while paused.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        if (Util.KPI) {
            // An interrupted startup is discarded rather than reported; onResume starts these
            // records again.
            if (CameraApp.getInstance().getCameraKpi().contains(KPI.TOTAL_STARTUP_O)) {
                CameraApp.getInstance().getCameraKpi().removeKpiRecord(KPI.TOTAL_STARTUP_O);
            }
            if (CameraApp.getInstance().getCameraKpi().contains(KPI.TOTAL_STARTUP_W_CAF_O)) {
                CameraApp.getInstance().getCameraKpi().removeKpiRecord(KPI.TOTAL_STARTUP_W_CAF_O);
            }
            CameraApp.getInstance().getCameraKpi().endKpiRecord(KPI.ON_PAUSE);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "onPause - exit");
        }
    }

    @Override
    protected void onStop() {

        GoogleServicesClient.getInstance(this).disconnect();

        super.onStop();
        CameraApp.getInstance().clearNavBarSize();
        // Settings cached for this session are kept only when the user went to gallery or live
        // stream and is expected back.
        if (!mGalleryReview && !mExitForLiveStream) {
            if (Util.DEBUG) {
                Log.d(TAG, "Not in gallery review, resetting panorama & slow motion settings");
            }
            clearCachedSettings();
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Removing mod pid from cache");
        }
        // -1 marks no cached mod pid; the mod receiver writes 0 on detach, a distinct value.
        CameraApp.getInstance().setModPid(-1);

        mController.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController = null;

        try {
            unregisterReceiver(mSecureLaunchReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver is only registered for quick or secure launches.
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Controller gets the first chance; the framework default runs only when the
        // Controller does not consume the key, by short-circuit.
        return ((mController.onKeyDown(event)) || (super.onKeyDown(keyCode, event)));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return ((mController.onKeyUp(event)) || super.onKeyUp(keyCode, event));
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return ((mController.onKeyLongPress(event)) || super.onKeyLongPress(keyCode, event));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real change in orientation reaches the Controller; other configuration changes
        // stop at the superclass.
        if (newConfig.orientation != mOrientation) {
            if (Util.DEBUG) {
                Log.d(TAG, "orientation config change: " + newConfig.orientation);
            }
            mOrientation = newConfig.orientation;
            mController.orientationChanged(mOrientation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Util.DEBUG) {
            // Debug logging pairs each permission with its result by index.
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "Permission: " + permissions[i] + ", Granted: "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
        }

        PermissionsManager pm = PermissionsManager.getInstance();
        // Permission state is refreshed before the request result is recorded, so
        // criticalPermissionsDenied sees the new grants.
        pm.updatePermissions(this);
        pm.permissionRequestResult(requestCode);

        // PERMISSION_GRANTED is sent whenever no critical permission is denied, whichever
        // permission this request covered.
        if (!pm.criticalPermissionsDenied()) {
            mController.dispatchEvent(
                    new Event(Event.ACTION.PERMISSION_GRANTED));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mWindowHasFocus = hasFocus;

        if (Util.DEBUG) {
            Log.d(TAG, "window has focus: " + mWindowHasFocus);
        }

        // Each time focus returns, the Controller is told and the system bars are dimmed again.
        if (mWindowHasFocus) {
            mController.windowHasFocus();
            hideSystemUi();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Util.DEBUG) {
            Log.d(TAG, "new intent received");
        }
        // setIntent makes later getIntent calls, such as in onStart, see the new intent.
        setIntent(intent);
        checkIntent(intent);

        if (mController != null) {
           mController.onNewIntent(intent);
        }
        // Every new intent re-applies the show-over-lock-screen or dismiss-keyguard flags.
        disableKeyGuard(getWindow(), true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (Util.DEBUG) {
            Log.d(TAG, "onTrimMemory: " + level);
        }
    }

    /**
     * Binder handed to requestUnlock as the unlock callback; the result it receives is ignored.
     */
    protected class MyRemoteCallback extends IRemoteCallback.Stub {
        public MyRemoteCallback(){
        }

        @Override
        public void sendResult(android.os.Bundle data) throws android.os.RemoteException {
        }
    }

    public void checkIntent(Intent intent) {
        CameraApp cameraApp = CameraApp.getInstance();
        // A copy of the intent is stored, so the setting holds the intent's state at this moment.
        cameraApp.getSettings().getCaptureIntentSetting().setValue(new Intent(intent));

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (Util.DEBUG) {
            Util.dump(TAG, intent);
        }

        // The camera id follows the facing the capture intent asks for.
        cameraApp.getSettings().getCameraIdSetting().setValue(
                cameraApp.getSettings().getCaptureIntentSetting().getMatchingCameraFacing());

        setQuickLaunched(intent.hasCategory("motorola.intent.category.QUICK_LAUNCH"));

        // Secure launch means one of the two secure still-capture actions.
        mSecureLaunch = (MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action));

        // The category is removed from the intent object itself, so when onStart passes the same
        // intent through here again, quick launch reads false.
        intent.removeCategory("motorola.intent.category.QUICK_LAUNCH");
    }

    private void disableKeyGuard(Window w, boolean value) {
        if (Util.DEBUG) {
            Log.d(TAG, "disable keyguard: " + value);
        }
        // With a secure keyguard the camera is shown on top of the lock screen; with a non-secure
        // one the keyguard is dismissed.
        if (value) {
            KeyguardManager km = (KeyguardManager )getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {
                w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } else if (!CameraApp.getInstance().getSettings().getFolioSetting().getValue()) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void closeApplication(Util.ReturnResult finishInfo) {
        int resultCode = finishInfo.getResult();
        Intent result = finishInfo.getResultIntent();

        // The result intent is attached only when present; otherwise only the code is returned.
        if (result != null) {
            setResult(resultCode, result);
        } else {
            setResult(resultCode);
        }

        finish();
    }

    @Override
    public void checkPermission(int feature) {
        PermissionsManager.getInstance().requestPermission(this, feature);
    }

    /**
     * Each broadcast refreshes the mod pid, finishes the activity for one mod type, re-evaluates
     * mode and review settings, and notifies listeners whether a print mod is attached.
     */
    private final BroadcastReceiver mModBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            AppSettings appSettings = CameraApp.getInstance().getSettings();
            String action = intent.getAction();
            if (Util.DEBUG) {
                Log.d(TAG, "Received action: " + action);
            }

            boolean isPrintMod = false;
            if (ACTION_MOD_DETACH.equals(action)) {
                if (ModHelper.isMotoAlexaMod()) {
                    // finish does not return early, so settings and listeners below are still
                    // updated.
                    finish();
                }
                CameraApp.getInstance().setModPid(0);
            } else {
                ModHelper.updateModPid();
                if (ModHelper.isMotoAlexaMod()) {
                    finish();
                }
                isPrintMod = ModHelper.isInstaPrinter();
            }

            // The mode setting might get updated by a mod
            appSettings.getModeSetting().updateSetting();

            // Update post capture review based on mod being attached/detached
            appSettings.getPostCaptureReviewSetting().updateSetting();

            Notifier.getInstance().notify(Notifier.TYPE.MOD_STATE_CHANGE, isPrintMod);

        }
    };

    @Override
    public void startActivity(ActivityLaunchRequestInfo info) {
        // A null request is ignored.
        if (info != null) {
            if (info.className != null) {
                // With a class name the intent targets a component inside this package.
                info.intent.setClassName(getPackageName(), info.className);
            }

            // Every launch below uses the same fade-in and fade-out animation.
            Bundle bundle = getActivityAnimationBundle();
            CameraApp.getInstance().getAnalytics().setExitType(info.requestCode);
            switch (info.requestCode) {
            case GALLERY:
                mGalleryReview = true;
                try {
                    Intent intent = info.intent;
                    // Brightness is added only when getAutoBrightness succeeded; it returns -1 on
                    // failure.
                    float brightness = getAutoBrightness();
                    if (brightness > -1) {
                        intent.putExtra("brightness", brightness);
                    }
                    if (info.orientation != 0) {
                        // disableWindowRotation always returns true, so the extra is added
                        // whenever a non-zero orientation was passed.
                        if (disableWindowRotation()) {
                            intent.putExtra("android.intent.extra.UID", MOT_CAMERA);
                        }
                    }
                    if (mSecureLaunch) {
                        // On secure launches an unlock request is broadcast first, then the
                        // activity starts at once without waiting for the callback.
                        requestUnlock(this, (new MyRemoteCallback()).asBinder());
                        startActivity(intent, bundle);
                    } else {
                       startActivity(intent, bundle);
                    }
                } catch (final ActivityNotFoundException e) {
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                            R.string.dialog_activity_not_found);
                }
                break;
            case LENS:
                mExitForGoogleLens = true;
                LensApi lensApi = new LensApi(CameraApp.getInstance());
                try {
                    lensApi.launchLensActivity(this);
                } catch (final ActivityNotFoundException e) {
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                            R.string.google_lens_error_msg);
                }
                break;
            case NONE:
            case LIVE_STREAM:
                // NONE shares this branch but leaves mExitForLiveStream unset.
                if (info.requestCode == ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LIVE_STREAM) {
                    mExitForLiveStream = true;
                }
                try {
                    if (mSecureLaunch) {
                        requestUnlock(this, (new MyRemoteCallback()).asBinder());
                        startActivity(info.intent, bundle);
                    } else {
                        startActivity(info.intent, bundle);
                    }
                } catch (final ActivityNotFoundException e) {
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                            R.string.dialog_activity_not_found);
                }
                break;
            default:
                try {
                    // Other request codes expect a result; the enum ordinal is the request code,
                    // which onActivityResult maps back with fromInt.
                    startActivityForResult(info.intent, info.requestCode.ordinal(),
                            bundle);
                } catch (final ActivityNotFoundException e) {
                    Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                            R.string.dialog_activity_not_found);
                }
                break;
            }
        }
    }

    private boolean disableWindowRotation(){
        // The constant value 2 corresponds to
        // WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
        // The rotation animation is only changed when auto-rotate is enabled.
        boolean isAccelerometerAvailable = false;
        try {
            isAccelerometerAvailable =
                    Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION)
                            == 1;
        } catch (SettingNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Can't get ACCELEROMETER_ROTATION setting");
            }
        }

        // The jump-cut animation is applied only below API 26 and only with auto-rotate on; on
        // other cases the window is unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isAccelerometerAvailable) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            int rotationAnimation = attrs.rotationAnimation;
            int rotationAnimation_JumpCutValue = 2;
            rotationAnimation = rotationAnimation_JumpCutValue;
            attrs.rotationAnimation = rotationAnimation;
            getWindow().setAttributes(attrs);
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Returning from the location settings screen turns the location setting on, whatever the
        // result code.
        if( requestCode == ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.SETTINGS_LOCATION
            .ordinal() ) {
            CameraApp.getInstance().getSettings().getLocationSetting().setValue(true);
        }
        // Every result records which launch it came from in CameraApp.
        CameraApp.getInstance().setActivityRequestCode(
                ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.fromInt(requestCode));
    }

    private  Bundle getActivityAnimationBundle() {
        final ActivityOptions opts = ActivityOptions.makeCustomAnimation(this,
                R.anim.fade_in, R.anim.fade_out);
        return opts.toBundle();
    }

    private void adjustLayoutToRealScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        Point size = new Point();
        // The real size covers the whole display; getSize gives the area available to the app,
        // which can be smaller.
        display.getRealSize(realSize);
        display.getSize(size);

        RelativeLayout temp = findViewById(R.id.main);
        ViewGroup.LayoutParams lp = temp.getLayoutParams();
        lp.width = realSize.x;
        lp.height = realSize.y;
        temp.setLayoutParams(lp);

        temp = findViewById(R.id.sub_main);
        lp = temp.getLayoutParams();
        lp.width = size.x;
        lp.height = size.y;
        temp.setLayoutParams(lp);

        float density = getResources().getDisplayMetrics().density;
        // Both bars come from positions centered on the screen middle. With size.y 2000, a bottom
        // position of 800 gives bottomBar 1000 - 800 = 200, and a slider top of -700 gives topBar
        // -700 + 1000 = 300.
        float bottomBar = (float) size.y / 2.0f
                - SettingTopBar.getBottomYPosition(density, size.y);
        float topBar = ModesSliderTexture.getModesSliderTopYPosition(density, size.y)
                - (-(float)size.y / 2.0f);

        temp = findViewById(R.id.toast);
        lp = temp.getLayoutParams();
        lp.width = size.x;
        // The toast area fills the space between the bars: with the numbers above, height 2000 -
        // 200 - 300 = 1500 and top margin 200.
        lp.height = size.y - (int) bottomBar - ((int) topBar);
        ((RelativeLayout.LayoutParams) lp).topMargin = (int) bottomBar;
        temp.setLayoutParams(lp);

    }

    private void adjustScreenBrightness() {
        BrightnessAllowedSetting setting =
                CameraApp.getInstance().getSettings().getBrightnessAllowedSetting();
        // The persisted value is read again on every call so changes made elsewhere are seen.
        setting.getPersistBehavior().performRead(setting);
        boolean permitted =
                !FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.BRIGHTNESS)
                        && !"off".equals(setting.getValue());

        if (Util.DEBUG) {
            Log.d(TAG, "adjustScreenBrightness " + permitted);
        }

        float amp = permitted ? AMP_UP_SCREEN_BRIGHTNESS : 0;
        try {
            Window window = getWindow();
            WindowManager.LayoutParams attr = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The field is reached by reflection; a device without it throws
                // NoSuchFieldException and keeps its brightness unchanged.
                Field modeField = attr.getClass()
                        .getDeclaredField(SCREEN_BRIGHTNESS_N);
                modeField.setFloat(attr, amp);
            } else {
                Field modeField = attr.getClass()
                        .getDeclaredField(SCREEN_BRIGHTNESS);
                modeField.setFloat(attr, amp);
            }
            // setAttributes is what applies the new value to the window.
            window.setAttributes(attr);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            if (Util.DEBUG) {
                Log.d(TAG, "No display amp up for this device:" + ignored);
            }
        }
    }

    private void setWhiteListAppFlag(WindowManager.LayoutParams layoutParams) {
        try {
            Field privateFlagsLp =
                    layoutParams.getClass()
                            .getDeclaredField(LAYOUT_PARAMS_PRIVATE_FLAGS);
            // privateFlags is not public, hence setAccessible; ORing keeps any bits already set.
            privateFlagsLp.setAccessible(true);
            int oldPrivateFlags = privateFlagsLp.getInt(layoutParams);
            privateFlagsLp.setInt(layoutParams,
                    oldPrivateFlags
                            | com.motorola.camera.env.WindowManager.LayoutParams.FLAG_WHITELIST_APP);
        } catch (NoSuchFieldException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "No such field to set as Whitelist app: " + e);
            }
        } catch (IllegalAccessException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Illegal access for field to set as whitelist app:" + e);
            }
        }
    }

    private void disableStatusBarGesture(WindowManager.LayoutParams layoutParams) {
        try {
            Field privateFlagsLp =
                    layoutParams.getClass()
                            .getDeclaredField(LAYOUT_PARAMS_PRIVATE_FLAGS);
            // Same reflection pattern as setWhiteListAppFlag; failures are only logged.
            privateFlagsLp.setAccessible(true);
            int oldPrivateFlags = privateFlagsLp.getInt(layoutParams);
            privateFlagsLp.setInt(layoutParams,
                    oldPrivateFlags | PRIVATE_MOT_FLAG_DISABLE_SYSTEM_GESTURE_TOP_DOWN);
        } catch (NoSuchFieldException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "No such field to disable system gesture for status bar: " + e);
            }
        } catch (IllegalAccessException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Illegal access for field to disable system gesture for status bar:" + e);
            }
        }
    }

    private void clearCachedSettings() {
        if (Util.DEBUG) {
            Log.d(TAG, "clearCachedSettings");
        }
        CameraApp.getInstance().getSettings().clearCachedSettings();
    }

    private void handleFolioIntent(Intent intent, boolean fromReceiver){
        // A missing lid-open extra counts as closed. The rect is built from left, top, width and
        // height: left 100, top 50, width 600, height 400 gives Rect(100, 50, 700, 450).
        boolean folioClosed = !intent.getBooleanExtra(EXTRA_FOLIO_LID_OPEN, false);
        Rect folioSize = null;
        if (folioClosed) {
            folioSize = new Rect(intent.getIntExtra(EXTRA_FOLIO_LEFT_POSITION, 0),
                    intent.getIntExtra(EXTRA_FOLIO_TOP_POSITION, 0),
                    intent.getIntExtra(EXTRA_FOLIO_LEFT_POSITION, 0)
                            + intent.getIntExtra(EXTRA_FOLIO_WIDTH, 0),
                    intent.getIntExtra(EXTRA_FOLIO_TOP_POSITION, 0)
                            + intent.getIntExtra(EXTRA_FOLIO_HEIGHT, 0));
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Folio intent received," + folioSize);
        }

        FolioSetting folioSetting =
                CameraApp.getInstance().getSettings().getFolioSetting();
        // Acts only when the closed state changes, so repeated broadcasts with the same state do
        // nothing.
        if (folioSetting.getValue() != folioClosed){
            folioSetting.setValue(folioClosed);
            if (folioSize != null){
                PreviewSize folioPreviewSize =
                        new PreviewSize(folioSize.width(), folioSize.height());
                PictureSizeSetting pictureSizeSetting =
                        CameraApp.getInstance().getSettings().getPictureSizeSetting();
                pictureSizeSetting.getPersistBehavior().performRead(pictureSizeSetting);
                PreviewSize pictureSize = pictureSizeSetting.getValue();

                // A size of 0 means no picture size is set yet, so one of the fixed preview sizes
                // is chosen from the default aspect ratio.
                if (pictureSize.getSize() == 0) {
                    PreviewSize.AspectRatio aspectRatio =
                            pictureSizeSetting.getDefaultAspectRatio();
                    if (aspectRatio == PreviewSize.AspectRatio.HD_WIDESCREEN) {
                        pictureSize = PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE;
                    } else if (aspectRatio == PreviewSize.AspectRatio.STANDARD) {
                        pictureSize = PreviewSize.STANDARD_PREVIEW_SIZE;
                    } else {
                        pictureSize = PreviewSize.SQUARE_PREVIEW_SIZE;
                    }
                }
                // The folio rect is trimmed symmetrically to the picture's aspect ratio. For a
                // 600x400 rect with aspect 1.0, height is 400 and width 600; 400 is not above 600,
                // so diff = (600 - 400) / 2 = 100 and the rect narrows to 400x400.
                if (!folioPreviewSize.isSameAspectRatio(pictureSize)) {

                    float aspect = pictureSize.getAspectRatio();
                    int height = (int)(folioSize.height() / aspect);
                    int width = (int)(folioSize.width() * aspect);

                    if (height > folioSize.width()) {
                        int diff = (folioSize.height() - width) / 2;
                        folioSize = new Rect(folioSize.left ,
                                folioSize.top + diff, folioSize.right, folioSize.bottom - diff);
                    } else {
                        int diff = (folioSize.width() - height ) / 2;
                        folioSize = new Rect(folioSize.left + diff, folioSize.top,
                                folioSize.right - diff, folioSize.bottom);
                    }
                }
            }
            // A null size is stored when the lid is open.
            folioSetting.setFolioSize(folioSize);
            folioSetting.setResizeRequired(true);
            // fromReceiver tells the Controller whether this came from a live broadcast or from
            // the sticky state read in onResume.
            mController.setFolio(fromReceiver);
        }
    }
    /**
     * Synchronized so concurrent callers send their requests one at a time; returns true once the
     * broadcast is sent, false when the context or binder is null.
     */
    public synchronized boolean requestUnlock(Context context, IBinder cbBinder) {
        boolean sentRequestUnlock = false;
        if ((null != context) && (null != cbBinder)) {
            Intent intent = new Intent("com.motorola.internal.policy.impl.REQUEST_UNLOCK");
            // A binder cannot go through the public putExtra, so IntentReflection adds it.
            IntentReflection.putExtra(intent, "callback", cbBinder);
            intent.putExtra("collapse", true);
            intent.putExtra("dismiss", true);
            context.sendBroadcast(intent);
            sentRequestUnlock = true;
        } else {
            android.util.Log.d(TAG,
                    "requestUnlock() -- ctx=" + context + "  OR cbBinder=" + cbBinder + " NULL");
        }
        if (Util.DEBUG) {
            android.util.Log.d(TAG, "requestUnlock() request sent = " + sentRequestUnlock);
        }
        return sentRequestUnlock;
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Low profile dims the system bars instead of hiding them.
        decorView.setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LOW_PROFILE);

        decorView.setOnSystemUiVisibilityChangeListener (
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visbility) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "visiblity:" + visbility);
                    }
                    // Only a fully visible state (all flags clear) schedules another hide after
                    // LOW_PROFILE_DELAY; each hide sets the listener again.
                    if (visbility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideSystemUi();
                            }
                        }, LOW_PROFILE_DELAY);
                     }
                }
            });
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void checkMultiWindow(){
        // Split-screen use is not supported, so the user gets a toast and the activity finishes.
        if (isInMultiWindowMode()) {
            if (Util.DEBUG) {
                Log.w(TAG, "Camera doesn't support split screen! exit...");
            }
            CameraApp.getInstance().showToast(R.string.dialog_multiWindow_not_supported);
            this.finish();
        }
    }

    private void disablePreviewScreenshots(){
        try {
           // Called by reflection so the code also runs on platform levels where
           // setDisablePreviewScreenshots does not exist; any failure is only logged.
           getClass().getMethod("setDisablePreviewScreenshots", boolean.class).invoke(Camera.this, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
           if (Util.DEBUG) Log.d(TAG, "disablePreviewScreenshots", e);
        }
    }

    @Override
    public void displayLicensesDialog(){
        WebView webView = (WebView) LayoutInflater.from(this).inflate(R.layout.dialog_licenses, null);
        webView.loadUrl(OSS_LICENSE_TEXT);
        // The dialog is built once and shown again on later calls; OK and cancel both send
        // BACK_KEY to the Controller.
        if (mAlertDialog != null) {
            mAlertDialog.show();
        } else {
            mAlertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(getString(R.string.action_licenses))
                    .setView(webView)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> mController.dispatchEvent(new Event(Event.ACTION.BACK_KEY)))
                    .setOnCancelListener(dialog -> mController.dispatchEvent(new Event(Event.ACTION.BACK_KEY)))
                    .show();
        }
    }

    public float getAutoBrightness() {
        // Returns -1 on any failure, otherwise brightness over 255; for example 128 gives about
        // 0.502.
        float result = -1;
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        try
        {
            int brightnessMode = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (Util.DEBUG) {
                Log.d(TAG, "brightnessMode:" + brightnessMode);
            }
            int brightness;
            if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == brightnessMode) {
                // In automatic mode the value comes from a non-public PowerManager method by
                // reflection; in manual mode from the brightness setting.
                java.lang.reflect.Method method =
                        PowerManager.class.getDeclaredMethod(METHOD_POWER_MGR_AUTO_BRIGHTNESS);

                brightness = (int)method.invoke(pm);
            } else {
                brightness = Settings.System.getInt(this.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            }
            result = brightness / 255f;
            if (Util.DEBUG){
                Log.d(TAG, "getAutomaticScreenBrightness: " + brightness +" " + result);
            }
        }
        catch (java.lang.NoSuchMethodException e)
        {
            if (Util.DEBUG) {
                Log.d(TAG, "getAutomaticScreenBrightness: Method not found.");
            }
        }
        catch (SettingNotFoundException e)
        {
            if (Util.DEBUG) {
                Log.d(TAG, "getAutomaticScreenBrightness: Setting not found.");
            }
        }
        catch (Exception e)
        {
            if (Util.DEBUG) {
                Log.e(TAG, "Exception calling getAutomaticScreenBrightness", e);
            }
        }

        return result;
    }

    private void setScreenParameters() {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        Point windowSize = new Point();
        Point realSize = new Point();
        display.getRealSize(realSize);

        FolioSetting folioSetting = CameraApp.getInstance().getSettings().getFolioSetting();
        // With the folio closed both screen and window take the folio rect's size; otherwise the
        // window uses the app area and the screen the real display size.
        if (folioSetting.getValue()) {
            Rect folioSize = folioSetting.getFolioSize();
            windowSize.set(folioSize.width(), folioSize.height());
            screenSize.set(windowSize.x, windowSize.y);
        } else {
            display.getSize(windowSize);
            screenSize.set(realSize.x, realSize.y);
        }
        CameraApp.getInstance().setScreenParameters(screenSize, windowSize, realSize,
                display.getRotation());
    }

}
