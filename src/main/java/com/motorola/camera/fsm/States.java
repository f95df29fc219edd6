/*
 * Runs the camera app's state machine, with each enum constant acting as one state: it names its
 * action class (requiredActions), fills a fixed event-to-state map once from the static block
 * (loadTransitions), and registers the states it can move to with CameraFSM (loadTransitionPaths).
 * handleEvent first offers an event to the constant's doHandleEvent, whose overrides test
 * conditions and call fsm.transition; an event left unconsumed goes to the map and then to
 * handleDefault. Constants pass parameters to each other through their data slot, which the sender
 * sets just before moving into the receiver. Static fields hold state that outlives one state: the
 * origin that short flows return to, the burst shot count and the exposure compensation flags.
 * Most chains (start-up, single shot, burst, recording, settings update, gallery, panorama, mode
 * change, touch focus and exposure) end in IDLE or VID_IDLE.
 */
package com.motorola.camera.fsm;

import android.Manifest;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.TouchBorder;
import com.motorola.camera.analytics.UserExitAppEvent;
import com.motorola.camera.device.listeners.FacesDetectedListener;
import com.motorola.camera.fsm.actions.BeautyActions;
import com.motorola.camera.fsm.actions.CloseActions;
import com.motorola.camera.fsm.actions.DebugUiActions;
import com.motorola.camera.fsm.actions.DtfeActions;
import com.motorola.camera.fsm.actions.ErrorActions;
import com.motorola.camera.fsm.actions.ExitActions;
import com.motorola.camera.fsm.actions.FirstUseActions;
import com.motorola.camera.fsm.actions.GalleryActions;
import com.motorola.camera.fsm.actions.IdleActions;
import com.motorola.camera.fsm.actions.InactivityTimeoutActions;
import com.motorola.camera.fsm.actions.InitActions;
import com.motorola.camera.fsm.actions.ModeActions;
import com.motorola.camera.fsm.actions.ModeUiActions;
import com.motorola.camera.fsm.actions.MultiShotActions;
import com.motorola.camera.fsm.actions.PanoramaActions;
import com.motorola.camera.fsm.actions.PermissionsActions;
import com.motorola.camera.fsm.actions.PrinterActions;
import com.motorola.camera.fsm.actions.SettingsActions;
import com.motorola.camera.fsm.actions.SingleShotActions;
import com.motorola.camera.fsm.actions.SwitchCameraActions;
import com.motorola.camera.fsm.actions.TutorialFeedbackActions;
import com.motorola.camera.fsm.actions.VideoCameraActions;
import com.motorola.camera.fsm.actions.VideoZoomActions;
import com.motorola.camera.fsm.actions.ZoomActions;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.PostCaptureReviewSetting;
import com.motorola.camera.settings.RestartRetryCountSetting;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Each constant is a singleton, so its data slot and map are shared by every pass through that
 * state. Data handed over for one pass stays in place until a later writer replaces or clears it,
 * which is why several handlers clear a slot before they enter a state.
 */
public enum States implements IState {
    // Declaration order matters: Controller, GlCameraPreviewComponent, SettingsList, ProSideBar,
    // ZoomComponent, TouchRoiComponent, CameraPreview and ProSettingWheelUI switch on ordinals.

