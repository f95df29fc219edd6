/*
 * Draws a 360-only GL button that cycles the viewfinder setting and sits midway between the camera
 * select and shutter buttons. Camera state entries decide when it shows: the idle and video states
 * show it with animation only when ModSettings.is360() holds and the mode is not ultra-wide, and
 * gallery, settings and similar states hide it and disable clicks. setButtonState picks the
 * button's resources from the current viewfinder value and applies the computed position. Each tap
 * builds a VIEWFINDER_SWITCH event carrying the next supported value, wrapping to the first after
 * the last.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ViewfinderSetting;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.List;

public class ViewfinderSwitch extends Button {
    private static final String TAG = ViewfinderSwitch.class.getSimpleName();

    //The Touch Slop we want the button to have
    private static final float TOUCH_SLOP = 4; //4 == DP
    //The offset caused by a soft TSB
    private float mTsbOffset;

    public ViewfinderSwitch(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        // The slop is given in dp and scaled to pixels by the surface density, so density 3 gives
        // a slop of 12.
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();

        // Holds the nav bar height when a soft TSB is present and 0 otherwise; onSurfaceChanged
        // recomputes it so it follows surface changes too.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f;

        // Does nothing until a surface size is known or when not in 360 mode, so resources may
        // only be set on a later state entry.
        setButtonState();

        enableClick(true);

        return true;
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case CLOSE:
                hide();
                mButtonTexture.cancelTouch();
                break;
            case VID_CAPTURING:
            case VID_IDLE:
            case VID_PAUSED:
            case IDLE:
                // Both conditions are checked again on each entry, so leaving 360 or switching to
                // ultra-wide hides the button the next time one of these states is entered.
                if (ModSettings.is360() && !(CameraApp.getInstance().getSettings().getModeSetting().isUltraWideMode())) {
                    setButtonState();
                    animateShow();
                } else {
                    hide();
                }
                break;
            case MODE_UI:
            case CAPTURE_TIMER:
            case CAMERA_SELECT_UI: //Intentional fallthrough
                // These states call animateHide(0) and, unlike the group below, do not call
                // enableClick(false).
                animateHide(0);
                break;
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING:
            case DRAG_GALLERY:
            case IDLE_FOLIO:
            case SETTINGS_OPENED:
            case SETTINGS_PRO_WHEEL_OPENED:
            case SWITCH_CAMERA_CLOSE:
                hide();
                // Within this class, clicks are turned back on only in loadTexturesDeferred.
                enableClick(false);
                break;
        }
    }

    public void onCameraStateExit(States state) {
    }

    @Override
    public Vector3F getPosition() {

        Vector3F pos = new Vector3F();

        PointF buttonSize = getLayoutSize();
        iGlComponent cameraSelect = mTextureManager.getComponent(TextureManager.DrawOrder.CAMERA_SELECT);
        iGlComponent shutterbutton = mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);

        // The y coordinate is taken from the camera select button, so both share one row.
        float mPy = cameraSelect.getPosition().y;

        // midway between the camera select button's right edge and the shutter button's left edge
        float mPx = (cameraSelect.getPosition().x + (cameraSelect.getLayoutSize().x / 2) + shutterbutton.getPosition().x - (shutterbutton.getLayoutSize().x / 2))/2;

        pos.set(mPx, mPy, 0);

        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + pos + " buttonSize:" + buttonSize);
        }
        return pos;
    }

    @Override
    protected Event getButtonEvent() {

        ViewfinderSetting viewfinderSetting = CameraApp.getInstance().getSettings().getViewfinderSetting();
        List<Integer> monoValues = viewfinderSetting.getSupportedValues();
        // If the current value is not in the list, indexOf gives -1 and the else branch below
        // picks index 0.
        int currentIndex = monoValues.indexOf((viewfinderSetting.getValue()));

        Bundle info = new Bundle();

        // Wraps around: with supported values [1, 2, 3], current 3 is at index 2 >= 2 and sends 1,
        // while current 1 sends 2.
        if (currentIndex >= monoValues.size() - 1) {
            info.putInt("viewfinder", (monoValues.get(0)));
        }
        else {
            info.putInt("viewfinder", (monoValues.get(currentIndex + 1)));
        }

        return new Event(Event.ACTION.VIEWFINDER_SWITCH, info);
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize) {
        // Refreshed before delegating to the base class.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0.0f;
        super.onSurfaceChanged(viewSize);
    }

    private void setButtonState() {

        // Existing resources and position stay untouched on this early return.
        if (mViewSize == null || !ModSettings.is360()) {
            return;
        }

        ViewfinderSetting vfSetting = CameraApp.getInstance().getSettings().getViewfinderSetting();

        // Any value other than 1, 2 or 3 leaves the resources as they were but still updates the
        // position below.
        switch (vfSetting.getValue()) {
            case 1:
                setButtonResources(1, 2, 213, -1);
                break;
            case 2:
                setButtonResources(1, 2, 211, -1);
                break;
            case 3:
                setButtonResources(1, 2, 212, -1);
                break;
        }

        // Applied after the resources so the texture is translated to the midpoint computed by
        // getPosition.
        mButtonTexture.setPostTranslation(getPosition());
    }
}
