/*
 * Runs panorama capture as a chain of camera state-machine callbacks, each doing one step and
 * reporting back with an event. The entry for each panorama state starts one action. Most actions
 * call back through a listener, which sends the event that lets the machine move on. The
 * camera-init entry saves the focus, preview-size and vision settings and picks a preview size
 * from the device memory. The reset entry puts the focus and vision settings back. Between them
 * the callbacks set up the panorama service, lock exposure, capture, fetch a preview bitmap, save
 * and clean up. They share the capture record's sequence id and the shutter-tone player, which
 * only the camera-init entry creates, so the capture and cleanup callbacks depend on it having run
 * first.
 */
package com.motorola.camera.fsm.actions;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Event;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecordDefault;
import com.motorola.camera.fsm.actions.callbacks.FocusOnEntry;
import com.motorola.camera.fsm.actions.callbacks.LockExposureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.MemoryAvailableOnEntry;
import com.motorola.camera.fsm.actions.callbacks.PreCaptureOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StartPreviewOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StopPreviewOnEntry;
import com.motorola.camera.panorama.PanoCaptureListener;
import com.motorola.camera.panorama.PanoGetPreviewListener;
import com.motorola.camera.panorama.PanoListener;
import com.motorola.camera.panorama.PanoSaveListener;
import com.motorola.camera.panorama.PanoramaService;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.VisionFwSetting;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state shared by the inner callbacks and gives them access to the capture record, the
 * memory size and the camera orientation.
 */
public class PanoramaActions extends CaptureActions
{
    private static final String TAG = PanoramaActions.class.getSimpleName();

    /**
     * Keys for the progress bundle that the capture entry sends with each PANO_PROGRESS
     * notification.
     */
    public static final String PANNING_RATE_X_EXTRA = "panningRateX";
    public static final String PANNING_RATE_Y_EXTRA = "panningRateY";
    public static final String PROGRESS_X_EXTRA = "progressX";
    public static final String PROGRESS_Y_EXTRA = "progressY";
    /**
     * Flags read from the state data when leaving the preview or saving state; they mark that run
     * as canceled or failed.
     */
    public static final String PANO_CANCEL = "cancel";
    public static final String PANO_ERROR = "error";
    /**
     * Keys for the PANO_PREVIEW notification bundle, which holds the preview bitmap and its
     * orientation relative to the sensor.
     */
    public static final String CAPTURE_PREVIEW_EXTRA = "preview";
    public static final String CAPTURE_ORIENTATION_EXTRA = "orientation";

    /**
     * Set when the setup entry creates a capture record; the preview, saving, exit and cleanup
     * steps use it to find that record again.
     */
    private int mCaptureSeqId;

    /**
     * Scales a preview size's getSize() value before it is compared with the memory limit; for
     * example 300000 × 0.3 = 90000.
     */
    private static final float PREVIEW_SIZE_MULTIPLIER = 0.3f;

    private static final String PROC_MEMINFO = "/proc/meminfo";
    /**
     * MemTotal in kB, read once in the constructor; it stays 0 if /proc/meminfo can't be read or
     * has no MemTotal line, which selects the smallest memory bucket.
     */
    private int mMemoryTotal;

    /**
     * Saved by the camera-init entry before it changes these settings. The reset entry restores
     * the focus mode and vision setting. The saved preview size is only the fallback when no
     * supported size fits the memory limit.
     */
    private String mStoredFocusMode;
    private PreviewSize mStoredPreviewSize;
    private String mStoredJustShoot;

    /**
     * Created and loaded in the camera-init entry, played on capture entry and exit, and released
     * in cleanup; before init it is null.
     */
    private MediaActionSound mCaptureTone;

    public PanoramaActions(final CameraFSM cameraFSM)
    {
        super(cameraFSM);

        // Reads memory at construction so that mMemoryTotal is ready before the camera-init entry
        // picks a preview size.
        readProcMeminfo();
    }

