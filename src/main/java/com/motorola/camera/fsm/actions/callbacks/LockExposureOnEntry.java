/*
 * Applies or releases the auto-exposure and auto-white-balance locks when its state is entered,
 * then sends LOCK_EXPOSURE_COMPLETE. While the ROI lock is pressed neither lock is touched. Each
 * lock is set only if the camera supports it. If either changed, the parameters are written
 * asynchronously and the result arrives through onComplete or onError; otherwise completion is
 * sent at once.
 */
package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AutoExposureLockSetting;
import com.motorola.camera.settings.AutoWhiteBalanceLockSetting;

/**
 * Sending out an exposure lock, if applicable
 * in this state.
 */
public class LockExposureOnEntry extends CameraStateOnEntryCallback implements CameraListener  {
    private static final String TAG = LockExposureOnEntry.class.getSimpleName();
    protected final BaseActions mBaseActions;
    protected final boolean mEnable;

    /**
     * @param cameraFSM
     * @param state
     * @param enable true to enable exposure lock, false to disable
     * @param baseActions see {@link BaseActions}
     */
    public LockExposureOnEntry(final CameraFSM cameraFSM, final States state,
            final boolean enable, final BaseActions baseActions) {
        super(cameraFSM, state);
        mBaseActions = baseActions;
        mEnable = enable;
    }

    @Override
    public void performAction() {
        super.performAction();

        final AppSettings settings = CameraApp.getInstance().getSettings();
        // Becomes true if at least one supported lock setting was changed; it decides between an
        // asynchronous write and an immediate completion.
        boolean shouldLockExposure = false;
        boolean isRoiPressed = settings.getRoiLockSetting().getValue();

        if (!isRoiPressed) {
            AutoExposureLockSetting autoExposureLockSetting = settings.getAutoExposureLockSetting();
            AutoWhiteBalanceLockSetting autoWhiteBalanceLockSetting = settings.getAutoWhiteBalanceLockSetting();

            if (autoExposureLockSetting.isSupported()) {
                autoExposureLockSetting.setValue(mEnable);
                shouldLockExposure = true;
            }

            if (autoWhiteBalanceLockSetting.isSupported()) {
                autoWhiteBalanceLockSetting.setValue(mEnable);
                shouldLockExposure = true;
            }
        }

        if (shouldLockExposure) {
            // Completion is deferred to onComplete; a failed write sends ERROR with this state
            // instead.
            CameraService.updateParameters(this, true);
        } else {
            mBaseActions.sendMessage(IState.EVENTS.LOCK_EXPOSURE_COMPLETE);
        }
    }

    @Override
    public void onComplete(final Void data) {
        mBaseActions.sendMessage(IState.EVENTS.LOCK_EXPOSURE_COMPLETE);
    }

    @Override
    public void onError(final Exception ex) {
        mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
    }
}
