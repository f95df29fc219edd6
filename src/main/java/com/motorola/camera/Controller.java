/*
 * Connects the hosting activity, the UI and the camera state machine. Activity lifecycle calls,
 * key presses and new intents become state machine events, and UI events reach the machine through
 * dispatchEvent. The controller also listens to the machine: it registers location, orientation,
 * battery, storage and wearable listeners when the camera starts opening, and on close or error it
 * releases them and marks the machine for a reset at the next INIT. onStart must run before
 * onResume, because it creates the components and the UI that later calls use. A failed save
 * either moves storage to internal or raises an error event.
 */
package com.motorola.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.motorola.camera.analytics.UserExitAppEvent;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.instrumentreport.CalibrationData;
import com.motorola.camera.instrumentreport.CurrentDrain;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.instrumentreport.MeasureKpi;
import com.motorola.camera.instrumentreport.VideoAnalysis;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.saving.SaveHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.FolioSetting;
import com.motorola.camera.settings.StorageSetting;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.UI;
import com.motorola.camera.ui.UILoader;
import com.motorola.camera.ui.v3.BgProcTouchManager;
import com.motorola.camera.ui.v3.widgets.AlertPopup;
import com.motorola.camera.wear.Wearable;

/**
 * Serves as the UI's EventListener, as a listener for the state machine's entries and exits, and
 * as the save helper's completion notifier.
 */
public class Controller implements EventListener, CameraStateListener, SaveHelper.SavingCompleteNotifier {
	private static final String TAG = "MotoCameraController";

	public static interface Actions {
		void start(Context context);

		void stop(Context context);
	}

	/**
	 * Main ui version number for camera
	 */
	private static final int UI_VERSION = 3;

	/**
	 * Joined with this app's package name to build the data URI that opens the system app details
	 * page from the permissions popup.
	 */
	private static final String URI_PACKAGE = "package:";

	/**
	 * Loaded once, in the first onStart, and reused after later restarts. It is null until then,
	 * which is why the key, focus and orientation paths check it.
	 */
	private UI mUI = null;

	/**
	 * The root view from the activity.
	 */
	private ViewGroup mRootView = null;
	private Activity mActivityContext = null;
	private ActivityCallbackInterface mActivityCallback = null;

	private OrientationEvent mOrientationEventListener = null;

	private BgProcTouchManager mBgProcTouchManager;

	private LocationManager mLocation;
	/**
	 * Set when the machine enters IDLE or VID_IDLE and cleared in onCameraStateExit. onNewIntent
	 * acts on an intent only while this flag and mIsUiResumed are both true.
	 */
	private boolean mIsIdle = false;
	// A voice capture not yet sent: the launch's, or one waiting for the switch it needed.
	private boolean mVoiceRequest = true;

	private Wearable mWearable;
	private Battery mBattery;
	private CalibrationData mCalibrationData;
	private CurrentDrain mCurrentDrain;
	private MeasureKpi mMeasureKpi;
	private VideoAnalysis mVideoAnalysisData;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the controller. Voice
	 * capture retries and save error events are posted to it, so they run after the current
	 * callback returns.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Operations that need the Activity itself. It is supplied in onStart and stays null before
	 * that.
	 */
	public interface ActivityCallbackInterface {
		public void startActivity(Util.ActivityLaunchRequestInfo info);
		public void closeApplication(Util.ReturnResult result);
		public void displayLicensesDialog();
		public void checkPermission(int requestCode);
	}

	private final CameraFSM mCameraFsm;

	private boolean mRegistered = false; // knows whether or not the listeners are registered

	/**
	 * True between a mUI.resume and the matching mUI.pause, so repeated onResume or onPause calls
	 * reach the UI only once.
	 */
	private boolean mIsUiResumed = false;

	/**
	 * True at first and again after entering CLOSE or ERROR. initFsm resets the machine only while
	 * it is set, so a resume without a close in between keeps the current machine state.
	 */
	private boolean mResetFsm = true;

