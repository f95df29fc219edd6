/*
 * Button for taking a still snapshot while video is recording, placed at the bottom right of the
 * view. Camera state entries hide it in idle, gallery and review states. VID_PREPARE_CAPTURE shows
 * it only when the snapshot setting has more than one allowed value. While a snapshot is in
 * progress, clicks are turned off and they are turned back on when that state exits. A click sends
 * SHUTTER_BUTTON_CLICKED with a timestamp, or LAUNCH_MODE_UI in any other state.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ISetting;

import java.util.List;

public class VideoSnapshot extends Button {
    private static final String TAG = VideoSnapshot.class.getSimpleName();
    private static final float TOUCH_SLOP = 4.f;
    private static final float PADDING = 16.f;
    private static final float PADDING_WITHOUT_NAVBAR = 40.f;
    private static final float PADDING_WITH_NAVBAR_18_9 = 32.f;
    private ButtonState mViewState;
    /**
     * Height of the soft navigation bar when one is present, otherwise 0. It is refreshed on load
     * and on every surface change.
     */
    private float mTsbOffset;

    private enum ButtonState {
        VIDEO_SNAPSHOT,
        VIDEO_SNAPSHOT_IN_PROGRESS,
    }

    public VideoSnapshot(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Touch slop is scaled by the surface density once, at construction.
        mButtonTexture.setTouchSlop(mRenderer.getSurfaceDensity() * TOUCH_SLOP);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
        // The button stays hidden after loading until a recording state shows it.
        hide();
        return true;
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case MODE_UI:
            case FIRST_USE:
            case IDLE_FOLIO:
            case DRAG_GALLERY:
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING:
            case VID_REVIEW:
            case VID_IDLE:
            case IDLE:
                hide();
                break;
            case VID_PREPARE_CAPTURE:
                setButtonState(ButtonState.VIDEO_SNAPSHOT);
                // Shown only if the snapshot setting allows more than one value.
                if (isVideoSnapshotSupported()) {
                    animateShow();
                } else {
                    hide();
                }
                break;

            case VID_PAUSED_SNAPSHOT:
            case VID_SNAPSHOT:
                setButtonState(ButtonState.VIDEO_SNAPSHOT_IN_PROGRESS);
                break;
            case ERROR:
                animateHide(0.5f);
                break;
            case CLOSE:
                // Any touch in progress is cancelled when the camera closes.
                mButtonTexture.cancelTouch();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            // Leaving a snapshot state turns clicking back on.
            case VID_PAUSED_SNAPSHOT:
            case VID_SNAPSHOT:
                setButtonState(ButtonState.VIDEO_SNAPSHOT);
                break;
            default:
                break;
        }
    }

    /**
     * Example with a 1080 x 1920 view, density 3, a 144 x 144 button and no soft bar: x = 540 - 72
     * - 48 = 420 and y = -960 + 72 + 120 = -768.
     */
    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        if (mViewSize == null) {
            // The origin is returned until a view size is known.
            return position;
        }

        PointF buttonSize = getLayoutSize();
        float padding = mRenderer.getSurfaceDensity() * PADDING;

        float bottomPadding = 0.0f;

        // Bottom padding is 40 units without a soft bar, 32 units on large screens with one, and
        // 16 units otherwise.
        if (CameraApp.getInstance().hasSoftTSB() == false) {
            bottomPadding = mRenderer.getSurfaceDensity() * PADDING_WITHOUT_NAVBAR;
        } else if (CameraApp.getInstance().isLargeScreen()) {
            bottomPadding = mRenderer.getSurfaceDensity() * PADDING_WITH_NAVBAR_18_9;
        } else {
            bottomPadding = mRenderer.getSurfaceDensity() * PADDING;
        }

        position.set(
                mViewSize.width / 2.f - buttonSize.x / 2 - padding,
                -mViewSize.height / 2.f + buttonSize.y / 2 + bottomPadding + mTsbOffset,
                0);
        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + position + " buttonSize:" + buttonSize);
        }
        return position;
    }

    @Override
    protected Event getButtonEvent() {
        switch (mViewState) {
            case VIDEO_SNAPSHOT:
                Bundle data = new Bundle();
                // The click time is passed in uptime milliseconds under "on_down".
                data.putLong("on_down", SystemClock.uptimeMillis());
                return new Event(Event.ACTION.SHUTTER_BUTTON_CLICKED, data);

            case VIDEO_SNAPSHOT_IN_PROGRESS:
            default:
                return new Event(Event.ACTION.LAUNCH_MODE_UI, null);
        }
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        // The offset is refreshed before delegating, so any position computed afterwards uses the
        // current bar height.
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
        super.onSurfaceChanged(size);
    }

    /**
     * Both states use the same resources and differ only in whether clicks and long clicks are
     * enabled. The button is repositioned after each change.
     */
    private void setButtonState(ButtonState newState) {
        switch (newState) {
            case VIDEO_SNAPSHOT:
                setButtonResources(1, 2, 104, 105);
                enableClick(true);
                enableLongClick(true);
                break;
            case VIDEO_SNAPSHOT_IN_PROGRESS:
                setButtonResources(1, 2, 104, 105);
                enableClick(false);
                enableLongClick(false);
                break;
            default:
                break;
        }
        mButtonTexture.setPostTranslation(getPosition());
        mViewState = newState;
    }

    private static boolean isVideoSnapshotSupported() {
        CameraApp app = CameraApp.getInstance();
        ISetting setting = app.getSettings().getVideoSnapshotSetting();
        List<String> supportedValues = setting.getAllowedSupportedValues();
        // At least two allowed values are required for the button to be shown.
        return supportedValues.size() > 1;
    }
}
