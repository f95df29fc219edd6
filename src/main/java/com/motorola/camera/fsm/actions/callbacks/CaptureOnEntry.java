/*
 * Starts a capture when a capture state is entered, for the record that the subclass supplies
 * through getCaptureRecord. With background processing on, it opens the record's JS file
 * descriptors and sends a feature bitmask and the sequence id to CameraService.takePicture. It
 * closes the descriptors when that call completes or fails. Otherwise it issues an ordinary
 * takePicture, whose shutter and picture callbacks reach the same record through mShutterListener
 * and mPictureCallback. A missing record turns into an ERROR event.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.TakePictureCallable;
import com.motorola.camera.device.listeners.ByteBufferCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.VoidCallbackListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.CaptureActions;
import com.motorola.camera.settings.AppSettings;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public abstract class CaptureOnEntry extends CameraStateOnEntryCallback {
    private static final String TAG = CaptureOnEntry.class.getSimpleName();
    // Only valid for Normal Capture flow, not for Fast Capture.
    private int mForegroundSeqId;
    private final CaptureActions mActions;

    /**
     * Reads the background-processing setting again when the shutter fires to choose the path. On
     * the background path the status manager learns the sequence id has started before the record
     * handles the shutter.
     */
    public final VoidCallbackListener mShutterListener = new VoidCallbackListener() {
        @Override
        public void onEventCallback(int what, Void data) {
            if (Util.DEBUG) Log.d(TAG, "Shutter callback");
            try {
                // getCaptureRecord is called again on each callback, so it must still resolve this
                // capture's record; if it throws, the callback is only logged.
                final CaptureRecord captureRecord = getCaptureRecord();

                if (isFastCaptureEnabled()) {
                    mCameraFSM.getFsmData().getBgProcStatusManager().handleBgProcessStart(captureRecord.mSeqId);
                    captureRecord.handleBgShutterCallback();
                } else {
                    captureRecord.handleShutterCallback();
                }
            } catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * A single listener serves every picture slot of the normal takePicture. The what ordinal,
     * mapped through TakePictureCallable.CallbackType, picks the record hook, and any other type
     * is ignored.
     */
    public final ByteBufferCallbackListener mPictureCallback = new ByteBufferCallbackListener() {
        @Override
        public void onEventCallback(int what, ByteBuffer data) {
            try {
                final CaptureRecord captureRecord = getCaptureRecord();
                final TakePictureCallable.CallbackType cb = TakePictureCallable.CallbackType.fromOrdinal(what);

                switch (cb) {
                    case JPEG:
                        captureRecord.handleJpegCallback(data);
                        break;
                    case RAW:
                        captureRecord.handleRawCallback(data);
                        break;
                    case POSTVIEW:
                        captureRecord.handlePostViewCallback(data);
                        break;
                    default:
                        break;
                }
            } catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    public CaptureOnEntry(CameraFSM cameraFSM, States state, CaptureActions actions) {
        super(cameraFSM, state);
        mActions = actions;
    }

    @Override
    public void performAction() {
        super.performAction();

        final AppSettings settings = CameraApp.getInstance().getSettings();
        final ShotType shotType = mActions.getShotType();

        // play the shutter sound only for still shots, when the shutter tone is enabled
        final boolean playShutterSound =
            !shotType.isVideo() && settings.getShutterToneSetting().getValue();

        //This is only valid for video shot
        final boolean isServiceRecordingTrigger = shotType.isVideo()
                                                  && settings.getCaptureIntentSetting().isServiceMode();

        // Skip the JPEG callback for service-mode video recording.
        boolean skipPostProc = isServiceRecordingTrigger;

        // Read once, so the fast-path bitmask and the normal-path raw buffer use the same answer.
        final boolean isRawCapture = isRawCapture();

        try {
            // The cast requires subclasses to return a CaptureRecordDefault; markCaptureStart sets
            // the base for the shutter and JPEG callback times.
            final CaptureRecordDefault captureRecord = (CaptureRecordDefault) getCaptureRecord();
            captureRecord.markCaptureStart();

            if (isFastCaptureEnabled()) {
                openFileDescriptors(captureRecord);

                // The bitmask starts at 5 for MULTI shots and at 4 otherwise, and raw capture ORs
                // in 2, so a raw MULTI shot sends 7 and a raw single shot sends 6.
                int features = (captureRecord.mShotType == ShotType.MULTI) ? 5 : 4;

                if (isRawCapture) {
                    features |= 2;
                }

                if (Util.DEBUG) Log.d(TAG, "PerformAction BG takePicture mSeqId:" + captureRecord.mSeqId + " features:" + features);

                // Video shots pass no shutter listener, so no shutter time or status-manager start
                // is recorded for them.
                CameraService.takePicture(isSetParamsNeeded(),
                                          (shotType.isVideo() ? null : mShutterListener),
                                          null,
                                          null,
                                          null,
                                          playShutterSound,
                                          captureRecord.mSeqId,
                                          features,
                                          captureRecord.getJsVideoFileDescriptor(),
                                          captureRecord.getJsMetaFileDescriptor(),
                                          new CameraListener() {
                                              // The descriptors opened above are closed on both
                                              // success and failure, so each fast capture releases
                                              // them when the call ends.
                                              @Override
                                              public void onComplete(Void result) {
                                                  closeFileDescriptors(captureRecord);
                                              }

                                              @Override
                                              public void onError(Exception e) {
                                                  closeFileDescriptors(captureRecord);
                                              }
                                          });

            } else {
                // Recorded only on this path and read only by the log line below.
                mForegroundSeqId = captureRecord.mSeqId;
                if (isRawCapture) {
                    // The buffer size comes from the MOD_RAW_BUFFER_SIZE setting, cast to Integer,
                    // and a new buffer is allocated for every raw capture.
                    byte[] beautyFaceBuffer = new byte[(Integer) settings.get(AppSettings.SETTING.MOD_RAW_BUFFER_SIZE).getValue()];
                    CameraService.addRawCallbackBuffer(beautyFaceBuffer, new CameraListener() {

                        @Override
                        public void onComplete(Void result) {

                        }

                        @Override
                        public void onError(Exception e) {
                            // Failing to queue the buffer posts ERROR, but takePicture below is
                            // still issued.
                            mActions.sendMessage(IState.EVENTS.ERROR, mState);
                        }
                    });
                }
                if (Util.DEBUG) Log.d(TAG, "PerformAction takePicture mForegroundSeqId:" + mForegroundSeqId);

                // mPictureCallback fills three slots: the first only for raw capture, the second
                // unless service-mode video skips post-processing, and the third always. The last
                // argument is null.
                CameraService.takePicture(isSetParamsNeeded(),
                                          (shotType.isVideo() ? null : mShutterListener),
                                          (isRawCapture ? mPictureCallback : null),
                                          (skipPostProc ? null : mPictureCallback),
                                          mPictureCallback,
                                          playShutterSound,
                                          null);
            }
        } catch (NoSuchElementException e) {
            Log.e(TAG, e.getMessage());
            // A missing record means no takePicture is issued, and ERROR is reported for this
            // state.
            mActions.sendMessage(IState.EVENTS.ERROR, mState);
        }
    }

    protected boolean isFastCaptureEnabled() {
        // Uses the same "on" comparison as the background connect step, so both agree on which
        // flow is active.
        return ("on").equals(CameraApp.getInstance().getSettings()
                                             .getBackgroundProcessingSetting()
                                             .getValue());
    }

    protected void openFileDescriptors(CaptureRecordDefault captureRecord) {
        if (Util.DEBUG) Log.d(TAG, "openFileDescriptors");
        captureRecord.createJsFiles();
    }

    protected void closeFileDescriptors(CaptureRecordDefault captureRecord) {
        if (Util.DEBUG) Log.d(TAG, "closeFileDescriptors");
        captureRecord.closeJsFiles();
    }

    protected abstract CaptureRecord getCaptureRecord() throws NoSuchElementException;
    protected abstract boolean isSetParamsNeeded();

    /**
     * Capture is not raw by default; subclasses override this to turn on the raw buffer, the raw
     * callback and the raw bit.
     */
    protected boolean isRawCapture() {
        return false;
    }
}
