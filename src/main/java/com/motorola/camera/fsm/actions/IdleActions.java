/*
 * Registers IDLE and IDLE_FOLIO with a shared entry callback that ends the startup KPI record when
 * KPI tracking is on. It registers CAPTURE_TIMER and IDLE_BARCODE_SERVICE with no callbacks.
 * ALWAYS_AWARE_CONNECTING_WIFI gets a ConnectWifiOnEntry that is handed this actions object.
 */
package com.motorola.camera.fsm.actions;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.ConnectWifiOnEntry;

public class IdleActions extends BaseActions {
    private static final String TAG = IdleActions.class.getSimpleName();

    public IdleActions(CameraFSM cameraFSM) {
        super(cameraFSM);
    }

    @Override
    public void loadActions() {
        mCameraFSM.addStateCallbacks(States.IDLE, new IdleOnEntryCallback(mCameraFSM,
                States.IDLE), null);
        
        mCameraFSM.addStateCallbacks(States.IDLE_FOLIO, new IdleOnEntryCallback(mCameraFSM,
                States.IDLE_FOLIO), null);

        mCameraFSM.addStateCallbacks(States.CAPTURE_TIMER, null, null);

        mCameraFSM.addStateCallbacks(States.IDLE_BARCODE_SERVICE, null, null);

        mCameraFSM.addStateCallbacks(States.ALWAYS_AWARE_CONNECTING_WIFI,
                new ConnectWifiOnEntry(mCameraFSM, States.ALWAYS_AWARE_CONNECTING_WIFI, this), null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Static, so it holds no reference to an IdleActions instance; both idle states use it.
     */
    protected static class IdleOnEntryCallback extends CameraStateOnEntryCallback {

        public IdleOnEntryCallback(CameraFSM cameraFSM, States state) {
            super(cameraFSM, state);
        }

        @Override
        public void performAction() {
            super.performAction();

            if (Util.KPI) {
                // Runs on each entry to either idle state, so the record is ended again whenever
                // idle is re-entered.
                CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
            }
        }
    }

}
