/*
 * Points the metering and focus areas at the screen centre, or clears them, and writes the camera
 * parameters before sending WRITE_PARAMS_COMPLETE. The static setRoi changes the settings and
 * returns whether anything changed. isRoiAllowed decides whether a centre ROI may be set at all.
 * When setRoi returns true, completion comes from onComplete after the asynchronous write, or
 * ERROR from onError; when it returns false, completion is sent immediately.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FocusAreasSetting;
import com.motorola.camera.settings.MeteringAreasSetting;
import com.motorola.camera.settings.TouchToFocusSetting;

public class SetRoiOnEntry extends CameraStateOnEntryCallback implements CameraListener {
    private static final String TAG = SetRoiOnEntry.class.getSimpleName();
    /**
     * Halving the raw screen size gives the centre; e.g. a raw size of 1080x1920 gives (540, 960).
     */
    private static final float DISPLAY_CENTER_DIVISOR = 2.0f;
    private final BaseActions mBaseActions;
    private final boolean mEnable;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     * @param enable true to enable ROI, false to disable
     */
    public SetRoiOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions, final boolean enable) {
        super(cameraFSM, state);

        mBaseActions = baseActions;
        mEnable = enable;
    }

    @Override
    public void performAction() {
        super.performAction();

        // A true result means settings changed and must be written; false skips the device call
        // entirely.
        if (setRoi(mEnable)) {
            CameraService.updateParameters(this, true);
        } else {
            mBaseActions.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
        }
    }

    @Override
    public void onComplete(final Void data) {
        mBaseActions.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
    }

    @Override
    public void onError(final Exception ex) {
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }

    /**
     * Returns true only when the area settings were changed, either set to the centre point or
     * cleared.
     */
    public static boolean setRoi(boolean enable) {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        final MeteringAreasSetting meteringAreasSetting = settings.getMeteringAreasSetting();
        final FocusAreasSetting focusAreasSetting = settings.getFocusAreasSetting();

        boolean setRoi = false;

        if (enable) {
            if (isRoiAllowed()) {
                /* take the raw size, which is the dimensions of what we see on screen
                and set the ROI center point to the middle of the screen */
                final CameraApp cameraApp = CameraApp.getInstance();
                final Point rawSize = cameraApp.getRawSize();
                final float rawX = rawSize.x / DISPLAY_CENTER_DIVISOR;
                final float rawY = rawSize.y / DISPLAY_CENTER_DIVISOR;
                final PointF roi = new PointF(rawX, rawY);

                /* in portrait with a non 16:9 preview, move the focus point up by the navigation bar height */
                float captureBarEndY = 0.0f;
                boolean isPortrait = cameraApp.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                boolean is16x9preview = PreviewSize.isAspectRatio(settings.getPreviewSizeSetting().getValue(),
                        PreviewSize.AspectRatio.HD_WIDESCREEN);

                // The upward shift applies only in portrait, with a non-16:9 preview, and only
                // when a soft navigation bar exists.
                if (isPortrait && !is16x9preview) {
                    if (cameraApp.hasSoftTSB()) {
                        captureBarEndY = cameraApp.getNavBarSize().y;
                    }
                }
                // E.g. a centre of (540, 960) with a nav bar height of 144 becomes (540, 816); in
                // any other case the offset is 0 and the point is unchanged.
                roi.offset(0, -captureBarEndY);

                if (Util.DEBUG) {
                    Log.d(TAG, "setRoi: " + roi);
                }

                meteringAreasSetting.setAreaFromTouch(roi);
                focusAreasSetting.setAreaFromTouch(roi);
                setRoi = true;
            } else if (Util.DEBUG) {
                Log.d(TAG, "ROI not allowed under the current settings, skipping ROI");
            }
        } else if (meteringAreasSetting.getValue() != null || focusAreasSetting.getValue() != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "setRoi: null");
            }

            /* we want to reset the ROI if we can */
            meteringAreasSetting.setValue(null);
            // Clearing uses setValue(null) directly, unlike the enable path, which goes through
            // setAreaFromTouch.
            focusAreasSetting.setValue(null);
            setRoi = true;
        }

        return setRoi;
    }

    /**
     * Allowed only when touch-to-focus is on, the metering setting has a touch rect, the mode is
     * not panorama and the capture intent is not video service mode.
     */
    public static boolean isRoiAllowed() {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        final TouchToFocusSetting touchToFocusSetting = settings.getTouchToFocusSetting();
        final MeteringAreasSetting meteringAreasSetting = settings.getMeteringAreasSetting();

        /* check if ttf is enabled and the camera supports metering areas */
        final boolean isSupported = touchToFocusSetting.getValue() && meteringAreasSetting.getTouchRect() != null;
        /* check if inappropriate settings or capture modes are set */
        final boolean isBlocked = settings.getModeSetting().isPanoramaMode();
        final boolean isVideoService = settings.getCaptureIntentSetting().isVideoServiceMode();

        return isSupported && !isBlocked && !isVideoService;
    }
}
