/*
 * Drives camera startup by registering an on-entry callback for each INIT_* state of the camera
 * FSM. The open-camera callback checks permissions first and, if none are missing, opens the
 * camera. It then registers environment and error callbacks, reads persisted settings, derives the
 * preview size, fps range and focus values, and writes the parameters. A later state starts
 * preview on the surface texture or holder, and INIT_END resets restart bookkeeping. Listeners
 * report back only through sendMessage events such as INIT_OPEN_COMPLETE, PREVIEW_COMPLETE,
 * PERMISSION_REQUIRED, ERROR and ERROR_RESTART. The "error_restart" flag in the FSM's ERROR bundle
 * is shared state: hardware exceptions set it, later listeners check it to suppress further error
 * events, and it is cleared when opening starts and again at INIT_END.
 */
package com.motorola.camera.fsm.actions;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Notifier;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.execption.CameraExceptionWrapper;
import com.motorola.camera.device.execption.CameraHardwareException;
import com.motorola.camera.device.execption.InitException;
import com.motorola.camera.device.listeners.CAFMovementCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.EnvCallbackListener;
import com.motorola.camera.device.listeners.ErrorCallbackListener;
import com.motorola.camera.device.listeners.ReadParametersListener;
import com.motorola.camera.device.listeners.StartPreviewListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.BgProcessConnectOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FaceDetectionOnEntry;
import com.motorola.camera.fsm.actions.callbacks.SetDisplayOrientation;
import com.motorola.camera.fsm.actions.callbacks.SetRoiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.StopPreviewOnEntry;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FocusModeSetting;
import com.motorola.camera.settings.LocationPermissionFirstRequestSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.MotAfPreSnapModeSetting;
import com.motorola.camera.settings.MotEnvModeSetting;
import com.motorola.camera.settings.PictureSizeSetting;
import com.motorola.camera.settings.PreviewFpsRangeSetting;
import com.motorola.camera.settings.PreviewSizeSetting;
import com.motorola.camera.settings.QcManualFocusSetting;
import com.motorola.camera.settings.RecordingHintSetting;
import com.motorola.camera.settings.RestartRetryCountSetting;
import com.motorola.camera.settings.ThumbnailSizeSetting;
import com.motorola.camera.settings.VisionFwSetting;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Action set for the INIT_* states; the nested callbacks and listeners use the outer instance's
 * sendMessage, mHandler and settings helpers.
 */
public class InitActions extends BaseActions {

    private final static String TAG = "InitActions";

    /**
     * Largest allowed absolute difference between a preview size's aspect ratio and the requested
     * one in getOptimalPreviewSize; for example 1.78 against 1.75 (difference 0.03) passes, while
     * 1.33 against 1.78 does not.
     */
    private final static Double ASPECT_TOLERANCE = 0.05;

    /**
     * Milliseconds a CAF lens sweep must last, from its start event to its stop event, before the
     * startup-with-CAF KPI is closed and the movement listener is removed.
     */
    private static final int SWEEP_TIME = 150; // Threshold time for CAF

