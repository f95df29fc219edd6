/*
 * Places and drives the camera-switch button, which doubles as the pause/resume control while
 * recording video. Camera state entries and exits pick one of three button states and show, hide
 * or enable it. setButtonState swaps the icon resources and re-places the button through
 * getPosition. A click reads mViewState in getButtonEvent and returns a switch, pause or resume
 * event. mSwitchAllowed, refreshed by updateSwitchAllowed, gates whether the switch is shown and
 * clickable.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.framework.MediaRecorderMotExt;
import com.motorola.camera.fsm.States;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.CameraIdSetting;
import com.motorola.camera.settings.mods.ModSettings;

/**
 * The camera switch button.
 */
public class CameraSwitch extends Button {
    private static final String TAG = CameraSwitch.class.getSimpleName();

    /**
     * The padding from the edges of the layout.
     */
    private static final float PADDING = 16f;

    /**
     * The padding from the bottom of the layout without nav bar.
     */
    public static final float PADDING_WITHOUT_NAVBAR = 40f;

    /**
     * The padding from the bottom of the layout with nav bar for large screen.
     */
    private static final float PADDING_WITH_NAVBAR_18_9 = 32f;

    /**
     * The offset value when in select mode.
     */
    private static final float OFFSET_IN_SELECT_MODE = 75f;

    /**
     * The touch slop. Make this larger to make it easier to press this button.
     */
    private static final float TOUCH_SLOP = 4f;

    /**
     * the state the button showed
     */
    private enum ButtonState {
        CAMERA_SWITCH, VIDEO_PAUSE, VIDEO_PAUSED
    }
    
    /**
     * The icon state shown; it stays null until the first setButtonState call that finds mViewSize
     * set, and it decides both the click event and the select-mode offset.
     */
    private ButtonState mViewState;
    
    /**
     * if interaction is allowed
     */
    private boolean mSwitchAllowed;

    /**
     * Indicates whether the video pause feature is supported
     */
    private boolean mVideoPauseSupported;

    /**
     * Nav bar height when the app has a soft TSB, otherwise 0; it is added to the button's y
     * position.
     */
    private float mTsbOffset;

    /**
     * True when an external camera is present; the button is then shifted up
     */
    private boolean mSelectMode = false;

    /**
     * Constructor.
     * 
     * @param textureManager TextureManager.The texture manager.
     * @param renderer iRenderer.The MainRenderer instance.
     */
    public CameraSwitch(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // getExternalCameraId returns -1 when there is no external camera, so select mode is fixed
        // once at construction.
        mSelectMode = CameraApp.getInstance().getExternalCameraId() != -1;

        updateSwitchAllowed();

        //Check if video pause feature is supported
        MediaRecorderMotExt mediaRecorderMot = new MediaRecorderMotExt(new MediaRecorder());
        // Before Android N the recorder extension is asked whether pausing is supported; from N
        // onward pause is assumed to be available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mVideoPauseSupported = mediaRecorderMot.isPauseRecordingSupported();
        } else {
            mVideoPauseSupported = true;
        }

        // The slop is in dp and is scaled by the surface density, so it covers the same physical
        // distance on every screen.
        mButtonTexture.setTouchSlop(mRenderer.getSurfaceDensity() * TOUCH_SLOP);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();

        // Recomputed here and in onSurfaceChanged, so the offset tracks the current nav bar size.
        if (CameraApp.getInstance().hasSoftTSB()) {
            mTsbOffset = mRenderer.getNavBarSize().y;
        } else {
            mTsbOffset = 0;
        }

        setButtonState(ButtonState.CAMERA_SWITCH);

        // Clears the flag in code service capture mode, which also disables the click below.
        mSwitchAllowed &= !CameraApp.getInstance().getSettings().getCaptureIntentSetting().isCodeServiceMode();
        enableClick(mSwitchAllowed);

