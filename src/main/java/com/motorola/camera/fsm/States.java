package com.motorola.camera.fsm;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.TouchBorder;
import com.motorola.camera.analytics.UserExitAppEvent;
import com.motorola.camera.device.listeners.FacesDetectedListener;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.RestartRetryCountSetting;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Each constant is a single instance, so mData and mTransitionMap persist across uses of the state
 * until they are overwritten.
 */
public enum States implements IState {
    ;

    private Object mData;
    EnumMap<IState.EVENTS, States> mTransitionMap =
        new EnumMap<IState.EVENTS, States>(EVENTS.class);

    public void setStateData(Object data) {
        mData = data;
    }

    public Object getStateData() {
        return mData;
    }

    @Override
    public void loadTransitions() {
    }

    @Override
    public void loadTransitionPaths(CameraFSM fsm) {
    }

    @Override
    public Class requiredActions() {
        return null;
    }

    static {
        // An enum's static block runs after every constant is constructed, so loadTransitions can
        // refer to any constant.
        for (States state : EnumSet.allOf(States.class)) {
            state.loadTransitions();
        }
    }

    private static boolean handleTransition(CameraFSM fsm, States currentState,
            EVENTS event, Object data) {
        boolean ret = false;
        // An event with an explicit entry in this state's map always wins over the shared handling
        // in handleDefault.
        States next = currentState.mTransitionMap.get(event);
        if (next != null) {
            fsm.transition(next);
            ret = true;

        } else {
            ret = handleDefault(fsm, event, data);

        }
        return ret;
    }