    // ---------------------------------------------------------------------------------------
    // Launch and permissions (0 - 3)
    // ---------------------------------------------------------------------------------------
    RESET {
        @Override
        public void loadTransitions() {
            // INIT reaches this map because doHandleEvent returns false for it after dropping the
            // stale switch data, so every launch starts by opening the camera.
            mTransitionMap.put(EVENTS.INIT, INIT_OPEN_CAMERA);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // addDefaultTransitionPaths gives RESET only EXIT (no CLOSE, ERROR or ERROR_RESTART),
            // so INIT_OPEN_CAMERA and EXIT are the only ways out of a reset.
            fsm.addTransitions(this, INIT_OPEN_CAMERA);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Returning true consumes the event, so it reaches neither this constant's map nor
            // handleDefault; returning false passes it on to both.
            switch (event) {
            case INIT:
                // A camera switch left unfinished by a close must not steer this launch.
                SWITCH_CAMERA_CLOSE.setStateData(null);
                return false;
            // Nothing is open yet, so there is nothing to close or report.
            case CLOSE_APP:
            case ACTIVITY_PAUSE:
            case ERROR:
                return true;
            default:
                // Any other event gets the common handling, so a surface or a loading signal that
                // comes in before INIT is still kept for the start-up.
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    PERMISSIONS {
        @Override
        public Class requiredActions() {
            return PermissionsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The two targets are the only states the grant handler below can resume; a request
            // that came from some other state restarts the launch at INIT_OPEN_CAMERA.
            fsm.addTransitions(this, INIT_OPEN_CAMERA, SWITCH_CAMERA_OPEN);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // getRequester reads LAST_STATE from the bundle that permissionRequired left in this
            // state's data. When that bundle is missing or names a requester other than
            // SWITCH_CAMERA_OPEN, the camera is opened from the start again.
            if (EVENTS.PERMISSION_GRANTED == event) {
                fsm.transition(SWITCH_CAMERA_OPEN == getRequester(this)
                        ? SWITCH_CAMERA_OPEN : INIT_OPEN_CAMERA);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    PERMISSIONS_OPTION {
        @Override
        public Class requiredActions() {
            return PermissionsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // Every state the grant handler can resume is listed here. SETTINGS_OPENED_DIALOG is
            // not a target, because both settings requesters go back to the plain open list.
            fsm.addTransitions(this, INIT_OPEN_CAMERA, SWITCH_CAMERA_OPEN, VID_SETUP_START,
                    VID_IDLE, SETTINGS_OPENED);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.PERMISSION_GRANTED == event) {
                // PERMISSION_GRANTED also comes when an optional permission was refused, so the
                // requester is only resumed when it can go on without asking again.
                States requester = getRequester(this);
                // Example: a recording start that asked for audio resumes at VID_SETUP_START when
                // RECORD_AUDIO is now held. When it was refused, it falls back to VID_IDLE and
                // does not re-enter the set-up that would ask again.
                if (VID_SETUP_START == requester) {
                    fsm.transition(PermissionsManager.getInstance().getPermission(
                            Manifest.permission.RECORD_AUDIO) ? VID_SETUP_START : VID_IDLE);
                } else if (SETTINGS_OPENED == requester || SETTINGS_OPENED_DIALOG == requester) {
                    fsm.transition(SETTINGS_OPENED);
                } else if (SWITCH_CAMERA_OPEN == requester) {
                    fsm.transition(SWITCH_CAMERA_OPEN);
                } else {
                    // Any other requester resumes the launch, and so does a missing request
                    // bundle, since getRequester then returns null.
                    fsm.transition(INIT_OPEN_CAMERA);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    ALWAYS_AWARE_CONNECTING_WIFI {
        @Override
        public Class requiredActions() {
            return IdleActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // These are the states that can enter this one through enterFrom, so toOrigin can
            // return to any of them once the connection attempt has started.
            fsm.addTransitions(this, IDLE, IDLE_BARCODE_SERVICE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // WIFI_CONNECTING ends the state. toOrigin returns to the state enterFrom recorded, or
            // to the mode's idle state when none was recorded, and clears the record.
            if (EVENTS.WIFI_CONNECTING == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Init (4 - 13)
    // ---------------------------------------------------------------------------------------
    INIT_OPEN_CAMERA {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitions() {
            // The launch chain runs: open, background processing, optional wait for a surface,
            // preview, UI load, face detection, orientation, ROI write and INIT_END.
            mTransitionMap.put(EVENTS.INIT_OPEN_COMPLETE, INIT_ENABLE_BG_PROC);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // Both permission states are listed because permissionRequired chooses between them
            // from the request code in the event's data.
            fsm.addTransitions(this, INIT_ENABLE_BG_PROC, PERMISSIONS, PERMISSIONS_OPTION);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // A missing permission suspends the open. permissionRequired records this state in the
            // request, so that PERMISSION_GRANTED later resumes the launch here.
            if (EVENTS.PERMISSION_REQUIRED == event) {
                permissionRequired(fsm, this, data);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    INIT_ENABLE_BG_PROC {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_START_PREVIEW, INIT_WAIT_FOR_SURFACE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The preview needs a surface. The base handler of every earlier state stores a
            // SET_SURFACE that arrives before this point, so hasSurface already reflects it;
            // without one the chain waits in INIT_WAIT_FOR_SURFACE.
            if (EVENTS.BG_PROC_COMPLETE == event) {
                fsm.transition(fsm.getFsmData().hasSurface()
                        ? INIT_START_PREVIEW : INIT_WAIT_FOR_SURFACE);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    INIT_WAIT_FOR_SURFACE {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_START_PREVIEW);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.SET_SURFACE == event) {
                // Stored here rather than left to the base handler, which would store the surface
                // but consume the event without moving on.
                fsm.getFsmData().setSurface(data);
                // When the value set does not make hasSurface true, the state keeps waiting for
                // the next SET_SURFACE and still consumes this one.
                if (fsm.getFsmData().hasSurface()) {
                    fsm.transition(INIT_START_PREVIEW);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    INIT_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitions() {
            // A running preview moves on to waiting for the UI to finish loading, which may
            // already have happened.
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, INIT_WAIT_FOR_LOAD_COMPLETE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_WAIT_FOR_LOAD_COMPLETE);
        }
    },

    INIT_WAIT_FOR_LOAD_COMPLETE {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_START_FACE_DETECTION);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The entry resends LOADING_COMPLETE when the UI finished loading earlier.
            if (EVENTS.LOADING_COMPLETE == event) {
                // The flag is set here as well because this override consumes LOADING_COMPLETE
                // before the base handler could record it.
                fsm.getFsmData().setLoadingComplete(true);
                fsm.transition(INIT_START_FACE_DETECTION);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    INIT_START_FACE_DETECTION {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once face detection has started, the chain goes on to the orientation write.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, INIT_SET_ORIENTATION);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_SET_ORIENTATION);
        }
    },

    INIT_SET_ORIENTATION {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitions() {
            // The orientation write leads to setting the ROI, the last write of the start-up.
            mTransitionMap.put(EVENTS.SET_ORIENTATION_COMPLETE, INIT_SET_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_SET_ROI);
        }
    },

    INIT_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitions() {
            // Stopping the preview leads straight back to starting it, which continues the normal
            // launch chain.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, INIT_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_START_PREVIEW);
        }
    },

    INIT_SET_ROI {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitions() {
            // When the ROI write completes, the start-up ends and INIT_END picks the first visible
            // state.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, INIT_END);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_END);
        }
    },

    INIT_END {
        @Override
        public Class requiredActions() {
            return InitActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // Lists every outcome initEnd can choose, including MODE_UI when a camera switch was
            // requested from the mode menu, and the help, folio and barcode states.
            fsm.addTransitions(this, IDLE_BARCODE_SERVICE, IDLE_FOLIO, FIRST_USE,
                    FIRST_USE_ANYWHERE_HELP, PANO_INIT_STOP_PREVIEW, MODE_UI, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // AUTO_ADVANCE_COMPLETE hands the choice to initEnd. Any other event gets the common
            // handling, then the empty map and handleDefault.
            if (EVENTS.AUTO_ADVANCE_COMPLETE == event) {
                initEnd(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // First use and tutorial (14 - 17)
    // ---------------------------------------------------------------------------------------
    FIRST_USE {
        @Override
        public Class requiredActions() {
            return FirstUseActions.class;
        }

        @Override
        public void loadTransitions() {
            // Inactivity during the tutorial goes to INACTIVE_TIMEOUT, which ends the app on its
            // AUTO_ADVANCE_COMPLETE.
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // FIRST_USE is its own target because back and the zoom demo re-enter the state with
            // new data instead of leaving it.
            fsm.addTransitions(this, FIRST_USE, FIRST_USE_ANYWHERE_HELP, IDLE, VID_IDLE,
                    PANO_INIT_STOP_PREVIEW, INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case BACK_KEY:
                // Re-entered so the help screens step back.
                setStateData(EVENTS.BACK_KEY);
                fsm.transition(this);
                return true;
            case ZOOM_FIRST_ANIMATION:
            case ZOOM_FIRST_RESET:
                // Re-entered so the entry action zooms for the tutorial.
                setStateData(data);
                // Re-entering the state makes it run its entry step again, now with the zoom
                // request in its data.
                fsm.transition(this);
                return true;
            case HELP_COMPLETE:
                // exitTutorial marks this state's data with exit_tutorial before the state is
                // left; it reuses the HELP_COMPLETE bundle when there is one, or starts an empty
                // one.
                exitTutorial(this, data);
                // The tap-anywhere help follows only when tap anywhere is on, the mode is neither
                // video nor panorama, and that help's first-use flag is still set. Null data
                // starts it at its first page.
                if (showTapAnywhereHelp()) {
                    FIRST_USE_ANYWHERE_HELP.setStateData(null);
                    fsm.transition(FIRST_USE_ANYWHERE_HELP);
                } else {
                    // Otherwise panorama mode restarts its preview through PANO_INIT_STOP_PREVIEW,
                    // and the other modes go to their idle state.
                    afterHelp(fsm);
                }
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    FIRST_USE_ANYWHERE_HELP {
        @Override
        public Class requiredActions() {
            return FirstUseActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, FIRST_USE_ANYWHERE_HELP, IDLE, VID_IDLE,
                    PANO_INIT_STOP_PREVIEW, INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case BACK_KEY:
                setStateData(EVENTS.BACK_KEY);
                fsm.transition(this);
                return true;
            // A tap dismisses this help too. Only HELP_COMPLETE carries a bundle worth keeping, so
            // a tap's data is dropped and exitTutorial builds a fresh one.
            case HELP_COMPLETE:
            case SINGLE_TAP_UP:
                exitTutorial(this, EVENTS.HELP_COMPLETE == event ? data : null);
                afterHelp(fsm);
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    FIRST_USE_PANORAMA_HELP {
        @Override
        public Class requiredActions() {
            return FirstUseActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // PANO_INIT_START_PREVIEW enters this help once the panorama preview is running, so
            // finishing goes straight to IDLE without another preview restart.
            fsm.addTransitions(this, FIRST_USE_PANORAMA_HELP, IDLE, INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case BACK_KEY:
                setStateData(EVENTS.BACK_KEY);
                fsm.transition(this);
                return true;
            case HELP_COMPLETE:
                // Clearing the slot stops a leftover BACK_KEY marker from reaching the next time
                // the help is shown.
                setStateData(null);
                fsm.transition(IDLE);
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    TUTORIAL_FEEDBACK {
        @Override
        public Class requiredActions() {
            return TutorialFeedbackActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The capture targets are listed because capture events seen here are passed on to
            // handleCaptureEvent, which can start a timer, a single shot or a panorama.
            fsm.addTransitions(this, IDLE, INACTIVE_TIMEOUT);
            fsm.addTransitions(this, PHOTO_CAPTURE_TARGETS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Closing the feedback dialog returns to IDLE and clears the slot, so SS_PRE_IDLE no
            // longer finds the keep flag.
            if (EVENTS.DIALOG_COMPLETE == event) {
                setStateData(null);
                fsm.transition(IDLE);
                return true;
            }
            // The keep bundle is set for every event isCaptureEvent accepts, before
            // handleCaptureEvent decides. A tap or key that it declines leaves the bundle in place
            // and falls through to the base handler.
            if (isCaptureEvent(event)) {
                // The tutorial stays up during the capture and the capture comes back here.
                Bundle keep = new Bundle();
                // SS_PRE_IDLE reads this flag from TUTORIAL_FEEDBACK's data after the shot and
                // returns here instead of going to idle.
                keep.putBoolean(TutorialFeedbackActions.EXTRA_KEEP_TUTORIAL_SHOWING, true);
                setStateData(keep);
                if (handleCaptureEvent(fsm, event, data)) {
                    return true;
                }
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Idle (18 - 21)
    // ---------------------------------------------------------------------------------------
    IDLE {
        @Override
        public Class requiredActions() {
            return IdleActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The photo idle state adds the capture and burst targets to the targets it shares
            // with VID_IDLE.
            fsm.addTransitions(this, PHOTO_CAPTURE_TARGETS);
            fsm.addTransitions(this, MS_CHECK_PRECONDITIONS);
            addSharedIdleTransitionPaths(fsm, this);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The order matters. Capture triggers go first, then a long-press burst, then the
            // gallery, settings, mode, camera, zoom and touch-focus events, then the common
            // handling. A SINGLE_TAP_UP that isCaptureTap rejects returns false and reaches
            // handleSharedIdleEvent, where handleRoiEvent may turn it into touch focus.
            return handleCaptureEvent(fsm, event, data) || handleBurstStart(fsm, event, data)
                    || handleSharedIdleEvent(fsm, this, event, data)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    IDLE_FOLIO {
        @Override
        public Class requiredActions() {
            return IdleActions.class;
        }

        @Override
        public void loadTransitions() {
            // Opening the folio leaves this restricted idle for the normal IDLE.
            mTransitionMap.put(EVENTS.FOLIO_OPENED, IDLE);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE, INACTIVE_TIMEOUT);
            fsm.addTransitions(this, PHOTO_CAPTURE_TARGETS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Only capture triggers are handled. Gallery, settings, zoom and touch events are not
            // passed to the shared idle handler, so they reach the map and handleDefault.
            return handleCaptureEvent(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    CAPTURE_TIMER {
        @Override
        public Class requiredActions() {
            return IdleActions.class;
        }

        @Override
        public void loadTransitions() {
            // When the timer runs out, the shot continues at SS_PRE_KPI with the trigger that
            // startCapture also put in SS_PRECAPTURE_SETUP; a cancel or back returns to IDLE
            // without shooting.
            mTransitionMap.put(EVENTS.TIMER_COMPLETE, SS_PRE_KPI);
            mTransitionMap.put(EVENTS.CANCEL_CAPTURE, IDLE);
            mTransitionMap.put(EVENTS.BACK_KEY, IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_PRE_KPI, IDLE);
        }
    },

    IDLE_BARCODE_SERVICE {
        @Override
        public Class requiredActions() {
            return IdleActions.class;
        }

        @Override
        public void loadTransitions() {
            // A finished scan ends the app. EXIT is not in this state's own paths; it comes from
            // addDefaultTransitionPaths.
            mTransitionMap.put(EVENTS.SCAN_COMPLETE, EXIT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ALWAYS_AWARE_CONNECTING_WIFI);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Works like the shared idle handler's Wi-Fi case, but records this state as the
            // origin, so the connection flow returns to the scanner and not to IDLE.
            if (EVENTS.ALWAYS_AWARE_CONNECT_WIFI == event) {
                ALWAYS_AWARE_CONNECTING_WIFI.setStateData(data);
                enterFrom(fsm, this, ALWAYS_AWARE_CONNECTING_WIFI);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Zoom (22 - 26)
    // ---------------------------------------------------------------------------------------
    ZOOM_START {
        @Override
        public Class requiredActions() {
            return ZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // AUTO_ADVANCE_COMPLETE after the zoom set-up starts the first zoom step.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, ZOOM);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ZOOM);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Pinch or scroll data that arrives during set-up is parked in ZOOM's slot, where ZOOM
            // picks up the newest one on entry; other events go to the base handler.
            return storeZoom(ZOOM, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    ZOOM {
        @Override
        public Class requiredActions() {
            return ZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // A finished zoom step waits in ZOOM_IDLE for more input; the shutter cancels the
            // running zoom.
            mTransitionMap.put(EVENTS.ZOOM_COMPLETE, ZOOM_IDLE);
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, ZOOM_CANCEL);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ZOOM_IDLE, ZOOM_CANCEL);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The newest request is picked up when the running zoom completes.
            return storeZoom(ZOOM, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    ZOOM_IDLE {
        @Override
        public Class requiredActions() {
            return ZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // ZOOM_EXIT or the shutter ends zooming, and ZOOM_END writes the parameters and
            // returns to the origin.
            mTransitionMap.put(EVENTS.ZOOM_EXIT, ZOOM_END);
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, ZOOM_END);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ZOOM, ZOOM_END);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // New pinch or scroll data is stored in ZOOM's slot and starts another zoom step with
            // it; an event without data is not stored.
            if (storeZoom(ZOOM, event, data)) {
                fsm.transition(ZOOM);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    ZOOM_CANCEL {
        @Override
        public Class requiredActions() {
            return ZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // A cancelled zoom still goes through ZOOM_END, so the parameters are written and the
            // origin is restored.
            mTransitionMap.put(EVENTS.ZOOM_COMPLETE, ZOOM_END);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ZOOM_END);
        }
    },

    ZOOM_END {
        @Override
        public Class requiredActions() {
            return ZoomActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // Every origin is a possible target, because handleZoomStart records whichever idle or
            // recording state the zoom began in.
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Once the zoom parameters are written, control returns to the recorded origin, or to
            // the mode's idle state when none is recorded.
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    INACTIVE_TIMEOUT {
        @Override
        public Class requiredActions() {
            return InactivityTimeoutActions.class;
        }

        @Override
        public void loadTransitions() {
            // AUTO_ADVANCE_COMPLETE ends the app through EXIT. This state lists no targets of its
            // own; EXIT comes from addDefaultTransitionPaths.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, EXIT);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Switch camera (28 - 32)
    // ---------------------------------------------------------------------------------------
    SWITCH_CAMERA_CLOSE {
        @Override
        public Class requiredActions() {
            return SwitchCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Closing the old camera leads to opening the new one; switchCamera put the same
            // request bundle in both states.
            mTransitionMap.put(EVENTS.CLOSE_COMPLETE, SWITCH_CAMERA_OPEN);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SWITCH_CAMERA_OPEN);
        }
    },

    SWITCH_CAMERA_OPEN {
        @Override
        public Class requiredActions() {
            return SwitchCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The switch has its own background and preview steps, then joins the init chain at
            // face detection and ends in initEnd.
            mTransitionMap.put(EVENTS.INIT_OPEN_COMPLETE, SWITCH_ENABLE_BG_PROC);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // Opening the new camera can need a permission, and the permission states resume here
            // when the requester they recorded is SWITCH_CAMERA_OPEN.
            fsm.addTransitions(this, SWITCH_ENABLE_BG_PROC, PERMISSIONS, PERMISSIONS_OPTION);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // permissionRequired records this state, so a granted start-up permission reopens the
            // new camera instead of relaunching from INIT_OPEN_CAMERA.
            if (EVENTS.PERMISSION_REQUIRED == event) {
                permissionRequired(fsm, this, data);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SWITCH_VIEWFINDER_CLOSE {
        @Override
        public Class requiredActions() {
            return SwitchCameraActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The new viewfinder is applied to the preview when this state is left.
            if (EVENTS.CLOSE_COMPLETE == event) {
                // CLOSE_COMPLETE returns to the state handleSharedIdleEvent recorded with
                // enterFrom.
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SWITCH_ENABLE_BG_PROC {
        @Override
        public Class requiredActions() {
            return SwitchCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Unlike INIT_ENABLE_BG_PROC, there is no surface check here; background processing
            // leads straight to starting the preview.
            mTransitionMap.put(EVENTS.BG_PROC_COMPLETE, SWITCH_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SWITCH_START_PREVIEW);
        }
    },

    SWITCH_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return SwitchCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The rest of the start-up (face detection, orientation, ROI) is shared with init.
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, INIT_START_FACE_DETECTION);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, INIT_START_FACE_DETECTION);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Single shot (33 - 48)
    // ---------------------------------------------------------------------------------------
    SS_PRE_KPI {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The single shot chain runs: KPI record, memory check, focus, optional focus lock,
            // precapture set-up, capture, preview restart, optional review, cleanup, focus cancel,
            // face detection restart, KPI record and SS_PRE_IDLE.
            mTransitionMap.put(EVENTS.KPI_RECORD_COMPLETE, SS_WAIT_FOR_MEMORY);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_WAIT_FOR_MEMORY);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // A camera key release here only clears S2_DOWN, so the shot goes on and SS_AUTO_FOCUS
            // later sees that the key is up; other key events are consumed without effect.
            return handleCameraKeyUp(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    SS_WAIT_FOR_MEMORY {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // Without memory no picture is taken, and the chain goes straight to SS_PRE_IDLE,
            // skipping focus, cleanup and the KPI records.
            mTransitionMap.put(EVENTS.MEMORY_AVAILABLE, SS_AUTO_FOCUS);
            mTransitionMap.put(EVENTS.MEMORY_NOT_AVAILABLE, SS_PRE_IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_AUTO_FOCUS, SS_PRE_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleCameraKeyUp(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    SS_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_AUTO_FOCUS_LOCK, SS_PRECAPTURE_SETUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.FOCUS_COMPLETE == event) {
                // Both flags come from the SINGLE_SHOT bundle that startCapture or
                // populateStateInfoAndTransition filled before the shot began.
                Bundle singleShot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
                // The focus stays locked while the camera key is held or when only focus was
                // asked for (focus key).
                if (singleShot.getBoolean(CameraFSM.S2_DOWN)
                        || !singleShot.getBoolean(CameraFSM.CAPTURE)) {
                    // Example: with the camera key still held (S2_DOWN true) the focus is locked
                    // while waiting for a release or a long press. With the key already released
                    // and CAPTURE true, the shot proceeds. A focus key alone (CAPTURE false) also
                    // locks.
                    fsm.transition(SS_AUTO_FOCUS_LOCK);
                } else {
                    fsm.transition(SS_PRECAPTURE_SETUP);
                }
                return true;
            }
            // Any other key event before focus completes updates S2_DOWN as in SS_PRE_KPI.
            return handleCameraKeyUp(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    SS_AUTO_FOCUS_LOCK {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // SS_AUTO_FOCUS_LOCK is its own target because a camera key press during a focus-key
            // lock re-enters the state, and MS_CHECK_PRECONDITIONS because a long press turns the
            // lock into a burst.
            fsm.addTransitions(this, SS_AUTO_FOCUS_LOCK, SS_PRECAPTURE_SETUP,
                    SS_CANCEL_AUTO_FOCUS, MS_CHECK_PRECONDITIONS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // CAPTURE is read once, when the handler starts; the branches below write the bundle
            // but compare against this snapshot.
            Bundle singleShot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
            boolean capture = singleShot.getBoolean(CameraFSM.CAPTURE);
            switch (event) {
            case KEY_EVENT: {
                // data is cast without a check, so a KEY_EVENT that arrives here must carry a
                // Bundle; a missing KeyEvent in it would fail in isKeyUp.
                KeyEvent keyEvent = ((Bundle) data).getParcelable(Event.KEY_EVENT);
                // A camera key release clears S2_DOWN. With a capture requested the shot proceeds;
                // otherwise the focus key still holds the lock and the state stays.
                if (isKeyUp(keyEvent, KeyEvent.KEYCODE_CAMERA)) {
                    // Released before the long press: a single shot.
                    singleShot.putBoolean(CameraFSM.S2_DOWN, false);
                    if (capture) {
                        fsm.transition(SS_PRECAPTURE_SETUP);
                    }
                } else if (isKeyDown(keyEvent, KeyEvent.KEYCODE_CAMERA)) {
                    // While a capture is already pending, a second camera key down is consumed and
                    // ignored.
                    if (!capture) {
                        // Camera key pressed while the focus key holds the lock. Re-entered so
                        // a long press can still start a burst.
                        onCameraKeyDown(fsm, keyEvent, data);
                        singleShot.putBoolean(CameraFSM.CAPTURE, true);
                        SS_PRECAPTURE_SETUP.setStateData(data);
                        fsm.transition(this);
                    }
                } else if (isKeyUp(keyEvent, KeyEvent.KEYCODE_FOCUS)) {
                    // Releasing the focus key with no capture requested drops the lock and
                    // finishes through the focus cancel. With a capture pending, the release is
                    // ignored.
                    if (!capture) {
                        fsm.transition(SS_CANCEL_AUTO_FOCUS);
                    }
                }
                // Every KEY_EVENT is consumed here, including keys that match none of the
                // branches, so none reaches the map or handleDefault.
                return true;
            }
            case SHUTTER_BUTTON_CLICKED:
                // A shutter press during a focus-only lock turns it into a capture. Data that is
                // not a Bundle becomes an empty Bundle, so the cast in SS_START_PREVIEW succeeds
                // and the key code it reads is 0.
                if (!capture) {
                    singleShot.putBoolean(CameraFSM.CAPTURE, true);
                    SS_PRECAPTURE_SETUP.setStateData(data instanceof Bundle ? data : new Bundle());
                    fsm.transition(SS_PRECAPTURE_SETUP);
                }
                return true;
            case CAMERA_KEY_LONG_PESS:
                // A held camera key turns the single shot into a burst. setupMsParams marks the
                // burst as begun from a single shot and hands it the stored key data, startBurst
                // resets the shot count and the release flag, and the burst takes over at
                // MS_CHECK_PRECONDITIONS.
                setupMsParams(fsm);
                startBurst(fsm);
                fsm.transition(MS_CHECK_PRECONDITIONS);
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    SS_PRECAPTURE_SETUP {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // After the precapture set-up, the picture is taken.
            mTransitionMap.put(EVENTS.PRECAPTURE_SETUP_COMPLETE, SS_CAPTURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_CAPTURE);
        }
    },

    SS_CAPTURE {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The finished JPEG leads to restarting the preview; SS_START_PREVIEW then decides
            // between review and cleanup.
            mTransitionMap.put(EVENTS.JPEG_COMPLETE, SS_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_START_PREVIEW);
        }
    },

    SS_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_REVIEW, SS_POSTCAPTURE_CLEANUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.PREVIEW_COMPLETE == event) {
                // Review is shown when the post-capture review setting asks for it, or when the
                // app is serving an image capture request.
                if (PostCaptureReviewSetting.captureReviewNeeded() || CameraApp.getInstance()
                        .getSettings().getCaptureIntentSetting().isImageServiceMode()) {
                    Bundle review = new Bundle();
                    // The key code of the trigger that started the shot is passed on to the
                    // review; it is 0 when no trigger bundle was stored or the bundle lacks the
                    // key.
                    Bundle trigger = (Bundle) SS_PRECAPTURE_SETUP.getStateData();
                    review.putInt(Event.KEY_CODE,
                            trigger != null ? trigger.getInt(Event.KEY_CODE, 0) : 0);
                    SS_REVIEW.setStateData(review);
                    fsm.transition(SS_REVIEW);
                } else {
                    // Without review, the shot is finished through cleanup, focus cancel and face
                    // detection restart.
                    fsm.transition(SS_POSTCAPTURE_CLEANUP);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SS_POSTCAPTURE_CLEANUP {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // After cleanup the focus is cancelled, which releases a lock that SS_AUTO_FOCUS_LOCK
            // may have held.
            mTransitionMap.put(EVENTS.POSTCAPTURE_CLEANUP_COMPLETE, SS_CANCEL_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_CANCEL_AUTO_FOCUS);
        }
    },

    SS_CANCEL_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once focus is cancelled, face detection is restarted for the next shot.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, SS_START_FACE_DETECT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_START_FACE_DETECT);
        }
    },

    SS_START_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The chain closes with the second KPI record.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, SS_POST_KPI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_POST_KPI);
        }
    },

    SS_POST_KPI {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // MS_START_FACE_DETECT also comes here to close a burst that began as a held single
            // shot.
            mTransitionMap.put(EVENTS.KPI_RECORD_COMPLETE, SS_PRE_IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_PRE_IDLE);
        }
    },

    SS_REVIEW {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // Accept, cancel, print and back each pick a follow-up; cancel and back both discard
            // through the same cleanup, and inactivity ends the app.
            mTransitionMap.put(EVENTS.REVIEW_ACCEPT, SS_REVIEW_APPROVED);
            mTransitionMap.put(EVENTS.REVIEW_CANCEL, SS_REVIEW_CANCELED_CLEANUP);
            mTransitionMap.put(EVENTS.REVIEW_PRINT, SS_REVIEW_PRINT);
            mTransitionMap.put(EVENTS.BACK_KEY, SS_REVIEW_CANCELED_CLEANUP);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_REVIEW_APPROVED, SS_REVIEW_CANCELED_CLEANUP,
                    SS_REVIEW_PRINT, INACTIVE_TIMEOUT);
        }
    },

    SS_REVIEW_APPROVED {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_POSTCAPTURE_CLEANUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // In image service mode the result is handed back through EXIT; otherwise the shot
            // finishes its normal cleanup.
            if (EVENTS.REVIEW_COMPLETE == event) {
                // In image service mode the result is set and the app returns it to the caller.
                fsm.transition(CameraApp.getInstance().getSettings().getCaptureIntentSetting()
                        .isImageServiceMode() ? EXIT : SS_POSTCAPTURE_CLEANUP);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SS_REVIEW_CANCELED_CLEANUP {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The cancelled picture still runs the normal cleanup before idle.
            mTransitionMap.put(EVENTS.REVIEW_COMPLETE, SS_POSTCAPTURE_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_POSTCAPTURE_CLEANUP);
        }
    },

    SS_REVIEW_PRINT {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PRINTER);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.REVIEW_COMPLETE == event) {
                // Printing comes back to finish this capture.
                PRINTER_CLEANUP.setStateData(this);
                // PRINTER_CLEANUP finds this state in its data and returns to
                // SS_POSTCAPTURE_CLEANUP after printing.
                fsm.transition(PRINTER);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SS_PRE_IDLE {
        @Override
        public Class requiredActions() {
            return SingleShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // TUTORIAL_FEEDBACK, IDLE_FOLIO and IDLE are the three states AUTO_ADVANCE_COMPLETE
            // can lead to.
            fsm.addTransitions(this, TUTORIAL_FEEDBACK, IDLE_FOLIO, IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.AUTO_ADVANCE_COMPLETE == event) {
                // The keep flag comes from TUTORIAL_FEEDBACK's data, set when a capture started
                // while the tutorial showed. With no bundle or a false flag, the folio setting
                // picks between IDLE_FOLIO and IDLE.
                Bundle tutorial = (Bundle) TUTORIAL_FEEDBACK.getStateData();
                if (tutorial != null && tutorial.getBoolean(
                        TutorialFeedbackActions.EXTRA_KEEP_TUTORIAL_SHOWING)) {
                    fsm.transition(TUTORIAL_FEEDBACK);
                } else if (isFolio()) {
                    fsm.transition(IDLE_FOLIO);
                } else {
                    fsm.transition(IDLE);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Multi shot (49 - 65)
    // ---------------------------------------------------------------------------------------
    MS_CHECK_PRECONDITIONS {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // With memory, face detection stops before the burst; without it, the burst never
            // starts and the camera returns to IDLE.
            mTransitionMap.put(EVENTS.MEMORY_AVAILABLE, MS_STOP_FACE_DETECT);
            mTransitionMap.put(EVENTS.MEMORY_NOT_AVAILABLE, IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_STOP_FACE_DETECT, IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // From here to MS_START_PREVIEW_NO_MEMORY, each burst state passes LONG_PRESS,
            // KEY_EVENT and CANCEL_CAPTURE to handleBurstRelease, which consumes them and only
            // sets the release flag, so a release never breaks into the running step.
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_STOP_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The burst set-up runs: stop face detection, stop preview, precapture set-up, start
            // preview, focus, exposure lock, then the capture loop.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, MS_PRE_STOP_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_PRE_STOP_PREVIEW);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_PRE_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The preview is stopped so the precapture set-up can apply the burst parameters.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, MS_PRECAPTURE_SETUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_PRECAPTURE_SETUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_PRECAPTURE_SETUP {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.PRECAPTURE_SETUP_COMPLETE, MS_PRE_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_PRE_START_PREVIEW);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_PRE_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // The preview restarts with the burst settings before focusing.
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, MS_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_AUTO_FOCUS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, MS_LOCK_EXPOSURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_LOCK_EXPOSURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_LOCK_EXPOSURE {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // Exposure is locked once, before the loop, so every shot of the burst uses it.
            mTransitionMap.put(EVENTS.LOCK_EXPOSURE_COMPLETE, MS_WAIT_FOR_MEMORY);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_WAIT_FOR_MEMORY);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_WAIT_FOR_MEMORY {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // Running out of memory ends the loop: the preview is restarted and the burst
            // completes.
            mTransitionMap.put(EVENTS.MEMORY_NOT_AVAILABLE, MS_START_PREVIEW_NO_MEMORY);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // MS_CAPTURE and MS_CAPTURE_COMPLETE are picked by the MEMORY_AVAILABLE handler below,
            // and MS_START_PREVIEW_NO_MEMORY by the map.
            fsm.addTransitions(this, MS_CAPTURE, MS_CAPTURE_COMPLETE, MS_START_PREVIEW_NO_MEMORY);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.MEMORY_AVAILABLE == event) {
                // The first shot is always taken, since the burst's first capture record waits
                // for it.
                if (sBurstShots > 0 && isBurstReleased(fsm)) {
                    // Example: a burst released during set-up arrives with sBurstShots 0, so one
                    // shot is still taken and the count becomes 1. On the next pass the count is 1
                    // and the flag is set, so the burst completes.
                    fsm.transition(MS_CAPTURE_COMPLETE);
                } else {
                    // startBurst resets this count to 0; it counts the shots started in the
                    // running burst.
                    sBurstShots++;
                    fsm.transition(MS_CAPTURE);
                }
                return true;
            }
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_CAPTURE {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // Each JPEG restarts the preview before the next shot.
            mTransitionMap.put(EVENTS.JPEG_COMPLETE, MS_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_START_PREVIEW);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_CAPTURE_COMPLETE, MS_WAIT_FOR_MEMORY);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.PREVIEW_COMPLETE == event) {
                // The loop runs wait for memory, capture and preview restart, then back to
                // waiting, until handleBurstRelease has set MS_CAPTURE_COMPLETE.
                fsm.transition(isBurstReleased(fsm) ? MS_CAPTURE_COMPLETE : MS_WAIT_FOR_MEMORY);
                return true;
            }
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_START_PREVIEW_NO_MEMORY {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // With no memory left the burst completes as soon as the preview runs again.
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, MS_CAPTURE_COMPLETE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_CAPTURE_COMPLETE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleBurstRelease(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    MS_CAPTURE_COMPLETE {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            // After the loop the burst unwinds: focus cancel, preview stop, cleanup, preview start
            // and face detection.
            mTransitionMap.put(EVENTS.MULTI_SHOT_COMPLETE, MS_CANCEL_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_CANCEL_AUTO_FOCUS);
        }
    },

    MS_CANCEL_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, MS_POST_STOP_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_POST_STOP_PREVIEW);
        }
    },

    MS_POST_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, MS_POSTCAPTURE_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_POSTCAPTURE_CLEANUP);
        }
    },

    MS_POSTCAPTURE_CLEANUP {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.POSTCAPTURE_CLEANUP_COMPLETE, MS_POST_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_POST_START_PREVIEW);
        }
    },

    MS_POST_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, MS_START_FACE_DETECT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MS_START_FACE_DETECT);
        }
    },

    MS_START_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return MultiShotActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_POST_KPI, IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.FACE_DETECT_COMPLETE == event) {
                // MS_ENTER_FROM_SS is set by setupMsParams when a held camera key turned a single
                // shot into this burst.
                Bundle multiShot = fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT);
                // A burst started from a held camera key finishes the single shot it began as.
                if (multiShot.getBoolean(CameraFSM.MS_ENTER_FROM_SS)) {
                    // The flag is removed so that a later burst does not inherit it;
                    // handleBurstStart also removes it for bursts started from idle.
                    multiShot.remove(CameraFSM.MS_ENTER_FROM_SS);
                    // SS_POST_KPI finishes the single shot the burst began as, with its KPI record
                    // and SS_PRE_IDLE.
                    fsm.transition(SS_POST_KPI);
                } else {
                    fsm.transition(IDLE);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    CAMERA_SELECT_UI {
        @Override
        public Class requiredActions() {
            return SwitchCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The selector can switch cameras, close back to the mode's idle state, or time out.
            fsm.addTransitions(this, SWITCH_CAMERA_CLOSE, IDLE, VID_IDLE, INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case SWITCH_CAMERA:
                // switchCamera records this state as LAST_STATE. initEnd treats only MODE_UI
                // specially, so after a switch from here the new camera ends in the mode's idle
                // state or the panorama set-up.
                switchCamera(fsm, this, data);
                return true;
            case BACK_KEY:
            case LAUNCH_CAMERA_SELECT:
                // Back, or a second launch request, closes the selector without switching.
                fsm.transition(idleState());
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    /** Not entered; named by older state listeners. */
    CLOSE_CAMERA,

    // ---------------------------------------------------------------------------------------
    // Video (68 - 103)
    // ---------------------------------------------------------------------------------------
    VID_SETUP_START {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The recording chain runs: unlock ROI, stop preview, precapture set-up, start
            // preview, memory check, prepare recorder, start tone, start, read parameters, then
            // VID_CAPTURING.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, VID_PRE_UNLOCK_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PRE_UNLOCK_ROI, PERMISSIONS, PERMISSIONS_OPTION);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // permissionRequired chooses the permission state from the request code and records
            // this state, so that PERMISSIONS_OPTION can resume the set-up once RECORD_AUDIO is
            // granted.
            if (EVENTS.PERMISSION_REQUIRED == event) {
                permissionRequired(fsm, this, data);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    VID_PRE_UNLOCK_ROI {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // startVideo left the trigger bundle in this state's data before VID_SETUP_START.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, VID_PRE_STOP_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PRE_STOP_PREVIEW);
        }
    },

    VID_PRE_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The preview is stopped so the precapture set-up can apply the recording parameters.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, VID_PRECAPTURE_SETUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PRECAPTURE_SETUP);
        }
    },

    VID_PRECAPTURE_SETUP {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.PRECAPTURE_SETUP_COMPLETE, VID_PRE_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PRE_START_PREVIEW);
        }
    },

    VID_PRE_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the recording preview running, the memory check decides whether recording can
            // start.
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, VID_WAIT_FOR_MEMORY);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_WAIT_FOR_MEMORY);
        }
    },

    VID_IDLE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The video idle state adds the recording start to the targets it shares with IDLE.
            fsm.addTransitions(this, VID_SETUP_START);
            addSharedIdleTransitionPaths(fsm, this);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Recording triggers go first, so a camera key down or a key-driven tap starts
            // recording before the shared handlers see the event.
            if (isVideoTrigger(event, data)) {
                startVideo(fsm, data);
                return true;
            }
            // Video idle takes no photo capture or burst events. A SINGLE_TAP_UP that is not a
            // trigger can still become touch focus through the shared handler.
            return handleSharedIdleEvent(fsm, this, event, data)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_WAIT_FOR_MEMORY {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Without memory, and later on recorder errors, the chain unwinds through
            // VID_POST_UNLOCK_ROI back to VID_IDLE.
            mTransitionMap.put(EVENTS.MEMORY_AVAILABLE, VID_PREPARE_CAPTURE);
            mTransitionMap.put(EVENTS.MEMORY_NOT_AVAILABLE, VID_POST_UNLOCK_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PREPARE_CAPTURE, VID_POST_UNLOCK_ROI);
        }
    },

    VID_PREPARE_CAPTURE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // A prepared recorder waits for the start tone; a preparation error unwinds without
            // recording.
            mTransitionMap.put(EVENTS.RECORDER_PREPARED, VID_WAIT_FOR_START_TONE);
            mTransitionMap.put(EVENTS.RECORDING_ERROR, VID_POST_UNLOCK_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_WAIT_FOR_START_TONE, VID_POST_UNLOCK_ROI);
        }
    },

    VID_WAIT_FOR_START_TONE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The recorder starts only after the start tone has finished.
            mTransitionMap.put(EVENTS.RECORDER_START_TONE_FINSIHED, VID_START_CAPTURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_START_CAPTURE);
        }
    },

    VID_START_CAPTURE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once recording has started, its parameters are read before entering VID_CAPTURING; a
            // start error unwinds.
            mTransitionMap.put(EVENTS.RECORDING_STARTED, VID_START_CAPTURE_READ_PARAMS);
            mTransitionMap.put(EVENTS.RECORDING_ERROR, VID_POST_UNLOCK_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_START_CAPTURE_READ_PARAMS, VID_POST_UNLOCK_ROI);
        }
    },

    VID_START_CAPTURE_READ_PARAMS {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the parameters read, the state settles in VID_CAPTURING.
            mTransitionMap.put(EVENTS.READ_PARAMS_COMPLETE, VID_CAPTURING);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_CAPTURING);
        }
    },

    /** Not entered; named by older state listeners. */
    START_RECORDING,

    VID_CAPTURING {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Shutter and snapshot requests take a still while recording. Pause, low battery and a
            // closed folio each lead to their own path; the folio path saves and exits.
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, VID_SNAPSHOT);
            mTransitionMap.put(EVENTS.START_VID_SNAPSHOT, VID_SNAPSHOT);
            mTransitionMap.put(EVENTS.VIDEO_PAUSE, VID_PAUSE_CAPTURE);
            mTransitionMap.put(EVENTS.BATTERY_LOW, VID_LOW_BATTERY);
            mTransitionMap.put(EVENTS.FOLIO_CLOSED, VID_SAVE_AND_EXIT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The ROI targets allow touch focus and exposure during recording, and those flows
            // come back here through ORIGINS.
            fsm.addTransitions(this, VID_STOP_CAPTURE, VID_SNAPSHOT, VID_PAUSE_CAPTURE,
                    VID_LOW_BATTERY, VID_SAVE_AND_EXIT, VID_ZOOM_START);
            fsm.addTransitions(this, ROI_TARGETS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Stop events come first, so a camera key down or a key-driven tap stops the recording
            // before zoom or touch handling sees it. A touch tap is not a trigger and falls
            // through to handleRoiEvent.
            return handleRecordingEvent(fsm, event, data)
                    || handleZoomStart(fsm, this, event, data)
                    || handleRoiEvent(fsm, this, event, data)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_ZOOM_START {
        @Override
        public Class requiredActions() {
            return VideoZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // After set-up the first zoom step runs, as in the photo zoom chain.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, VID_ZOOM);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // VID_STOP_CAPTURE is reachable from every video zoom step because
            // handleZoomInterruption can stop the recording from any of them.
            fsm.addTransitions(this, VID_ZOOM, VID_STOP_CAPTURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // New pinch or scroll data is parked for VID_ZOOM; a pause or recorder stop during the
            // zoom ends the recording it began from.
            return storeZoom(VID_ZOOM, event, data) || handleZoomInterruption(fsm, event)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_ZOOM {
        @Override
        public Class requiredActions() {
            return VideoZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // A finished step waits in VID_ZOOM_IDLE; the shutter cancels the zoom.
            mTransitionMap.put(EVENTS.ZOOM_COMPLETE, VID_ZOOM_IDLE);
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, VID_ZOOM_CANCEL);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_ZOOM_IDLE, VID_ZOOM_CANCEL, VID_STOP_CAPTURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return storeZoom(VID_ZOOM, event, data) || handleZoomInterruption(fsm, event)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_ZOOM_IDLE {
        @Override
        public Class requiredActions() {
            return VideoZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.ZOOM_EXIT, VID_ZOOM_END);
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, VID_ZOOM_END);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_ZOOM, VID_ZOOM_END, VID_STOP_CAPTURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // New gesture data restarts a zoom step; otherwise pause or recorder stop may still
            // end the recording.
            if (storeZoom(VID_ZOOM, event, data)) {
                fsm.transition(VID_ZOOM);
                return true;
            }
            return handleZoomInterruption(fsm, event) || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_ZOOM_CANCEL {
        @Override
        public Class requiredActions() {
            return VideoZoomActions.class;
        }

        @Override
        public void loadTransitions() {
            // A cancelled zoom still writes its parameters and returns to the origin.
            mTransitionMap.put(EVENTS.ZOOM_COMPLETE, VID_ZOOM_END);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_ZOOM_END, VID_STOP_CAPTURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handleZoomInterruption(fsm, event) || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_ZOOM_END {
        @Override
        public Class requiredActions() {
            return VideoZoomActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // ORIGINS covers both recording states the zoom may have started from, and VID_IDLE.
            fsm.addTransitions(this, ORIGINS);
            fsm.addTransitions(this, VID_STOP_CAPTURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The zoom parameters are written; toOrigin returns to VID_CAPTURING, VID_PAUSED or
            // VID_IDLE as recorded.
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return handleZoomInterruption(fsm, event) || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_SNAPSHOT {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The snapshot's JPEG returns to the running recording.
            mTransitionMap.put(EVENTS.JPEG_COMPLETE, VID_CAPTURING);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_CAPTURING);
        }
    },

    VID_PAUSE_CAPTURE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // A failed pause returns to capturing, and the recording goes on unchanged.
            mTransitionMap.put(EVENTS.VIDEO_PAUSE_COMPLETE, VID_PAUSED_SETUP);
            mTransitionMap.put(EVENTS.VIDEO_PAUSE_FAILED, VID_CAPTURING);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PAUSED_SETUP, VID_CAPTURING);
        }
    },

    VID_PAUSED_SETUP {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once the pause parameters are written, the recording stays in VID_PAUSED.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, VID_PAUSED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PAUSED);
        }
    },

    VID_PAUSED {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Resume goes through a parameter write first. Inactivity while paused saves and
            // exits, an entry that VID_CAPTURING does not have.
            mTransitionMap.put(EVENTS.VIDEO_RESUME, VID_PAUSED_CLEANUP);
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, VID_PAUSED_SNAPSHOT);
            mTransitionMap.put(EVENTS.START_VID_SNAPSHOT, VID_PAUSED_SNAPSHOT);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, VID_SAVE_AND_EXIT);
            mTransitionMap.put(EVENTS.BATTERY_LOW, VID_LOW_BATTERY);
            mTransitionMap.put(EVENTS.FOLIO_CLOSED, VID_SAVE_AND_EXIT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PAUSED_CLEANUP, VID_STOP_CAPTURE, VID_PAUSED_SNAPSHOT,
                    VID_SAVE_AND_EXIT, VID_LOW_BATTERY, VID_ZOOM_START);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // While paused there is no touch-focus handling; stop events and zoom still apply.
            return handleRecordingEvent(fsm, event, data)
                    || handleZoomStart(fsm, this, event, data)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    VID_PAUSED_SNAPSHOT {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // A still taken while paused returns to the paused state.
            mTransitionMap.put(EVENTS.JPEG_COMPLETE, VID_PAUSED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_PAUSED);
        }
    },

    VID_PAUSED_CLEANUP {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The paused-state parameters are written back before the recorder resumes.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, VID_RESUME_CAPTURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_RESUME_CAPTURE);
        }
    },

    VID_RESUME_CAPTURE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The recorder is running again, so the state returns to VID_CAPTURING.
            mTransitionMap.put(EVENTS.VIDEO_RESUME_COMPLETE, VID_CAPTURING);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_CAPTURING);
        }
    },

    VID_LOW_BATTERY {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_STOP_CAPTURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The recording is stopped through the normal stop path once NOTIFY_COMPLETE arrives,
            // without the pause flag.
            if (EVENTS.NOTIFY_COMPLETE == event) {
                stopVideo(fsm, false);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    VID_STOP_CAPTURE {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // A recorder error during the stop still goes on to read parameters, so the stop path
            // completes either way.
            mTransitionMap.put(EVENTS.RECORDING_STOPPED, VID_STOP_CAPTURE_READ_PARAMS);
            mTransitionMap.put(EVENTS.RECORDING_ERROR, VID_STOP_CAPTURE_READ_PARAMS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_STOP_CAPTURE_READ_PARAMS);
        }
    },

    VID_STOP_CAPTURE_READ_PARAMS {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_REVIEW, VID_POST_UNLOCK_ROI);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // VID_REVIEW's data doubles as the choice between review and unwind, so a recording
            // that leaves it null goes straight back to idle.
            if (EVENTS.READ_PARAMS_COMPLETE == event) {
                // The stop puts the recorded file in VID_REVIEW's data only in video service mode.
                fsm.transition(VID_REVIEW.getStateData() != null
                        ? VID_REVIEW : VID_POST_UNLOCK_ROI);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    VID_SAVE_AND_EXIT {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Recording stopped or failed, the app exits; EXIT comes from the default paths.
            mTransitionMap.put(EVENTS.RECORDING_STOPPED, EXIT);
            mTransitionMap.put(EVENTS.RECORDING_ERROR, EXIT);
        }
    },

    VID_REVIEW {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Accepting hands the file back and exits; cancel and back discard through the unwind;
            // inactivity ends the app.
            mTransitionMap.put(EVENTS.REVIEW_ACCEPT, VID_REVIEW_APPROVED);
            mTransitionMap.put(EVENTS.REVIEW_CANCEL, VID_REVIEW_CANCELED);
            mTransitionMap.put(EVENTS.BACK_KEY, VID_REVIEW_CANCELED);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_REVIEW_APPROVED, VID_REVIEW_CANCELED, INACTIVE_TIMEOUT);
        }
    },

    VID_REVIEW_CANCELED {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // A discarded recording still unwinds the preview and touch areas before VID_IDLE.
            mTransitionMap.put(EVENTS.REVIEW_COMPLETE, VID_POST_UNLOCK_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_POST_UNLOCK_ROI);
        }
    },

    VID_REVIEW_APPROVED {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The result is set; the app returns it to the caller.
            mTransitionMap.put(EVENTS.REVIEW_COMPLETE, EXIT);
        }
    },

    VID_POST_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // The unwind after a recording runs: unlock ROI, stop preview, cleanup, start preview,
            // optional ROI restore, then VID_IDLE.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, VID_POSTCAPTURE_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_POSTCAPTURE_CLEANUP);
        }
    },

    VID_POST_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // VID_RESTORE_ROI is picked when the cleanup flag is set, VID_IDLE otherwise.
            fsm.addTransitions(this, VID_RESTORE_ROI, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.PREVIEW_COMPLETE == event) {
                // The cleanup leaves a flag here when touch areas were cleared for recording.
                Bundle stateData = (Bundle) getStateData();
                // Example: with a null slot or no SETROI key, getBoolean gives false and the state
                // goes straight to VID_IDLE; with SETROI true, the touch areas are written back
                // first.
                fsm.transition(stateData != null && stateData.getBoolean(VideoCameraActions.SETROI)
                        ? VID_RESTORE_ROI : VID_IDLE);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    VID_POSTCAPTURE_CLEANUP {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // After cleanup the preview starts again, and its completion decides whether ROI needs
            // restoring.
            mTransitionMap.put(EVENTS.POSTCAPTURE_CLEANUP_COMPLETE, VID_POST_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_POST_START_PREVIEW);
        }
    },

    VID_RESTORE_ROI {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once the areas are written back, the recording flow is finished.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, VID_IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_IDLE);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Close, errors and exit (104 - 107)
    // ---------------------------------------------------------------------------------------
    CLOSE {
        @Override
        public Class requiredActions() {
            return CloseActions.class;
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Only a reset leaves CLOSE, so every event ends here (CLOSE_APP comes again from
            // onStop). A new surface is still kept for the next launch.
            super.doHandleEvent(fsm, event, data);
            // Returning true whatever the base handler did keeps every event away from the map and
            // handleDefault, whose error and restart cases would otherwise move on from CLOSE.
            return true;
        }
    },

    ERROR {
        @Override
        public Class requiredActions() {
            return ErrorActions.class;
        }

        @Override
        public void loadTransitions() {
            // Closing the error message ends the app. handleDefault's error case does not re-enter
            // ERROR while it is current.
            mTransitionMap.put(EVENTS.ERROR_CLOSED, EXIT);
        }
    },

    ERROR_RESTART {
        @Override
        public Class requiredActions() {
            return ErrorActions.class;
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The activity is being recreated; a further restart request changes nothing.
            if (EVENTS.ERROR_RESTART == event) {
                // Any other event goes to the base handler and then to handleDefault, so an error
                // can still leave for ERROR.
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    EXIT {
        @Override
        public Class requiredActions() {
            return ExitActions.class;
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Already leaving.
            if (EVENTS.FOLIO_CLOSED == event) {
                // Other events still reach handleDefault, where its cases treat EXIT like any
                // other state.
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Settings (108 - 128)
    // ---------------------------------------------------------------------------------------
    SETTINGS_OPENING {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Back while the list is still opening closes it again.
            mTransitionMap.put(EVENTS.SETTINGS_OPENED_FINISHED, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.BACK_KEY, SETTINGS_CLOSED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED, SETTINGS_CLOSED);
        }
    },

    SETTINGS_OPENED {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Each menu entry, dialog and back maps to its own state; HELP and vertical drags need
            // data handling and go through doHandleEvent instead.
            mTransitionMap.put(EVENTS.HELP_360, SETTINGS_OPENED_HELP_360);
            mTransitionMap.put(EVENTS.LICENSES, SETTINGS_LICENSES);
            mTransitionMap.put(EVENTS.DEBUG_MENU, DEBUG_UI);
            mTransitionMap.put(EVENTS.SETTINGS_SHOW_DIALOG, SETTINGS_OPENED_DIALOG);
            mTransitionMap.put(EVENTS.BACK_KEY, SETTINGS_CLOSED);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // SETTINGS_OPENED_HELP and SETTINGS_DRAG_SPIN are reached from the handler below, not
            // from the map.
            fsm.addTransitions(this, SETTINGS_OPENED_HELP, SETTINGS_OPENED_HELP_360,
                    SETTINGS_LICENSES, DEBUG_UI, SETTINGS_OPENED_DIALOG, SETTINGS_CLOSED,
                    SETTINGS_DRAG_SPIN, INACTIVE_TIMEOUT);
            // SETTINGS_UPDATE_TARGETS are the first steps handleSettingsUpdate can choose, plus
            // both permission states.
            fsm.addTransitions(this, SETTINGS_UPDATE_TARGETS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case HELP:
                // The help screens start at their first page.
                SETTINGS_OPENED_HELP.setStateData(null);
                fsm.transition(SETTINGS_OPENED_HELP);
                return true;
            case DRAG_VERTICAL:
                // The drag data goes to SETTINGS_DRAG_SPIN, which re-enters itself on each later
                // drag until DRAG_SPIN_COMPLETE.
                SETTINGS_DRAG_SPIN.setStateData(data);
                fsm.transition(SETTINGS_DRAG_SPIN);
                return true;
            default:
                // Settings changes and permission requests go to handleSettingsUpdate; everything
                // else gets the common handling.
                return handleSettingsUpdate(fsm, this, event, data)
                        || super.doHandleEvent(fsm, event, data);
            }
        }
    },

    SETTINGS_OPENED_DIALOG {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Completing, cancelling or backing out of the dialog all return to the list.
            mTransitionMap.put(EVENTS.DIALOG_COMPLETE, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.DIALOG_CANCEL, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.BACK_KEY, SETTINGS_OPENED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED);
            // A button in the dialog can start a settings update, so the update targets are listed
            // here as well.
            fsm.addTransitions(this, SETTINGS_UPDATE_TARGETS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The dialog's buttons change the setting and ask for the update directly.
            return handleSettingsUpdate(fsm, this, event, data)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    SETTINGS_OPENED_HELP {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // HELP_COMPLETE returns to the settings list; inactivity ends the app.
            mTransitionMap.put(EVENTS.HELP_COMPLETE, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED_HELP, SETTINGS_OPENED, INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Back re-enters the help with a BACK_KEY marker, so it steps back a page instead of
            // closing.
            if (EVENTS.BACK_KEY == event) {
                setStateData(EVENTS.BACK_KEY);
                fsm.transition(this);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SETTINGS_LICENSES {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Any way of closing the licenses returns to the list.
            mTransitionMap.put(EVENTS.DIALOG_COMPLETE, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.DIALOG_CANCEL, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.BACK_KEY, SETTINGS_OPENED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED);
        }
    },

    SETTINGS_OPENED_HELP_360 {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // AUTO_ADVANCE_COMPLETE returns to the settings list.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, SETTINGS_OPENED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED);
        }
    },

    /** Not entered; named by older state listeners. */
    SETTINGS_DRAG_OPENING_START,

    SETTINGS_UPDATE_PARAMS {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The three targets are picked by update type in the handler below.
            fsm.addTransitions(this, SETTINGS_UPDATE_START_PREVIEW,
                    SETTINGS_UPDATE_START_FACE_DETECT, SETTINGS_CHANGING_UPDATE_BUTTONS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                // This state's data holds the kind of update in progress.
                ISetting.UpdateType type = (ISetting.UpdateType) getStateData();
                // Example: PARAM_AND_RESTART stopped the preview before the write, so the preview
                // is started again. PARAM_AND_ROI and PARAM_ROI_AND_CLOSE cleared the areas and
                // stopped face detection, so face detection is restarted and the ROI set. Any
                // other type, including null, only redraws the list.
                if (ISetting.UpdateType.PARAM_AND_RESTART == type) {
                    fsm.transition(SETTINGS_UPDATE_START_PREVIEW);
                } else if (ISetting.UpdateType.PARAM_AND_ROI == type
                        || ISetting.UpdateType.PARAM_ROI_AND_CLOSE == type) {
                    fsm.transition(SETTINGS_UPDATE_START_FACE_DETECT);
                } else {
                    fsm.transition(SETTINGS_CHANGING_UPDATE_BUTTONS);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SETTINGS_UPDATE_ROI_CANCEL_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // A restarting update first cancels focus, then stops the preview, then writes.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, SETTINGS_UPDATE_STOP_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_UPDATE_STOP_PREVIEW);
        }
    },

    SETTINGS_UPDATE_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the preview stopped, the parameters are written.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, SETTINGS_UPDATE_PARAMS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_UPDATE_PARAMS);
        }
    },

    SETTINGS_UPDATE_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once the preview runs again, the list is redrawn and the update ends.
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, SETTINGS_CHANGING_UPDATE_BUTTONS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_CHANGING_UPDATE_BUTTONS);
        }
    },

    SETTINGS_UPDATE_CLEAR_ROI {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the areas cleared, face detection is stopped before the write.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, SETTINGS_UPDATE_STOP_FACE_DETECT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_UPDATE_STOP_FACE_DETECT);
        }
    },

    SETTINGS_UPDATE_STOP_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Face detection stopped, so the parameters can be written.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, SETTINGS_UPDATE_PARAMS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_UPDATE_PARAMS);
        }
    },

    SETTINGS_UPDATE_START_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // When face detection is back, the ROI is set again.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, SETTINGS_UPDATE_SET_ROI);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_UPDATE_SET_ROI);
        }
    },

    SETTINGS_UPDATE_SET_ROI {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_CLOSED, SETTINGS_CHANGING_UPDATE_BUTTONS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                // The type is the one handleSettingsUpdate left in SETTINGS_UPDATE_PARAMS.
                // PARAM_ROI_AND_CLOSE closes the settings after the ROI write; PARAM_AND_ROI
                // returns to the redrawn list.
                fsm.transition(ISetting.UpdateType.PARAM_ROI_AND_CLOSE
                        == SETTINGS_UPDATE_PARAMS.getStateData()
                        ? SETTINGS_CLOSED : SETTINGS_CHANGING_UPDATE_BUTTONS);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SETTINGS_CHANGING_UPDATE_BUTTONS {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // When the list has been redrawn with the new values, it is back in SETTINGS_OPENED.
            mTransitionMap.put(EVENTS.SETTINGS_LIST_DRAW_FINISHED, SETTINGS_OPENED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED);
        }
    },

    SETTINGS_CLOSED {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.SETTINGS_CLOSED_FINISHED == event) {
                // Closing ends in the idle state of the current mode, which the update may have
                // changed.
                fsm.transition(idleState());
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SETTINGS_DRAG_SPIN {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // When the spin has settled, the list is back in SETTINGS_OPENED.
            mTransitionMap.put(EVENTS.DRAG_SPIN_COMPLETE, SETTINGS_OPENED);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_DRAG_SPIN, SETTINGS_OPENED);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.DRAG_VERTICAL == event) {
                // Re-entered so the list follows the drag.
                setStateData(data);
                fsm.transition(this);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    BOUNCE_SETTING_TAB {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // BOUNCE_COMPLETE goes to IDLE.
            mTransitionMap.put(EVENTS.BOUNCE_COMPLETE, IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE);
        }
    },

    SPECIAL_UPDATE_PARAMETERS {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The pro wheel and the effects list are targets because a change returns to the
            // control it came from.
            fsm.addTransitions(this, SETTINGS_PRO_WHEEL_OPENED, EFFECTS_SETTING_OPENED, IDLE,
                    VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                // Back to the control the change came from.
                Bundle change = (Bundle) getStateData();
                int style = Event.SettingStyle.UNKNOWN.ordinal();
                if (change != null) {
                    style = change.getInt(Event.SETTING_STYLE, style);
                }
                // Example: a change from the pro wheel carries SETTING_STYLE equal to
                // SETTING_WHEEL's ordinal and reopens the wheel. A missing bundle or key keeps
                // UNKNOWN's ordinal and ends in the mode's idle state.
                if (Event.SettingStyle.SETTING_WHEEL.ordinal() == style) {
                    fsm.transition(SETTINGS_PRO_WHEEL_OPENED);
                } else if (Event.SettingStyle.SETTING_EFFECT.ordinal() == style) {
                    fsm.transition(EFFECTS_SETTING_OPENED);
                } else {
                    fsm.transition(idleState());
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    EFFECTS_SETTING_OPENED {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The effects list can change a setting, move to the other top-bar list, open the full
            // settings, or close to idle.
            fsm.addTransitions(this, EFFECTS_SETTING_OPENED, SPECIAL_UPDATE_PARAMETERS,
                    SETTING_BAR_LIST_OPENED, SETTINGS_OPENING, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // List events go to handleSettingBarEvent; back and the close action return to the
            // idle state.
            return handleSettingBarEvent(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Gallery and printer (129 - 139)
    // ---------------------------------------------------------------------------------------
    DRAG_GALLERY {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            // A drag ends in the gallery, the secure photo view, the empty notice, or cleanup
            // after a failure or back.
            mTransitionMap.put(EVENTS.LAUNCH_GALLERY, GALLERY);
            mTransitionMap.put(EVENTS.LAUNCH_SECURE_PHOTO, GALLERY_SECURE_PHOTO);
            mTransitionMap.put(EVENTS.DRAG_GALLERY_FAILED, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.LAUNCH_GALLERY_EMPTY, GALLERY_EMPTY);
            mTransitionMap.put(EVENTS.BACK_KEY, GALLERY_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, DRAG_GALLERY, GALLERY, GALLERY_SECURE_PHOTO, GALLERY_CLEANUP,
                    GALLERY_EMPTY);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Each horizontal drag re-enters the state with its data, so the photo roll follows
            // the finger.
            if (EVENTS.DRAG_HORIZONTAL == event) {
                // Re-entered so the photo roll follows the drag.
                setStateData(data);
                fsm.transition(this);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    DRAG_GALLERY_DELETE {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            // The delete drag can only open the secure photo view or fail back to cleanup.
            mTransitionMap.put(EVENTS.LAUNCH_SECURE_PHOTO, GALLERY_SECURE_PHOTO);
            mTransitionMap.put(EVENTS.DRAG_GALLERY_FAILED, GALLERY_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, DRAG_GALLERY_DELETE, GALLERY_SECURE_PHOTO, GALLERY_CLEANUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Each vertical drag re-enters the state with its data.
            if (EVENTS.DRAG_VERTICAL == event) {
                setStateData(data);
                fsm.transition(this);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    GALLERY_OPENING {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            // An opening gallery becomes the full gallery, the secure photo view, or cleanup on
            // failure.
            mTransitionMap.put(EVENTS.LAUNCH_GALLERY, GALLERY);
            mTransitionMap.put(EVENTS.LAUNCH_SECURE_PHOTO_START, GALLERY_SECURE_PHOTO_OPENING);
            mTransitionMap.put(EVENTS.DRAG_GALLERY_FAILED, GALLERY_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, GALLERY, GALLERY_SECURE_PHOTO_OPENING, GALLERY_CLEANUP);
        }
    },

    GALLERY {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            // Whether the gallery opened or turned out empty, its cleanup follows.
            mTransitionMap.put(EVENTS.LAUNCH_GALLERY_EMPTY, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.LAUNCH_GALLERY_COMPLETE, GALLERY_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, GALLERY_CLEANUP);
        }
    },

    GALLERY_EMPTY {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            // Any tap, horizontal drag or back dismisses the empty-gallery notice; inactivity ends
            // the app.
            mTransitionMap.put(EVENTS.BACK_KEY, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.SINGLE_TAP_UP, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.DRAG_HORIZONTAL, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, GALLERY_CLEANUP, INACTIVE_TIMEOUT);
        }
    },

    GALLERY_CLEANUP {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // After cleanup the camera returns to the mode's idle state.
            if (EVENTS.GALLERY_CLEANUP_COMPLETE == event) {
                fsm.transition(idleState());
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    BOUNCE_GALLERY_TAB {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.BOUNCE_COMPLETE, IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE);
        }
    },

    GALLERY_SECURE_PHOTO_OPENING {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            // The secure photo view opens when it is ready, or cleans up on failure.
            mTransitionMap.put(EVENTS.LAUNCH_SECURE_PHOTO, GALLERY_SECURE_PHOTO);
            mTransitionMap.put(EVENTS.DRAG_GALLERY_FAILED, GALLERY_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, GALLERY_SECURE_PHOTO, GALLERY_CLEANUP);
        }
    },

    GALLERY_SECURE_PHOTO {
        @Override
        public Class requiredActions() {
            return GalleryActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.BACK_KEY, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.DRAG_GALLERY_FAILED, GALLERY_CLEANUP);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, DRAG_GALLERY, DRAG_GALLERY_DELETE, GALLERY_CLEANUP,
                    INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            // Horizontal drags browse through DRAG_GALLERY and vertical drags go to the delete
            // drag; each hands over its drag data.
            case DRAG_HORIZONTAL:
                DRAG_GALLERY.setStateData(data);
                fsm.transition(DRAG_GALLERY);
                return true;
            case DRAG_VERTICAL:
                DRAG_GALLERY_DELETE.setStateData(data);
                fsm.transition(DRAG_GALLERY_DELETE);
                return true;
            case LAUNCH_SECURE_PHOTO:
                // Already showing the photo.
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    PRINTER {
        @Override
        public Class requiredActions() {
            return PrinterActions.class;
        }

        @Override
        public void loadTransitions() {
            // Whether printing ran or there was nothing to print, its cleanup follows.
            mTransitionMap.put(EVENTS.LAUNCH_PRINTER_COMPLETE, PRINTER_CLEANUP);
            mTransitionMap.put(EVENTS.LAUNCH_PRINTER_EMPTY, PRINTER_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PRINTER_CLEANUP);
        }
    },

    PRINTER_CLEANUP {
        @Override
        public Class requiredActions() {
            return PrinterActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SS_POSTCAPTURE_CLEANUP, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.PRINTER_CLEANUP_COMPLETE == event) {
                // This state's data names the state printing was started from.
                Object origin = getStateData();
                // Example: started from SS_REVIEW_PRINT, the shot is finished at
                // SS_POSTCAPTURE_CLEANUP. From VID_IDLE, the camera goes back to VID_IDLE. From
                // IDLE, any other state or null, it goes to IDLE.
                boolean fromReview = SS_REVIEW_PRINT == origin;
                // The slot is cleared so the next print does not find an earlier origin.
                setStateData(null);
                fsm.transition(fromReview ? SS_POSTCAPTURE_CLEANUP
                        : (VID_IDLE == origin ? VID_IDLE : IDLE));
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Beauty (140 - 141)
    // ---------------------------------------------------------------------------------------
    BEAUTY_BAR_DRAG_IDLE {
        @Override
        public Class requiredActions() {
            return BeautyActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, BEAUTY_BAR_DRAG_SET);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Bar events carry a position bundle; the entry step sends the same events without
            // data to pick up a stored position.
            if (EVENTS.BEAUTY_BAR_DRAG == event || EVENTS.BEAUTY_BAR_DRAG_DONE == event) {
                // Events with data come from the bar; the entry action sends them without data.
                if (data != null) {
                    setStateData(data);
                }
                // Each drag position is written once; the next one comes from the bar.
                Bundle beauty = (Bundle) getStateData();
                // With a null slot, as BEAUTY_LEVEL_EVENTS leaves it, nothing is written and the
                // event is only consumed.
                if (beauty != null && !beauty.getBoolean(BEAUTY_APPLIED)) {
                    beauty.putBoolean(BEAUTY_APPLIED, true);
                    fsm.transition(BEAUTY_BAR_DRAG_SET);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    BEAUTY_BAR_DRAG_SET {
        @Override
        public Class requiredActions() {
            return BeautyActions.class;
        }

        @Override
        public void loadTransitions() {
            // After the write, BEAUTY_BAR_DRAG_IDLE checks whether a newer position is waiting.
            mTransitionMap.put(EVENTS.BEAUTY_BAR_SET_COMPLETE, BEAUTY_BAR_DRAG_IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, BEAUTY_BAR_DRAG_IDLE);
            // ORIGINS are listed because a write that leaves nothing newer ends the beauty flow at
            // the state enterFrom recorded.
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.BEAUTY_BAR_DRAG == event || EVENTS.BEAUTY_BAR_DRAG_DONE == event) {
                if (data != null) {
                    // A newer position from the bar, written after the running write.
                    BEAUTY_BAR_DRAG_IDLE.setStateData(data);
                } else if (EVENTS.BEAUTY_BAR_DRAG_DONE == event) {
                    // The write of the last position is done, unless a newer one came meanwhile.
                    Bundle beauty = (Bundle) BEAUTY_BAR_DRAG_IDLE.getStateData();
                    // Example: position P is written and the bar sends nothing more, so P's flag
                    // is set and the flow returns to its origin. If the bar sent Q meanwhile, Q is
                    // not yet flagged and BEAUTY_BAR_DRAG_IDLE writes it first.
                    if (beauty == null || beauty.getBoolean(BEAUTY_APPLIED)) {
                        toOrigin(fsm);
                    } else {
                        fsm.transition(BEAUTY_BAR_DRAG_IDLE);
                    }
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Panorama (142 - 153)
    // ---------------------------------------------------------------------------------------
    PANO_INIT_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // Panorama set-up runs: stop preview, write panorama parameters, start preview,
            // optional first-use help, then IDLE.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, PANO_INIT_CAMERA);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_INIT_CAMERA);
        }
    },

    PANO_INIT_CAMERA {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the panorama parameters written, the preview starts again.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, PANO_INIT_START_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_INIT_START_PREVIEW);
        }
    },

    PANO_INIT_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, FIRST_USE_PANORAMA_HELP, IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.PREVIEW_COMPLETE == event) {
                // While the first-use flag for panorama is set, its help shows with null data,
                // which starts at its first page.
                if (CameraApp.getInstance().getSettings().getFirstTimePanoramaUseSetting()
                        .getValue()) {
                    FIRST_USE_PANORAMA_HELP.setStateData(null);
                    fsm.transition(FIRST_USE_PANORAMA_HELP);
                } else {
                    fsm.transition(IDLE);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    PANO_WAIT_FOR_MEMORY {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // startCapture left the trigger in this state's data; without memory the sweep does
            // not start.
            mTransitionMap.put(EVENTS.MEMORY_AVAILABLE, PANO_INIT);
            mTransitionMap.put(EVENTS.MEMORY_NOT_AVAILABLE, IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_INIT, IDLE);
        }
    },

    PANO_INIT {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once the panorama is initialised, exposure is locked for the sweep.
            mTransitionMap.put(EVENTS.PANO_INIT_COMPLETE, PANO_LOCK_EXPOSURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_LOCK_EXPOSURE);
        }
    },

    PANO_LOCK_EXPOSURE {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // With exposure locked, the sweep begins.
            mTransitionMap.put(EVENTS.LOCK_EXPOSURE_COMPLETE, PANO_CAPTURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_CAPTURE);
        }
    },

    PANO_CAPTURE {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.PANO_CAPTURE_COMPLETE, PANO_STOP_PREVIEW);
            // The shutter stops the sweep early.
            mTransitionMap.put(EVENTS.SHUTTER_BUTTON_CLICKED, PANO_STOP_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_STOP_PREVIEW);
        }
    },

    PANO_STOP_PREVIEW {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the preview stopped, the panorama result preview is fetched.
            mTransitionMap.put(EVENTS.STOP_PREVIEW_COMPLETE, PANO_GET_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_GET_PREVIEW);
        }
    },

    PANO_GET_PREVIEW {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // The result preview is saved, unless handlePanoAbort diverts to cleanup first.
            mTransitionMap.put(EVENTS.PANO_PREVIEW_COMPLETE, PANO_SAVING);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_SAVING, PANO_CLEANUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // A saving error or a cancel skips saving and goes to cleanup, with the cause marked
            // in this state's data.
            return handlePanoAbort(fsm, this, event) || super.doHandleEvent(fsm, event, data);
        }
    },

    PANO_SAVING {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // A finished save leads to cleanup, as the abort path does.
            mTransitionMap.put(EVENTS.PANO_SAVING_COMPLETE, PANO_CLEANUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_CLEANUP);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return handlePanoAbort(fsm, this, event) || super.doHandleEvent(fsm, event, data);
        }
    },

    PANO_CLEANUP {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // After cleanup the camera is reset and the panorama parameters are written again, so
            // the next sweep starts from a fresh PANO_INIT_CAMERA.
            mTransitionMap.put(EVENTS.PANO_CLEANUP_COMPLETE, PANO_RESET_CAMERA);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_RESET_CAMERA);
        }
    },

    PANO_START_PREVIEW {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.PREVIEW_COMPLETE, IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE);
        }
    },

    DEBUG_UI {
        @Override
        public Class requiredActions() {
            return DebugUiActions.class;
        }

        @Override
        public void loadTransitions() {
            // Back returns to the settings list the debug screen was opened from.
            mTransitionMap.put(EVENTS.BACK_KEY, SETTINGS_OPENED);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_OPENED, INACTIVE_TIMEOUT);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Mode change (155 - 162)
    // ---------------------------------------------------------------------------------------
    MODE_UI {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The mode menu can drag, choose a mode, hide, switch camera, open settings, close to
            // idle, or time out.
            fsm.addTransitions(this, MODE_UI, MODE_SETUP, MODE_HIDE_UI, MODE_DRAG_KEY,
                    SWITCH_CAMERA_CLOSE, SETTINGS_OPENING, IDLE, VID_IDLE, INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case DRAG_HORIZONTAL:
                // A horizontal drag hands its data to MODE_DRAG_KEY, which follows later drags by
                // re-entering itself.
                MODE_DRAG_KEY.setStateData(data);
                fsm.transition(MODE_DRAG_KEY);
                return true;
            case SWITCH_CAMERA:
            case MEDIA_CONTROL_SWITCH_CAMERA:
            case VOICE_ASSISTANT_SWITCH:
                // A switch from the menu records MODE_UI, so initEnd reopens the menu on the new
                // camera.
                switchCamera(fsm, this, data);
                return true;
            case SETTINGS_LIST_OPENED:
            case SETTINGS_OPENED_STARTED:
                // Opening the settings from the menu passes the open request on to
                // SETTINGS_OPENING.
                SETTINGS_OPENING.setStateData(data);
                fsm.transition(SETTINGS_OPENING);
                return true;
            default:
                // Mode selection, hide, back and relaunch go through handleModeMenuEvent.
                return handleModeMenuEvent(fsm, this, event, data)
                        || super.doHandleEvent(fsm, event, data);
            }
        }
    },

    MODE_DRAG_KEY {
        @Override
        public Class requiredActions() {
            return ModeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // A drag can settle back in the menu, choose a mode, hide the menu, or close to idle.
            fsm.addTransitions(this, MODE_DRAG_KEY, MODE_UI, MODE_SETUP, MODE_HIDE_UI, IDLE,
                    VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Each horizontal or vertical drag re-enters the state with its data, so the menu
            // follows the finger.
            if (EVENTS.DRAG_HORIZONTAL == event || EVENTS.DRAG_VERTICAL == event) {
                // Re-entered so the menu follows the drag.
                setStateData(data);
                fsm.transition(this);
                return true;
            }
            return handleModeMenuEvent(fsm, this, event, data)
                    || super.doHandleEvent(fsm, event, data);
        }
    },

    MODE_HIDE_UI {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.HIDE_MODE_UI_FINISHED == event) {
                // The menu goes back to the idle state named when hiding started.
                Bundle hide = (Bundle) getStateData();
                Object history = hide != null ? hide.getSerializable(Event.HISTORY_STATE) : null;
                // Example: a HISTORY_STATE of VID_IDLE or IDLE is returned to. Any other value, a
                // missing key or a missing bundle falls back to the current mode's idle state.
                fsm.transition(VID_IDLE == history || IDLE == history
                        ? (States) history : idleState());
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    MODE_CHANGING_START {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitions() {
            // A mode change runs MODE_SETUP, MODE_CHANGING_START, teardown, setup, then
            // MODE_CHANGING_END.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, MODE_CHANGING_TEARDOWN);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MODE_CHANGING_TEARDOWN);
        }
    },

    MODE_CHANGING_END {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_INIT_STOP_PREVIEW, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.AUTO_ADVANCE_COMPLETE == event) {
                // The new mode decides the end: panorama restarts its preview set-up, other modes
                // go to their idle state.
                fsm.transition(isPanorama() ? PANO_INIT_STOP_PREVIEW : idleState());
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    MODE_CHANGING_TEARDOWN {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once the old mode is torn down, the new one is set up.
            mTransitionMap.put(EVENTS.MODE_TEARDOWN_COMPLETE, MODE_CHANGING_SETUP);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MODE_CHANGING_SETUP);
        }
    },

    MODE_CHANGING_SETUP {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitions() {
            // Once the new mode is set up, the change ends.
            mTransitionMap.put(EVENTS.MODE_SETUP_COMPLETE, MODE_CHANGING_END);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MODE_CHANGING_END);
        }
    },

    MODE_SETUP {
        @Override
        public Class requiredActions() {
            return ModeUiActions.class;
        }

        @Override
        public void loadTransitions() {
            // switchMode left the CURMODE and PREMODE bundle in this state's data.
            mTransitionMap.put(EVENTS.MODE_SETUP_COMPLETE, MODE_CHANGING_START);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, MODE_CHANGING_START);
        }
    },

    // ---------------------------------------------------------------------------------------
    // On-screen settings (163 - 165)
    // ---------------------------------------------------------------------------------------
    SETTING_BAR_LIST_OPENED {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // The top-bar list can change a setting, open effects or the settings, switch mode,
            // close to idle, or time out.
            fsm.addTransitions(this, SETTING_BAR_LIST_OPENED, SPECIAL_UPDATE_PARAMETERS,
                    EFFECTS_SETTING_OPENED, SETTINGS_OPENING, MODE_SETUP, IDLE, VID_IDLE,
                    INACTIVE_TIMEOUT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.SWITCH_MODE == event) {
                // The pro toggle of the top bar switches mode.
                if (!switchMode(fsm, data)) {
                    // When the requested mode is already current, switchMode returns false and the
                    // list closes to the idle state instead.
                    fsm.transition(idleState());
                }
                return true;
            }
            // Other list events go to handleSettingBarEvent; back and the close action return to
            // the idle state.
            return handleSettingBarEvent(fsm, event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    SETTINGS_PRO_WHEEL_OPENED {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitions() {
            // Closing the wheel or pressing back returns to IDLE; inactivity ends the app.
            mTransitionMap.put(EVENTS.SETTINGS_PRO_WHEEL_CLOSED, IDLE);
            mTransitionMap.put(EVENTS.BACK_KEY, IDLE);
            mTransitionMap.put(EVENTS.INACTIVE_TIMEOUT, INACTIVE_TIMEOUT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, SETTINGS_PRO_WHEEL_OPENED, SPECIAL_UPDATE_PARAMETERS, IDLE,
                    INACTIVE_TIMEOUT);
            // The capture targets are listed because the shutter, keys and taps can start a shot
            // while the wheel is open.
            fsm.addTransitions(this, PHOTO_CAPTURE_TARGETS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            switch (event) {
            case SETTINGS_PRO_WHEEL_UPDATE_PARAM:
                // A wheel value change is written by SPECIAL_UPDATE_PARAMETERS, whose style check
                // brings the camera back to the wheel.
                SPECIAL_UPDATE_PARAMETERS.setStateData(data);
                fsm.transition(SPECIAL_UPDATE_PARAMETERS);
                return true;
            case SETTINGS_PRO_WHEEL_OPENED:
            case SETTINGS_PRO_WHEEL_SELECTED:
                // Re-entered so the wheel shows the new selection.
                if (data != null) {
                    setStateData(data);
                }
                fsm.transition(this);
                return true;
            case KEY_EVENT:
                // The last shot's flags are cleared. With needTransition true,
                // populateStateInfoAndTransition stores the key bundle, the wheel's click index
                // and the event back in this state's data, so the wheel reopens as it was.
                resetSingleShot(fsm);
                populateStateInfoAndTransition(fsm, event, data, true);
                return true;
            case SINGLE_TAP_UP: {
                // Tap anywhere takes the picture in pro mode too, the wheel stays as it is.
                Bundle tap = (Bundle) data;
                // With no bundle, or a trigger that is not a touch with tap anywhere on, the tap
                // goes to the common handling.
                if (tap != null && isProModeTapAnywhere(
                        (Event.TriggerType) tap.getSerializable(Event.CAPTURE_TRIGGER))) {
                    PointF location = tap.getParcelable(Event.LOCATION);
                    if (tapAllowed(location) && isTapInPreview(location, true)) {
                        startCapture(fsm, data);
                        return true;
                    }
                }
                // A tap outside the preview or inside a keep-out area is left to the common
                // handling.
                return super.doHandleEvent(fsm, event, data);
            }
            case SHUTTER_BUTTON_CLICKED:
            case MEDIA_CONTROL_TAKE_PICTURE:
            case VOICE_ASSISTANT_CAPTURE:
                // These triggers capture without the tap checks; startCapture clears the single
                // shot flags itself.
                startCapture(fsm, data);
                return true;
            default:
                return super.doHandleEvent(fsm, event, data);
            }
        }
    },

    FRONT_UI_UPDATE {
        @Override
        public Class requiredActions() {
            return SettingsActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, IDLE, VID_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // AUTO_ADVANCE_COMPLETE returns to the current mode's idle state.
            if (EVENTS.AUTO_ADVANCE_COMPLETE == event) {
                fsm.transition(idleState());
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Exposure and touch focus (166 - 186)
    // ---------------------------------------------------------------------------------------
    EXPOSURE_START {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // The exposure point flow runs: cancel the exposure lock, stop face detection, focus,
            // cancel focus, write the exposure, then idle until a new point or an exit.
            mTransitionMap.put(EVENTS.AUTO_ADVANCE_COMPLETE, EXPOSURE_CANCEL_EXPOSURE_LOCK);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_CANCEL_EXPOSURE_LOCK);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // A new point or an exit that arrives during set-up replaces the data in EXPOSURE's
            // slot.
            return storeExposure(event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_CANCEL_EXPOSURE_LOCK {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // With the lock released, face detection is stopped before focusing.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, EXPOSURE_STOP_FACE_DETECT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_STOP_FACE_DETECT);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return storeExposure(event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_STOP_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // Face detection stopped, so the camera focuses on the point.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, EXPOSURE_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_AUTO_FOCUS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return storeExposure(event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // After focusing, the focus is cancelled before the exposure write.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, EXPOSURE_CANCEL_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_CANCEL_AUTO_FOCUS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return storeExposure(event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_CANCEL_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // Then the exposure for the stored point is written.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, EXPOSURE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return storeExposure(event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // A finished write waits in EXPOSURE_IDLE for more input.
            mTransitionMap.put(EVENTS.EXPOSURE_COMPLETE, EXPOSURE_IDLE);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_IDLE);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // The running write picks the newest point up when it completes.
            return storeExposure(event, data) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_IDLE {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE, EXPOSURE_END);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (storeExposure(event, data)) {
                // A new point writes again. EXPOSURE_EXIT data leads to EXPOSURE_END, which
                // returns to the origin. Events without data are not stored and leave the state as
                // it is.
                fsm.transition(EVENTS.EXPOSURE_ROI == event ? EXPOSURE : EXPOSURE_END);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_END {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // AUTO_ADVANCE_COMPLETE returns to the state the exposure flow began in.
            if (EVENTS.AUTO_ADVANCE_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_COMP_DISABLE_FLASH {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // The compensation flow runs: disable flash, focus, write, then idle or rewrite until
            // the slider is released, then cancel focus, restore flash and return to the origin.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, EXPOSURE_COMP_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_COMP_AUTO_FOCUS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Slider events during set-up only raise the flags that EXPOSURE_COMP_SET checks after
            // its first write.
            return storeExposureComp(event) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_COMP_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // After focusing, the compensation value is written.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, EXPOSURE_COMP_SET);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_COMP_SET);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            return storeExposureComp(event) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_COMP_SET {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // EXPOSURE_COMP_SET is its own target because a value that changed during the write is
            // written again.
            fsm.addTransitions(this, EXPOSURE_COMP_SET, EXPOSURE_COMP_IDLE,
                    EXPOSURE_COMP_CANCEL_AUTO_FOCUS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                // The slider keeps the setting current; a value that changed during the write is
                // written again, and a slider released meanwhile ends the adjustment.
                if (sExposureCompChanged) {
                    // Example: the slider moves and is released during one write, so both flags
                    // are set. The changed flag wins first and the value is written again; the
                    // next completion finds only the done flag and goes to the focus cancel.
                    sExposureCompChanged = false;
                    fsm.transition(EXPOSURE_COMP_SET);
                } else if (sExposureCompDone) {
                    sExposureCompDone = false;
                    fsm.transition(EXPOSURE_COMP_CANCEL_AUTO_FOCUS);
                } else {
                    // No movement and no release during the write: the state waits in
                    // EXPOSURE_COMP_IDLE.
                    fsm.transition(EXPOSURE_COMP_IDLE);
                }
                return true;
            }
            // Slider events during the write are stored as flags for the completion above.
            return storeExposureComp(event) || super.doHandleEvent(fsm, event, data);
        }
    },

    EXPOSURE_COMP_IDLE {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // In idle a slider move writes at once and a release ends the adjustment.
            mTransitionMap.put(EVENTS.EXPOSURE_COMPENSATION, EXPOSURE_COMP_SET);
            mTransitionMap.put(EVENTS.EXPOSURE_COMPENSATION_DONE, EXPOSURE_COMP_CANCEL_AUTO_FOCUS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_COMP_SET, EXPOSURE_COMP_CANCEL_AUTO_FOCUS);
        }
    },

    EXPOSURE_COMP_CANCEL_AUTO_FOCUS {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // After the focus cancel, the flash setting is restored.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, EXPOSURE_COMP_RESTORE_FLASH);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, EXPOSURE_COMP_RESTORE_FLASH);
        }
    },

    EXPOSURE_COMP_RESTORE_FLASH {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // Once the flash write is done, control returns to the origin.
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    DTFE_ENABLE_ROI_STOP_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // Setting a touch area first stops face detection, then assigns the areas held in
            // DTFE_ENABLE_ROI_ASSIGN_AREAS's data.
            mTransitionMap.put(EVENTS.FACE_DETECT_COMPLETE, DTFE_ENABLE_ROI_ASSIGN_AREAS);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, DTFE_ENABLE_ROI_ASSIGN_AREAS);
        }
    },

    DTFE_ENABLE_ROI_ASSIGN_AREAS {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // When the areas are written, control returns to the origin.
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    DTFE_DISABLE_ROI_CLEAR_AREAS {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitions() {
            // Clearing reverses the order: clear the areas, then restart face detection.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, DTFE_DISABLE_ROI_START_FACE_DETECT);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, DTFE_DISABLE_ROI_START_FACE_DETECT);
        }
    },

    DTFE_DISABLE_ROI_START_FACE_DETECT {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // When face detection is back, control returns to the origin.
            if (EVENTS.FACE_DETECT_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    DTFE_LOCK_ROI {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // When the lock is written, control returns to the origin.
            if (EVENTS.WRITE_PARAMS_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    DTFE_UNLOCK_ROI {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            // An unlock can go on to set or clear a touch area, or return straight to the origin.
            fsm.addTransitions(this, DTFE_ENABLE_ROI_STOP_FACE_DETECT,
                    DTFE_DISABLE_ROI_CLEAR_AREAS);
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            if (EVENTS.FOCUS_COMPLETE == event) {
                // A tap unlocks and then sets or clears the touch area it carried; a long press
                // carries nothing and only unlocks.
                Bundle tap = (Bundle) getStateData();
                if (tap == null) {
                    toOrigin(fsm);
                } else if (tap.getBoolean(Event.ENABLE)) {
                    // The tap bundle is handed on so the next step works on the same area. sOrigin
                    // is left as it is, so the follow-up flow still returns to the state the
                    // unlock began in.
                    DTFE_ENABLE_ROI_ASSIGN_AREAS.setStateData(tap);
                    fsm.transition(DTFE_ENABLE_ROI_STOP_FACE_DETECT);
                } else {
                    DTFE_DISABLE_ROI_CLEAR_AREAS.setStateData(tap);
                    fsm.transition(DTFE_DISABLE_ROI_CLEAR_AREAS);
                }
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    SINGLE_TAP_FOCUS_START {
        @Override
        public Class requiredActions() {
            return DtfeActions.class;
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, ORIGINS);
        }

        @Override
        public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
            // When the tap focus has run, control returns to the origin.
            if (EVENTS.ONSINGLETAP_FOCUS_COMPLETE == event) {
                toOrigin(fsm);
                return true;
            }
            return super.doHandleEvent(fsm, event, data);
        }
    },

    // ---------------------------------------------------------------------------------------
    // Placed after the numbered groups (187 - 191)
    // ---------------------------------------------------------------------------------------
    VID_POST_UNLOCK_ROI {
        @Override
        public Class requiredActions() {
            return VideoCameraActions.class;
        }

        @Override
        public void loadTransitions() {
            // After errors, lack of memory, a cancelled review or a finished stop, the focus is
            // unlocked before the preview stops.
            mTransitionMap.put(EVENTS.FOCUS_COMPLETE, VID_POST_STOP_PREVIEW);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, VID_POST_STOP_PREVIEW);
        }
    },

    PANO_RESET_CAMERA {
        @Override
        public Class requiredActions() {
            return PanoramaActions.class;
        }

        @Override
        public void loadTransitions() {
            // After the reset, the panorama parameters are written again and the preview restarts.
            mTransitionMap.put(EVENTS.WRITE_PARAMS_COMPLETE, PANO_INIT_CAMERA);
        }

        @Override
        public void loadTransitionPaths(CameraFSM fsm) {
            fsm.addTransitions(this, PANO_INIT_CAMERA);
        }
    },

    /** Not entered; named by older state listeners. */
    RECORD_PAUSING,

    /** Not entered; named by older state listeners. */
    MODE_CHANGING_BEGIN,

    /** Not entered; named by older state listeners. */
    FIRST_USE_SETTINGS_LIST;


    /**
     * The payload the state reads when it runs, written by whichever state hands work over.
     * Nothing copies it, so a Bundle stored here is the sender's own object.
     */
    private Object mData;
    /**
     * Used by handleTransition after doHandleEvent declines an event. Within this enum only
     * loadTransitions writes it, once, from the static block.
     */
    EnumMap<IState.EVENTS, States> mTransitionMap =
        new EnumMap<IState.EVENTS, States>(EVENTS.class);

    /**
     * States a short flow (zoom, touch focus, exposure, beauty, viewfinder switch) goes back to.
     */
    private static final States[] ORIGINS = {
            IDLE, IDLE_FOLIO, VID_IDLE, VID_CAPTURING, VID_PAUSED };
    /**
     * The states startCapture can enter: the timer, the start of a single shot, or the panorama
     * memory check.
     */
    private static final States[] PHOTO_CAPTURE_TARGETS = {
            CAPTURE_TIMER, SS_PRE_KPI, PANO_WAIT_FOR_MEMORY };
    /**
     * The first state of each flow that handleRoiEvent starts.
     */
    private static final States[] ROI_TARGETS = {
            DTFE_ENABLE_ROI_STOP_FACE_DETECT, DTFE_DISABLE_ROI_CLEAR_AREAS, DTFE_LOCK_ROI,
            DTFE_UNLOCK_ROI, SINGLE_TAP_FOCUS_START, EXPOSURE_START, EXPOSURE_COMP_DISABLE_FLASH };
    /**
     * The first steps handleSettingsUpdate picks per update type, plus both permission states for
     * settings that need a permission.
     */
    private static final States[] SETTINGS_UPDATE_TARGETS = {
            SETTINGS_CHANGING_UPDATE_BUTTONS, SETTINGS_UPDATE_PARAMS,
            SETTINGS_UPDATE_ROI_CANCEL_AUTO_FOCUS, SETTINGS_UPDATE_CLEAR_ROI, PERMISSIONS,
            PERMISSIONS_OPTION };
    /**
     * The states handleSharedIdleEvent and handleZoomStart can enter from IDLE or VID_IDLE.
     */
    private static final States[] SHARED_IDLE_TARGETS = {
            DRAG_GALLERY, GALLERY_OPENING, GALLERY, GALLERY_SECURE_PHOTO_OPENING, PRINTER,
            BOUNCE_GALLERY_TAB, BOUNCE_SETTING_TAB, SETTINGS_OPENING, SETTING_BAR_LIST_OPENED,
            EFFECTS_SETTING_OPENED, SPECIAL_UPDATE_PARAMETERS, SETTINGS_PRO_WHEEL_OPENED, MODE_UI,
            MODE_SETUP, SWITCH_CAMERA_CLOSE, CAMERA_SELECT_UI, SWITCH_VIEWFINDER_CLOSE,
            BEAUTY_BAR_DRAG_IDLE, BEAUTY_BAR_DRAG_SET, FRONT_UI_UPDATE,
            ALWAYS_AWARE_CONNECTING_WIFI, INACTIVE_TIMEOUT, ZOOM_START, VID_ZOOM_START };

    /** Marks a beauty bar position as written (in BEAUTY_BAR_DRAG_IDLE's data). */
    private static final String BEAUTY_APPLIED = "beauty_applied";

    /** The state the running short flow started from. */
    private static States sOrigin;
    /** Shots taken in the running burst. */
    private static int sBurstShots;
    /** The exposure compensation changed or was released during its write. */
    private static boolean sExposureCompChanged;
    /**
     * Set when the slider is released during set-up or a write. EXPOSURE_COMP_SET ends the flow on
     * it once no rewrite is pending, and handleRoiEvent clears both flags when a new adjustment
     * starts.
     */
    private static boolean sExposureCompDone;

    /**
     * The object is stored as given, so later puts into a stored Bundle (as exitTutorial and
     * handlePanoAbort make) are seen by every holder.
     */
    public void setStateData(Object data) {
        mData = data;
    }

    /**
     * null until set and after a clear. Readers cast to the type their writer used: a Bundle in
     * most states, an UpdateType for SETTINGS_UPDATE_PARAMS and a States for PRINTER_CLEANUP.
     */
    public Object getStateData() {
        return mData;
    }

    /**
     * Without an override a state has an empty map, and events it does not consume go to
     * handleDefault.
     */
    @Override
    public void loadTransitions() {
    }

    /**
     * Constants without an override list no targets here; addDefaultTransitionPaths still gives
     * them the common exits.
     */
    @Override
    public void loadTransitionPaths(CameraFSM fsm) {
    }

    /**
     * null for RESET and for the constants declared without a body, which have no action class.
     */
    @Override
    public Class requiredActions() {
        return null;
    }

    static {
        // Runs once at class initialization, after every constant has been built, so a map may
        // name constants declared later in the enum.
        for (States state : EnumSet.allOf(States.class)) {
            state.loadTransitions();
        }
    }

    private static boolean handleTransition(CameraFSM fsm, States currentState,
            EVENTS event, Object data) {
        boolean ret = false;
        // The map is checked before handleDefault, so a state's map entry decides an event that
        // handleDefault would otherwise treat as a close, error or restart.
        States next = currentState.mTransitionMap.get(event);
        if (next != null) {
            fsm.transition(next);
            ret = true;

        } else {
            ret = handleDefault(fsm, event, data);

        }
        return ret;
    }

    /**
     * The fallback for events no state took. It is keyed on the event's ordinal, and only some
     * cases report the event as handled.
     */
    private static boolean handleDefault(CameraFSM fsm, EVENTS event, Object data) {
        boolean ret = false;

        // The cases are EVENTS ordinals, so reordering EVENTS changes which event each case
        // catches.
        switch (event.ordinal()) {
        case 31:
            // Keeps data as the last error and shows ERROR. When ERROR is already current it is
            // not entered again, though the event still counts as handled.
            if (fsm.getCurrentState() != States.ERROR) {
                fsm.getFsmData().mLastError = data;
                fsm.transition(States.ERROR);
            }
            ret = true;
            break;
        case 33:
            States currentState = fsm.getCurrentState();
            // While the app is already in an error, resetting, exiting or closed, the restart
            // request is swallowed.
            if (States.ERROR == currentState || States.RESET == currentState
                    || States.EXIT == currentState || States.CLOSE == currentState) {
                ret = true;
                break;
            }

           RestartRetryCountSetting ret_count_setting =
                    CameraApp.getInstance().getSettings().getRestartRetryCountSetting();
           // Example: a stored count of 3 becomes 2, which is saved, and the activity restarts
           // through ERROR_RESTART. A stored count of 1 becomes 0, so the count goes back to its
           // default and ERROR is shown instead.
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
            // The pro wheel's data is dropped before CLOSE, so no click index or key bundle from
            // before the close remains.
            States.SETTINGS_PRO_WHEEL_OPENED.setStateData(null);
            fsm.transition(States.CLOSE);
            ret = true;
            break;
        case 6:
            // Only record the exit type; the event is left unhandled
            Bundle data_bundle = (Bundle) States.CLOSE.getStateData();
            // CLOSE's bundle collects the exit type; an existing bundle is reused and only its
            // EXITTYPE entry is set.
            if (data_bundle == null) {
                data_bundle = new Bundle();
            }
            data_bundle.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                    UserExitAppEvent.ExitType.BACK);
            States.CLOSE.setStateData(data_bundle);
            break;
        case 41:
            // Unlike the case above, this one also leaves for EXIT and reports the event handled,
            // recording a folio exit.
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

    /**
     * Gives a state the common exits. Example: IDLE gets CLOSE, EXIT, ERROR and ERROR_RESTART;
     * RESET gets only EXIT; EXIT gets CLOSE and ERROR; ERROR gets CLOSE, EXIT and ERROR_RESTART;
     * CLOSE gets none.
     */
    public static void addDefaultTransitionPaths(CameraFSM fsm, States state) {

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

    /**
     * Overrides fall back to this through super, so every state keeps the surface and the loading
     * flag unless it consumes those events itself first.
     */
    public boolean doHandleEvent(CameraFSM fsm, EVENTS event, Object data) {
        return handleCommonEvent(fsm, event, data);
    }

    @Override
    public boolean handleEvent(CameraFSM fsm, EVENTS event, Object data) {
        boolean ret = false;
        ret = doHandleEvent(fsm, event, data);
        // A true from doHandleEvent ends the chain even when no transition happened, as for events
        // a state swallows on purpose.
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
        // A null point is rejected before TouchBorder is asked.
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
            // Coordinates are truncated to int, and Rect.contains includes the left and top edges
            // but excludes the right and bottom. Example: (10.7, 20.2) is tested as (10, 20).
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

    /**
     * true only for a TOUCH trigger with tap anywhere on; a null type counts as not a touch.
     */
    private static boolean isProModeTapAnywhere(Event.TriggerType type) {
        boolean ret_val = true;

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
        // A null face data or face array counts as no faces.
        boolean faces_found = (fd != null && fd.mFaces != null && fd.mFaces.length > 0);
        String beauty_setting = CameraApp.getInstance().getSettings().getFaceBeautySetting()
                .getValue();
        // The result is false when the beauty setting is manual, or when it is auto and at least
        // one face is found; in all other cases touch areas are allowed.
        if (faces_found && "auto".equals(beauty_setting)
                || "manual".equals(beauty_setting)) {
            roi_allowed = false;
        }

        return roi_allowed;
    }

    /**
     * keyEvent must not be null; matches only the given key code with ACTION_DOWN.
     */
    private static boolean isKeyDown(KeyEvent keyEvent, int keyCode) {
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
        // All four conditions must hold: tap anywhere on, not video, not panorama, and the
        // tap-anywhere first-use flag still set.
        return isTapAnyWhere() && !isVideoMode() && !isPanorama() && tapAnywhere_firstusehelp;
    }

    /**
     * Starts from showing and ORs in each reason to suppress, so any single reason is enough to
     * hide the pop-ups.
     */
    private static boolean showFirstUseHelp() {
        boolean dont_show_popups = false;
        AppSettings settings = CameraApp.getInstance().getSettings();
        CaptureIntentSetting cis = settings.mCaptureIntentSetting;

        String systemshutter_launch = null;
        // The launch-source extra of the capture intent is read only when present; otherwise it
        // stays null.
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

        // Example: tutorial flag false, pinch-zoom flag true, no mod camera attached and tap
        // anywhere off gives true here, so the help can still show.
        final boolean isFirstLaunchWithoutMod = (isFirstUsePinchZoom && (!isModCameraAttached))
                && (!isTapAnyWhere());

        final boolean firstLaunchConditionMet = isFirstLaunch || isFirstLaunchWithoutMod;

        // A launch by the wiggle gesture or a power key double tap skips the pop-ups.
        final boolean fromLaunchSource = systemshutter_launch != null
                && (systemshutter_launch.equals("wiggle_gesture") || systemshutter_launch
                        .equals("power_double_tap"));

        // check that the camera should show onboarding pop-ups
        dont_show_popups |= !firstLaunchConditionMet;
        // Secure launches, CTS mode, service modes and 360 mods also suppress them.
        dont_show_popups |= CameraApp.getInstance().isSecure();
        dont_show_popups |= cis.isCTSMode();
        dont_show_popups |= cis.isServiceMode();
        dont_show_popups |= fromLaunchSource;
        dont_show_popups |= ModSettings.is360();

        return !dont_show_popups;
    }

    /**
     * data must be a Bundle or null, since it is cast. It is kept as the multi shot data that
     * setupMsParams later hands to the burst states, and the key's down time is stored with it.
     */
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

    /**
     * Prepares a burst that grows out of a held single shot. It flags the burst so
     * MS_START_FACE_DETECT ends at SS_POST_KPI, sets ss_skip_kpi, and gives the key bundle that
     * onCameraKeyDown stored to the burst's precapture and preview states.
     */
    private static void setupMsParams(CameraFSM fsm) {
        fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT)
                .putBoolean("ms_enter_from_ss", true);
        fsm.loadIfRequired(States.MS_START_PREVIEW);
        Bundle single_shot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
        single_shot.putBoolean("ss_skip_kpi", true);
        States.MS_PRECAPTURE_SETUP.setStateData(single_shot.getBundle("ms_data"));
        States.MS_START_PREVIEW.setStateData(single_shot.getBundle("ms_data"));
    }

    /**
     * data must be a Bundle holding a KeyEvent under "key_event". Only a focus key down or a
     * camera key down changes anything; any other key leaves all state untouched.
     */
    private static void populateStateInfoAndTransition(CameraFSM fsm, EVENTS event, Object data,
            boolean needTransition) {
        Bundle bundle = (Bundle) data;
        KeyEvent keyEvent = bundle.getParcelable("key_event");
        boolean auto_focus = isKeyDown(keyEvent, KeyEvent.KEYCODE_FOCUS);
        boolean capture = isKeyDown(keyEvent, KeyEvent.KEYCODE_CAMERA);
        // A missing timer reads 0, which means no countdown.
        int timer = bundle.getInt("timer", 0);

        if (auto_focus || capture) {
            // Populate bundles with needed details
            Bundle single_shot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
            single_shot.putBoolean("auto_focus", auto_focus);
            single_shot.putBoolean("capture", capture);
            single_shot.putBoolean("timer", timer != 0);

            // Trigger the right transition
            if (timer != 0 && capture) {
                // A non-zero timer with the camera key runs the countdown first; the trigger is
                // stored for both the timer and the precapture set-up.
                States.CAPTURE_TIMER.setStateData(data);
                States.SS_PRECAPTURE_SETUP.setStateData(data);
                fsm.transition(States.CAPTURE_TIMER);
            } else {
                if (needTransition) {
                    // The click index of the wheel's current data is copied into the new bundle,
                    // so it survives the shot and the wheel reopens at the same item.
                    Bundle openedBundle = (Bundle) (fsm.getCurrentState().getStateData());
                    if (openedBundle != null) {
                        bundle.putInt("Current_click_index", openedBundle.getInt(
                                "Current_click_index"));
                    }
                    // store the click index and event for the pro wheel state
                    bundle.putSerializable("EVENT", event);
                    States.SETTINGS_PRO_WHEEL_OPENED.setStateData(data);
                }

                // A camera key down also records the held key, so a long press can turn the shot
                // into a burst.
                if (capture) {
                    onCameraKeyDown(fsm, keyEvent, data);
                    States.SS_PRECAPTURE_SETUP.setStateData(data);
                }

                // A focus key alone also goes to SS_PRE_KPI, with CAPTURE false, so SS_AUTO_FOCUS
                // locks focus instead of shooting.
                fsm.transition(States.SS_PRE_KPI);
            }
        }
    }

    /**********************************************************************************************
     * Shared event handling of the constants
     *********************************************************************************************/
    /**
     * Events every state takes: the preview surface and the end of UI loading can arrive at any
     * time and are kept for the start of the preview.
     */
    private static boolean handleCommonEvent(CameraFSM fsm, EVENTS event, Object data) {
        switch (event) {
        case SET_SURFACE:
            fsm.getFsmData().setSurface(data);
            return true;
        case LOADING_COMPLETE:
            fsm.getFsmData().setLoadingComplete(true);
            return true;
        default:
            return false;
        }
    }

    /**
     * @return the idle state of the current mode
     */
    private static States idleState() {
        // Video mode maps to VID_IDLE; every other mode, panorama included, maps to IDLE.
        return isVideoMode() ? VID_IDLE : IDLE;
    }

    private static boolean isFolio() {
        return CameraApp.getInstance().getSettings().getFolioSetting().getValue();
    }

    /**
     * false for null or non-Bundle data and for a Bundle without the ENABLE key.
     */
    private static boolean isEnabled(Object data) {
        return data instanceof Bundle && ((Bundle) data).getBoolean(Event.ENABLE);
    }

    /**
     * Starts a short flow that ends by going back to origin (see toOrigin).
     */
    private static void enterFrom(CameraFSM fsm, States origin, States next) {
        // Only one origin is kept, so starting a second short flow overwrites the first one's
        // origin.
        sOrigin = origin;
        fsm.transition(next);
    }

    /**
     * Ends a short flow in the state it was started from, or in the idle state of the mode.
     */
    private static void toOrigin(CameraFSM fsm) {
        States origin = (sOrigin != null) ? sOrigin : idleState();
        // The origin is cleared on use, so a later toOrigin with no fresh enterFrom lands in the
        // mode's idle state.
        sOrigin = null;
        fsm.transition(origin);
    }

    /**
     * Both idle states share the same secondary and touch targets; each adds its own capture or
     * recording targets.
     */
    private static void addSharedIdleTransitionPaths(CameraFSM fsm, States state) {
        fsm.addTransitions(state, SHARED_IDLE_TARGETS);
        fsm.addTransitions(state, ROI_TARGETS);
    }

    /**
     * Asks for permissions: the start-up request needs PERMISSIONS, the others
     * PERMISSIONS_OPTION. The requester is kept so it resumes once the permission is granted.
     */
    private static void permissionRequired(CameraFSM fsm, States requester, Object data) {
        // The request bundle is reused and gets LAST_STATE added. Non-Bundle data gives a fresh
        // bundle with no request code, which getInt reads as 0.
        Bundle request = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        request.putSerializable(Event.LAST_STATE, requester);
        // PERM_REQ_START_UP selects PERMISSIONS; any other code selects PERMISSIONS_OPTION, whose
        // grant handler knows more requesters.
        States next = (PermissionsManager.PERM_REQ_START_UP
                == request.getInt(PermissionsManager.PERM_REQUEST_CODE))
                ? PERMISSIONS : PERMISSIONS_OPTION;
        next.setStateData(request);
        fsm.transition(next);
    }

    private static States getRequester(States permissionState) {
        Bundle request = (Bundle) permissionState.getStateData();
        // null when the permission state has no bundle or the bundle lacks LAST_STATE.
        return (request != null) ? (States) request.getSerializable(Event.LAST_STATE) : null;
    }

    /**
     * Picks the state the camera shows once it is up.
     */
    private static void initEnd(CameraFSM fsm) {
        // Set while this start-up finishes a camera switch.
        Bundle switchData = (Bundle) SWITCH_CAMERA_CLOSE.getStateData();
        // Cleared at once, so a later start-up is not taken for a switch; RESET also clears it on
        // INIT.
        SWITCH_CAMERA_CLOSE.setStateData(null);

        if (switchData != null) {
            // A switch requested from the mode menu returns to the menu, reopened with a default
            // upward launch when the menu has no stored data. Any other requester goes to the
            // panorama set-up or the idle state.
            if (MODE_UI == switchData.getSerializable(Event.LAST_STATE)) {
                if (MODE_UI.getStateData() == null) {
                    launchModeUi(fsm, null);
                } else {
                    fsm.transition(MODE_UI);
                }
            } else {
                fsm.transition(isPanorama() ? PANO_INIT_STOP_PREVIEW : idleState());
            }
        } else if (isCodeServiceMode()) {
            fsm.transition(IDLE_BARCODE_SERVICE);
        } else if (isFolio()) {
            fsm.transition(IDLE_FOLIO);
        } else if (showFirstUseHelp()) {
            // No data: the help screens start at the first page.
            FIRST_USE.setStateData(null);
            fsm.transition(FIRST_USE);
        } else if (showTapAnywhereHelp()) {
            FIRST_USE_ANYWHERE_HELP.setStateData(null);
            fsm.transition(FIRST_USE_ANYWHERE_HELP);
        } else if (isPanorama()) {
            fsm.transition(PANO_INIT_STOP_PREVIEW);
        } else {
            fsm.transition(idleState());
        }
    }

    /**
     * Marks the tutorial as finished in state's data; the help screens close when state is left.
     */
    private static void exitTutorial(States state, Object data) {
        Bundle exit = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        // The flag goes into state's own data, which is the bundle it read on entry.
        exit.putBoolean("exit_tutorial", true);
        state.setStateData(exit);
    }

    /**
     * Panorama needs its preview set-up after help; other modes go straight to idle.
     */
    private static void afterHelp(CameraFSM fsm) {
        fsm.transition(isPanorama() ? PANO_INIT_STOP_PREVIEW : idleState());
    }

    /**
     * Clears what the last single shot left in the SINGLE_SHOT bundle.
     */
    private static void resetSingleShot(CameraFSM fsm) {
        Bundle singleShot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
        singleShot.putBoolean(CameraFSM.AUTO_FOCUS, false);
        singleShot.putBoolean(CameraFSM.CAPTURE, false);
        singleShot.putBoolean(CameraFSM.S2_DOWN, false);
        singleShot.putBoolean(CameraFSM.TIMER, false);
        singleShot.remove(CameraFSM.MS_DATA);
        singleShot.remove(CameraFSM.SS_SKIP_KPI);
    }

    /**
     * Takes a picture for the trigger in data (shutter, tap, key, media control, voice): a
     * panorama sweep in panorama mode, else a single shot, after the timer when one is set.
     */
    private static void startCapture(CameraFSM fsm, Object data) {
        // Non-Bundle data becomes an empty Bundle, since the downstream states cast their data to
        // Bundle.
        Bundle trigger = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        // Panorama skips the single shot flags and the timer; its sweep starts with the memory
        // check.
        if (isPanorama()) {
            PANO_WAIT_FOR_MEMORY.setStateData(trigger);
            fsm.transition(PANO_WAIT_FOR_MEMORY);
            return;
        }

        // Example: a trigger with TIMER 3 sets TIMER true and goes to CAPTURE_TIMER, which moves
        // to SS_PRE_KPI on TIMER_COMPLETE. TIMER 0 or missing goes to SS_PRE_KPI directly.
        int timer = trigger.getInt(Event.TIMER, 0);
        resetSingleShot(fsm);
        Bundle singleShot = fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
        singleShot.putBoolean(CameraFSM.CAPTURE, true);
        singleShot.putBoolean(CameraFSM.TIMER, timer != 0);

        // Stored on both paths, because SS_START_PREVIEW reads the key code from it after the
        // shot.
        SS_PRECAPTURE_SETUP.setStateData(trigger);
        if (timer != 0) {
            CAPTURE_TIMER.setStateData(trigger);
            fsm.transition(CAPTURE_TIMER);
        } else {
            fsm.transition(SS_PRE_KPI);
        }
    }

    private static boolean isCaptureEvent(EVENTS event) {
        return EVENTS.SHUTTER_BUTTON_CLICKED == event || EVENTS.MEDIA_CONTROL_TAKE_PICTURE == event
                || EVENTS.VOICE_ASSISTANT_CAPTURE == event || EVENTS.SINGLE_TAP_UP == event
                || EVENTS.KEY_EVENT == event;
    }

    /**
     * A tap takes a picture when it comes from a key (keys arrive as taps) or, with tap anywhere
     * on, when it lands on the preview outside the keep-out areas.
     */
    private static boolean isCaptureTap(Object data) {
        if (!(data instanceof Bundle)) {
            return false;
        }
        Bundle tap = (Bundle) data;
        Event.TriggerType trigger = (Event.TriggerType) tap.getSerializable(Event.CAPTURE_TRIGGER);
        // A trigger that is not a touch counts as a capture; a tap with no trigger does not.
        if (Event.TriggerType.TOUCH != trigger) {
            return trigger != null;
        }
        PointF location = tap.getParcelable(Event.LOCATION);
        return isTapAnyWhere() && tapAllowed(location) && isTapInPreview(location, true);
    }

    /**
     * Capture triggers of the photo idle states.
     */
    private static boolean handleCaptureEvent(CameraFSM fsm, EVENTS event, Object data) {
        switch (event) {
        case SHUTTER_BUTTON_CLICKED:
        case MEDIA_CONTROL_TAKE_PICTURE:
        case VOICE_ASSISTANT_CAPTURE:
            startCapture(fsm, data);
            return true;
        case SINGLE_TAP_UP:
            // A tap that is not a capture returns false, so IDLE's later handlers can try it as
            // touch focus.
            if (isCaptureTap(data)) {
                startCapture(fsm, data);
                return true;
            }
            return false;
        case KEY_EVENT: {
            // A KEY_EVENT without a Bundle or KeyEvent is left to the other handlers.
            KeyEvent keyEvent = (data instanceof Bundle)
                    ? (KeyEvent) ((Bundle) data).getParcelable(Event.KEY_EVENT) : null;
            if (keyEvent == null) {
                return false;
            }
            // In panorama only a camera key down starts a sweep; other keys are consumed and
            // ignored.
            if (isPanorama()) {
                if (isKeyDown(keyEvent, KeyEvent.KEYCODE_CAMERA)) {
                    startCapture(fsm, data);
                }
            } else {
                // Focus key: focus and lock; camera key: capture.
                resetSingleShot(fsm);
                populateStateInfoAndTransition(fsm, event, data, false);
            }
            // Every KEY_EVENT that carries a KeyEvent is consumed, even one that starts nothing.
            return true;
        }
        default:
            return false;
        }
    }

    /**
     * MS_CAPTURE_COMPLETE false means the burst is still held; the count starts again at 0.
     */
    private static void startBurst(CameraFSM fsm) {
        fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT)
                .putBoolean(CameraFSM.MS_CAPTURE_COMPLETE, false);
        sBurstShots = 0;
    }

    /**
     * A long press on the shutter, a key or (with tap anywhere) the preview starts a burst in
     * photo and pro mode.
     */
    private static boolean handleBurstStart(CameraFSM fsm, EVENTS event, Object data) {
        if (EVENTS.LONG_PRESS != event || !(data instanceof Bundle)) {
            return false;
        }
        Bundle press = (Bundle) data;
        // The LONG_PRESS flag tells a press (true) from its release (false); a release starts
        // nothing here. Bursts are limited to photo and pro mode.
        if (!press.getBoolean(Event.LONG_PRESS) || !(isPhotoMode() || isProMode())) {
            return false;
        }
        // A touch long press must meet the same tap-anywhere and preview checks as a capture tap;
        // shutter and key long presses skip them.
        if (Event.TriggerType.TOUCH == press.getSerializable(Event.CAPTURE_TRIGGER)) {
            PointF location = press.getParcelable(Event.LOCATION);
            if (!(isTapAnyWhere() && tapAllowed(location) && isTapInPreview(location, true))) {
                return false;
            }
        }

        // A burst started here is not a converted single shot, so MS_START_FACE_DETECT ends it at
        // IDLE.
        fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT)
                .remove(CameraFSM.MS_ENTER_FROM_SS);
        startBurst(fsm);
        // The press bundle is the data for the burst's precapture and preview states.
        MS_START_PREVIEW.setStateData(press);
        MS_PRECAPTURE_SETUP.setStateData(press);
        fsm.transition(MS_CHECK_PRECONDITIONS);
        return true;
    }

    /**
     * Releasing the long press, the camera key or a cancel ends the burst after the running shot.
     */
    private static boolean handleBurstRelease(CameraFSM fsm, EVENTS event, Object data) {
        boolean release;
        switch (event) {
        case LONG_PRESS:
            // A LONG_PRESS whose flag is false is the release. With the flag true, or non-Bundle
            // data, the event is swallowed without effect.
            release = (data instanceof Bundle) && !((Bundle) data).getBoolean(Event.LONG_PRESS);
            break;
        case KEY_EVENT: {
            KeyEvent keyEvent = (data instanceof Bundle)
                    ? (KeyEvent) ((Bundle) data).getParcelable(Event.KEY_EVENT) : null;
            release = keyEvent != null && isKeyUp(keyEvent, KeyEvent.KEYCODE_CAMERA);
            break;
        }
        case CANCEL_CAPTURE:
            release = true;
            break;
        default:
            return false;
        }
        if (release) {
            fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT)
                    .putBoolean(CameraFSM.MS_CAPTURE_COMPLETE, true);
        }
        // Consumed whether or not it was a release, so the event reaches neither the map nor
        // handleDefault during a burst.
        return true;
    }

    private static boolean isBurstReleased(CameraFSM fsm) {
        return fsm.getFsmData().getBundle(CameraFSM.BundleType.MULTI_SHOT)
                .getBoolean(CameraFSM.MS_CAPTURE_COMPLETE);
    }

    /**
     * A camera key released before the focus lock is reached means a single shot.
     */
    private static boolean handleCameraKeyUp(CameraFSM fsm, EVENTS event, Object data) {
        if (EVENTS.KEY_EVENT != event || !(data instanceof Bundle)) {
            return false;
        }
        KeyEvent keyEvent = ((Bundle) data).getParcelable(Event.KEY_EVENT);
        if (keyEvent != null && isKeyUp(keyEvent, KeyEvent.KEYCODE_CAMERA)) {
            fsm.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT)
                    .putBoolean(CameraFSM.S2_DOWN, false);
        }
        // Any KEY_EVENT with a Bundle is consumed in these early single shot states, so keys reach
        // neither the map nor handleDefault.
        return true;
    }

    /**
     * Events the photo and video idle states share: gallery, settings, modes, camera switch,
     * beauty, zoom and touch focus.
     */
    private static boolean handleSharedIdleEvent(CameraFSM fsm, States current, EVENTS event,
            Object data) {
        switch (event) {
        case DRAG_HORIZONTAL:
            // A horizontal drag opens the gallery only with ENABLE set; otherwise it falls through
            // to the common handling.
            if (isEnabled(data)) {
                DRAG_GALLERY.setStateData(data);
                fsm.transition(DRAG_GALLERY);
                return true;
            }
            return false;
        case LAUNCH_GALLERY_START:
            fsm.transition(GALLERY_OPENING);
            return true;
        case LAUNCH_GALLERY:
            fsm.transition(GALLERY);
            return true;
        case LAUNCH_SECURE_PHOTO_START:
            fsm.transition(GALLERY_SECURE_PHOTO_OPENING);
            return true;
        case LAUNCH_PRINTER:
            // The current idle state is stored so PRINTER_CLEANUP returns to it after printing.
            PRINTER_CLEANUP.setStateData(current);
            fsm.transition(PRINTER);
            return true;
        case BOUNCE_GALLERY_TAB:
            fsm.transition(BOUNCE_GALLERY_TAB);
            return true;
        case BOUNCE_SETTING_TAB:
            fsm.transition(BOUNCE_SETTING_TAB);
            return true;
        case SETTINGS_LIST_OPENED:
        case SETTINGS_OPENED_STARTED:
            SETTINGS_OPENING.setStateData(data);
            fsm.transition(SETTINGS_OPENING);
            return true;
        case SETTING_BAR_LIST_OPEN_ACTION:
            SETTING_BAR_LIST_OPENED.setStateData(data);
            fsm.transition(SETTING_BAR_LIST_OPENED);
            return true;
        case SETTING_BAR_OPEN_EFFECTS_SETTING:
            EFFECTS_SETTING_OPENED.setStateData(data);
            fsm.transition(EFFECTS_SETTING_OPENED);
            return true;
        case ON_SCREEN_SETTING_CHANGE:
            SPECIAL_UPDATE_PARAMETERS.setStateData(data);
            fsm.transition(SPECIAL_UPDATE_PARAMETERS);
            return true;
        case SETTINGS_PRO_WHEEL_OPENED:
            SETTINGS_PRO_WHEEL_OPENED.setStateData(data);
            fsm.transition(SETTINGS_PRO_WHEEL_OPENED);
            return true;
        case LAUNCH_MODE_UI:
            launchModeUi(fsm, data);
            return true;
        // Returns switchMode's result, so a request for the current mode is left to the common
        // handling.
        case SWITCH_MODE:
        case MODE_SLIDER_PHOTO:
            return switchMode(fsm, data);
        case SWITCH_CAMERA:
        case MEDIA_CONTROL_SWITCH_CAMERA:
        case VOICE_ASSISTANT_SWITCH:
            switchCamera(fsm, current, data);
            return true;
        case LAUNCH_CAMERA_SELECT:
            fsm.transition(CAMERA_SELECT_UI);
            return true;
        case VIEWFINDER_SWITCH:
            // The viewfinder flow records the current state and returns to it through toOrigin.
            SWITCH_VIEWFINDER_CLOSE.setStateData(data);
            enterFrom(fsm, current, SWITCH_VIEWFINDER_CLOSE);
            return true;
        case BEAUTY_BAR_DRAG:
        case BEAUTY_BAR_DRAG_DONE:
            // Bar events with data start the beauty flow at that position; events without data are
            // declined here.
            if (data == null) {
                return false;
            }
            BEAUTY_BAR_DRAG_IDLE.setStateData(data);
            enterFrom(fsm, current, BEAUTY_BAR_DRAG_IDLE);
            return true;
        case BEAUTY_LEVEL_EVENTS:
            // The level is already in the setting; only the write is left.
            BEAUTY_BAR_DRAG_IDLE.setStateData(null);
            enterFrom(fsm, current, BEAUTY_BAR_DRAG_SET);
            return true;
        case FRONT_UPDATE_UI:
            fsm.transition(FRONT_UI_UPDATE);
            return true;
        case ALWAYS_AWARE_CONNECT_WIFI:
            ALWAYS_AWARE_CONNECTING_WIFI.setStateData(data);
            enterFrom(fsm, current, ALWAYS_AWARE_CONNECTING_WIFI);
            return true;
        // Inactivity from idle goes to INACTIVE_TIMEOUT, which ends the app.
        case INACTIVE_TIMEOUT:
            fsm.transition(INACTIVE_TIMEOUT);
            return true;
        // Zoom gestures are tried first; a SINGLE_TAP_UP that reaches here is tried as touch
        // focus.
        default:
            return handleZoomStart(fsm, current, event, data)
                    || handleRoiEvent(fsm, current, event, data);
        }
    }

    /**
     * A pinch or a vertical scroll starts zooming; the zoom flow goes back to current.
     */
    private static boolean handleZoomStart(CameraFSM fsm, States current, EVENTS event,
            Object data) {
        // Gestures need a Bundle with ENABLE set; others are left to handleRoiEvent.
        if ((EVENTS.SCALE != event && EVENTS.DRAG_VERTICAL != event) || !isEnabled(data)) {
            return false;
        }
        // The recording states use the video zoom chain, which can still stop the recording.
        boolean video = (VID_IDLE == current || VID_CAPTURING == current || VID_PAUSED == current);
        States start = video ? VID_ZOOM_START : ZOOM_START;
        if (EVENTS.DRAG_VERTICAL == event) {
            // A scroll zooms relative to the zoom at its start.
            fsm.loadIfRequired(start);
            ((ZoomActions) fsm.getActions(video ? VideoZoomActions.class : ZoomActions.class))
                    .setStartZoomRatio();
        }
        (video ? VID_ZOOM : ZOOM).setStateData(data);
        // The gesture data is already in the zoom state's slot when set-up ends, and the zoom
        // returns to current.
        enterFrom(fsm, current, start);
        return true;
    }

    /**
     * Newer pinch or scroll data during a zoom; the zoom state reads it on its next entry.
     */
    private static boolean storeZoom(States zoomState, EVENTS event, Object data) {
        // null data is not stored, and the event is left to the caller's other handlers.
        if ((EVENTS.SCALE == event || EVENTS.DRAG_VERTICAL == event) && data != null) {
            zoomState.setStateData(data);
            return true;
        }
        return false;
    }

    /**
     * A recording interrupted while zooming during it is still stopped and saved.
     */
    private static boolean handleZoomInterruption(CameraFSM fsm, EVENTS event) {
        // Only a zoom that began in a recording state reacts; a zoom from VID_IDLE lets these
        // events pass.
        if ((EVENTS.ACTIVITY_PAUSE == event || EVENTS.RECORDER_STOPPED == event)
                && (VID_CAPTURING == sOrigin || VID_PAUSED == sOrigin)) {
            // sOrigin is cleared so VID_ZOOM_END does not return to the stopped recording;
            // ACTIVITY_PAUSE also passes pause true to stopVideo.
            sOrigin = null;
            stopVideo(fsm, EVENTS.ACTIVITY_PAUSE == event);
            return true;
        }
        return false;
    }

    /**
     * Touch focus, exposure point and exposure compensation; each flow goes back to current.
     */
    private static boolean handleRoiEvent(CameraFSM fsm, States current, EVENTS event,
            Object data) {
        switch (event) {
        case DTFE_ENABLE:
            // Without data, or while isRoiAllowed refuses, the event is left to the common
            // handling.
            if (data == null || !isRoiAllowed(fsm)) {
                return false;
            }
            DTFE_ENABLE_ROI_ASSIGN_AREAS.setStateData(data);
            enterFrom(fsm, current, DTFE_ENABLE_ROI_STOP_FACE_DETECT);
            return true;
        case DTFE_DISABLE:
            if (data == null) {
                return false;
            }
            DTFE_DISABLE_ROI_CLEAR_AREAS.setStateData(data);
            enterFrom(fsm, current, DTFE_DISABLE_ROI_CLEAR_AREAS);
            return true;
        case DTFE_LOCK:
        case LONG_PRESS_LOCK_FOCUS:
            // A lock carries no data; DTFE_LOCK_ROI writes it and returns to the origin.
            if (!isRoiAllowed(fsm)) {
                return false;
            }
            enterFrom(fsm, current, DTFE_LOCK_ROI);
            return true;
        case DTFE_UNLOCK:
            // A tap carries the area to set or clear after unlocking; a long press carries none.
            DTFE_UNLOCK_ROI.setStateData(data);
            enterFrom(fsm, current, DTFE_UNLOCK_ROI);
            return true;
        case SINGLE_TAP_UP:
            // A touch on the preview that takes no picture focuses there.
            if (!isTouchFocusTap(data)) {
                return false;
            }
            // fall through
        case ONSINGLETAP_FOCUS_BEGIN:
            // Both tap paths also need data and isRoiAllowed; a declined tap returns false and
            // goes to the common handling.
            if (data == null || !isRoiAllowed(fsm)) {
                return false;
            }
            SINGLE_TAP_FOCUS_START.setStateData(data);
            enterFrom(fsm, current, SINGLE_TAP_FOCUS_START);
            return true;
        case EXPOSURE_ROI:
            if (data == null || !isRoiAllowed(fsm)) {
                return false;
            }
            // The point is put in EXPOSURE's slot; the chain reaches EXPOSURE after its set-up
            // steps.
            EXPOSURE.setStateData(data);
            enterFrom(fsm, current, EXPOSURE_START);
            return true;
        case EXPOSURE_COMPENSATION:
            // The flags are cleared so that leftovers from an earlier adjustment cause neither a
            // rewrite nor an early end.
            sExposureCompChanged = false;
            sExposureCompDone = false;
            enterFrom(fsm, current, EXPOSURE_COMP_DISABLE_FLASH);
            return true;
        default:
            return false;
        }
    }

    /**
     * A touch on the preview, outside the keep-out areas, with touch to focus on (not in
     * panorama).
     */
    private static boolean isTouchFocusTap(Object data) {
        // Only touch triggers qualify; key-driven taps never focus.
        if (!(data instanceof Bundle) || Event.TriggerType.TOUCH
                != ((Bundle) data).getSerializable(Event.CAPTURE_TRIGGER)) {
            return false;
        }
        PointF location = ((Bundle) data).getParcelable(Event.LOCATION);
        return tapAllowed(location) && isTapInPreview(location, true) && !isPanorama()
                && CameraApp.getInstance().getSettings().getTouchToFocusSetting().getValue();
    }

    /**
     * A newer exposure point (or its end) during the exposure flow.
     */
    private static boolean storeExposure(EVENTS event, Object data) {
        // Both a new point and an exit replace EXPOSURE's data; EXPOSURE_IDLE uses the event kind
        // to choose.
        if ((EVENTS.EXPOSURE_ROI == event || EVENTS.EXPOSURE_EXIT == event) && data != null) {
            EXPOSURE.setStateData(data);
            return true;
        }
        return false;
    }

    /**
     * Slider events while the compensation is being set up or written.
     */
    private static boolean storeExposureComp(EVENTS event) {
        // Only the flags change; the slider keeps the setting value current on its own.
        if (EVENTS.EXPOSURE_COMPENSATION == event) {
            sExposureCompChanged = true;
            return true;
        }
        if (EVENTS.EXPOSURE_COMPENSATION_DONE == event) {
            sExposureCompDone = true;
            return true;
        }
        return false;
    }

    private static void launchModeUi(CameraFSM fsm, Object data) {
        Bundle launch = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        // The menu opens upward unless data names a direction; a given bundle is reused.
        if (!launch.containsKey(Event.MODE_DIRECTION)) {
            launch.putSerializable(Event.MODE_DIRECTION, Event.DragDirection.UP);
        }
        MODE_UI.setStateData(launch);
        fsm.transition(MODE_UI);
    }

    /**
     * Hides the mode menu. The menu reports the end of its hide animation only for a hide down or
     * left; otherwise the idle state follows at once.
     */
    private static void hideModeUi(CameraFSM fsm, Object data) {
        Bundle hide = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        // Example: BACK_KEY passes null, so the bundle gets idleState() and DOWN, and MODE_HIDE_UI
        // waits for the hide animation.
        if (!hide.containsKey(Event.HISTORY_STATE)) {
            hide.putSerializable(Event.HISTORY_STATE, idleState());
        }
        if (!hide.containsKey(Event.MODE_DIRECTION)) {
            hide.putSerializable(Event.MODE_DIRECTION, Event.DragDirection.DOWN);
        }
        Object direction = hide.getSerializable(Event.MODE_DIRECTION);
        if (Event.DragDirection.DOWN == direction || Event.DragDirection.LEFT == direction) {
            MODE_HIDE_UI.setStateData(hide);
            fsm.transition(MODE_HIDE_UI);
        } else {
            // Any direction other than DOWN or LEFT goes straight to VID_IDLE when that was the
            // history, otherwise to IDLE.
            Object history = hide.getSerializable(Event.HISTORY_STATE);
            fsm.transition(VID_IDLE == history ? VID_IDLE : IDLE);
        }
    }

    /**
     * Events of the mode menu states.
     */
    private static boolean handleModeMenuEvent(CameraFSM fsm, States current, EVENTS event,
            Object data) {
        switch (event) {
        case SWITCH_MODE:
        case MODE_SLIDER_PHOTO:
            // Picking the current mode only hides the menu.
            if (!switchMode(fsm, data)) {
                hideModeUi(fsm, null);
            }
            return true;
        case HIDE_MODE_UI:
            hideModeUi(fsm, data);
            return true;
        case BACK_KEY:
            hideModeUi(fsm, null);
            return true;
        case LAUNCH_MODE_UI:
            launchModeUi(fsm, data);
            return true;
        default:
            return false;
        }
    }

    /**
     * Switches to the mode in data ("curmode"; photo when missing).
     *
     * @return false when that mode is already the current one
     */
    private static boolean switchMode(CameraFSM fsm, Object data) {
        Bundle change = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        ModeSetting modeSetting = CameraApp.getInstance().getSettings().getModeSetting();
        // Keys already in the bundle are kept; only missing ones are filled.
        if (!change.containsKey(Event.CURMODE)) {
            change.putInt(Event.CURMODE, 0);
        }
        if (!change.containsKey(Event.PREMODE)) {
            // PREMODE records the mode being left, taken from the setting's current value.
            change.putInt(Event.PREMODE, modeSetting.getValue());
        }
        // Example: when CURMODE names the current mode, the method returns false before
        // MODE_SETUP's data changes.
        if (modeSetting.isCurrentMode(change.getInt(Event.CURMODE))) {
            return false;
        }
        MODE_SETUP.setStateData(change);
        fsm.transition(MODE_SETUP);
        return true;
    }

    /**
     * Switches to the camera in data ("camera_id"; the next one when missing). The requesting
     * state is kept for the UI and for the end of the start-up.
     */
    private static void switchCamera(CameraFSM fsm, States current, Object data) {
        Bundle request = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        // The same bundle, with LAST_STATE added, goes to both switch states; SWITCH_CAMERA_CLOSE
        // keeps it until initEnd or RESET clears it.
        request.putSerializable(Event.LAST_STATE, current);
        SWITCH_CAMERA_CLOSE.setStateData(request);
        SWITCH_CAMERA_OPEN.setStateData(request);
        fsm.transition(SWITCH_CAMERA_CLOSE);
    }

    /**
     * Settings list requests: a changed setting and a permission the setting needs.
     */
    private static boolean handleSettingsUpdate(CameraFSM fsm, States current, EVENTS event,
            Object data) {
        switch (event) {
        case SETTINGS_UPDATE_PARAMS_DIRECTLY: {
            // Any other data counts as NONE and only redraws the list.
            ISetting.UpdateType type = (data instanceof ISetting.UpdateType)
                    ? (ISetting.UpdateType) data : ISetting.UpdateType.NONE;
            // SETTINGS_UPDATE_PARAMS keeps the type, its completion continues per type.
            SETTINGS_UPDATE_PARAMS.setStateData(type);
            switch (type) {
            case NONE:
                fsm.transition(SETTINGS_CHANGING_UPDATE_BUTTONS);
                break;
            // A restarting update cancels focus and stops the preview before the write.
            case PARAM_AND_RESTART:
                fsm.transition(SETTINGS_UPDATE_ROI_CANCEL_AUTO_FOCUS);
                break;
            // ROI updates clear the areas and stop face detection before the write.
            case PARAM_AND_ROI:
            case PARAM_ROI_AND_CLOSE:
                fsm.transition(SETTINGS_UPDATE_CLEAR_ROI);
                break;
            // Other types write parameters straight away, with no preview or ROI steps;
            // SETTINGS_UPDATE_PARAMS then redraws the list.
            default:
                fsm.transition(SETTINGS_UPDATE_PARAMS);
                break;
            }
            return true;
        }
        case PERMISSION_REQUIRED:
            permissionRequired(fsm, current, data);
            return true;
        default:
            return false;
        }
    }

    /**
     * Events of the top bar lists (setting list and effects).
     */
    private static boolean handleSettingBarEvent(CameraFSM fsm, EVENTS event, Object data) {
        switch (event) {
        case ON_SCREEN_SETTING_CHANGE:
            SPECIAL_UPDATE_PARAMETERS.setStateData(data);
            fsm.transition(SPECIAL_UPDATE_PARAMETERS);
            return true;
        case SETTING_BAR_LIST_OPEN_ACTION:
            SETTING_BAR_LIST_OPENED.setStateData(data);
            fsm.transition(SETTING_BAR_LIST_OPENED);
            return true;
        case SETTING_BAR_OPEN_EFFECTS_SETTING:
            EFFECTS_SETTING_OPENED.setStateData(data);
            fsm.transition(EFFECTS_SETTING_OPENED);
            return true;
        case SETTINGS_LIST_OPENED:
            SETTINGS_OPENING.setStateData(data);
            fsm.transition(SETTINGS_OPENING);
            return true;
        // Closing the list or pressing back ends in the current mode's idle state.
        case SETTING_BAR_LIST_CLOSE_ACTION:
        case BACK_KEY:
            fsm.transition(idleState());
            return true;
        default:
            return false;
        }
    }

    /**
     * Video capture triggers of VID_IDLE.
     */
    private static boolean isVideoTrigger(EVENTS event, Object data) {
        switch (event) {
        // MEDIA_CONTROL_TAKE_PICTURE and VOICE_ASSISTANT_CAPTURE record in video, where the photo
        // idle states take a picture with them.
        case VIDEO_CAPTURE:
        case MEDIA_CONTROL_TAKE_PICTURE:
        case VOICE_ASSISTANT_CAPTURE:
            return true;
        case KEY_EVENT: {
            KeyEvent keyEvent = (data instanceof Bundle)
                    ? (KeyEvent) ((Bundle) data).getParcelable(Event.KEY_EVENT) : null;
            // Only a camera key down counts; other keys are not triggers.
            return keyEvent != null && isKeyDown(keyEvent, KeyEvent.KEYCODE_CAMERA);
        }
        case SINGLE_TAP_UP:
            // Keys arrive as taps; a touch does not record.
            return (data instanceof Bundle) && ((Bundle) data).getSerializable(
                    Event.CAPTURE_TRIGGER) != null && Event.TriggerType.TOUCH != ((Bundle) data)
                    .getSerializable(Event.CAPTURE_TRIGGER);
        default:
            return false;
        }
    }

    private static void startVideo(CameraFSM fsm, Object data) {
        Bundle trigger = (data instanceof Bundle) ? (Bundle) data : new Bundle();
        // The trigger goes to the first step and to the prepare step; VID_SETUP_START may detour
        // through a permission request first.
        VID_PRE_UNLOCK_ROI.setStateData(trigger);
        VID_PREPARE_CAPTURE.setStateData(trigger);
        fsm.transition(VID_SETUP_START);
    }

    /**
     * Stops the recording; pause tells the preview the app is being paused.
     */
    private static void stopVideo(CameraFSM fsm, boolean pause) {
        Bundle stop = null;
        if (pause) {
            stop = new Bundle();
            stop.putBoolean("pause", true);
        }
        // null data means a plain stop; VID_STOP_CAPTURE's data is replaced on every stop.
        VID_STOP_CAPTURE.setStateData(stop);
        fsm.transition(VID_STOP_CAPTURE);
    }

    /**
     * Events that end a running (or paused) recording.
     */
    private static boolean handleRecordingEvent(CameraFSM fsm, EVENTS event, Object data) {
        switch (event) {
        // Any of these ends the recording, as does back, with no pause flag.
        case VIDEO_CAPTURE:
        case MEDIA_CONTROL_TAKE_PICTURE:
        case VOICE_ASSISTANT_CAPTURE:
        case RECORDER_STOPPED:
        case BACK_KEY:
            stopVideo(fsm, false);
            return true;
        // A camera key down or a key-driven tap stops; a touch tap does not and is left to the
        // other handlers.
        case KEY_EVENT:
        case SINGLE_TAP_UP:
            if (isVideoTrigger(event, data)) {
                stopVideo(fsm, false);
                return true;
            }
            return false;
        // A pause of the activity stops with the pause flag.
        case ACTIVITY_PAUSE:
            stopVideo(fsm, true);
            return true;
        case STORAGE:
            // An unmount of the current storage is reported to the video actions before stopping;
            // other storage changes are left to the common handling.
            if ((data instanceof Bundle) && ((Bundle) data).getBoolean(Event.CURRENT_UNMOUNTED)) {
                ((VideoCameraActions) fsm.getActions(VideoCameraActions.class))
                        .setCurrentStorageUnmounted();
                stopVideo(fsm, false);
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * A saving error or a cancel ends the panorama; the saving state's exit reads the flag.
     */
    private static boolean handlePanoAbort(CameraFSM fsm, States state, EVENTS event) {
        boolean error = (EVENTS.PANO_SAVING_ERROR == event);
        // Any other event is left to the caller.
        if (!error && EVENTS.REVIEW_CANCEL != event) {
            return false;
        }
        // The flag is added to the state's existing bundle when it has one.
        Bundle abort = (state.getStateData() instanceof Bundle)
                ? (Bundle) state.getStateData() : new Bundle();
        // Example: PANO_SAVING_ERROR sets PANO_ERROR and REVIEW_CANCEL sets PANO_CANCEL; both then
        // go to cleanup.
        abort.putBoolean(error ? PanoramaActions.PANO_ERROR : PanoramaActions.PANO_CANCEL, true);
        state.setStateData(abort);
        fsm.transition(PANO_CLEANUP);
        return true;
    }
}
