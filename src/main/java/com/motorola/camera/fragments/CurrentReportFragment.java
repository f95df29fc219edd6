/*
 * Supplies the current-drain settings to the shared instrument-report page: rows of the
 * current-drain key type, a switch that reads as stopped while its preference is unset, and each
 * value shown with its duration. newInstance stores the preference key in the arguments, which the
 * base class reads back when it builds the view.
 */
package com.motorola.camera.fragments;

import android.database.Cursor;

import com.motorola.camera.R;
import com.motorola.camera.instrumentreport.InstrumentReportDBHelper;

/**
 * Developer menu page of the measured current drain per use case, with the use case duration in
 * ms. Measuring is off until started here.
 */
public class CurrentReportFragment extends InstrumentReportFragment {

    /**
     * @param prefKey debug-report preference holding the stop flag
     */
    public static CurrentReportFragment newInstance(String prefKey) {
        CurrentReportFragment fragment = new CurrentReportFragment();
        fragment.setArguments(createArguments(prefKey));
        return fragment;
    }

    @Override
    protected String getKeyType() {
        return InstrumentReportDBHelper.KEY_TYPE_CURRENT_DRAIN;
    }

    @Override
    protected int getTitle() {
        return R.string.current_title_report;
    }

    @Override
    protected boolean getDefaultStopped() {
        return true;
    }

    @Override
    protected String getValueText(Cursor cursor) {
        // Both columns are read as longs, so a row with keyvalue 120 and usecaseduration 3500
        // shows as "120 (3500 ms)"; a missing column throws.
        return cursor.getLong(cursor.getColumnIndexOrThrow("keyvalue")) + " ("
                + cursor.getLong(cursor.getColumnIndexOrThrow("usecaseduration")) + " ms)";
    }
}