        return true;
    }

    @Override
    public void onCameraStateEntry(States teState) {
        switch (teState) {
            case SWITCH_CAMERA_CLOSE:
                animateHide(0f);
                break;

            case IDLE:
            case SETTINGS_PRO_WHEEL_OPENED:
                updateSwitchAllowed();
                if(mSwitchAllowed) {
                    setButtonState(ButtonState.CAMERA_SWITCH);
                    // SS_PRE_KPI calls animateHide with .5f; when the alpha is exactly 0.5 the
                    // button is shown directly instead of animated.
                    if (getAlpha() == 0.5f) {
                        show();
                    } else {
                        animateShow();
                    }
                } else {
                    hide();
                }
                break;

            case VID_IDLE:
                updateSwitchAllowed();
                if (mSwitchAllowed) {
                    setButtonState(ButtonState.CAMERA_SWITCH);
                    if (getAlpha() == 0.5f) {
                        show();
                    } else {
                        animateShow();
                    }
                } else {
                    hide();
                }
                break;

            // After a paused recording is cleaned up, the icon returns to pause, so the next click
            // fires VIDEO_PAUSE.
            case VID_PAUSED_CLEANUP:
                setButtonState(ButtonState.VIDEO_PAUSE);
                break;

            case VID_PREPARE_CAPTURE:
                // Without pause support the button has no role during recording, so it is hidden.
                if (mVideoPauseSupported) {
                    setButtonState(ButtonState.VIDEO_PAUSE);
                    animateShow();
                } else {
                    animateHide(0f);
                }
                break;
            case VID_CAPTURING:
                if (mVideoPauseSupported) {
                    animateShow();
                }
                break;
            case SS_PRE_KPI:
                animateHide(.5f);
                break;

            case VID_PAUSED:
                // The paused icon makes the next click fire VIDEO_RESUME instead of VIDEO_PAUSE.
                setButtonState(ButtonState.VIDEO_PAUSED);
                break;

            case VID_REVIEW:
                hide();
                break;

            case FIRST_USE_PANORAMA_HELP:
                /* intentional fall through. */
            case FIRST_USE_ANYWHERE_HELP:
                /* intentional fall through. */
            case MS_CHECK_PRECONDITIONS:
                /* intentional fall through. */
            case CAPTURE_TIMER:
                /* intentional fall through. */
            case PANO_START_PREVIEW:
                /* intentional fall through. */
            case PANO_INIT:
                animateHide(0f);
                break;

            case MODE_SETUP:
                // Any touch in progress is dropped and clicks are blocked while the mode is set
                // up; MODE_UI turns clicks back on when switching is allowed.
                mButtonTexture.cancelTouch();
                mButtonTexture.setClickable(false);
                if (mSwitchAllowed) {
                    show();
                } else {
                    hide();
                }
                break;

            case SETTINGS_OPENING:
                hide();
                break;

            case IDLE_FOLIO:
                /* intentional fall through. */
            case DRAG_GALLERY:
                /* intentional fall through. */
            case GALLERY_SECURE_PHOTO_OPENING:
                /* intentional fall through. */
            case GALLERY_OPENING:
                // These states hide the button and also block clicks until MODE_UI enables them
                // again.
                hide();
                enableClick(false);
                break;
                
            case CAMERA_SELECT_UI:
                hide();
                break;

            case MODE_UI:
                if(mViewState != ButtonState.CAMERA_SWITCH) {
                    setButtonState(ButtonState.CAMERA_SWITCH);
                }
                // An attached 360 mod hides the switch in mode UI, even in ultra-wide mode where
                // updateSwitchAllowed permits it.
                if(mSwitchAllowed && !ModHelper.isMod360Attached()) {
                    animateShow();
                    enableClick(true);
                } else {
                    animateHide(0f);
                }
                break;

            case CLOSE:
                mButtonTexture.cancelTouch();
                break;
            case ERROR:
                animateHide(0f);
                break;
            default:
                //No action needed
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case INIT_WAIT_FOR_LOAD_COMPLETE:
                updateSwitchAllowed();
                // On leaving the load wait, the button appears only if switching is allowed and
                // neither folio nor panorama mode is active.
                if (mSwitchAllowed && !CameraApp.getInstance().getSettings().getFolioSetting().getValue()
                    && !CameraApp.getInstance().getSettings().getModeSetting().isPanoramaMode()) {
                    show();
                }
                break;
            default:
                //No action needed
        }
    }

    @Override
    public Vector3F getPosition() {
        // With a 360 mod or an external camera in ultra-wide mode, the button sits at the
        // camera-select component's height, halfway between that component's right edge and the
        // shutter button's left edge.
        if ((ModSettings.is360() || CameraApp.getInstance().getExternalCameraId() != -1) &&
                CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode()) {
            iGlComponent cs360Component = mTextureManager.getComponent(TextureManager.DrawOrder.CAMERA_SELECT);
            iGlComponent shutterButton = mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);
            float vPos = cs360Component.getPosition().y;
            float hPos = cs360Component.getPosition().x + cs360Component.getLayoutSize().x/2f +
                    shutterButton.getPosition().x - shutterButton.getLayoutSize().x/2f;

            // Example: a select right edge at 100 and a shutter left edge at 300 give hPos 400 / 2
            // = 200.
            hPos /= 2f;
            return new Vector3F(hPos, vPos, 0f);
        }
        Vector3F position = new Vector3F();
        PointF buttonSize = getLayoutSize();
        float padding = mRenderer.getSurfaceDensity() * PADDING;
        float selectModeOffset = 0f;
        float paddingWithNavBar;
        // Bottom padding is chosen by nav bar type: 40 dp without a soft TSB, 32 dp with one on a
        // large screen, else 16 dp.
        if (!CameraApp.getInstance().hasSoftTSB()) {
            paddingWithNavBar = mRenderer.getSurfaceDensity() * PADDING_WITHOUT_NAVBAR;
        } else if(CameraApp.getInstance().isLargeScreen()) {
            paddingWithNavBar = mRenderer.getSurfaceDensity() * PADDING_WITH_NAVBAR_18_9;
        } else {
            paddingWithNavBar = mRenderer.getSurfaceDensity() * PADDING;
        }
        // The button rises 75 dp only while it shows the switch icon; the pause icons keep the
        // lower position.
        if(mSelectMode && mViewState == ButtonState.CAMERA_SWITCH) {
            selectModeOffset = mRenderer.getSurfaceDensity() * OFFSET_IN_SELECT_MODE;
        }

        // Lower the button on low density screens
        float compensation = 0f;
        if (CameraApp.getInstance().isLowDensity(mViewSize, mRenderer.getSurfaceDensity())) {
            compensation = 13f * mRenderer.getSurfaceDensity();
        }

        // Origin is the view centre, so this sets the bottom-left corner. Example at density 2,
        // view 1080x1920, button 100x100, no soft TSB or select mode: x = -540 + 50 + 32 = -458
        // and y = -960 + 50 + 80 = -830, or -856 with the 26 px low-density compensation.
        position.set(-mViewSize.width/2f + buttonSize.x/2f + padding,
                -mViewSize.height/2f + buttonSize.y/2f + paddingWithNavBar + selectModeOffset + mTsbOffset - compensation, 0f);

        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + position + " buttonSize:" + buttonSize);
        }
        return position;
    }

    @Override
    protected Event getButtonEvent() {
        Event event = null;
        switch (mViewState) {
            case CAMERA_SWITCH:
                // In ultra-wide mode the facing setting is toggled here, before the event is even
                // returned, and the event only asks the viewfinder to switch.
                if (CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode()) {
                    CameraApp.getInstance().getSettings().getUltraWideFacingSetting().toggle();
                    event = new Event(Event.ACTION.VIEWFINDER_SWITCH);
                } else {
                    Bundle args = new Bundle();
                    CameraApp app = CameraApp.getInstance();
                    CameraIdSetting cameraIdSetting = app.getSettings().getCameraIdSetting();
                    int backId = app.getBackCameraId();
                    int frontId = app.getFrontCameraId();
                    // From the back camera, the target is the front camera if supported; in any
                    // other case the back camera is the target if supported, so from the front
                    // camera it goes back.
                    if (app.getSettings().getCameraIdSetting().isBackCamera() &&
                            cameraIdSetting.getSupportedValues().contains(frontId)) {
                        args.putInt("camera_id", frontId);
                    } else if (cameraIdSetting.getSupportedValues().contains(backId)) {
                        args.putInt("camera_id", backId);
                    } else {
                        // No supported target means no event; the caller gets null, as it also
                        // does for an unknown state.
                        return null;
                    }
                    event = new Event(Event.ACTION.SWITCH_CAMERA, args);
                }
                break;
            case VIDEO_PAUSE:
                event = new Event(Event.ACTION.VIDEO_PAUSE);
                break;
            case VIDEO_PAUSED:
                event = new Event(Event.ACTION.VIDEO_RESUME);
                break;
            default:
                if(Util.DEBUG) {
                    Log.d(TAG, "button state is not valid");
                }
                break;
        }

        return event;
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        // Updated before delegating to super, so the offset is current when the base class handles
        // the new surface.
        if (CameraApp.getInstance().hasSoftTSB()) {
            mTsbOffset = mRenderer.getNavBarSize().y;
        } else {
            mTsbOffset = 0;
        }
        super.onSurfaceChanged(previewSize);
    }

    private void setButtonState(ButtonState state) {
        //Just to be safe if some lifecycle issue
        if (mViewSize == null) {
            return;
        }

        // A repeated state skips reloading resources but still re-places the button, since offsets
        // such as mTsbOffset may have changed.
        if(mViewState == state) {
            //If the same - just update position
            mButtonTexture.setPostTranslation(getPosition());
            return;
        }

        switch(state) {
            case CAMERA_SWITCH:
                setButtonResources(1, 2, 36, 37);
                break;
            case VIDEO_PAUSE:
                setButtonResources(1, 2, 102, 103);
                break;
            case VIDEO_PAUSED:
                setButtonResources(1, 2, 106, 107);
                break;
            default:
                //No action needed
        }
        // The state is stored before getPosition runs, because the select-mode offset depends on
        // the new state.
        mViewState = state;
        mButtonTexture.setPostTranslation(getPosition());
    }

    private void updateSwitchAllowed() {
        // Switching needs more than one camera and no Alexa mod; with a 360 mod attached, it is
        // also allowed only in ultra-wide mode.
        boolean allowed = Camera.getNumberOfCameras() > 1 && !ModHelper.isMotoAlexaMod();

        boolean mod360 = ModHelper.isMod360Attached();
        boolean ultraWide = CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode();
        allowed = allowed && (!mod360 || ultraWide);

        mSwitchAllowed = allowed;
    }
}
