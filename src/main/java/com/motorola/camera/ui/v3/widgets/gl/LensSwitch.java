/*
 * A button at the lower left of the shutter area that launches the lens activity when clicked.
 * Deferred loading asks the lens API asynchronously whether it is available, stores the answer in
 * settings and analytics, and then refreshes the button. It is shown only when that answer
 * (mSwitchAllowed) and the current settings (mModeAllowed) both allow it. Camera state entries
 * show, hide, fade or disable it, and leaving the load-wait state can show it. Its position is
 * derived from the view size, density and any soft navigation bar height.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.util.Log;

import com.google.lens.sdk.LensApi;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ModeSetting;

/**
 * Use button to launch Google Lens.
 *
 * It is located on the bottom left side of shutter button on portrait mode.
 * It has 2 states, normal state and pressed state.
 *
 * Touch the icon and then jump to Google Lens.
 */
public class LensSwitch extends Button {
    private static final String TAG = LensSwitch.class.getSimpleName();

    /**
     * Horizontal distance from the left edge in density-independent units. The three vertical
     * paddings below are chosen in getPosition by soft navigation bar presence and large-screen
     * status.
     */
    private static final float PADDING_X = 80.0f;
    private static final float PADDING = 16.0f;
    private static final float PADDING_WITHOUT_NAVBAR = 40.0f;
    private static final float PADDING_WITH_NAVBAR_18_9 = 32.0f;
    /**
     * Touch slop in density-independent units; at density 3 it becomes 12 pixels.
     */
    private static final float TOUCH_SLOP = 4.0f;

    /**
     * Soft navigation bar height, or zero without one; recomputed on each surface change.
     */
    private float mTsbOffset;
    private float mDensity;

    /**
     * Stays false until the lens availability callback reports status 0.
     */
    private boolean mSwitchAllowed = false;
    private boolean mModeAllowed;

