/*
 * Entry callback that either starts or ends one KPI record, chosen at construction, and then
 * always posts KPI_RECORD_COMPLETE so the FSM moves on whether or not anything was recorded. The
 * end path reads a skip flag from the FSM's single-shot bundle, which is shared FSM data.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

/**
 * Starts or ends a KPI record on entry, then sends KPI_RECORD_COMPLETE.
 */
public class RecordKpiOnEntry extends CameraStateOnEntryCallback {
    private final BaseActions mBaseActions;
    private final boolean mStart;
    private final CameraKpi.KPI mKpi;

    /**
     * @param cameraFSM
     * @param state
     * @param baseActions see {@link BaseActions}
     * @param start true to start the record, false to end it
     * @param kpi the record
     */
    public RecordKpiOnEntry(final CameraFSM cameraFSM, final States state,
            final BaseActions baseActions, final boolean start, final CameraKpi.KPI kpi) {
        super(cameraFSM, state);

        mBaseActions = baseActions;
        mStart = start;
        mKpi = kpi;
    }

    @Override
    public void performAction() {
        super.performAction();

        if (mStart) {
            // Util.KPI gates the recording; when it is false the start is skipped but the event
            // below is still sent.
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(mKpi);
            }
        } else {
            // A single shot that turned into a burst does not count as one shot; the flag is
            // consumed here.
            Bundle singleShot = mCameraFSM.getFsmData().getBundle(CameraFSM.BundleType.SINGLE_SHOT);
            // An absent flag reads as false, so a normal shot is recorded.
            boolean skip = singleShot.getBoolean(CameraFSM.SS_SKIP_KPI, false);
            // Removed even when Util.KPI is false, so a set flag applies to one end only.
            singleShot.remove(CameraFSM.SS_SKIP_KPI);
            if (Util.KPI && !skip) {
                CameraApp.getInstance().getCameraKpi().endKpiRecord(mKpi);
            }
        }

        mBaseActions.sendMessage(IState.EVENTS.KPI_RECORD_COMPLETE);
    }
}
