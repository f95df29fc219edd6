/*
 * A GL button that dispatches a LAUNCH_CAMERA_SELECT event when tapped and is pinned near the
 * bottom-left corner of the view. It is offered only when the app reports an external camera id,
 * which is checked when textures load. Camera state changes drive its visibility: it hides in
 * busy, help, settings and gallery states, and it reappears in the idle states. The offset for an
 * on-screen navigation bar is refreshed both at texture load and on surface change, and
 * getPosition reads it when the button is placed.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.mods.ModSettings;

public class CameraSelect extends Button {
    private final static String TAG = CameraSelect.class.getSimpleName();

    /**
     * True only when an external camera id other than -1 exists; it gates every show path.
     */
    private boolean mSwitchAllowed;
    /**
     * The navigation bar's height when the app reports a soft bar, otherwise 0; getPosition adds
     * it to the bottom padding.
     */
    private float mTsbOffset;

    public static final float PADDING_WITHOUT_NAVBAR = 40f;
    private static final float PADDING_WITH_NAVBAR_18_9 = 32.0f;
    private static final float PADDING = 16.0f;
    private static final float TOUCH_SLOP = 4.0f;


    public CameraSelect(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // The touch slop is scaled by surface density, so it is about 4 density-independent units.
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        // Both fields are set before super.loadTexturesDeferred and setButtonState, because
        // setButtonState positions the button using mTsbOffset.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0 ;
        mSwitchAllowed =  CameraApp.getInstance().getExternalCameraId() != -1 ;
        super.loadTexturesDeferred();
        setButtonState();
        return true;
    }

    @Override
    public void onCameraStateEntry(States states) {
        switch (states) {
            case ERROR:
            case FIRST_USE_PANORAMA_HELP:
            case MS_CHECK_PRECONDITIONS:
            case PANO_INIT:
            case SETTINGS_OPENING:
            case SWITCH_CAMERA_CLOSE:
            case CAPTURE_TIMER:
            case SETTINGS_PRO_WHEEL_OPENED:
            case EFFECTS_SETTING_OPENED:
            case PANO_START_PREVIEW:
            case FIRST_USE_ANYWHERE_HELP:
            case MODE_UI:
                // An argument of 0f is passed here; SS_PRE_KPI passes 0.5f instead.
                animateHide(0f);
                break;
            case SS_PRE_KPI:
                animateHide(0.5f);
                break;
            case FIRST_USE:
            case VID_REVIEW:
                hide();
                break;
            case VID_PREPARE_CAPTURE:
                animateHide(0f);
                break;
            case VID_IDLE:
            case IDLE:
                // Without an external camera the button stays hidden in the idle states. With one,
                // it is refreshed and shown; an alpha of exactly 0.5 shows it at once instead of
                // animating.
                if (mSwitchAllowed) {
                    setButtonState();
                    if (getAlpha() == 0.5f) {
                        show();
                    } else {
                        animateShow();
                    }
                } else {
                    hide();
                }
                break;
            case MODE_SETUP:
                // Cancels any touch already in progress and makes the button unclickable while a
                // mode is being set up.
                mButtonTexture.cancelTouch();
                mButtonTexture.setClickable(false);
                break;
            case IDLE_FOLIO:
            case DRAG_GALLERY:
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING:
                hide();
                enableClick(false);
                break;
            case CAMERA_SELECT_UI:
                // Switches to a different resource set while the selection panel is open.
                setButtonResources(1, 2, 3, -1);
                break;
            case CLOSE:
                mButtonTexture.cancelTouch();
                break;
        }
    }

    @Override
    public void onCameraStateExit(States states) {
        switch (states) {
            case INIT_WAIT_FOR_LOAD_COMPLETE:
                // Shown after the initial load only when switching is allowed and the folio
                // setting is off.
                if (mSwitchAllowed && !CameraApp.getInstance().getSettings().getFolioSetting().getValue()) {
                    show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Coordinates have their origin at the view's centre, so the left edge sits at -width/2 and
     * half the texture is added back to keep it inside. Example: a view 1080 wide, a texture 120
     * wide and density 3 give x = -540 + 60 + 48 = -432. The bottom padding is 40 without a soft
     * bar, 32 on a large screen with one, and 16 otherwise, each scaled by density.
     */
    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        final PointF textureSize = getLayoutSize();

        final float leftEdgePadding = PADDING * mRenderer.getSurfaceDensity();
        float bottomEdgePadding;
        if (CameraApp.getInstance().hasSoftTSB() == false) {
            bottomEdgePadding = PADDING_WITHOUT_NAVBAR * mRenderer.getSurfaceDensity();
        } else if (CameraApp.getInstance().isLargeScreen()) {
            bottomEdgePadding = PADDING_WITH_NAVBAR_18_9 * mRenderer.getSurfaceDensity();
        } else {
            bottomEdgePadding = PADDING * mRenderer.getSurfaceDensity();
        }

        // Position the texture with the origin in the middle using padding
        position.set(-mViewSize.width / 2.0f + textureSize.x / 2.0f + leftEdgePadding,
                -mViewSize.height / 2.0f + textureSize.y / 2.0f + bottomEdgePadding  + mTsbOffset,
                0);
        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + position + " buttonSize:" + textureSize);
        }
        return position;
    }

    @Override
    protected Event getButtonEvent() {
        return new Event(Event.ACTION.LAUNCH_CAMERA_SELECT);
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        // Refreshed before delegating, because the bar size can change with the surface.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
        super.onSurfaceChanged(previewSize);
    }

    private void setButtonState() {
        if (ModSettings.is360()) {
            setButtonResources(1, 2, 35, -1);
        } else {
            setButtonResources(1, 2, 35, -1);
        }
        // The position is reapplied each time the resources are set.
        mButtonTexture.setPostTranslation(getPosition());
    }
}