    @Override
    public String getTag()
    {
        return TAG;
    }

    @Override
    public ShotType getShotType()
    {
        return ShotType.PANORAMA;
    }

    @Override
    public void loadActions()
    {
        // Each call binds an entry callback, and sometimes an exit callback, to one panorama
        // state. PANO_GET_PREVIEW and PANO_SAVING share the same exit type, so cancel and error
        // flags are handled on leaving either state.
        mCameraFSM.addStateCallbacks(States.PANO_INIT_STOP_PREVIEW,
                                     new StopPreviewOnEntry(mCameraFSM,
                                                            States.PANO_INIT_STOP_PREVIEW,
                                                            this,
                                                            true),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_INIT_CAMERA,
                                     new PanoramaInitCameraOnEntry(mCameraFSM,
                                                                   States.PANO_INIT_CAMERA),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_INIT_START_PREVIEW,
                                     new StartPreviewOnEntry(mCameraFSM,
                                                             States.PANO_INIT_START_PREVIEW,
                                                             PanoramaActions.this),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_WAIT_FOR_MEMORY,
                                     new MemoryAvailableOnEntry(mCameraFSM,
                                                                States.PANO_WAIT_FOR_MEMORY,
                                                                this),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_INIT,
                                     new PanoramaSetupOnEntry(mCameraFSM, States.PANO_INIT),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_LOCK_EXPOSURE,
                                     new PanoLockExposureOnEntry(mCameraFSM,
                                                                 States.PANO_LOCK_EXPOSURE,
                                                                 true, this),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_CAPTURE,
                                     new PanoramaCaptureOnEntry(mCameraFSM,
                                                                States.PANO_CAPTURE),
                                     new PanoramaCaptureOnExit(mCameraFSM,
                                                                States.PANO_CAPTURE));

        mCameraFSM.addStateCallbacks(States.PANO_STOP_PREVIEW,
                                     new StopPreviewOnEntry(mCameraFSM,
                                                            States.PANO_STOP_PREVIEW,
                                                            this),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_GET_PREVIEW,
                                     new PanoramaGetPreviewOnEntry(mCameraFSM,
                                                                States.PANO_GET_PREVIEW),
                                     new PanoramaSavingOnExit(mCameraFSM, States.PANO_GET_PREVIEW));

        mCameraFSM.addStateCallbacks(States.PANO_SAVING,
                                     new PanoramaSavingOnEntry(mCameraFSM,
                                                                States.PANO_SAVING),
                                     new PanoramaSavingOnExit(mCameraFSM, States.PANO_SAVING));

        mCameraFSM.addStateCallbacks(States.PANO_CLEANUP,
                                     new PanoramaCleanupOnEntry(mCameraFSM,
                                        States.PANO_CLEANUP),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_RESET_CAMERA,
                                     new PanoramaResetCameraOnEntry(mCameraFSM,
                                                                    States.PANO_RESET_CAMERA),
                                     null);

        mCameraFSM.addStateCallbacks(States.PANO_START_PREVIEW,
                                     new StartPreviewOnEntry(mCameraFSM,
                                                             States.PANO_START_PREVIEW,
                                                             PanoramaActions.this),
                                     null);
    }

    /**
     * This and the next three getters read the trigger details from the Bundle stored as
     * PANO_WAIT_FOR_MEMORY state data. They need that data to be a Bundle, or the call fails; the
     * capture record reads them through its overrides.
     */
    protected PointF getTouchLocation()
    {
        final Bundle stateData = (Bundle)States.PANO_WAIT_FOR_MEMORY.getStateData();
        return stateData.getParcelable("location");
    }

    protected long getTouchDuration()
    {
        final Bundle stateData = (Bundle)States.PANO_WAIT_FOR_MEMORY.getStateData();
        return stateData.getLong("touch_duration", 0L);
    }