    public InitActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    /**
     * Binds each INIT state to its entry callback; every exit callback is null.
     * INIT_WAIT_FOR_SURFACE gets no callbacks at all, so nothing runs when that state is entered.
     */
    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.INIT_OPEN_CAMERA,
                                     new InitOpenCameraOnEntryCallback(mCameraFSM,
                                                                       States.INIT_OPEN_CAMERA),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_ENABLE_BG_PROC,
                new BgProcessConnectOnEntry(mCameraFSM, States.INIT_ENABLE_BG_PROC, true, this),
                null);
        mCameraFSM.addStateCallbacks(States.INIT_WAIT_FOR_SURFACE, null, null);
        mCameraFSM.addStateCallbacks(States.INIT_START_PREVIEW,
                                     new InitStartPreviewOnEntry(mCameraFSM,
                                                                 States.INIT_START_PREVIEW,
                                                                 this),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_WAIT_FOR_LOAD_COMPLETE,
                                     new WaitForLoadCompleteOnEntry(mCameraFSM,
                                                                    States.INIT_START_PREVIEW),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_START_FACE_DETECTION,
                                     new FaceDetectionOnEntry(mCameraFSM,
                                                              States.INIT_START_FACE_DETECTION,
                                                              true,
                                                              this),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_SET_ORIENTATION,
                                     new SetDisplayOrientation(mCameraFSM,
                                                               States.INIT_SET_ORIENTATION,
                                                               this),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_STOP_PREVIEW,
                                     new StopPreviewOnEntry(mCameraFSM,
                                                            States.INIT_STOP_PREVIEW,
                                                            this),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_SET_ROI,
                                     new SetRoiOnEntry(mCameraFSM,
                                                               States.INIT_SET_ROI,
                                                               this,
                                                               true),
                                     null);
        mCameraFSM.addStateCallbacks(States.INIT_END,
                                     new InitEndOnEntry(mCameraFSM,
                                                        States.INIT_END, this),
                                     null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Timing listener for continuous-autofocus movement, registered only by
     * InitStartPreviewOnEntry when Util.KPI is set. A start event stamps the time and closes the
     * AWB/AE convergence KPI. A stop event turns the stamp into a duration. For example, a start
     * at 1000 ms and a stop at 1200 ms give 200 > 150, so the total-startup KPI is closed and the
     * listener's removal is posted to mHandler. A 100 ms sweep leaves the listener in place for
     * the next one.
     */
    protected CAFMovementCallbackListener mCAFMovementCallback
                        = new CAFMovementCallbackListener() {
        boolean mLastValue = false;
        long sweepTime;

        @Override
        public void onEventCallback(int event, Boolean moving) {
            // Only transitions count: repeated events with the same value are ignored, so the
            // start stamp is not overwritten. Because mLastValue starts false, a stop can only be
            // handled after a start has set sweepTime.
            if (mLastValue != moving) {
                mLastValue = moving;
                if (Util.VERBOSE)
                    Log.v(TAG, "CAF movement: " + moving);

                if (!moving) {
                    // sweepTime holds the start timestamp while the lens moves and is reused here
                    // to hold the sweep duration.
                    sweepTime = System.currentTimeMillis() - sweepTime;

                    if (sweepTime > SWEEP_TIME) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CameraService.removeAutoFocusMoveListener(mCAFMovementCallback);
                            }
                        });
                        CameraApp.getInstance().getCameraKpi().endKpiRecord(
                                                            CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
                    }
                } else {
                    sweepTime = System.currentTimeMillis();
                    CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.AWB_AE_CONVERGENCE);
                }
            }
        }
    };

    /**
     * Turns any asynchronous camera error event into an FSM ERROR. The wrapper carries only the
     * event code; state, exception and extra data are null.
     */
    protected ErrorCallbackListener mErrorCallbackListener = new ErrorCallbackListener() {
       @Override
       public void onEventCallback(int event, Integer data) {
           InitActions.this.sendMessage(IState.EVENTS.ERROR,
                   new CameraExceptionWrapper(null, null, null, event));
       }
    };

    /**
     * Wraps a [min, max] fps pair so that a TreeSet orders the pairs by range width, widest first.
     * compareTo returns the other width minus this width. Because TreeSet treats compareTo == 0 as
     * equal, a range of the same width as one already added is dropped. For example, [15000,30000]
     * and [30000,45000] both have width 15000, so only the first survives.
     */
    static class FpsRange implements Comparable<FpsRange> {
        int[] mRange;

        FpsRange(int[] range) {
            mRange = range;
        }

        @Override
        public int compareTo(FpsRange another) {
            int length = (another.mRange[1] - another.mRange[0]) - (mRange[1] - mRange[0]);
            return length;
        }
    }

    /**
     * Picks the widest supported range whose upper bound is within the user's max still-fps cap.
     * Ranges are in fps times 1000. With a cap of 30 and the ranges [15000,30000], [30000,30000]
     * and [7500,60000], the last is filtered out and the widest remaining, [15000,30000], is
     * returned. Returns null for an empty list or when every range exceeds the cap; the caller
     * then leaves the setting untouched.
     */
    public static int[] getPreviewFpsRange(List<int[]> supportedPreviewFpsRanges) {
        if (supportedPreviewFpsRanges.size() == 0) {
            Log.e(TAG, "No supported frame rates returned!");
            return null;
        }

        int fpsCapValue = CameraApp.getInstance().getSettings(
                          ).getMaxStillFpsSetting().getValue();
        // Filter over the supported preview fps ranges
        SortedSet<FpsRange> fpsCapped = new TreeSet<FpsRange>();
        for (int[] range : supportedPreviewFpsRanges) {
            if (range[1] <= fpsCapValue * 1000) {
                fpsCapped.add(new FpsRange(range));
            }
        }

        // Maximize the fps range preserving the user fps cap value
        int[] result = null;
        if (fpsCapped.size() > 0) {
            result = fpsCapped.first().mRange;
        } else {
            Log.e(TAG, "Can't find an appropriate frame rate range!");
            return null;
        }

        return result;
    }

    /**
     * Chooses, among sizes within ASPECT_TOLERANCE of aspect, the one whose height is closest to
     * the target height. If none match the aspect ratio, it retries ignoring aspect. Ties keep the
     * earlier list entry because the comparison is strict. For a target height of 1080 with
     * 1920x1080, 1280x720 and 1440x1080 at aspect 1.78, the 1440x1080 entry fails the ratio check
     * and 1920x1080 wins with a difference of 0. Returns null for a null or empty list.
     */
    public static PreviewSize getOptimalPreviewSize(Point surfaceSize,
                                List<PreviewSize> previewSizes, double aspect) {
        PreviewSize optimalSize = null;
        PreviewSize targetSize = new PreviewSize(surfaceSize);

        if (Util.DEBUG)
            Log.d(TAG, "target ratio: " + aspect + " " + targetSize.toString());

        if (previewSizes == null)
            return null;

        double minDiff = Double.MAX_VALUE;
        int targetHeight = targetSize.getMin();
        // A target whose getMin is not positive falls back to its plain height, so the distance
        // comparison still has a reference value.
        if (targetHeight <= 0) {
            targetHeight = targetSize.height;
        }

        for (PreviewSize size : previewSizes) {
            if (Util.DEBUG)
                Log.d(TAG, "supported preview size: " + size.toString()
                           + ", aspect ratio: " + size.getAspectRatio());

            // Try to find an preview size that match aspect ratio and the target preview size
            if (Math.abs(size.getAspectRatio() - aspect) <= ASPECT_TOLERANCE) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        // Cannot find one that matches the aspect ratio. This should not happen.
        // Ignore the requirement.
        if (optimalSize == null) {
            if (Util.DEBUG)
                Log.d(TAG, "No preview size match the aspect ratio");
            // minDiff is reset so that the aspect-free pass starts fresh instead of inheriting a
            // value from the first pass.
            minDiff = Double.MAX_VALUE;
            for (PreviewSize size : previewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        if (Util.DEBUG) {
            if (optimalSize != null) {
                Log.d(TAG, String.format(
                        "Optimal preview size is %sx%s",
                        optimalSize.width, optimalSize.height));
            } else {
                Log.w(TAG, "optimalSize == null");
            }
        }
        return optimalSize;
    }

    /**
     * Returns the first thumbnail size, in list order, within 0.03 of the aspect ratio, which is a
     * tighter band than the preview tolerance. It is not necessarily the closest one. An empty
     * list or no match returns defaultSize, which callers pass as the current value, so the
     * setting is then unchanged.
     */
    public static PreviewSize getOptimalThumbnailSize(List<PreviewSize> thumbnailSizes, double aspect,
            PreviewSize defaultSize) {
        for (PreviewSize size : thumbnailSizes) {
            if (Math.abs(size.getAspectRatio() - aspect) < 0.03f) {
                return size;
            }
        }
        return defaultSize;
    }

    /**
     * Aligns the preview size and thumbnail size with the aspect ratio of the current picture
     * size. The preview also targets the surface size. It throws InitException before computing
     * anything if either supported list is empty; postReadPersistedSettingsInit passes that
     * exception on to its caller.
     */
    public static void setupPicturePreviewSize() throws InitException {
        AppSettings settings = CameraApp.getInstance().getSettings();
        PreviewSizeSetting previewSizeSetting = settings.getPreviewSizeSetting();
        PictureSizeSetting pictureSizeSetting = settings.getPictureSizeSetting();
        ThumbnailSizeSetting thumbnailSizeSetting = settings.getThumbnailSizeSetting();

        PreviewSize globalSize = pictureSizeSetting.getValue();
        // The picture list checked is the allowed subset, while the preview list is the full
        // supported set.
        if (pictureSizeSetting.getAllowedSupportedValues().isEmpty()
                || previewSizeSetting.getSupportedValues().isEmpty())
            throw new InitException("Supported picture and/or preview sizes are empty");

        previewSizeSetting.setValueWithoutBehavior(
                getOptimalPreviewSize(settings.getSurfaceSizeSetting().getValue(),
                          previewSizeSetting.getSupportedValues(),
                          globalSize.getAspectRatio()));

        thumbnailSizeSetting.setValue(
            getOptimalThumbnailSize(thumbnailSizeSetting.getSupportedValues(),
            globalSize.getAspectRatio(), thumbnailSizeSetting.getValue()));
    }

    /**
     * Hook called before the persisted settings are read.
     */
    public void preReadPersistedSettingsInit() {
    }

    /**
     * Apply settings that are dynamic after reading persisted settings.
     */
    public void postReadPersistedSettingsInit() throws InitException {
        // Runs after persisted settings are read and after postModeChange, from
        // mReadParamsListener. Each step below overrides a persisted or default value with a
        // startup value. The order matters: the preview size is fixed before the fps range, and
        // recordingHint is forced false last.
        AppSettings settings                   =  CameraApp.getInstance().getSettings();
        FocusModeSetting focusModeSetting      =  settings.getFocusModeSetting();
        RecordingHintSetting recordingHint     =  settings.getRecordingHintSetting();
        MotEnvModeSetting envModeSetting =  settings.getMotEnvModeSetting();
        MotAfPreSnapModeSetting afPreSnapModeSetting = settings.getMotAfPreSnapModeSetting();
        PreviewFpsRangeSetting fpsRangeSetting = settings.getPreviewFpsRangeSetting();
        VisionFwSetting visionSetting           = settings.getVisionFwSetting();
        ModeSetting modeSetting = settings.getModeSetting();
        settings.getFaceBeautySetting();

        // Set initial preview size. CodeService mode uses the HD widescreen aspect ratio
        // instead of the picture size aspect ratio.
        if (settings.getCaptureIntentSetting().isCodeServiceMode()) {
            // In code-service mode the surface-based preview size is matched to the HD widescreen
            // aspect ratio, and the picture-size path, including the thumbnail update, is skipped.
            settings.getPreviewSizeSetting().setValueWithoutBehavior(
                getOptimalPreviewSize(settings.getSurfaceSizeSetting().getValue(),
                              settings.getPreviewSizeSetting().getSupportedValues(),
                              PreviewSize.HD_WIDESCREEN_PREVIEW_SIZE.getAspectRatio()));
        } else {
            setupPicturePreviewSize();
        }

        // When no range fits the fps cap, the previous fps setting is kept rather than set to
        // null.
        int []result = getPreviewFpsRange(fpsRangeSetting.getSupportedValues());
        if (result != null) {
            fpsRangeSetting.setValue(result);
        }

        // Pro mode keeps a valid manual focus value, other modes use CAF-Picture
        if (focusModeSetting.getSupportedValues().contains("continuous-picture")) {
            // Pro mode keeps the user's focus mode, including a manual one, and falls back to CAF
            // only when the manual value is out of range.
            if (modeSetting.isProMode()) {
                updateProMFValue();
            } else {
                focusModeSetting.setValue("continuous-picture");
            }
        }

        // Environment callbacks are switched on only when the device lists "on"; otherwise the
        // setting is left as read.
        if (envModeSetting.getSupportedValues().contains("on")) {
            envModeSetting.setValue("on");
        }

        settings.getBackgroundProcessingSetting().updateSetting();

        // Turn VisionFW off when the feature is limited or not in photo mode.
        if ((FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.JUST_SHOOT)
              || !modeSetting.isPhotoMode())
            && visionSetting.getSupportedValues()
                        .contains(visionSetting.getOffValue())) {
            // Sets VisionFW off only when the off value is supported; otherwise the setting
            // recomputes its own value through updateSetting.
            visionSetting.setValueWithoutBehavior(visionSetting.getOffValue());
        } else {
            visionSetting.updateSetting();
        }

        settings.getPreviewHistSetting().updateSetting();

        // The AF pre-shutter
        if (afPreSnapModeSetting.getSupportedValues().contains("on")) {
            afPreSnapModeSetting.setValue("on");
        }

        // Settings updated at camera startup
        settings.getLogAecSetting().updateSetting();
        settings.getLogAfSetting().updateSetting();
        settings.getLogAwbSetting().updateSetting();

        settings.getMorphoDenoiseSetting().updateSetting();
        settings.getQcTintlessSetting().updateSetting();
        settings.getMot3ASetting().updateSetting();
        settings.getDcOffsetAutoSetting().updateSetting();
        settings.getLumaAdaptationSetting().updateSetting();
        settings.getMceSetting().updateSetting();
        settings.getTemporalNoiseSetting().updateSetting();

        // Startup always begins in still-capture configuration, whatever was persisted.
        recordingHint.setValue(false);
    }

    /**
     * Sends LOADING_COMPLETE at once if loading has already finished. Otherwise it sends nothing,
     * and the FSM stays in INIT_WAIT_FOR_LOAD_COMPLETE until another source sends that event.
     */
    public class WaitForLoadCompleteOnEntry extends CameraStateOnEntryCallback {

        public WaitForLoadCompleteOnEntry(CameraFSM cameraFSM, States state){
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            if (mCameraFSM.getFsmData().isLoadingComplete()) {
                InitActions.this.sendMessage(IState.EVENTS.LOADING_COMPLETE);
            }
        }
    }

    /**
     * Changes only a "manual" focus mode whose value is out of range, replacing it with
     * "continuous-picture". Any other mode is left as it is.
     */
    public void updateProMFValue() {
        FocusModeSetting focusModeSetting =  CameraApp.getInstance().getSettings().getFocusModeSetting();
        if ("manual".equals(focusModeSetting.getValue()) && !isManualFocusValueInRange()) {
            focusModeSetting.setValue("continuous-picture");
        }
    }

    /**
     * Treats the manual focus value as valid when it is not "-1" and lies within [min, max]
     * inclusive. For example, "50" with a min of "0" and a max of "100" is valid, while "-1" is
     * invalid even if the minimum is below it. All three strings must parse as decimal integers,
     * or Integer.valueOf throws NumberFormatException.
     */
    private boolean isManualFocusValueInRange() {
        QcManualFocusSetting manualFocusSetting = CameraApp.getInstance().getSettings().
                getQcManualFocusSetting();
        String curMF = manualFocusSetting.getValue();
        int curMFInt = Integer.valueOf(curMF);
        int minMFInt = Integer.valueOf(manualFocusSetting.getMinValue());
        int maxMFInt = Integer.valueOf(manualFocusSetting.getMaxValue());

        return !"-1".equals(curMF) && (curMFInt >= minMFInt && curMFInt <= maxMFInt);
    }

    /**
     * Adds service-mode camera selection and a cleared restart flag in front of the normal open
     * sequence.
     */
    protected class InitOpenCameraOnEntryCallback extends OpenCameraOnEntryCallback {

        public InitOpenCameraOnEntryCallback(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            AppSettings settings = CameraApp.getInstance().getSettings();

            if (settings.getCaptureIntentSetting().isServiceMode()) {
                // If we are in service mode then select the specified camera ID
                int backCameraID = CameraApp.getInstance().getBackCameraId();
                int frontCameraID = CameraApp.getInstance().getFrontCameraId();

                // The front camera is chosen when it exists and either a Moto Alexa mod is
                // attached or there is no back camera. For example, back=0 and front=1 with no mod
                // keeps 0, while back=-1 and front=1 selects 1. If both ids are -1, the camera id
                // setting is left unchanged.
                if (frontCameraID != -1 && (ModHelper.isMotoAlexaMod() || backCameraID == -1)) {
                    backCameraID = frontCameraID;
                }

                if (backCameraID != -1)
                    settings.getCameraIdSetting().setValue(backCameraID);
            }

            CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
            // Clears any restart flag left by an earlier attempt, so that the listeners below do
            // not mistake this open for one with a restart already pending.
            fsmData.getBundle(CameraFSM.BundleType.ERROR).putBoolean("error_restart", false);
            super.performAction();
        }

    }

    /**
     * Handles permission gating and the asynchronous open sequence. Each CameraService request
     * gets its own listener, and every failure path reports through sendMessage.
     */
    protected class OpenCameraOnEntryCallback extends CameraStateOnEntryCallback {
        /**
         * Open failures set the shared restart flag on a CameraHardwareException and send
         * ERROR_RESTART, naming the app holding the camera. Any other failure clears the flag and
         * sends ERROR. Success only records a KPI, because INIT_OPEN_COMPLETE comes from
         * mWriteParamsListener.
         */
        private CameraListener     mOpenCameraListener = new CameraListener() {
            @Override
            public void onError(Exception exception) {
                CameraExceptionWrapper ceWrapper = new CameraExceptionWrapper(
                                                     mState, exception, null, -1);

                CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
                Bundle errorBundle = fsmData.getBundle(CameraFSM.BundleType.ERROR);
                if (exception instanceof CameraHardwareException) {
                    errorBundle.putBoolean("error_restart", true);
                    ceWrapper.setAppHoldingCameraResource(
                          ((CameraHardwareException)exception).getAppName());
                    InitActions.this.sendMessage(IState.EVENTS.ERROR_RESTART, ceWrapper);
                } else {
                    errorBundle.putBoolean("error_restart", false);
                    InitActions.this.sendMessage(IState.EVENTS.ERROR, ceWrapper);
                }
            }

            @Override
            public void onComplete(Void result) {
                if(Util.KPI) {
                    CameraApp.getInstance().getCameraKpi().endKpiRecord(
                                                   CameraKpi.KPI.START_TO_HAL_OPEN);
                }
            }
        };

        private CameraListener     mSetEnvListener = new CameraListener() {
            @Override
            public void onError(Exception exception) {
                // Don't send an error if a restart is already pending
                if (mCameraFSM.getFsmData().getBundle(CameraFSM.BundleType.ERROR).getBoolean("error_restart") == true) {
                    return;
                }
                InitActions.this.sendMessage(IState.EVENTS.ERROR, mState);
            }
            @Override
            public void onComplete(Void result) {}
        };

        /**
         * Hooks into readParametersApplySettings. The pre-read step calls the empty
         * preReadPersistedSettingsInit. The post-read step applies the mode with
         * postModeChange(mode, -1) and then startup overrides. An InitException, for example from
         * empty size lists, becomes an ERROR event.
         */
        private ReadParametersListener mReadParamsListener = new ReadParametersListener() {

            @Override
            public void onPreReadSettings() {
                preReadPersistedSettingsInit();
            }

            @Override
            public void onPostReadSettings() {
                try {
                    AppSettings settings = CameraApp.getInstance().getSettings();
                    int mode = settings.getModeSetting().getValue();
                    settings.postModeChange(mode, -1);
                    postReadPersistedSettingsInit();
                } catch (InitException e) {
                    InitActions.this.sendMessage(IState.EVENTS.ERROR, mState);
                }
            }

            // Follows the same pending-restart suppression and hardware-exception split as
            // mWriteParamsListener.
            @Override
            public void onError(Exception exception) {
                CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
                Bundle errorBundle = fsmData.getBundle(CameraFSM.BundleType.ERROR);

                // Don't send an error if a restart is already pending
                if (errorBundle.getBoolean("error_restart") == true) {
                    return;
                }

                if (exception instanceof CameraHardwareException) {
                   errorBundle.putBoolean("error_restart", true);
                   InitActions.this.sendMessage(IState.EVENTS.ERROR_RESTART, mState);
                } else {
                    InitActions.this.sendMessage(IState.EVENTS.ERROR, mState);
                }
            }

            @Override
            public void onComplete(Void result) {}
        };

        /**
         * Completion of writeParameters, the last request issued in performAction, is the point
         * where INIT_OPEN_COMPLETE is sent.
         */
        private CameraListener     mWriteParamsListener = new CameraListener() {
            @Override
            public void onError(Exception exception) {

                CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
                Bundle errorBundle = fsmData.getBundle(CameraFSM.BundleType.ERROR);

                // Don't send an error if a restart is already pending
                if (errorBundle.getBoolean("error_restart") == true) {
                    return;
                }
                if (exception instanceof CameraHardwareException) {
                    errorBundle.putBoolean("error_restart", true);
                    InitActions.this.sendMessage(IState.EVENTS.ERROR_RESTART, mState);
                 } else {
                     InitActions.this.sendMessage(IState.EVENTS.ERROR, mState);
                 }
            }

            @Override
            public void onComplete(Void result) {
                InitActions.this.sendMessage(IState.EVENTS.INIT_OPEN_COMPLETE);
            }
        };
        public OpenCameraOnEntryCallback(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            // The base entry action runs first, then permissions decide whether the camera is
            // opened at all.
            super.performAction();

            PermissionsManager pm = PermissionsManager.getInstance();
            AppSettings settings = CameraApp.getInstance().getSettings();

            // A video capture intent forces video mode before the persisted mode is read in the
            // normal-flow branch.
            if (settings.getCaptureIntentSetting().isVideoMode()) {
               settings.getModeSetting().setValue(ModeSetting.MODE_VIDEO);
            }

            LocationPermissionFirstRequestSetting givePermSetting
                              = settings.getLocationPermissionFirstRequestSetting();
            // The first-request flag is read from persistence before its value gates the
            // optional-permission request.
            givePermSetting.getPersistBehavior().performRead(givePermSetting);

            // 1. Critical permissions are missing: request them
            if (pm.isMissingCriticalPermissions()){
                Bundle data = new Bundle();
                data.putInt("perm_request_code", 1);
                // Request code 1 marks a missing critical permission; no camera request is issued
                // on this path.
                InitActions.this.sendMessage(IState.EVENTS.PERMISSION_REQUIRED, data);
            } else if (pm.isMissingOptionalPermissions() && givePermSetting.getValue()
                       && !Util.isSecureKeyGuardLocked(CameraApp.getInstance())) {
                // 2. Optional permissions are missing: request them with a
                // request code depending on front or back facing camera.
                Bundle data = new Bundle();
                // Optional permissions use code 2 for the back camera and 3 otherwise. They are
                // requested only when the first-request setting is true and the secure keyguard is
                // not locked; in any other case startup continues without them.
                int requestCode = (settings.getCameraIdSetting().isBackCamera()) ? 2 : 3;
                data.putInt("perm_request_code", requestCode);
                InitActions.this.sendMessage(IState.EVENTS.PERMISSION_REQUIRED, data);
            } else {
            // 3. Continue with the normal flow.
                ModeSetting mode = settings.getModeSetting();
                // The persisted mode is read and set up before openCamera, so the camera opens
                // with that mode's configuration.
                mode.getPersistBehavior().performRead(mode);
                settings.setupForMode(mode.getValue(), -1);
                // Open Camera
                CameraService.openCamera(
                     mCameraFSM,
                     settings.getCameraIdSetting().getValue(),
                     mErrorCallbackListener,
                     mOpenCameraListener);
                // The environment callback, parameter read and parameter write are issued right
                // after openCamera, in this order.
                CameraService.setEnvCallback(mEnvCallbackListener, mSetEnvListener);
                CameraService.readParametersApplySettings(mReadParamsListener, true);
                CameraService.writeParameters(mWriteParamsListener);
                }
            }

        /**
         * Decodes vendor environment events. An unknown event id maps to null and is only logged.
         * Entries with a Notifier type are broadcast after dataCompare converts their data.
         * LUX_INT and NIGHT_MODE_LUX values are also stored in settings. CAF_STATUS and HAL_ERROR
         * have no type, so they are never broadcast.
         */
        private EnvCallbackListener mEnvCallbackListener = new EnvCallbackListener() {
            @Override
            public void onEventCallback(int event, Integer data) {
                final EventParse eventParse = EventParse.getEventParse(event);

                if (eventParse != null && eventParse.mType != null) {
                    if (EventParse.LUX_INT == eventParse) {
                        CameraApp.getInstance().getSettings().getLuxValueSetting().setValue(data);
                    } else if (EventParse.NIGHT_MODE_LUX == eventParse) {
                        CameraApp.getInstance().getSettings(
                                 ).getNightModeThresholdSetting().setValue(data);
                    }
                    Notifier.getInstance().notify(eventParse.mType, eventParse.dataCompare(data));
                }

                // HAL errors carry the error code in the low bits
                if (EventParse.HAL_ERROR == eventParse) {
                    // Only the low three bits carry the error code. For example, data 0x12 (18) &
                    // 7 = 2 triggers ERROR_RESTART, data 0x09 gives 1 and triggers ERROR, and any
                    // other code is only logged.
                    int errorCode = data & ERROR_MASK;

                    Log.e(InitActions.TAG, "HAL ERROR 0x" + Integer.toHexString(data)
                            + " errorCode: " + errorCode);

                    if (errorCode == 2) {
                        InitActions.this.sendMessage(IState.EVENTS.ERROR_RESTART);
                    } else if (errorCode == 1){
                        InitActions.this.sendMessage(IState.EVENTS.ERROR);
                    }
                }

                if (Util.VERBOSE){
                    Log.v(InitActions.TAG, ((eventParse != null) ?
                                "EventParse:" + eventParse : "Unknown event:" + event)
                            + " data:" + data);
                }
            }
        };
    }

    // How event data is converted before notifying (boolean, non-zero or pass-through)
    private static final int BOOLEAN_CMP = 0;
    private static final int PASS_CMP = 2;
    private static final int NOT_ZERO = 1;

    /**
     * Mask that keeps the low three bits of a HAL error event, where the error code sits.
     */
    private static final int ERROR_MASK = 7;


    /**
     * Table of environment event ids with their Notifier type and data conversion. The ids are
     * unique but not contiguous and not listed in numeric order, so lookup uses a SparseArray
     * keyed by id rather than ordinal().
     */
    private enum EventParse {
        //Event enum
        //defines corresponding notifier type
        //defines if data should be compared to anything
        LOW_LIGHT(0, Notifier.TYPE.ENV_LOW_LIGHT, BOOLEAN_CMP),
        HANDSHAKE(1, Notifier.TYPE.ENV_HANDSHAKE, NOT_ZERO),
        CAF_STATUS(2, null, BOOLEAN_CMP),
        HDR(3, Notifier.TYPE.ENV_HDR, BOOLEAN_CMP),
        IS(4, Notifier.TYPE.ENV_IS, BOOLEAN_CMP),
        ALTM(5, Notifier.TYPE.ENV_ALTM, BOOLEAN_CMP),
        FLASH_NEEDED(8, Notifier.TYPE.ENV_FLASH_NEEDED, BOOLEAN_CMP),
        CAL_STATUS(11, Notifier.TYPE.ENV_CAL_STATUS, PASS_CMP),
        LUX_INT(12, Notifier.TYPE.ENV_LUX_INTPART, PASS_CMP),
        LUX_FR(13, Notifier.TYPE.ENV_LUX_FRPART, PASS_CMP),
        LENS(24, Notifier.TYPE.ENV_LENS_POS, PASS_CMP),
        EXP_IDX(25, Notifier.TYPE.ENV_EXP_IDX, PASS_CMP),
        REAL_GAIN_INT(26, Notifier.TYPE.ENV_REAL_GAIN_INTPART, PASS_CMP),
        REAL_GAIN_FR(27, Notifier.TYPE.ENV_REAL_GAIN_FRPART, PASS_CMP),
        CCT(28, Notifier.TYPE.ENV_CCT, PASS_CMP),
        AWB_DECISION(29, Notifier.TYPE.ENV_AWB_DECISION, PASS_CMP),
        R_GAIN_INT(30, Notifier.TYPE.ENV_R_GAIN_INTPART, PASS_CMP),
        R_GAIN_FR(31, Notifier.TYPE.ENV_R_GAIN_FRPART, PASS_CMP),
        G_GAIN_INT(32, Notifier.TYPE.ENV_G_GAIN_INTPART, PASS_CMP),
        G_GAIN_FR(33, Notifier.TYPE.ENV_G_GAIN_FRPART, PASS_CMP),
        B_GAIN_INT(34, Notifier.TYPE.ENV_B_GAIN_INTPART, PASS_CMP),
        B_GAIN_FR(35, Notifier.TYPE.ENV_B_GAIN_FRPART, PASS_CMP),
        THERMAL(14, Notifier.TYPE.ENV_THERMAL_LEVEL, PASS_CMP),
        NIGHT_MODE_LUX(15, Notifier.TYPE.ENV_NIGHT_MODE_THLD, PASS_CMP),
        LUX(16, Notifier.TYPE.ENV_LUX, PASS_CMP),
        XENON_FLASH_READY(17, Notifier.TYPE.ENV_XENON_FLASH_READY, BOOLEAN_CMP),
        ZOOM_MOVING(18, Notifier.TYPE.ENV_ZOOM_MOVING, BOOLEAN_CMP),
        ZOOM_LEVEL(19, Notifier.TYPE.ENV_ZOOM_LEVEL, PASS_CMP),
        EXPOSURE_TIME(20, Notifier.TYPE.ENV_EXPOSURE_TIME, PASS_CMP),
        ISO_GAIN(21, Notifier.TYPE.ENV_ISO_GAIN, PASS_CMP),
        APERTURE(22, Notifier.TYPE.ENV_APERTURE, PASS_CMP),
        HAL_ERROR(23, null, PASS_CMP);

        int mCompare;
        /**
         * Initial capacity only; SparseArray grows as all the constants are appended. It is
         * declared before the static block, so it exists when the block fills it.
         */
        private static final SparseArray<EventParse> mLookup = new SparseArray<EventParse>(13);
        int mEvent;
        Notifier.TYPE mType;

        static {
            for(EventParse p : EventParse.values()) {
                // append accepts the out-of-order ids; for a key not larger than the current
                // largest it behaves like put, so every id ends up retrievable.
                mLookup.append(p.mEvent, p);
            }
        }

        EventParse(int event, Notifier.TYPE type, int compare){
            mEvent = event;
            mType = type;
            mCompare = compare;
        }

        /**
         * Because BOOLEAN_CMP compares against NOT_ZERO's value 1, LOW_LIGHT with data 5 yields
         * false, while HANDSHAKE (NOT_ZERO) with data 5 yields true.
         */
        Object dataCompare(Integer data) {
            Object resultObject = data;

            if (mCompare== BOOLEAN_CMP)
                resultObject = data == NOT_ZERO;
            else if (mCompare == NOT_ZERO)
                resultObject = data != 0;
            return resultObject;
        }

        static EventParse getEventParse(int event){
            return mLookup.get(event);
        }

        @Override
        public String toString(){
            return "EventParse" + "{mCompare=" + mCompare +
                    ", mEvent=" + mEvent +
                    ", mType=" + mType + "}";
        }

    }

    /**
     * Marks a successful init: the restart retry count goes back to its default and the restart
     * flag is cleared before the auto-advance of the base class runs.
     */
    private class InitEndOnEntry extends AutoAdvanceOnEntry {

        public InitEndOnEntry(CameraFSM cameraFSM, States state, BaseActions baseActions) {
            super(cameraFSM, state, baseActions);
        }

        @Override
        public void performAction() {
            RestartRetryCountSetting restartCount = CameraApp.getInstance().
                    getSettings().getRestartRetryCountSetting();
            restartCount.setValue(restartCount.getDefaultValue());
            CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
            Bundle errorBundle = fsmData.getBundle(CameraFSM.BundleType.ERROR);
            errorBundle.putBoolean("error_restart", false);
            super.performAction();
        }
    }

    /**
     * Starts preview on whichever surface the FSM holds, preferring a SurfaceTexture over a
     * SurfaceHolder. It is also the StartPreviewListener for that request.
     */
    protected class InitStartPreviewOnEntry extends CameraStateOnEntryCallback implements StartPreviewListener {
        protected final BaseActions mBaseActions;

        public InitStartPreviewOnEntry(CameraFSM cameraFSM, States state, BaseActions baseActions){
            super(cameraFSM, state);
            mBaseActions = baseActions;
        }

        @Override
        public void performAction() {
            super.performAction();
            CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
            SurfaceHolder surfaceHolder = fsmData.getSurfaceHolder();
            SurfaceTexture surfaceTexture = fsmData.getSurfaceTexture();

            // CAF timing is tracked only in KPI builds; the listener then removes itself after a
            // long enough sweep.
            if (Util.KPI)
                CameraService.addAutoFocusMoveListener(mCAFMovementCallback);

            if (surfaceTexture != null){
                CameraService.startPreview(surfaceTexture, this);
            } else if (surfaceHolder != null){
                CameraService.startPreview(surfaceHolder, this);
            } else {
                // With neither surface available, ERROR is sent and previewStarted is left unset.
                Log.e(InitActions.TAG, "Start preview called without surface");
                mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
                return;
            }
            // The preview is flagged as started as soon as it is requested, before onComplete
            // confirms it.
            mCameraFSM.getFsmData().setPreviewStarted(true);
        }

        @Override
        public void onError(Exception exception) {
            mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
            return;
        }

        @Override
        public void onComplete(StartPreviewListener.StartPreviewData data) {
            // The display orientation reported by the service is stored before PREVIEW_COMPLETE
            // moves the FSM on.
            CameraApp.getInstance().setPreviewDisplayOrientation(data.mDisplayOrientation);
            mBaseActions.sendMessage(IState.EVENTS.PREVIEW_COMPLETE);
            return;
        }
    }
}
