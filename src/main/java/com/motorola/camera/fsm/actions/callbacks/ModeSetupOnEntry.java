package com.motorola.camera.fsm.actions.callbacks;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.ReadParametersListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.States;

/**
 * Abstract class for performing a mode setup.
 */
public abstract class ModeSetupOnEntry extends CameraStateOnEntryCallback {
    /**
     * Set these with setModes before performAction runs; both default to 0.
     */
    protected int mMode;
    protected int mPreMode;

    /**
     * @param cameraFSM
     * @param state
     */
    public ModeSetupOnEntry(final CameraFSM cameraFSM,
            final States state) {
        super(cameraFSM, state);
    }

    /**
     * Used to set the modes for this setup.
     * @param mode the new mode
     * @param preMode the previous mode
     */
    protected void setModes(final int mode, final int preMode) {
        mMode = mode;
        mPreMode = preMode;
    }

    @Override
    public void performAction() {
        super.performAction();

        // Settings are prepared for the new mode before parameters are read. The sequence is read,
        // then onPostReadSettings, then onComplete, then write, then onSetupComplete.
        CameraApp.getInstance().getSettings().setupForMode(mMode, mPreMode);

        /**
         * Kick off the read params to start the mode transition
         * The parameters will be written once the mode have finished processing
         * the parameters read.
         */
        CameraService.readParametersApplySettings(mReadParamsListener, false);
    }

    /**
     * Writing out the parameters to move us into this new mode.
     */
    private CameraListener mWriteParamsListener = new CameraListener() {

        // A failure in either the read or the write step ends in onSetupError.
        @Override
        public void onError(Exception ex) {
            onSetupError();
        }

        @Override
        public void onComplete(Void data) {
            onSetupComplete();
        }
    };

    /**
     * This performs the read parameters to set the final settings up
     * with the camera before moving forward.
     */
    private ReadParametersListener mReadParamsListener = new ReadParametersListener() {
        @Override
        public void onPreReadSettings() {
            /* Not needed */
        }

        @Override
        public void onPostReadSettings() {
            // postModeChange runs before the subclass hook onSetupSettings.
            CameraApp.getInstance().getSettings().postModeChange(mMode, mPreMode);
            onSetupSettings();
        }

        @Override
        public void onError(final Exception ex) {
            onSetupError();
        }

        // The write starts only after the read has completed, so the final writes from
        // onSetupSettings come first.
        @Override
        public void onComplete(final Void data) {
            /* Seperate out the write parameter call,
             * since we have created a new listener for reading,
             * and will pass in a reference to this listener
             * into the write settings method. */
            CameraService.writeParameters(mWriteParamsListener);
        }
    };

    /**
     * Called when reading or writing the parameters fails.
     */
    protected abstract void onSetupError();

    /**
     * Final point before we're ready to go!
     */
    protected abstract void onSetupComplete();

    /**
     * On parameters have been read, do any final writes.
     */
    protected abstract void onSetupSettings();
}