    protected Event.TriggerType getCaptureTrigger() {
        Bundle stateData = (Bundle)States.PANO_WAIT_FOR_MEMORY.getStateData();
        return (Event.TriggerType)stateData.getSerializable("capture_trigger");
    }

    protected int getKeyCode()
    {
        final Bundle stateData = (Bundle)States.PANO_WAIT_FOR_MEMORY.getStateData();
        return stateData.getInt("key_code");
    }

    /**
     * Looks up the sensor mounting angle of the camera chosen by the current camera-id setting.
     */
    private int getCameraOrientation()
    {
        return CameraApp.getInstance().getCameraInfo(
                CameraApp.getInstance().getSettings().getCameraIdSetting().getValue().intValue()).orientation;
    }

    /**
     * Throws NoSuchElementException when no record exists for mCaptureSeqId; each caller catches
     * it and logs, and most also send ERROR.
     */
    private CaptureRecord getCaptureRecord()
        throws NoSuchElementException
    {
        return mCameraFSM.getFsmData().getCaptureRecord(mCaptureSeqId);
    }

    private void readProcMeminfo()
    {
        BufferedReader br = null;
        try
        {
            // Matches lines such as "MemTotal:   3800000 kB" and captures the number; one Matcher
            // is reset for each line instead of making a new one.
            final Pattern pattern = Pattern.compile("MemTotal:\\s+(\\d+) kB");
            final Matcher matcher = pattern.matcher("");
            final InputStreamReader isr = new InputStreamReader(
                    new FileInputStream(PROC_MEMINFO), StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String line;
            boolean done = false;
            // Stops reading after the first matching line; if no line matches, mMemoryTotal keeps
            // its earlier value.
            while ((null != (line = br.readLine())) && !done)
            {
                matcher.reset(line);
                if (matcher.find())
                {
                    mMemoryTotal = Integer.parseInt(matcher.group(1));
                    if (Util.DEBUG) Log.d(TAG, "Memory total: " + mMemoryTotal + " KB");
                    done = true;
                }
            }
        } catch (final FileNotFoundException noFile)
        {
            Log.w(TAG, "Unable to find " + PROC_MEMINFO);
        } catch (final IOException ioe)
        {
            Log.w(TAG, "Exception reading " + PROC_MEMINFO, ioe);
        } finally
        {
            // Closes the reader even when reading failed; a close error is dropped because the
            // value has already been read or has already failed.
            if (null != br)
            {
                try
                {
                    br.close();
                } catch (final IOException ignored)
                {
                    // nothing
                }
            }
        }
    }

    /**
     * Maps total memory to a budget that preview sizes are checked against. The budget is the
     * bucket's own threshold times its fraction, not the device's exact total.
     */
    private static enum MemoryLimit
    {
        MEM_1G (1000000, 0.12f),
        MEM_2G (2000000, 0.15f),
        MEM_3G (3000000, 0.17f),
        ;

        private int mMemoryTotal;
        private float mLimit;

        MemoryLimit(final int memoryTotal, final float limit)
        {
            mMemoryTotal = memoryTotal;
            mLimit = limit;
        }

        /**
         * Returns the first bucket whose threshold is above the total, and the top bucket for
         * anything larger. For 1500000 kB: not < 1000000, but < 2000000, so MEM_2G. A total of 0
         * gives MEM_1G.
         */
        public static MemoryLimit getMemoryLimit(final int memoryTotal)
        {
            if (memoryTotal < MEM_1G.mMemoryTotal)
            {
                return MEM_1G;
            } else if (memoryTotal < MEM_2G.mMemoryTotal)
            {
                return MEM_2G;
            } else
            {
                return MEM_3G;
            }
        }

        /**
         * Threshold times fraction, truncated: MEM_1G gives 120000, MEM_2G gives 300000, MEM_3G
         * gives 510000.
         */
        public int limit()
        {
            return (int)(mMemoryTotal * mLimit);
        }
    }

    /**
     * Capture record for a panorama shot. It gets the touch, trigger and key data from the
     * enclosing actions, and the orientation from the device orientation adjusted for the sensor.
     */
    private final class PanoCaptureRecord extends CaptureRecordDefault
    {
        public PanoCaptureRecord(final int seqId)
        {
            super(seqId, true, PanoramaActions.this.mCameraFSM, PanoramaActions.this);
        }

        @Override
        protected PointF getTouchLocation()
        {
            return PanoramaActions.this.getTouchLocation();
        }

        @Override
        protected long getTouchDuration()
        {
            return PanoramaActions.this.getTouchDuration();
        }

        @Override
        protected Event.TriggerType getCaptureTrigger() {
            return PanoramaActions.this.getCaptureTrigger();
        }

        @Override
        protected int getKeyCode()
        {
            return PanoramaActions.this.getKeyCode();
        }

        @Override
        protected int getOrientation() {
            // Adjusts the device orientation for the current camera id and its sensor angle so
            // that saved results line up with the sensor.
            return Util.correctOrientationRelativeToSensor(
                    OrientationEvent.getOrientation(),
                    CameraApp.getInstance().getSettings().getCameraIdSetting().getValue().intValue(),
                    PanoramaActions.this.getCameraOrientation());
        }
    }

    private class PanoramaGetPreviewOnEntry extends CameraStateOnEntryCallback implements PanoGetPreviewListener
    {
        public PanoramaGetPreviewOnEntry(CameraFSM cameraFSM, States state)
        {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            super.performAction();
            // Asks the panorama service for a preview bitmap; it answers through onComplete,
            // onError or onCancelled.
            PanoramaService.getPreview(PanoramaGetPreviewOnEntry.this);
        }

        @Override
        public void onComplete(final Bitmap preview)
        {
            try {
                final Bundle previewBundle = new Bundle();
                // Orientation is sent relative to the sensor: a record orientation of 180 with a
                // sensor angle of 90 sends 90.
                previewBundle.putInt(
                        CAPTURE_ORIENTATION_EXTRA,
                        PanoramaActions.this.getCaptureRecord().mOrientation
                                - PanoramaActions.this.getCameraOrientation());
                previewBundle.putParcelable(CAPTURE_PREVIEW_EXTRA, preview);
                PanoramaActions.this.sendNotify(Notifier.TYPE.PANO_PREVIEW, previewBundle);
                // Sends the notification with the bitmap before the completion event, so the
                // preview is out before the machine moves on.
                PanoramaActions.this.sendMessage(IState.EVENTS.PANO_PREVIEW_COMPLETE);
            }
            catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
                PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
            }
        }

        @Override
        public void onError(Exception error)
        {
            // A failure to get the preview is reported as a saving error, the same event that a
            // failed save sends.
            PanoramaActions.this.sendMessage(IState.EVENTS.PANO_SAVING_ERROR);
        }

        @Override
        public void onCancelled()
        {
            // noop
        }
    }