	public Controller(Activity activity, ViewGroup rootView) {
		if (Util.DEBUG) Log.d(TAG, "constructor - enter");
		mRootView = rootView;

		// The machine is built before any registration, because registerForStateChangeEvents
		// forwards to it.
		mCameraFsm = new CameraFSM();
		mBgProcTouchManager = new BgProcTouchManager();

		// the controller registers for its own state events first
		registerForStateChangeEvents(this);

		mActivityContext = activity;
	}

	/**
	 * Start Activity handler.
	 *
	 * Avoid performing long operations in this method for the benefit of startup performance.
	 *
	 * @param activityCallback callback for actions that need the Activity context.
	 */
	public void onStart(ActivityCallbackInterface activityCallback) {
		if (Util.DEBUG) Log.d(TAG, "start() - enter");
		mActivityCallback = activityCallback;

		// Screen sizes are handed to CameraApp before the UI is loaded below.
		setScreenParameters();

		if (Util.VERBOSE) Log.v(TAG, "stateMachine started");

		// Runs before the registrations below, because mWearable and the report objects must
		// already exist when they are registered. Each component is built only once, so a later
		// onStart reuses it.
		createComponents();

		if (null == mUI) {
			mUI = UILoader.loadUI(this, mRootView, UI_VERSION);

			//register anything we want notified about -
			//the controller is always registered first
			registerForStateChangeEvents((CameraStateListener) mUI);
		}

		mUI.start();

		CaptureIntentSetting captureIntentSetting =
				CameraApp.getInstance().getSettings().getCaptureIntentSetting();
		// The scanning engine listens in every case except service mode that is not code service
		// mode.
		if (!captureIntentSetting.isServiceMode() || captureIntentSetting.isCodeServiceMode()) {
			registerForStateChangeEvents(ScanningEngine.getInstance());
		}
		registerForStateChangeEvents(CameraApp.getInstance().getAnalytics());
		registerForStateChangeEvents(mWearable);
		CameraApp.getInstance().getSaveHelper().addSaveListener(this);
		FeatureLimiter.start();


		// The same report check guards object creation in createComponents, so the two checks must
		// stay in step or null listeners would be registered.
		if (DeveloperMenu.isReportEnabled(2)) {
			registerForStateChangeEvents(mCalibrationData);
			registerForStateChangeEvents(mCurrentDrain);
			registerForStateChangeEvents(mMeasureKpi);
			registerForStateChangeEvents(mVideoAnalysisData);

			CameraApp.getInstance().getCameraKpi().setKpiListener(
					mMeasureKpi, MeasureKpi.mKpiList);
			InstrumentReportDBAccessor.getInstance().start();
		}

		if (Util.DEBUG) Log.d(TAG, "controller UI manager created.");
		if (Util.DEBUG) Log.d(TAG, "start() - exit");

		// INIT is sent last, after every listener has been registered, so all of them receive the
		// state entries it triggers.
		initFsm();
	}

	/**
	 * Called from the activity onPause()
	 */
	public void onPause() {
		// The machine receives ACTIVITY_PAUSE and then CLOSE_APP before the UI is paused.
		mCameraFsm.handleEvent(IState.EVENTS.ACTIVITY_PAUSE, null);
		mCameraFsm.handleEvent(IState.EVENTS.CLOSE_APP, null);

		if (null != mUI && mIsUiResumed) {
			mIsUiResumed = false;
			mUI.pause();
		}
	}

	/**
	 * Called from the activity onResume()
	 */
	public void onResume() {
		// onResume is called multiple times
		// ensure that mUI.resume is called only once when activity is resumed
		if (null != mUI && !mIsUiResumed) {
			mIsUiResumed = true;
			mUI.resume();
		}

		// Runs on every resume. The machine is reset only if a CLOSE or ERROR entry set mResetFsm
		// since the last INIT.
		initFsm();
	}