    private static boolean handleDefault(CameraFSM fsm, EVENTS event, Object data) {
        boolean ret = false;

        // This switch uses ordinals, so reordering or inserting EVENTS constants silently changes
        // which branch runs.
        switch (event.ordinal()) {
        case 31:
            // A repeat while already in ERROR is still reported as handled, and the first stored
            // error is kept.
            if (fsm.getCurrentState() != States.ERROR) {
                fsm.getFsmData().mLastError = data;
                fsm.transition(States.ERROR);
            }
            ret = true;
            break;
        case 33:
            States currentState = fsm.getCurrentState();
            // This is ignored in states that are already failing or shutting down, so it cannot
            // restart them.
            if (States.ERROR == currentState || States.RESET == currentState
                    || States.EXIT == currentState || States.CLOSE == currentState) {
                ret = true;
                break;
            }

           RestartRetryCountSetting ret_count_setting =
                    CameraApp.getInstance().getSettings().getRestartRetryCountSetting();
           // With a stored count of 3, this becomes 2 and restarts. A stored 1 becomes 0 and goes
           // to ERROR, and the count is reset to its default for the next run.
           int count = ret_count_setting.getValue().intValue() - 1;
           if (count > 0) {
               ret_count_setting.setValue(count);
               fsm.transition(States.ERROR_RESTART);
           } else {
               ret_count_setting.setValue(ret_count_setting.getDefaultValue());
               fsm.transition(States.ERROR);
           }
           ret = true;
           break;
        case 18:
            // The pro wheel data is cleared so a later open does not reuse a stale click index.
            States.SETTINGS_PRO_WHEEL_OPENED.setStateData(null);
            fsm.transition(States.CLOSE);
            ret = true;
            break;
        case 6:
            // Only record the exit type; the event is left unhandled
            Bundle data_bundle = (Bundle) States.CLOSE.getStateData();
            // Any keys already stored for CLOSE are kept, and only the exit type is added or
            // replaced.
            if (data_bundle == null) {
                data_bundle = new Bundle();
            }
            data_bundle.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                    UserExitAppEvent.ExitType.BACK);
            States.CLOSE.setStateData(data_bundle);
            break;
        case 41:
            // data_bundle is declared in the case above, because all cases share one scope. Moving
            // or removing that case breaks this one.
            fsm.transition(States.EXIT);

            data_bundle = (Bundle) States.CLOSE.getStateData();
            if (data_bundle == null) {
                data_bundle = new Bundle();
            }
            data_bundle.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                    UserExitAppEvent.ExitType.FOLIO);
            States.CLOSE.setStateData(data_bundle);
            ret = true;
            break;
        default:
            break;
        }

        return ret;
    }

    public static void addDefaultTransitionPaths(CameraFSM fsm, States state) {

        // CLOSE gets no default paths. RESET cannot reach CLOSE, ERROR or ERROR_RESTART, no state
        // adds a path to itself, and EXIT never reaches ERROR_RESTART.
        if ((state != States.CLOSE) && (state != States.RESET)) {
            fsm.addTransitions(state, States.CLOSE);
        }
        if ((state != States.CLOSE) && (state != States.EXIT)) {
            fsm.addTransitions(state, States.EXIT);
        }
        if ((state != States.CLOSE) && (state != States.RESET) && (state != States.ERROR)) {
            fsm.addTransitions(state, States.ERROR);
        }
        if ((state != States.CLOSE) && (state != States.RESET) && (state != States.ERROR_RESTART)
                && (state != States.EXIT)) {
            fsm.addTransitions(state, States.ERROR_RESTART);
        }
    }

    public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
        return false;
    }

    @Override
    public boolean handleEvent(CameraFSM fsm, EVENTS event, Object data) {
        boolean ret = false;
        // A state's own handling runs first. Only if it declines are the transition map and then
        // the shared defaults tried.
        ret = doHandleEvent(fsm, event, data);
        if (!ret) {
            ret = handleTransition(fsm, this, event, data);
        }
        return ret;
    }

    /**************************************************************************************************
     * Helper Methods
     *************************************************************************************************/
    /**
     * @return true if the tap point is allowed by the touch border.
     */
    private static boolean tapAllowed(PointF tapPoint) {
        return (tapPoint != null && TouchBorder.isTouchAllowed(tapPoint.x, tapPoint.y));

    }

    /**
     * Helper to check if the event is on the preview region
     *
     * @param checkKeepOut Should we check the tap against keepout
     * @return true if event is on the Preview else returns false
     */

    private static boolean isTapInPreview(PointF tapPoint, boolean checkKeepOut) {
        if (tapPoint == null) {
            return false;
        }
        boolean allowed = false;
        CameraApp app = CameraApp.getInstance();

        if (checkKeepOut) {
            Rect keepOut = app.getTouchKeepOut();
            // The float coordinates are truncated to int, so 10.9 tests as 10. Rect.contains
            // includes the left and top edges but excludes the right and bottom.
            allowed = app.getPreviewRect().contains((int) tapPoint.x, (int) tapPoint.y)
                    && !keepOut.contains((int) tapPoint.x, (int) tapPoint.y);
        } else {
            allowed = app.getPreviewRect().contains((int) tapPoint.x, (int) tapPoint.y);
        }

        return allowed;

    }

    /**
     * Checks if the tap anywhere setting is enabled
     *
     * @return true if tap anywhere is set, else return false
     */
    private static boolean isTapAnyWhere() {
        return CameraApp.getInstance().getSettings().getTapAnywhereSetting().isTapAnywhere();
    }

    /**
     * Checks if panaroma mode is set
     *
     * @return true if panaroma mode is set, else returns false
     */
    private static boolean isPanorama() {
        return CameraApp.getInstance().getSettings().getModeSetting().isPanoramaMode();
    }

    /**
     * Checks if ultra wide mode is set
     *
     * @return true if ultra wide mode is set, else returns false
     */
    private static boolean isUltraWide() {
        return CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode();
    }

    /**
     * Checks if video mode is set
     *
     * @return true if video mode is set, else returns false
     */
    private static boolean isVideoMode() {
        return CameraApp.getInstance().getSettings().getModeSetting().isVideoMode();
    }

    /**
     * Checks if pro mode is set
     *
     * @return true if pro mode is set, else returns false
     */
    private static boolean isProMode() {
        return CameraApp.getInstance().getSettings().getModeSetting().isProMode();
    }

    private static boolean isPhotoMode() {
        return CameraApp.getInstance().getSettings().getModeSetting().isPhotoMode();
    }

    private static boolean isProModeTapAnywhere(Event.TriggerType type) {
        boolean ret_val = true;

        // This is true only for a touch trigger with tap-anywhere enabled. The current mode is not
        // checked.
        if ((!isTapAnyWhere()) || (Event.TriggerType.TOUCH != type)) {
            ret_val = false;
        }

        return ret_val;
    }

    private static boolean isCodeServiceMode() {
        return CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                .isCodeServiceMode();
    }

    private static boolean isRoiAllowed(CameraFSM fsm) {
        boolean roi_allowed = true;

        FacesDetectedListener.FaceData fd = fsm.getFsmData().getFaceData();
        boolean faces_found = (fd != null && fd.mFaces != null && fd.mFaces.length > 0);
        String beauty_setting = CameraApp.getInstance().getSettings().getFaceBeautySetting()
                .getValue();
        // && binds tighter than ||, so "manual" always blocks ROI. "auto" blocks it only when at
        // least one face is present.
        if (faces_found && "auto".equals(beauty_setting)
                || "manual".equals(beauty_setting)) {
            roi_allowed = false;
        }

        return roi_allowed;
    }

    private static boolean isKeyDown(KeyEvent keyEvent, int keyCode) {
        // The key code and the action must both match, so a repeat of the same action still
        // counts.
        if (keyCode == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return false;
    }

    private static boolean isKeyUp(KeyEvent keyEvent, int keyCode) {
        if (keyCode == keyEvent.getKeyCode() && KeyEvent.ACTION_UP == keyEvent.getAction()) {
            return true;
        }
        return false;
    }

    private static boolean showTapAnywhereHelp() {

        boolean tapAnywhere_firstusehelp = CameraApp.getInstance().getSettings()
                .getFirstTimeUseTapAnywhereSetting().getValue();
        return isTapAnyWhere() && !isVideoMode() && !isPanorama() && tapAnywhere_firstusehelp;
    }

    private static boolean showFirstUseHelp() {
        boolean dont_show_popups = false;
        AppSettings settings = CameraApp.getInstance().getSettings();
        CaptureIntentSetting cis = settings.mCaptureIntentSetting;

        String systemshutter_launch = null;
        // systemshutter_launch stays null when the extra is absent, and fromLaunchSource is then
        // false.
        if (cis.getValue().hasExtra("com.android.systemui.camera_launch_source")) {
            systemshutter_launch = cis.getValue()
                    .getStringExtra("com.android.systemui.camera_launch_source");
        }

        final boolean tutorialFirstUse =
                settings.getFirstTimeUseTutorialSetting().getValue();

        final boolean isFirstUsePinchZoom =
                settings.getFirstTimeUsePinchZoomSetting().getValue();

        final boolean isModCameraAttached =
                ModHelper.isModCameraAttached();

        final boolean isFirstLaunch = tutorialFirstUse;

        final boolean isFirstLaunchWithoutMod = (isFirstUsePinchZoom && (!isModCameraAttached))
                && (!isTapAnyWhere());

        final boolean firstLaunchConditionMet = isFirstLaunch || isFirstLaunchWithoutMod;

        final boolean fromLaunchSource = systemshutter_launch != null
                && (systemshutter_launch.equals("wiggle_gesture") || systemshutter_launch
                        .equals("power_double_tap"));

        // check that the camera should show onboarding pop-ups
        dont_show_popups |= !firstLaunchConditionMet;
        dont_show_popups |= CameraApp.getInstance().isSecure();
        dont_show_popups |= cis.isCTSMode();
        dont_show_popups |= cis.isServiceMode();
        dont_show_popups |= fromLaunchSource;
        dont_show_popups |= ModSettings.is360();

        return !dont_show_popups;
    }

    private static void onCameraKeyDown(CameraFSM fsm, KeyEvent keyEvent, Object data) {
        // Mark the camera key as pressed in the single shot bundle
        Bundle single_shot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
        single_shot.putBoolean("s2_down", true);
        // Also store multi-shot capture data to single shot
        Bundle ms_data = (Bundle) data;
        single_shot.putParcelable("ms_data", ms_data);
        // Also store key down time
        single_shot.putLong("on_down", keyEvent.getDownTime());
    }

    private static void setupMsParams(CameraFSM fsm) {
        fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT)
                .putBoolean("ms_enter_from_ss", true);
        fsm.loadIfRequired(States.MS_START_PREVIEW);
        // This reads the "ms_data" stored by onCameraKeyDown. Without that, both multi-shot states
        // receive null.
        Bundle single_shot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
        single_shot.putBoolean("ss_skip_kpi", true);
        States.MS_PRECAPTURE_SETUP.setStateData(single_shot.getBundle("ms_data"));
        States.MS_START_PREVIEW.setStateData(single_shot.getBundle("ms_data"));
    }

    private static void populateStateInfoAndTransition(CameraFSM fsm, EVENTS event, Object data,
            boolean needTransition) {
        Bundle bundle = (Bundle) data;
        // data must be a Bundle holding a "key_event". A missing key event makes isKeyDown throw.
        KeyEvent keyEvent = bundle.getParcelable("key_event");
        boolean auto_focus = isKeyDown(keyEvent, KeyEvent.KEYCODE_FOCUS);
        boolean capture = isKeyDown(keyEvent, KeyEvent.KEYCODE_CAMERA);
        int timer = bundle.getInt("timer", 0);

        // Only key-down of the focus or camera key acts, and every other key event is ignored.
        if (auto_focus || capture) {
            // Populate bundles with needed details
            Bundle single_shot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
            single_shot.putBoolean("auto_focus", auto_focus);
            single_shot.putBoolean("capture", capture);
            single_shot.putBoolean("timer", timer != 0);

            // Trigger the right transition
            if (timer != 0 && capture) {
                States.CAPTURE_TIMER.setStateData(data);
                States.SS_PRECAPTURE_SETUP.setStateData(data);
                fsm.transition(States.CAPTURE_TIMER);
            } else {
                if (needTransition) {
                    Bundle openedBundle = (Bundle) (fsm.getCurrentState().getStateData());
                    if (openedBundle != null) {
                        // getInt returns 0 when the opened state's bundle has no click index.
                        bundle.putInt("Current_click_index", openedBundle.getInt(
                                "Current_click_index"));
                    }
                    // store the click index and event for the pro wheel state
                    bundle.putSerializable("EVENT", event);
                    States.SETTINGS_PRO_WHEEL_OPENED.setStateData(data);
                }

                if (capture) {
                    onCameraKeyDown(fsm, keyEvent, data);
                    States.SS_PRECAPTURE_SETUP.setStateData(data);
                }

                fsm.transition(States.SS_PRE_KPI);
            }
        }
    }

}
