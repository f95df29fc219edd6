/*
 * Supplies the KPI settings to the shared instrument-report page: rows of the KPI key type, a
 * switch that reads as on while its preference is unset, and each value shown as the plain number.
 * newInstance puts the preference key in the arguments the base class reads.
 */
package com.motorola.camera.fragments;

import android.database.Cursor;

import com.motorola.camera.R;
import com.motorola.camera.instrumentreport.InstrumentReportDBHelper;

/**
 * Developer menu page of the recorded KPI times, in ms. Recording is on unless stopped here.
 */
public class KpiReportFragment extends InstrumentReportFragment {

    /**
     * @param prefKey debug-report preference holding the stop flag
     */
    public static KpiReportFragment newInstance(String prefKey) {
        KpiReportFragment fragment = new KpiReportFragment();
        fragment.setArguments(createArguments(prefKey));
        return fragment;
    }

    @Override
    protected String getKeyType() {
        return InstrumentReportDBHelper.KEY_TYPE_KPI;
    }

    @Override
    protected int getTitle() {
        return R.string.kpi_title_report;
    }

    @Override
    protected boolean getDefaultStopped() {
        return false;
    }

    @Override
    protected String getValueText(Cursor cursor) {
        // Shows only keyvalue, e.g. "245"; the base class adds the group average and count itself.
        return String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("keyvalue")));
    }
}
