/*
 * Clears the region-of-interest lock and refocuses. performAction may first push unlock parameters
 * (when a subclass hook asks for it or the exposure-lock feature is on), holding back picture size
 * updates until the push finishes. Then, or straight away if no push is needed, performAutoFocus
 * clears the ROI lock setting and runs the FocusOnEntry built in the constructor. A failed push
 * sends ERROR and skips autofocus.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.CameraApp;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AutoExposureLockSetting;
import com.motorola.camera.settings.PictureSizeSetting;

public class DtfeUnlockRoiOnEntry extends CameraStateOnEntryCallback {
    private static final String TAG = DtfeUnlockRoiOnEntry.class.getSimpleName();

    /**
     * Assigned in performAction before the parameter push, so the listener always sees it set.
     */
    private PictureSizeSetting mPictureSizeSetting;

    private final CameraListener mUnlockListener = new CameraListener() {
        @Override
        public void onComplete(Void data) {
            // Picture size updates are re-enabled on both outcomes so the deferral from
            // performAction is never left in place.
            mPictureSizeSetting.setNeedUpdate(true);
            performAutoFocus();
        }

        @Override
        public void onError(Exception e) {
            mPictureSizeSetting.setNeedUpdate(true);
            // On error the ROI lock setting is not cleared and no autofocus runs.
            mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
        }
    };

    private final BaseActions mBaseActions;

    private FocusOnEntry mAutoFocus;

    public DtfeUnlockRoiOnEntry(CameraFSM fsm, States state, BaseActions baseActions) {
        super(fsm, state);
        mBaseActions = baseActions;
        // Built once and reused on every entry into the state.
        mAutoFocus = new FocusOnEntry(fsm, state, false, mBaseActions);
    }

    @Override
    public void performAction() {
        super.performAction();
        CameraApp app = CameraApp.getInstance();
        mPictureSizeSetting = app.getSettings().getPictureSizeSetting();

        // Subclass hook; the default false means parameters are pushed only when the exposure-lock
        // feature is enabled.
        boolean needsUpdate = preAutoExposureUnlock();

        if (FeatureConfig.getBoolean(R.string.feature_dtfe_exposure_lock_support,
                R.bool.pref_camera_dtfe_exposure_lock_support_default)) {
            AppSettings settings = CameraApp.getInstance().getSettings();
            AutoExposureLockSetting autoExposureLockSetting = settings.getAutoExposureLockSetting();
            autoExposureLockSetting.setValue(false);
            needsUpdate = true;
        }

        if (needsUpdate) {
            // Set flag to delay picture size update while
            // unlock parameters set
            mPictureSizeSetting.setNeedUpdate(false);
            // writeParamsOnly() is a hook whose default is true.
            CameraService.updateParameters(mUnlockListener, writeParamsOnly());
        } else {
            performAutoFocus();
        }
    }

    private void performAutoFocus() {
        CameraApp app = CameraApp.getInstance();
        app.getSettings().getRoiLockSetting().setValue(false);
        mAutoFocus.performAction();
    }

    /**
     * Subclasses may override to do work before the exposure unlock; returning true forces the
     * parameter push.
     */
    protected boolean preAutoExposureUnlock() {
        return false;
    }

    // Subclasses may override to change how the parameters are updated
    protected boolean writeParamsOnly() {
        return true;
    }
}