	/**
	 * Called from the activity onStop()
	 */
	public void onStop() {
		// Mirrors the registrations made in onStart. CLOSE_APP is sent here even though onPause
		// already sent it.
		mCameraFsm.handleEvent(IState.EVENTS.CLOSE_APP, null);
		deregisterForStateChangeEvents(ScanningEngine.getInstance());
		deregisterForStateChangeEvents(CameraApp.getInstance().getAnalytics());
		deregisterForStateChangeEvents(mWearable);
		CameraApp.getInstance().getSaveHelper().removeSaveListener(this);
		FeatureLimiter.stop();

		if (DeveloperMenu.isReportEnabled(2)) {
			deregisterForStateChangeEvents(mCalibrationData);
			deregisterForStateChangeEvents(mCurrentDrain);
			deregisterForStateChangeEvents(mMeasureKpi);
			deregisterForStateChangeEvents(mVideoAnalysisData);

			CameraApp.getInstance().getCameraKpi().unsetKpiListener(
					mMeasureKpi, MeasureKpi.mKpiList);
			InstrumentReportDBAccessor.getInstance().stop();
		}
	}

	/**
	 * A reset, when one is pending, always comes before INIT, so the INIT is handled by a freshly
	 * reset machine.
	 */
	private void initFsm() {
		if (mResetFsm) {
			mCameraFsm.reset();
			mResetFsm = false;
		}
		mCameraFsm.handleEvent(IState.EVENTS.INIT, null);
	}