    LensSwitch(final iTextureManager tm, final iRenderer renderer) {
        super(tm, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();

        final LensApi api = new LensApi(CameraApp.getInstance());
        if (Util.DEBUG) {
            Log.d(TAG, "Start to query Google Lens status");
        }
        // The callback may arrive at any later time. It records availability, and updateLensSwitch
        // does nothing until textures are initialized.
        api.checkLensAvailability(status -> {
            if (status == 0) {
                mSwitchAllowed = true;
            } else {
                mSwitchAllowed = false;
                if (Util.DEBUG) {
                    Log.d(TAG, "Google Lens not available");
                }
            }
            if (Util.DEBUG) {
                Log.d(TAG, "Get Google Lens status = " + status);
            }
            CameraApp.getInstance().getSettings().getGoogleLensSetting().updateAllowedSupported(mSwitchAllowed);
            CameraApp.getInstance().getAnalytics().setLensStatus(status);
            updateLensSwitch();
        });

        mDensity = mRenderer.getSurfaceDensity();
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mDensity);
        setButtonResources(1, 2, 52, 53);
        // Must be set before getPosition, which adds it to y.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f;

        mButtonTexture.setPostTranslation(getPosition());
        return true;
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch(state) {
        case SS_PRE_KPI:
            // Fades to alpha 0.5; updateLensSwitch later checks for exactly that alpha.
            animateHide(0.5f);
            break;
        case IDLE:
        case VID_IDLE:
        case SETTINGS_PRO_WHEEL_OPENED:
            updateLensSwitch();
            break;
        case DRAG_GALLERY:
        case CAMERA_SELECT_UI:
        case IDLE_FOLIO:
        case GALLERY_SECURE_PHOTO_OPENING:
        case GALLERY_OPENING:
        case MODE_UI:
            // Hides the button and disables clicks; updateLensSwitch re-enables clicks when both
            // conditions allow it.
            hide();
            enableClick(false);
            break;
        case FIRST_USE:
        case VID_REVIEW:
            // Hides the button but leaves its click state unchanged.
            hide();
            break;
        case ERROR:
        case FIRST_USE_PANORAMA_HELP:
        case MS_CHECK_PRECONDITIONS:
        case PANO_INIT:
        case SETTINGS_OPENING:
        case SWITCH_CAMERA_CLOSE:
        case VID_PREPARE_CAPTURE:
        case CAPTURE_TIMER:
        case EFFECTS_SETTING_OPENED:
        case PANO_START_PREVIEW:
        case FIRST_USE_ANYWHERE_HELP:
            animateHide(0.0f);
            break;
        case MODE_SETUP:
            // Any touch in progress is cancelled and clicks are disabled while the mode is being
            // set up.
            mButtonTexture.cancelTouch();
            mButtonTexture.setClickable(false);
            break;
        case CLOSE:
            mButtonTexture.cancelTouch();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
        case INIT_WAIT_FOR_LOAD_COMPLETE:
            updateModeAllowed();
            AppSettings settings = CameraApp.getInstance().getSettings();
            // Shown here only if availability, mode and a folio setting that is off all agree. If
            // availability is still unknown, the later callback's updateLensSwitch can show the
            // button.
            if (mSwitchAllowed && mModeAllowed && !settings.getFolioSetting().getValue()) {
                show();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        PointF buttonSize = getLayoutSize();
        float shutterOffset = mDensity * PADDING_X;
        float paddingOffset;
        // The vertical padding is 40 units without a soft navigation bar, 32 with one on a large
        // screen, and 16 otherwise, each times density.
        if (!CameraApp.getInstance().hasSoftTSB()) {
            paddingOffset = mDensity * PADDING_WITHOUT_NAVBAR;
        } else if (CameraApp.getInstance().isLargeScreen()) {
            paddingOffset = mDensity * PADDING_WITH_NAVBAR_18_9;
        } else {
            paddingOffset = mDensity * PADDING;
        }
        // On low-density layouts the button is lowered by 13 units times density.
        float adjustIn18To9Devices = CameraApp.getInstance().isLowDensity(mViewSize, mDensity) ?
                13.0f * mDensity : 0.0f;
        // Example: width 1080, density 3 and a 150-pixel button give x = -540 + 75 + 240 = -225.
        float x = -(mViewSize.width / 2.0f) + buttonSize.x / 2 + shutterOffset;
        float y = -mViewSize.height / 2.0f + buttonSize.y / 2 + paddingOffset
                + 0.0f + mTsbOffset - adjustIn18To9Devices;
        position.set(x, y, 0);
        if (Util.VERBOSE) Log.v(TAG, "getPosition:" + position + " buttonSize:" + buttonSize);
        return position;
    }

    @Override
    protected Event getButtonEvent() {
        // Starts the lens activity on every call, then returns the START_LENS event.
        mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                null, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LENS, 0));
        return new Event(Event.ACTION.START_LENS);
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
       // The navigation bar offset is refreshed before Button handles the surface change.
       mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f;
       super.onSurfaceChanged(previewSize);
    }

    private void updateModeAllowed() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        int cameraMode = settings.getModeSetting().getCurrentMode();
        boolean lensAllowed = settings.getGoogleLensSetting().getValue();
        boolean isBackCamera = settings.getCameraIdSetting().isBackCamera();
        boolean isActiveUltraWideCamera = settings.getModeSetting().isUltraWideMode();
        boolean isServiceMode = settings.getCaptureIntentSetting().isServiceMode();
        // All five conditions must hold: the lens setting is on, the back camera is in use, the
        // mode is a middle-page mode, the camera is not ultra-wide and the intent is not service
        // mode.
        mModeAllowed =  lensAllowed
                && isBackCamera
                && ModeSetting.isMiddlePageMode(cameraMode)
                && !isActiveUltraWideCamera
                && !isServiceMode;
    }

    private void updateLensSwitch() {
        // Does nothing before textures load, which covers an early lens callback.
        if (!isTexInitialized()) return;

        updateModeAllowed();
        if (Util.DEBUG) {
            Log.d(TAG, "updateLensSwitch mSwitchAllowed " + mSwitchAllowed
                    + ", mModeAllowed " + mModeAllowed);
        }
        if (mSwitchAllowed && mModeAllowed) {
            // A button left at exactly 0.5 alpha by animateHide(0.5f) is shown with show(); any
            // other alpha gets animateShow().
            if (getAlpha() == 0.5f) {
                show();
            } else {
                animateShow();
            }
            enableClick(true);
        } else {
            // Hides without disabling clicks; the states that disable clicks do so themselves.
            hide();
        }
    }
}