    /**
     * Saves the panorama result from the capture record and reports progress, completion, cancel
     * and error back to the state machine.
     */
    private class PanoramaSavingOnEntry extends CameraStateOnEntryCallback
                                        implements PanoSaveListener
    {
        public PanoramaSavingOnEntry(CameraFSM cameraFSM, States state)
        {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            super.performAction();

            // The KPI timer starts before the save call and stops in onComplete; an error or
            // cancel leaves it unfinished.
            if (Util.KPI)
            {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.PANORAMA_SAVE);
            }

            try {
                PanoramaService.saveImage(PanoramaActions.this.getCaptureRecord(), PanoramaSavingOnEntry.this);
            }
            catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
                PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
            }
        }

        @Override
        public void onComplete(final Void result)
        {
            if (Util.KPI)
            {
                CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.PANORAMA_SAVE);
            }
            PanoramaActions.this.sendMessage(IState.EVENTS.PANO_SAVING_COMPLETE);
        }

        @Override
        public void onError(Exception exception)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.PANO_SAVING_ERROR);
        }

        /**
         * A canceled save sends the normal completion event, so the machine goes on as if saving
         * had finished.
         */
        @Override
        public void onCanceled() {
            PanoramaActions.this.sendMessage(IState.EVENTS.PANO_SAVING_COMPLETE);
        }

        @Override
        public void onProgress(int progress)
        {
            // Forwards the service's save progress unchanged as a PANO_SAVING_PROGRESS
            // notification.
            PanoramaActions.this.sendNotify(Notifier.TYPE.PANO_SAVING_PROGRESS, progress);
        }
    }

    /**
     * Exit callback for both the preview state and the saving state. It reads the cancel and error
     * flags from the state data, clears them, and records the outcome of a failed or canceled run.
     */
    private class PanoramaSavingOnExit extends CameraStateOnExitCallback
    {
        public PanoramaSavingOnExit(CameraFSM cameraFSM, States state)
                                                                {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            super.performAction();

            try
            {
                final Bundle bundle = (Bundle)mState.getStateData();
                // A missing bundle counts as neither canceled nor failed.
                final boolean panoCanceled = bundle != null &&
                        bundle.getBoolean(PANO_CANCEL, false);
                final boolean panoError = bundle != null &&
                        bundle.getBoolean(PANO_ERROR, false);
                if (Util.DEBUG)
                {
                    Log.d(TAG, "PanoramaSavingOnExit bundle: " + bundle);
                }
                if (null != bundle)
                {
                    // The flags are cleared after being read, so they don't apply again on the
                    // next visit to this state.
                    bundle.putBoolean(PANO_CANCEL, false);
                    bundle.putBoolean(PANO_ERROR, false);
                }
                // Only a canceled or failed run marks the record and logs analytics here.
                if (panoCanceled || panoError)
                {
                    final CaptureRecord captureRecord = PanoramaActions.this.getCaptureRecord();
                    if (panoError)
                    {
                        captureRecord.mMetaData.putBoolean("PANO_FAILURE", true);
                        PanoramaActions.this.sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dailog_panorama_failed);
                    }
                    if (panoCanceled)
                    {
                        captureRecord.mMetaData.putBoolean("PANO_CANCELED", true);
                        // Also stops the panorama service's current work when the user canceled.
                        PanoramaService.cancel();
                    }
                    // Logs the post-capture analytics from the marked record alone, with no image
                    // data.
                    final CapturedImageMediaData capturedMediaData =
                            new CapturedImageMediaData(null, captureRecord, null);
                    CameraApp.getInstance().getAnalytics().logPostCapture(
                            capturedMediaData);
                }

            } catch (final NoSuchElementException e)
            {
                Log.e(TAG, e.getMessage());
                PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
            }
        }
    }

    /**
     * Drops the capture record, asks the panorama service to clean up and frees the shutter tones.
     * PANO_CLEANUP_COMPLETE is sent only if cleanup succeeds, because errors are ignored.
     */
    private class PanoramaCleanupOnEntry extends CameraStateOnEntryCallback
                                         implements PanoListener
    {
        public PanoramaCleanupOnEntry(CameraFSM cameraFSM, States state)
        {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            super.performAction();

            // A record that is already missing is only logged; cleanup of the service and tones
            // still goes ahead.
            try {
                mCameraFSM.getFsmData().removeCaptureRecord(mCaptureSeqId);
            } catch (NoSuchElementException e) {
                Log.e(TAG, e.getMessage());
            }

            PanoramaService.cleanup(PanoramaCleanupOnEntry.this);
            // Releases the tone player; a new one is created only on the next pass through the
            // camera-init entry.
            mCaptureTone.release();
        }

        @Override
        public void onComplete(final Void result)
        {
           PanoramaActions.this.sendMessage(IState.EVENTS.PANO_CLEANUP_COMPLETE);
        }

        @Override
        public void onError(Exception exception)
        {
            // noop
        }
    }

    /**
     * Starts the panorama capture with the current preview and view-angle settings. It plays the
     * start tone and turns each progress callback into a notification.
     */
    private class PanoramaCaptureOnEntry extends CameraStateOnEntryCallback
                                         implements PanoCaptureListener
    {
        public PanoramaCaptureOnEntry(CameraFSM cameraFSM, States state)
        {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            super.performAction();

            final AppSettings settings = CameraApp.getInstance().getSettings();

            // The tone follows the shutter-tone setting; the exit callback checks the same setting
            // for the stop tone.
            if (settings.getShutterToneSetting().getValue().booleanValue())
            {
                mCaptureTone.play(MediaActionSound.START_VIDEO_RECORDING);
            }
            // Uses the preview size and format that were set during camera init and the camera's
            // facing, so the service reads frames with the same geometry as the preview.
            PanoramaService.capture(
                    settings.getPreviewSizeSetting().getValue(),
                    settings.getPreviewFormatSetting().getValue().intValue(),
                    settings.getHorizViewAngleSetting().getValue().floatValue(),
                    settings.getVertViewAngleSetting().getValue().floatValue(),
                    CameraApp.getInstance().getCameraInfo(settings.getCameraIdSetting().getValue().intValue()).facing,
                    PanoramaCaptureOnEntry.this);
        }

        @Override
        public void onComplete(final Void result)
        {
           PanoramaActions.this.sendMessage(IState.EVENTS.PANO_CAPTURE_COMPLETE);
        }

        @Override
        public void onError(Exception exception)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
        }

        @Override
        public void onProgress(final float progressX, final float progressY,
                final float panningRateX, final float panningRateY)
        {
            final Bundle bundle = new Bundle();
            bundle.putFloat(PROGRESS_X_EXTRA, progressX);
            bundle.putFloat(PROGRESS_Y_EXTRA, progressY);
            bundle.putFloat(PANNING_RATE_X_EXTRA, panningRateX);
            bundle.putFloat(PANNING_RATE_Y_EXTRA, panningRateY);
            PanoramaActions.this.sendNotify(Notifier.TYPE.PANO_PROGRESS, bundle);
        }
    }

    /**
     * Plays the stop tone when leaving the capture state, however the capture ended.
     */
    private class PanoramaCaptureOnExit extends CameraStateOnExitCallback
    {
        public PanoramaCaptureOnExit(CameraFSM cameraFSM, States state)
        {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            if (CameraApp.getInstance().getSettings().getShutterToneSetting().getValue().booleanValue())
            {
               mCaptureTone.play(MediaActionSound.STOP_VIDEO_RECORDING);
            }
        }
    }

    /**
     * Locks exposure and then runs a focus step when the feature flag allows locking exposure;
     * otherwise it only runs the focus step. Either way the machine gets one
     * LOCK_EXPOSURE_COMPLETE event.
     */
    private static class PanoLockExposureOnEntry extends LockExposureOnEntry
    {
        private FocusOnEntry mFocusOnEntry;

        public PanoLockExposureOnEntry(final CameraFSM fsm, final States state,
                final boolean lockExposure, final BaseActions callback)
        {
            super(fsm, state, lockExposure, callback);
            // The focus step's completion message is replaced, so focus finishing reports
            // LOCK_EXPOSURE_COMPLETE instead of its usual event.
            mFocusOnEntry = new FocusOnEntry(fsm, state, lockExposure, callback)
            {
                @Override
                protected void sendFocusCompleteMessage()
                {
                    mBaseActions.sendMessage(IState.EVENTS.LOCK_EXPOSURE_COMPLETE);
                }
            };
        }

        @Override
        public void performAction()
        {
            // The feature value falls back to the given boolean default when no setting is
            // configured.
            if (FeatureConfig.getBoolean(R.string.feature_panorama_ae_lock_support, R.bool.pref_camera_feature_panorama_lock_ae_default)) {
                super.performAction();
            }
            else {
                mFocusOnEntry.performAction();
            }
        }

        /**
         * Called when the exposure lock finishes; focus runs only after the lock, so the
         * completion event comes after both.
         */
        @Override
        public void onComplete(Void result)
        {
            mFocusOnEntry.performAction();
        }
    }

    /**
     * Gets the camera ready for panorama. It saves and then changes the focus, zoom, preview size
     * and vision settings, writes them to the camera, and loads the shutter tones.
     */
    private class PanoramaInitCameraOnEntry extends CameraStateOnEntryCallback
                                            implements CameraListener
    {
        public PanoramaInitCameraOnEntry(final CameraFSM cameraFSM, final States state)
        {
            super(cameraFSM, state);
        }

        @Override
        public void performAction()
        {
            super.performAction();

            AppSettings settings = CameraApp.getInstance().getSettings();
            mStoredFocusMode = settings.getFocusModeSetting().getValue();
            // Zoom is reset to 0 for the panorama; the reset entry sets it to 0 again rather than
            // restoring an earlier value.
            settings.getZoomSetting().setValue(0);

            // The current size must be saved before getOptimalPreviewSize runs, because that
            // method returns it when no size fits the memory limit.
            mStoredPreviewSize = settings.getPreviewSizeSetting().getValue();
            settings.getPreviewSizeSetting().setValueWithoutBehavior(getOptimalPreviewSize());

            VisionFwSetting justShoot = settings.getVisionFwSetting();
            mStoredJustShoot = justShoot.getValue();
            // The vision setting is turned off only when "off" is one of its supported values;
            // otherwise it is left unchanged.
            if (justShoot.getSupportedValues().contains(justShoot.getOffValue()))
            {
                justShoot.setValueWithoutBehavior(justShoot.getOffValue());
            }

            // Flush settings to camera service.
            CameraService.updateParameters(PanoramaInitCameraOnEntry.this);

            // Start sound effects
            mCaptureTone = new MediaActionSound();
            mCaptureTone.load(MediaActionSound.START_VIDEO_RECORDING);
            mCaptureTone.load(MediaActionSound.STOP_VIDEO_RECORDING);
        }

        @Override
        public void onComplete(Void result)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
        }

        @Override
        public void onError(Exception exception)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
        }

        /**
         * Sorts the supported preview sizes into square and standard aspect ratios. It returns the
         * first square size whose scaled size is under the memory limit, otherwise the first such
         * standard size, otherwise the saved preview size.
         */
        private PreviewSize getOptimalPreviewSize()
        {
            final List<PreviewSize> previewSizes =
                    CameraApp.getInstance().getSettings().getPreviewSizeSetting().getSupportedValues();
            final List<PreviewSize> standard = new ArrayList<PreviewSize>();
            final List<PreviewSize> square = new ArrayList<PreviewSize>();
            for (final PreviewSize ps : previewSizes)
            {
                if (PreviewSize.isAspectRatio(ps, PreviewSize.AspectRatio.STANDARD))
                {
                    standard.add(ps);
                }

                if (PreviewSize.isAspectRatio(ps, PreviewSize.AspectRatio.SQUARE))
                {
                    square.add(ps);
                }
            }

            PreviewSize optimal = mStoredPreviewSize;

            // Prefer a square size, then a standard one, that fits the memory limit
            boolean found = false;
            final int limit = MemoryLimit.getMemoryLimit(mMemoryTotal).limit();
            for (final PreviewSize size : square) {
                // With 0 kB of memory read, the limit is 120000, so a size is chosen only if
                // getSize() × 0.3 is below 120000, meaning getSize() is below 400000.
                if (size.getSize() * PREVIEW_SIZE_MULTIPLIER < limit) {
                    optimal = size;
                    found = true;
                    break;
                }
            }

            // Standard sizes are checked only when no square size fits; the first fitting size in
            // the supported list's order wins.
            if (!found) {
                for (final PreviewSize size : standard) {
                    if (size.getSize() * PREVIEW_SIZE_MULTIPLIER < limit) {
                        optimal = size;
                        break;
                    }
                }
            }

            if (Util.DEBUG) Log.d(TAG, "getOptimalPreviewSize: " + optimal);
            return optimal;
        }
    }

    /**
     * Pre-capture entry that creates the panorama capture record and starts up the panorama
     * service with the chosen preview size and format.
     */
    private class PanoramaSetupOnEntry extends PreCaptureOnEntry implements PanoListener
    {
        public PanoramaSetupOnEntry(final CameraFSM cameraFSM, final States state)
        {
            super(cameraFSM, state, PanoramaActions.this);
        }

        @Override
        public void performAction()
        {
            super.performAction();

            // Uses the preview size that the camera-init entry set, so the service and the camera
            // agree on frame dimensions.
            PanoramaService.init(
                    CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue(),
                    CameraApp.getInstance().getSettings().getPreviewFormatSetting().getValue().intValue(),
                    PanoramaSetupOnEntry.this);
        }

        @Override
        public void onComplete(Void result)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.PANO_INIT_COMPLETE);
        }

        @Override
        public void onError(Exception exception)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
        }

        /**
         * Builds the panorama record, fills in its basic and extended info, turns on analytics
         * logging, and saves its sequence id so later steps can find it.
         */
        @Override
        protected CaptureRecord getNewCaptureRecord(final int seqId)
        {
            final CaptureRecord captureRecord = new PanoCaptureRecord(seqId);
            captureRecord.populateCaptureRecord();
            captureRecord.populateExtendedInfo();
            captureRecord.mAnalyticsLog = true;
            mCaptureSeqId = captureRecord.mSeqId;
            return captureRecord;
        }
    }

    /**
     * Unlocks focus first, and only when that finishes restores the saved settings and writes them
     * to the camera; the write result sends WRITE_PARAMS_COMPLETE or ERROR.
     */
    private class PanoramaResetCameraOnEntry extends CameraStateOnEntryCallback implements CameraListener
    {
        FocusOnEntry mUnlockFocusOnEntry;

        public PanoramaResetCameraOnEntry(CameraFSM cameraFSM, States state)
        {
            super(cameraFSM, state);
            // The unlock step is built with lockExposure false, and its completion runs reset()
            // instead of sending a focus event.
            mUnlockFocusOnEntry = new FocusOnEntry(cameraFSM, state, false, PanoramaActions.this) {
                @Override
                protected void sendFocusCompleteMessage() {
                    PanoramaResetCameraOnEntry.this.reset();
                }
            };
        }

        @Override
        public void performAction()
        {
            mUnlockFocusOnEntry.performAction();
        }

        /**
         * Restores the saved focus mode and vision setting, sets zoom to 0 and clears both the
         * white-balance and exposure locks, then writes everything to the camera in one update.
         */
        public void reset() {
            final AppSettings settings = CameraApp.getInstance().getSettings();
            settings.getFocusModeSetting().setValue(mStoredFocusMode);
            settings.getZoomSetting().setValue(0);
            settings.getAutoWhiteBalanceLockSetting().setValue(false);
            settings.getAutoExposureLockSetting().setValue(false);
            settings.getVisionFwSetting().setValue(mStoredJustShoot);

            // Flush the change to the camera device
            CameraService.updateParameters(PanoramaResetCameraOnEntry.this);
        }

        @Override
        public void onComplete(Void result)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
        }

        @Override
        public void onError(Exception exception)
        {
            PanoramaActions.this.sendMessage(IState.EVENTS.ERROR, mState);
        }
    }
}