	/**
	 * Creates each component lazily. The four report objects are built only while that report is
	 * enabled, so they can remain null.
	 */
	private void createComponents() {
		if (mLocation == null) {
			mLocation = new LocationManager();
		}
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEvent(mActivityContext);
		}
		if (mBattery == null) {
			mBattery = new Battery(this);
		}
		if (DeveloperMenu.isReportEnabled(2)) {
			if (mCalibrationData == null) {
				mCalibrationData = new CalibrationData();
			}
			if (mCurrentDrain == null) {
				mCurrentDrain = new CurrentDrain();
			}
			if (mMeasureKpi == null) {
				mMeasureKpi = new MeasureKpi();
			}
			if (mVideoAnalysisData == null) {
				mVideoAnalysisData = new VideoAnalysis();
			}
		}
		if (mWearable == null) {
			mWearable = new Wearable(this);
		}
	}

	/**
	 * Called on entry to INIT_OPEN_CAMERA. The mRegistered guard turns a repeated entry into a
	 * no-op, so listeners are never added twice.
	 */
	private void registerListeners() {
		if (mRegistered) { return; }

		mLocation.startLocationUpdates(CameraApp.getInstance());
		mOrientationEventListener.enable();
		registerForRotationEvents(ScanningEngine.getInstance());

		mBattery.registerForEvents(CameraApp.getInstance());
		CameraApp.getInstance().getSaveHelper().startStorageListener(CameraApp.getInstance(), this);

		mRegistered = true;

		mWearable.start(CameraApp.getInstance());
	}

	/**
	 * Called on entry to CLOSE or ERROR. The guard skips the work if listeners were never
	 * registered or were already released.
	 */
	private void unregisterListeners() {
		if (!mRegistered) { return; }

		// perform unregistering of things here (things we don't want to consume any power while we're
		// inactive)
		mLocation.stopLocationUpdates();
		deregisterForRotationEvents(ScanningEngine.getInstance());
		mOrientationEventListener.disable();
		mBattery.unregisterForEvents(CameraApp.getInstance());

		CameraApp.getInstance().getSaveHelper().stopStorageListener(CameraApp.getInstance());

		mRegistered = false;

		mWearable.stop(CameraApp.getInstance());
	}

	/**
	 * Pushes default portrait and landscape sizes, the real size and the rotation to CameraApp. In
	 * folio mode both defaults take the folio rectangle, so an 800 by 600 folio gives (800,600)
	 * for each. Otherwise landscape takes display.getSize and portrait takes the full real size.
	 */
	private void setScreenParameters() {
		Display display = mActivityContext.getWindowManager().getDefaultDisplay();
		Point defaultPort = new Point();
		Point defaultLand = new Point();
		Point realSize = new Point();
		display.getRealSize(realSize);
		//If folio mode is enabled the folio size is used.
		FolioSetting folioSetting = CameraApp.getInstance().
				getSettings().getFolioSetting();
		if (folioSetting.getValue()) {
			Rect folio = folioSetting.getFolioSize();
			defaultLand.set(folio.width(), folio.height());
			defaultPort.set(defaultLand.x, defaultLand.y);
		} else {
			display.getSize(defaultLand);
			defaultPort.set(realSize.x,realSize.y);

		}

		CameraApp.getInstance().setScreenParameters(defaultPort, defaultLand, realSize,
				display.getRotation());
	}

	/*
	 * KEYS
	 *
	 * Key events from the activity are passed on to the UI.
	 */
	public boolean onKeyDown(KeyEvent event) {
		return (null != mUI && mUI.onKeyDown(event));
	}

	public boolean onKeyUp(KeyEvent event) {
		return (null != mUI && mUI.onKeyUp(event));
	}

	public boolean onKeyLongPress(KeyEvent event) { return (null != mUI && mUI.onKeyLongPress(event)); }

	/**
	 * Acts only while the UI is resumed and the camera is idle; otherwise it only clears cached
	 * settings. The intent's facing is compared with the open camera's id, and its mode with the
	 * current mode.
	 */
	public void onNewIntent(Intent intent) {
		if (Util.DEBUG) Log.d(TAG, "New intent received, uiResumed: " + mIsUiResumed + ", isIdle: "
				+ mIsIdle);
		if (mIsUiResumed && mIsIdle) {
			AppSettings appSettings = CameraApp.getInstance().getSettings();
			CaptureIntentSetting intentSetting = appSettings.getCaptureIntentSetting();
			int intentMode = intentSetting.getMatchingMode();
			int intentFacing = intentSetting.getMatchingCameraFacing();
			int currentMode = appSettings.getModeSetting().getCurrentMode();
			int currentFacing = CameraHandlerThread.getCameraData().mCameraId;
			if (Util.DEBUG) {
				Log.d(TAG, "intentMode: " + intentMode +
						", intentFacing: " + intentFacing +
						", currentMode: " + currentMode +
						", currentFacing: " + currentFacing +
						", isCamera open only " + intentSetting.isOpenCameraOnly() +
						", Voice assistant capture " + intentSetting.isVoiceAssistantCapture());
			}
			Bundle bundle = new Bundle();
			// A capture is fired only when the intent already matches the current facing and mode.
			// Otherwise the camera or mode is switched and a voice capture follows at the next idle.
			mVoiceRequest = intentSetting.isVoiceAssistantCapture();
			// Trace with current facing 0 and mode M. An intent for facing 0 and mode M with voice
			// capture fires the capture. Facing 1 with a different mode sends
			// VOICE_ASSISTANT_SWITCH carrying both the mode and the camera. A different mode alone
			// sends SWITCH_MODE. Every other case sends SWITCH_CAMERA with the intent's facing,
			// including a full match without voice capture.
			if (intentFacing == currentFacing && intentMode == currentMode && mVoiceRequest) {
				mVoiceRequest = false;
				bundle.putSerializable("capture_trigger", Event.TriggerType.VOICE_ASSISTANT);
				bundle.putInt("timer", intentSetting.getTimerVoiceAssistant());
				mCameraFsm.handleEvent(IState.EVENTS.VOICE_ASSISTANT_CAPTURE, bundle);
			} else if (intentFacing != currentFacing && intentMode !=currentMode) {
				bundle.putInt("premode", currentMode);
				bundle.putInt("curmode", intentMode);
				bundle.putSerializable("MODE_DIRECTION",
						appSettings.getModeSetting().getModeSwitchDirection(
								currentMode, intentMode));
				bundle.putSerializable("SWITCH_CASE", Event.SwitchCase.NORMAL_CASE);
				bundle.putInt("camera_id", intentFacing);
				mCameraFsm.handleEvent(IState.EVENTS.VOICE_ASSISTANT_SWITCH, bundle);
			} else if (intentMode != currentMode) {
				bundle.putInt("premode", currentMode);
				bundle.putInt("curmode", intentMode);
				bundle.putSerializable("MODE_DIRECTION",
						appSettings.getModeSetting().getModeSwitchDirection(currentMode, intentMode));
				bundle.putSerializable("SWITCH_CASE", Event.SwitchCase.NORMAL_CASE);
				mCameraFsm.handleEvent(IState.EVENTS.SWITCH_MODE, bundle);
			} else {
				bundle.putInt("camera_id", intentFacing);
				mCameraFsm.handleEvent(IState.EVENTS.SWITCH_CAMERA, bundle);
			}
		} else {
			if (Util.DEBUG) Log.d(TAG, "clearCachedSettings");
			CameraApp.getInstance().getSettings().clearCachedSettings();
		}
	}

	public void windowHasFocus() {
		if (null != mUI) {
			mUI.windowHasFocus();
		}
	}

	private void registerForStateChangeEvents(CameraStateListener listener) {
		mCameraFsm.registerStateListener(listener);
	}

	private void deregisterForStateChangeEvents(CameraStateListener listener) {
		mCameraFsm.unregisterStateListener(listener);
	}

	public void registerForRotationEvents(OrientationEvent.OnRotationChangeListener listener) {
		mOrientationEventListener.addOnRotationChangeListener(listener);
	}

	public void deregisterForRotationEvents(OrientationEvent.OnRotationChangeListener listener) {
		mOrientationEventListener.removeOnRotationChangeListener(listener);
	}

	/**
	 * Called when the activity's orientation changes.
	 *
	 * @param newRotation - the new rotation
	 */
	public void orientationChanged(int newRotation) {
		// The screen parameters are refreshed before the orientation event is dispatched and
		// before the UI hears of the rotation.
		setScreenParameters();
		dispatchEvent(new Event(Event.ACTION.ACTIVITY_ORIENTATION_CHANGE));

		if (null != mUI) {
			mUI.orientationChanged(newRotation);
		}

		if (null != mOrientationEventListener) {
			mOrientationEventListener.displayChanged();
		}
	}

	/********* EventListener methods **********/

	@Override
	public boolean dispatchEvent(Event event) {
		// All events from UI should go to fsm through this function
		return mCameraFsm.handleUIEvent(event);
	}

	/**
	 * Makes sure that, when launching another activity ends the session, CLOSE carries an exit
	 * type. USER_REQ is the default, and a type set earlier is kept.
	 */
	@Override
	public void startActivity(Util.ActivityLaunchRequestInfo info) {
		// Add EXITTYPE if it doesn't exist.
		Bundle args = (Bundle) States.CLOSE.getStateData();
		if (args == null) {
			args = new Bundle(1);
		}

		if (!args.containsKey(UserExitAppEvent.EXITTYPE.name())) {
			args.putSerializable(UserExitAppEvent.EXITTYPE.name(), UserExitAppEvent.ExitType.USER_REQ);
			States.CLOSE.setStateData(args);
		}

		// Before onStart no callback exists, so the launch is dropped; the CLOSE data is still
		// updated.
		if (mActivityCallback != null) {
			mActivityCallback.startActivity(info);
		}
	}

	@Override
	public void checkPermission(int requestCode) {
		mActivityCallback.checkPermission(requestCode);
	}

	@Override
	public void displayLicensesDialog() {
		mActivityCallback.displayLicensesDialog();
	}

	@Override
	public BgProcTouchManager getBgProcTouchManager() {
		return mBgProcTouchManager;
	}

	/******** CameraStateListener methods **********/

	@Override
	public void onCameraStateEntry(States state) {
		switch (state) {
			case INIT_OPEN_CAMERA:
				registerListeners();
				SettingSoundPlayer.initSettingSoundPlayer(CameraApp.getInstance());
				break;

			case IDLE:
			case VID_IDLE:
				// The retry is posted rather than called directly, and mIsIdle is checked again
				// when it runs, so a retry is dropped if the camera left idle in the meantime.
				mIsIdle = true;
				if (mVoiceRequest && CameraApp.getInstance().getSettings().getCaptureIntentSetting()
						.isVoiceAssistantCapture()) {
					mHandler.post(() -> { if (mIsIdle) onNewIntent(null); });
				}
				break;


			case PERMISSIONS:
			case PERMISSIONS_OPTION:
				// Expects the state data to be a Bundle. A missing code reads as 0, which is
				// Bundle's default.
				int code = ((Bundle)state.getStateData()).getInt("perm_request_code");
				PermissionsManager pm = PermissionsManager.getInstance();
				// A popup pointing to the app's settings is shown when critical permissions are
				// denied, the app is secure, or the user asked not to be asked again for this
				// code. Otherwise the request is repeated unless one is already waiting for the
				// user.
				if (pm.criticalPermissionsDenied() || CameraApp.getInstance().isSecure()
						|| pm.doNotShowAgain(code, mActivityContext)) {
					AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
					data.title = R.string.perm_required_alert_title;
					data.message = R.string.perm_required_alert_msg;
					data.setPositiveButton(R.string.perm_required_alert_button_app_info,
							new AlertPopup.OnClickListener() {

								@Override
								public void onClick(AlertPopup dialog) {
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setData(Uri.parse(URI_PACKAGE
											+ mActivityContext.getPackageName()));
									// This goes through this class's startActivity, so the launch
									// also tags the exit type before the settings page opens.
									startActivity(new Util.ActivityLaunchRequestInfo(
											intent, null,
											Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE, 0));
								}
							});

					Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, data);
				} else {
					if (!pm.isWaitingUserAction()) {
						checkPermission(code);
					}
				}
				break;
			case CLOSE:
			case ERROR:
				unregisterListeners();
				SettingSoundPlayer.uninitSettingSoundPlayer();
				// The next INIT, from onResume or onStart, will reset the machine first.
				mResetFsm = true;
				break;
			case ERROR_RESTART:
				// The activity is rebuilt, so its lifecycle, and with it these controller calls,
				// runs again.
				mActivityContext.recreate();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCameraStateExit(States state) {
		// switched on the state ordinals
		int ordinal = state.ordinal();
		// Matching on ordinals ties this switch to the declaration order of States, so adding or
		// reordering constants changes which states it matches.
		switch (ordinal) {
		case 105:
		case 107:
			// The app's return result is handed to the activity, so mActivityCallback must already
			// be set by onStart.
			mActivityCallback.closeApplication(CameraApp.getInstance().getReturnResult());
			break;
		case 18:
		case 73:
			mIsIdle = false;
			break;
		default:
			break;
		}
	}

	/********* Save Helper callbacks ************/

	@Override
	public void onSaveComplete(CameraData data) {
	}

	@Override
	public void onSaveError(CameraData data) {
		// Error case 0 while the stored setting is "external" switches storage to "internal" and
		// shows a toast, with no error event. Any other failure posts ERROR to the state machine
		// through mHandler, so the dispatch happens after this callback returns.
		StorageSetting storageSetting = CameraApp.getInstance().getSettings().getStorageSetting();
		String storageValue = storageSetting.getValue();
		if (data.getErrorCase() == 0
				&& storageValue != null && storageValue.equals("external")) {
			if (Util.DEBUG) Log.d(TAG, "onSaveError: switch to internal storage since external storage write error detected");
			Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_external_sd_missing);
			storageSetting.setValue("internal");
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatchEvent(new Event(Event.ACTION.ERROR));
				}
			});
		}
	}

	/**
	 * Sets the folio state.
	 *
	 * The screen parameters are kept when isOpen is set while folio mode is on.
	 */
	public void setFolio(boolean isOpen) {
		// Trace: when isOpen is false, the parameters are recomputed and no event is sent. When
		// isOpen is true with folio mode off, the parameters are recomputed and FOLIO_OPENED is
		// sent. When isOpen is true with folio mode on, the parameters are kept and FOLIO_CLOSED
		// is sent.
		boolean inFolioMode = CameraApp.getInstance().getSettings().getFolioSetting().getValue();
		if (!isOpen || !inFolioMode) {
			setScreenParameters();
		}
		if (isOpen) {
			if (inFolioMode) {
				dispatchEvent(new Event(Event.ACTION.FOLIO_CLOSED));
			} else {
				dispatchEvent(new Event(Event.ACTION.FOLIO_OPENED));
			}
		}
	}
}
