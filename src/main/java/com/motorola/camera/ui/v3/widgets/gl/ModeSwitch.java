/*
 * A camera-screen button drawn by the GL renderer that moves between two roles as the camera state
 * machine enters and leaves states: in one role a click asks for the mode UI, in the other a click
 * sends a shutter click as a video snapshot. loadTexturesDeferred caches the soft-navigation
 * offset, the service-mode flag and video-snapshot support, and the state handlers and getPosition
 * read these. setButtonState picks the icon resources, moves the texture and records mViewState,
 * which getButtonEvent then reads to choose the event a click sends.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;

public class ModeSwitch extends Button {
    /** vertical offset for the soft TSB */
    private float mTsbOffset;

    /** tracks if the capture intent is in service mode */
    private boolean mIsServiceMode;

    /** tracks if video snapshot is supported */
    private boolean mVidSnapSupported;

    /** tracks current view state of the button */
    private ButtonState mViewState;

    /** padding for layout */
    private final static float PADDING = 19f;

    /** minimum move allowed for touch event */
    private final static float TOUCH_SLOP = 4f;

    /** debugging tag name */
    private final static String TAG = ModeSwitch.class.getSimpleName();

    /**
     * ModeSwitch:
     * Click to open mode ui
     * Click to capture a video snapshot while in the video snapshot state
     *
     */
    public ModeSwitch(iTextureManager sTM, iRenderer renderer) {
        super(sTM, renderer);
        // Slop is scaled to pixels, so at a surface density of 3.0 a finger may move 4 * 3 = 12
        // pixels and still count as a click.
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        final CameraApp cam_app = CameraApp.getInstance();

        // This must be set before setButtonState below, since that call places the texture through
        // getPosition, which adds this offset.
        mTsbOffset = (cam_app.hasSoftTSB() == true) ? mRenderer.getNavBarSize().y : 0f;
        mIsServiceMode = cam_app.getSettings().getCaptureIntentSetting().isServiceMode();
        // Snapshot counts as supported only with more than one allowed value, so a single allowed
        // value leaves it off.
        mVidSnapSupported = cam_app
                .getSettings()
                .getVideoSnapshotSetting()
                .getAllowedSupportedValues()
                .size() > 1;
        super.loadTexturesDeferred();
        setButtonState(ButtonState.MODE_SWITCH);

        return true;
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        // Closing the camera drops any touch in progress on the texture.
        case CLOSE:
            /* cancel all touches */
            mButtonTexture.cancelTouch();
            break;

        case MS_CHECK_PRECONDITIONS:
        case SS_PRE_KPI:
        case SETTINGS_OPENING:
        case SETTINGS_DRAG_OPENING_START:
        case SETTINGS_PRO_WHEEL_OPENED:
        case CAPTURE_TIMER:
        case SWITCH_CAMERA_CLOSE:
        case PANO_START_PREVIEW:
        case FIRST_USE_PANORAMA_HELP:
        case EFFECTS_SETTING_OPENED:
        case ERROR:
            // These states fade the button out, while the group below removes it at once without
            // animating.
            animateHide();
            break;

        case DRAG_GALLERY:
        case MODE_UI:
        case IDLE_FOLIO:
        case FIRST_USE:
        case VID_REVIEW:
            hide();
            break;

        case FIRST_USE_SETTINGS_LIST:
            // The state data is cast to IState.EVENTS, so this state must carry one of those
            // events.
            firstUseSettingsList((IState.EVENTS) state.getStateData());
            break;

        case PANO_CAPTURE:
            animateHide();
            break;

        case IDLE:
        case VID_IDLE:
            // In service mode the button stays hidden in both idle states and never takes the
            // mode-switch role there.
            if (!mIsServiceMode) {
                setButtonState(ButtonState.MODE_SWITCH);
                animateShow();
            } else {
                hide();
            }
            break;

        case VID_PREPARE_CAPTURE:
            // The role is set even when snapshot is unsupported, so mViewState stays
            // VIDEO_SNAPSHOT while the button is hidden.
            setButtonState(ButtonState.VIDEO_SNAPSHOT);

            if (!mVidSnapSupported) {
                hide();
            } else {
                animateShow();
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
        case INIT_WAIT_FOR_LOAD_COMPLETE:
            // The first appearance after loading is immediate rather than animated, and it is
            // skipped in service mode or when the folio setting is true.
            if (!mIsServiceMode
                    && !CameraApp.getInstance().getSettings().getFolioSetting().getValue()) {
                setButtonState(ButtonState.MODE_SWITCH);
                show();
            }
            break;

        case SWITCH_CAMERA_OPEN:
            // The newly opened camera may allow a different set of snapshot values, so support is
            // read again.
            mVidSnapSupported = CameraApp.getInstance()
                    .getSettings()
                    .getVideoSnapshotSetting()
                    .getAllowedSupportedValues()
                    .size() > 1;
            break;

        default:
            break;
        }
    }

    @Override
    public Vector3F getPosition() {
        final Vector3F position = new Vector3F();
        final PointF layout_size = getLayoutSize();
        final float padding = PADDING * mRenderer.getSurfaceDensity();

        // Coordinates are taken from the view centre, putting the button one padding inside the +x
        // and -y edges: for a 1080 wide view, a 100 wide layout and density 3, x = 540 - 50 - 57 =
        // 433.
        final float x = (mViewSize.width / 2f)
                - (layout_size.x / 2f)
                - padding;
        final float y = (-mViewSize.height / 2f)
                + (layout_size.y / 2f)
                + padding
                + mTsbOffset;

        position.set(x, y, 0f);

        return position;
    }

    @Override
    protected Event getButtonEvent() {
        // The role last recorded by setButtonState decides the event.
        switch (mViewState) {
        case VIDEO_SNAPSHOT:
            final Bundle b = new Bundle();
            // The bundle carries the press time in uptime milliseconds with the shutter click.
            b.putLong("on_down", SystemClock.uptimeMillis());
            return new Event(Event.ACTION.SHUTTER_BUTTON_CLICKED, b);

        case MODE_SWITCH:
        default:
            return new Event(Event.ACTION.LAUNCH_MODE_UI, null);
        }
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        // The offset is refreshed before the superclass handles the new surface, so any
        // repositioning there uses the current navigation bar size.
        mTsbOffset = (CameraApp.getInstance().hasSoftTSB() == true) ? mRenderer.getNavBarSize().y : 0f;
        super.onSurfaceChanged(size);
    }

    /**
     * Set the button modes
     *
     * @param state is the new state to set
     */
    private void setButtonState(ButtonState state) {
        switch (state) {
        case VIDEO_SNAPSHOT:
            setButtonResources(5, 2, 17, -1);
            break;

        case MODE_SWITCH:
            final int mode = CameraApp.getInstance().getSettings().getModeSetting().getValue();

            /* the current mode setting value selects the button icon */
            switch (mode) {
            case 1:
                setButtonResources(1, 2, 30, -1);
                break;

            case 2:
                setButtonResources(1, 2, 14, -1);
                break;

            case 3:
                setButtonResources(1, 2, 25, -1);
                break;

            case 4:
                setButtonResources(1, 2, 19, -1);
                break;

            case 0:
            default:
                setButtonResources(1, 2, 6, -1);
                break;
            }
            break;

        default:
            break;
        }

        // The translation is recomputed on every role change, after the resources are swapped.
        mButtonTexture.setPostTranslation(getPosition());
        mViewState = state;
    }

    /**
     * Shows or hides the button while the first use settings list help runs
     * @param event the event carried by the first use settings list state
     */
    private void firstUseSettingsList(IState.EVENTS event) {
        // Once the help completes the button reappears but takes neither clicks nor long clicks,
        // and any event other than these two leaves it as it is.
        if (event == IState.EVENTS.HELP_COMPLETE) {
            animateShow();
            enableClick(false);
            enableLongClick(false);
        } else if (event == IState.EVENTS.SETTINGS_OPENED_STARTED) {
            animateHide();
        }
    }

    /**
     * The two roles chosen in setButtonState and read by getButtonEvent.
     */
    private enum ButtonState {
        MODE_SWITCH,
        VIDEO_SNAPSHOT,
    }
}
