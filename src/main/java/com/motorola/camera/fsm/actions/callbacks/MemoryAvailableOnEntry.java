package com.motorola.camera.fsm.actions.callbacks;

import android.util.Log;

import com.motorola.camera.Battery;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.CaptureActions;
import com.motorola.camera.saving.SaveHelper;
import com.motorola.camera.saving.SaveHelperListener;
import com.motorola.camera.saving.Storage;

/**
 * This checks if we have enough free space available.
 * This also checks that our current saves in progress
 * don't put us over our max available memory limit.
 */
public class MemoryAvailableOnEntry extends CameraStateOnEntryCallback implements SaveHelperListener {
    private static final String TAG = MemoryAvailableOnEntry.class.getSimpleName();

    private final CaptureActions mActions;

    /**
     * @param cameraFSM
     * @param state
     * @param actions see {@link CaptureActions}
     */
    public MemoryAvailableOnEntry(final CameraFSM cameraFSM, final States state,
            final CaptureActions actions) {
        super(cameraFSM, state);

        mActions = actions;
    }

    @Override
    public void performAction() {
        super.performAction();

        /* get the shot type */
        ShotType shotType = mActions.getShotType();

        // A raw single shot is checked under its own shot type, SINGLE_RAW, rather than SINGLE.
        if (ShotType.SINGLE.equals(shotType) && mActions.isRawCapture()) {
            shotType = ShotType.SINGLE_RAW;
        }

        if (shotType.isVideo()) {
            // The battery check applies to video only and runs before the storage check.
            if (!Battery.canStartCapture()) {
                 mActions.sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_battery_low);
                 mActions.sendMessage(IState.EVENTS.MEMORY_NOT_AVAILABLE);

                 return;
            }
        }

        final SaveHelper saveHelper = CameraApp.getInstance().getSaveHelper();

        if (!saveHelper.checkRemainingSpace(shotType)){
            if (Util.DEBUG) {
                Log.d(TAG, "disk space too low");
            }

            // send a toast with toast message
            mActions.sendNotify(Notifier.TYPE.SHOW_TOAST, Storage.getLowStoragText());
            mActions.sendMessage(IState.EVENTS.MEMORY_NOT_AVAILABLE);
        } else if (!shotType.isVideo()) {
            /* check for app limits */
            final PreviewSize currentMaxPictureSize = CameraApp.getInstance().getSettings().getPictureSizeSetting().getValue();
            // Estimated buffer size, e.g. 4000x3000 gives 3 * 3000 * 4000 / 4 = 9,000,000. This is
            // int arithmetic, so 3 * height * width must stay under Integer.MAX_VALUE.
            int estimatedBufferSizePerImage = 3 * currentMaxPictureSize.height * currentMaxPictureSize.width / 4;
            /* 1 is added to account for the capture about to be queued */
            int numWithQueuedCapture = mCameraFSM.getFsmData().captureRecordSize() + 1;

            // When this returns false, no message is sent now. The state waits until
            // onMemoryAvailable sends MEMORY_AVAILABLE.
            if (saveHelper.requestAvailableMemoryUpdate(estimatedBufferSizePerImage, numWithQueuedCapture, this)) {
                mActions.sendMessage(IState.EVENTS.MEMORY_AVAILABLE);
            } else {
                if (Util.VERBOSE) {
                    Log.v(TAG, "app memory space low, throttling...");
                }
            }
        } else {
            /* It was a video, continue */
            /* TODO: should we also ensure that there's space for them to keep recording? */
            mActions.sendMessage(IState.EVENTS.MEMORY_AVAILABLE);
        }
    }

    public void onSaveImageServiceConnected() {
        /* no op */
    }

    /**
     * Called later when a throttled request from performAction finds room.
     */
    @Override
    public void onMemoryAvailable() {
        mActions.sendMessage(IState.EVENTS.MEMORY_AVAILABLE);
    }
}
