package com.motorola.camera.fsm.actions;

import com.motorola.camera.CameraApp;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

/**
 * This class implements the debug UI states.
 */
public class DebugUiActions extends BaseActions{

    private static final String TAG = DebugUiActions.class.getSimpleName();

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The exit callback is registered only when loadActions() is called, not in this constructor.
     */
    public DebugUiActions(CameraFSM fsm) {
        super(fsm);
    }

    @Override
    public void loadActions() {
        // DEBUG_UI gets no entry callback (null), only an exit callback. The settings below are
        // updated together each time the state is left.
        mCameraFSM.addStateCallbacks(States.DEBUG_UI,
                null,
                // On exiting the DEBUG_UI state
                new CameraStateOnExitCallback(mCameraFSM, States.DEBUG_UI) {
                    @Override
                    public void performAction() {
                        // The base exit action runs before any setting is updated. Keep this call
                        // first so settings update only after it.
                        super.performAction();
                        // Get all the app settings
                        AppSettings settings = CameraApp.getInstance().getSettings();
                        // Update preview histogram
                        settings.getPreviewHistSetting().updateSetting();
                        // Update logging of AEC
                        settings.getLogAecSetting().updateSetting();
                        // Autofocus and white-balance logging are updated along with AEC logging.
                        settings.getLogAfSetting().updateSetting();
                        settings.getLogAwbSetting().updateSetting();
                        // Update Tintless
                        settings.getQcTintlessSetting().updateSetting();
                        // Update TNR
                        settings.getTemporalNoiseSetting().updateSetting();
                        // Update DC Offset
                        settings.getDcOffsetAutoSetting().updateSetting();
                        // Update Luma Adaptation
                        settings.getLumaAdaptationSetting().updateSetting();
                        // Update MCE Setting
                        settings.getMceSetting().updateSetting();
                        // Update BP (background processing) Setting
                        settings.getBackgroundProcessingSetting().updateSetting();
                        // Update Vision framework Setting
                        settings.getVisionFwSetting().updateSetting();
                        // Update Mode setting
                        settings.getModeSetting().updateSetting();
                    }
                }
        );
    }
}
