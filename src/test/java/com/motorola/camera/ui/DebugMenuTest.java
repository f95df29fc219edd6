/*
 * Gives the user developer clearance through an account on the shadow AccountManager, opens the
 * debug menu from the settings list with UserInput and walks every action-bar tab, checking the
 * pager page and that its fragment is visible. It then waits for the KPI writer's executor, checks
 * the instrument-report database through kpiRows, clears the KPI page and leaves with Back.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.R;
import com.motorola.camera.fragments.KpiReportFragment;
import com.motorola.camera.fsm.States;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.instrumentreport.InstrumentReportDBHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * For a user with developer clearance, settings → "Debug" opens the developer
 * menu; each tab opens its page, and the KPI page lists the start-up times MeasureKpi wrote to the
 * instrument-report database.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    @Test
    public void debugRowOpensPagesWithRecordedKpis() throws Exception {
        // A Motorola account gives developer clearance (AuthManager).
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("dev@motorola.com", "com.google"));
        PhoneSession phone = PhoneSession.start();
        UserInput.runUntil(phone, States.IDLE);
        UserInput.openSettingsList(phone);

        UserInput.tapSettingsRow(phone, "DEBUG");

        assertEquals(States.DEBUG_UI, phone.state());
        ActionBar bar = phone.activity.getActionBar();
        assertTrue(bar.isShowing());
        // Order matters: tab i must show pager page i, and index 3 is used below as the KPI tab.
        String[] tabs = {"Camera info", "UI settings", "Feature settings", "KPI", "Current",
                "Video analysis", "CPU"};
        assertEquals(tabs.length, bar.getTabCount());
        ViewPager pager = (ViewPager) phone.activity.findViewById(R.id.debug_ui_pager);
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], bar.getTabAt(i).getText().toString());
            bar.getTabAt(i).select();
            // Two frames let the tab selection reach the pager before the checks.
            phone.run(2);
            assertEquals(i, pager.getCurrentItem());
            Fragment page = phone.activity.getFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.debug_ui_pager + ":" + i);
            assertTrue(tabs[i] + " page shown", page != null && page.isVisible());
        }

        // The start-up KPIs are written on MeasureKpi's own thread: let it finish.
        Object measureKpi = ReflectionHelpers.getField(
                ReflectionHelpers.getField(phone.activity, "mController"), "mMeasureKpi");
        ExecutorService writer = ReflectionHelpers.getField(measureKpi, "mExecutor");
        // Waiting on an empty task's Future, for at most 10 s, gives the tasks queued before it
        // time to run; a timeout throws and fails the test.
        writer.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Checked before the KPI page opens, so the page is built from rows already present.
        assertTrue(kpiRows() > 0);
        bar.getTabAt(3).select();
        phone.run(2);
        Fragment kpiPage = phone.activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.debug_ui_pager + ":3");
        assertTrue(kpiPage instanceof KpiReportFragment);
        ExpandableListView list = (ExpandableListView) kpiPage.getView()
                .findViewById(R.id.instrumentReport);
        ExpandableListAdapter report = list.getExpandableListAdapter();
        assertTrue(report.getGroupCount() > 0);
        // The first group's text is the failure message, so a failure shows what the page listed.
        assertTrue(report.getGroup(0).toString(), report.getGroup(0).toString().contains("Cold"));

        // Clear empties the page and the KPI rows.
        kpiPage.getView().findViewById(R.id.instrument_report_clear_btn).performClick();
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, kpiRows());

        UserInput.pressBack(phone);
        assertEquals(States.SETTINGS_OPENED, phone.state());
        // Leaving the debug UI hides the action bar again.
        assertFalse(bar.isShowing());
    }

    /**
     * Counts instrument-report rows whose keytype is the KPI type, using the accessor's bundle
     * query of a selection and its arguments; the cursor is closed even when counting throws.
     */
    private static int kpiRows() {
        Bundle query = new Bundle();
        query.putString(InstrumentReportDBAccessor.ROW_SELECTION, "keytype = ?");
        query.putStringArray(InstrumentReportDBAccessor.SELECTION_ARGS,
                new String[] {InstrumentReportDBHelper.KEY_TYPE_KPI});
        Cursor cursor = InstrumentReportDBAccessor.getInstance().queryData(query);
        assertNotNull(cursor);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
