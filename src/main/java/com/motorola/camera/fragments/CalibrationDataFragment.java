/*
 * Shows the calibration entries from the instrument report database as an expandable list. Each
 * group is a distinct keytype whose calibrationkeytype is "1", and its children are the keytag and
 * value rows for that camera. Queries run on a single-thread executor as DBOperations wrapped in
 * runnables. They post their cursors as messages to mHandler, which installs group or children
 * cursors in the adapter. mOpenGroupSet remembers expanded positions, so each group requery
 * refetches and re-expands their children. Header lines show version strings and hide when the
 * strings are empty.
 */
package com.motorola.camera.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.DeviceProperties;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.settings.AppSettings;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * UI Fragment that displays the calibration data stored inside the
 * the instrument report database.
 */
public class CalibrationDataFragment extends Fragment implements RequeryBehavior {
    /**
     * Built from the runtime class, and also used as the SharedPreferences key in
     * retrieveCheckBoxStatus.
     */
    private final String TAG = this.getClass().getSimpleName();
    private static final String STATIC_TAG = CalibrationDataFragment.class.getSimpleName();

    /**
     * Grouping by keytype lists each camera type once. _id is selected because the cursor adapter
     * requires an _id column.
     */
    private static final String CALIBRATION_GROUP_RAWQUERY =
            "select keytype, calbrtnvalue, _id from events WHERE calibrationkeytype =?"
            + " group by keytype";

    protected static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    // Message codes for the data IO from database runnables
    private static final int GROUP_DATA_IO = 1;
    /**
     * Must stay equal to the literal case labels 1 and 2 in mHandler.handleMessage.
     */
    private static final int CHILD_DATA_IO = 2;

    private ExpandableListView mExpandableListView;

    /**
     * Holds adapter group positions, not ids, so an entry refers to whatever row sits at that
     * position after a requery.
     */
    private Set<Integer> mOpenGroupSet = new HashSet<Integer>();

    /**
     * Created lazily by doDataIO and shut down in onDestroyView, so it is rebuilt whenever the
     * view is recreated.
     */
    private ExecutorService mExecutor;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout
        View result = inflater.inflate(
                R.layout.instrument_calibration_report_container,
                container,
                false);

        setupAuTag(result);
        setupAppSwVersion(result);
        setupModSwVersion(result);

        mExpandableListView =
                result.findViewById(R.id.calibrationinstrumentReport);

        ReportListChildClickListener childClickListener =
                new ReportListChildClickListener();

        mExpandableListView.setOnChildClickListener(childClickListener);

        TextView emptyView = result.findViewById(R.id.empty_expandable_list_item);

        mExpandableListView.setEmptyView(emptyView);

        // The adapter starts with a null group cursor. Groups appear only when the GROUP_DATA_IO
        // message arrives.
        mAdapter = new ReportListAdapter(
                CameraApp.getInstance(),
                R.layout.instrument_report_group_item,
                new String[] {"keytype"},
                new int[] {R.id.tagHeader},
                R.layout.instrument_report_child_item,
                new String[] {"keytag", "calbrtnvalue"},
                new int[] {R.id.tagHeader, R.id.tagValue});

        // Each mapped column is shown as its string value. Returning true even for an unexpected
        // column keeps the adapter from applying its own binding.
        mAdapter.setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                ReportCursorWrapper reportCursor = (ReportCursorWrapper) cursor;
                final TextView pView = (TextView) view;
                if (reportCursor.getColumnName(columnIndex).equals("keytag") == true) {
                   pView.setText(reportCursor.getString(columnIndex));
                   return true;
                } else if (reportCursor.getColumnName(columnIndex).equals("calbrtnvalue") == true) {
                   pView.setText(reportCursor.getString(columnIndex));
                   return true;
                } else if (reportCursor.getColumnName(columnIndex).equals("keytype") == true) {
                   pView.setText(reportCursor.getString(columnIndex));
                   return true;
                } else {
                    if (Util.DEBUG)
                        Log.e(TAG, "Invalid Set text occurred");
                    /* Should never get here */
                    return true;
                }
            }
        });

        mExpandableListView.setAdapter(mAdapter);
        // Runs on the executor thread, and the result reaches the list later through mHandler.
        doDataIO(new GetGroupDataDBOperation());
        return result;
    }

    @Override
    public void onDestroyView() {
        if (mExecutor != null) {
            try {
                // shutdown lets queued queries finish but rejects new ones until doDataIO builds a
                // fresh executor.
                mExecutor.shutdown();
            } catch (SecurityException se) {
                if (Util.DEBUG)
                   Log.e(TAG, "security exception:" + se);
            }
        }

        super.onDestroyView();
    }

    //Reads the checkbox state stored in the debug report SharedPreferences
    protected boolean retrieveCheckBoxStatus() {
        SharedPreferences mPref =
                CameraApp.getInstance().getDebugReportPreferences();

        // Returns false when nothing has been stored under TAG.
        boolean checkBoxStatus = mPref.getBoolean(TAG, false);

        return checkBoxStatus;
    }

    @Override
    public void reQuery() {
        doDataIO(new GetGroupDataDBOperation());
        // getView() is dereferenced inside setupModSwVersion, so reQuery needs the fragment's view
        // to exist.
        setupModSwVersion(getView());
    }
    private void doDataIO(DBOperations dboperation) {
        // mExecutor must be recreated if it was previously shut down
        // (see onDestroyView).
        if (null == mExecutor || mExecutor.isShutdown() == true) {
            // A single thread runs the queries in submission order, so their messages reach
            // mHandler in that same order.
            mExecutor = Executors.newSingleThreadExecutor(
                    new GetDataFromDBThreadFactory());
        }

        DBOperationsRunnable runnable = new DBOperationsRunnable(dboperation);

        try {
            // A rejected or failed submission is only logged. The operation is dropped and the
            // list keeps its current cursors.
            mExecutor.execute(runnable);
        } catch (RejectedExecutionException ree) {
            if (Util.DEBUG)
               Log.e(TAG, "Error executing current measure runnable:"
                               + ree + " - " + dboperation.getClass().getName());
        } catch (NullPointerException ne) {
            Log.e(TAG, "Error executing current measure runnable:"
                             + ne + " - " + dboperation.getClass().getName());
        }
    }

    private void setupAuTag(View v) {
        TextView tv = v.findViewById(R.id.au_tag_text_item);

        String strAuTag = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.QCOM_VERSION);
        if (Util.DEBUG)
            Log.d(TAG, "AU TAG"
                    + " value is"
                    + " strAuTag" + ":" + strAuTag);

        // A null or empty property hides the row instead of showing an empty label.
        if (strAuTag == null || strAuTag.isEmpty()) {
            tv.setText("");
            tv.setVisibility(View.GONE);
        } else {
            String qcomTag = String.format(getResources().getString(R.string.camera_info_qcom_tag), strAuTag);
            tv.setText(qcomTag);
            tv.setVisibility(View.VISIBLE);
        }
    }

    private void setupAppSwVersion(View v) {
        TextView tv = v.findViewById(R.id.camera_app_version);

        String strAppVersion;
        PackageManager pm = this.getContext().getPackageManager();
        PackageInfo pi;
        try {
            // Flags 0 request only basic package info, and versionName is all that is needed. A
            // missing package is treated like a missing version.
            pi = pm.getPackageInfo(this.getContext().getPackageName(), 0);
            strAppVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            strAppVersion = null;
        }

        //App SW Version string
        if (strAppVersion == null || strAppVersion.isEmpty()) {
            tv.setText("");
            tv.setVisibility(View.GONE);
        } else {
            String somTag = String.format(getResources().getString(R.string.camera_info_app_version), strAppVersion);
            tv.setText(somTag);
            tv.setVisibility(View.VISIBLE);
        }
    }

    private void setupModSwVersion(View v) {
        TextView tv = v.findViewById(R.id.mod_sw_version);
        // The MOD_VERSION setting value is cast to String. Null or empty hides the row.
        String strModSWVersion = (String) CameraApp.getInstance().getSettings().get(AppSettings.SETTING.MOD_VERSION).getValue();

        if (strModSWVersion == null || strModSWVersion.isEmpty()) {
            tv.setText("");
            tv.setVisibility(View.GONE);
        } else {
            String somTag = String.format(getResources().getString(R.string.camera_info_mod_sw_version), strModSWVersion);
            tv.setText(somTag);
            tv.setVisibility(View.VISIBLE);
        }
    }
    /**
     * query() runs on the executor thread. Implementations hand their cursors to mHandler rather
     * than touching views directly.
     */
    private abstract class DBOperations {
        public abstract void query();
    }

    private class DBOperationsRunnable implements Runnable {
        DBOperations mDBOperations;
        public DBOperationsRunnable(DBOperations datasource) {
            mDBOperations = datasource;
        }

        @Override
        public void run() {
            mDBOperations.query();
        }
    }

    private class GetGroupDataDBOperation extends DBOperations {
        @Override
        public void query() {
            InstrumentReportDBAccessor reportDBAccessor = InstrumentReportDBAccessor.getInstance();
            final Cursor cursor;
            Bundle qBundle = new Bundle();

            // Fills the single placeholder in CALIBRATION_GROUP_RAWQUERY, selecting rows whose
            // calibrationkeytype is "1".
            String[] groups = {"1"};

            qBundle.putString("RAW_SQL", CALIBRATION_GROUP_RAWQUERY);
            qBundle.putStringArray("SELECTION_ARGS", groups);
            cursor = reportDBAccessor.rawQueryData(qBundle);

            // A null cursor posts nothing, so the list keeps its previous groups or its empty
            // view.
            if (null != cursor) {
                final ReportCursorWrapper cursorWrapper = new ReportCursorWrapper(cursor, GROUP_DATA_IO);
                final Message grouopMsg = new Message();
                grouopMsg.what = GROUP_DATA_IO;
                grouopMsg.obj = cursorWrapper;
                mHandler.sendMessage(grouopMsg);
            }
        }
    }

    private class GetChildDataDBOperation extends DBOperations {
        private static final String CALIBRATION_RAWQUERY =
            "select keytag, calbrtnvalue, _id from events WHERE keytype = ? ";
        private int mGroupPosition = 0;
        private String mGroupName = null;
        private Cursor mGroupCursor = null;
        /**
         * This is the only group name that selects back-camera rows. Any other group name queries
         * the front camera.
         */
        private static final String BACKCAM = "CalibrationBackCam";

        public GetChildDataDBOperation(Cursor groupCursor) {
            mGroupCursor = groupCursor;
            // The position and group name are captured now because the group cursor is shared and
            // may have moved before query() runs on the executor thread.
            mGroupPosition = mGroupCursor.getPosition();
            // Column 0 of the group cursor is keytype, so this is the group's camera type.
            mGroupName = mGroupCursor.getString(0);
        }

        @Override
        public void query() {
            // If the group cursor has been closed by the time this runs on the executor, no child
            // query is made.
            if (mGroupCursor.isClosed() == false) {
                final Cursor cursor;
                InstrumentReportDBAccessor reportDBAccessor = InstrumentReportDBAccessor.getInstance();
                Bundle qbundle = new Bundle();

                final String FRONTCAM = "CalibrationFrontCam";
                String[] backCamSelectionArgs = {BACKCAM};
                String[] FrontCamSelectionArgs = {FRONTCAM};

                qbundle.putString("RAW_SQL", CALIBRATION_RAWQUERY);

                // The group name was read when this operation was built.
                String group0 = mGroupName;

                // For example, a group named CalibrationBackCam fetches rows with keytype
                // CalibrationBackCam, while CalibrationFrontCam or any other name fetches
                // CalibrationFrontCam rows.
                if (group0.equals(BACKCAM) == true) {
                    qbundle.putStringArray("SELECTION_ARGS", backCamSelectionArgs);
                } else {
                    qbundle.putStringArray("SELECTION_ARGS", FrontCamSelectionArgs);
                }

                cursor = reportDBAccessor.rawQueryData(qbundle);

                if (null != cursor) {
                    final ReportCursorWrapper cursorWrapper = new ReportCursorWrapper(cursor, CHILD_DATA_IO);
                    final Message childMsg = new Message();
                    childMsg.what = CHILD_DATA_IO;
                    childMsg.obj = cursorWrapper;
                    // arg1 carries the group position captured at construction, so the handler
                    // attaches the children to the right group.
                    childMsg.arg1 = mGroupPosition;
                    mHandler.sendMessage(childMsg);
                }
            }
        }
    }

    /**
     * Gives query results a distinct type, which the view binder, getChildrenCursor and mHandler
     * all cast to.
     */
    private class ReportCursorWrapper extends CursorWrapper {
        ReportCursorWrapper(Cursor cursor, int ID) {
            super(cursor);
        }
    }

    private class ReportListAdapter extends SimpleCursorTreeAdapter {
        public ReportListAdapter(
                Context context, int groupLayout, String[] groupFrom,
                int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {

            super(context, null, groupLayout, groupFrom, groupTo,
                    childLayout, childFrom, childTo);
        }

        @Override
        protected ReportCursorWrapper getChildrenCursor(Cursor groupCursor) {
            // This cast works because every group cursor is installed by mHandler from
            // GetGroupDataDBOperation as a ReportCursorWrapper.
            final ReportCursorWrapper cursor = (ReportCursorWrapper) groupCursor;

            doDataIO(new GetChildDataDBOperation(cursor));

            // Returning null leaves the group with no children for now. mHandler later fills it in
            // with setChildrenCursor.
            return null;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            // Recording expansions lets a later group requery refetch and re-expand these groups.
            mOpenGroupSet.add(groupPosition);
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            mOpenGroupSet.remove(groupPosition);
        }
    }

    private static class GetDataFromDBThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            // Names every worker thread after this class, which makes the query thread easy to
            // identify.
            return new Thread(r, STATIC_TAG);
        }
    }
    private SimpleCursorTreeAdapter mAdapter;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * handleMessage then runs there and can update views.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message inputMessage) {
            // Skip the update if the database has been closed
            if (!InstrumentReportDBAccessor.getInstance().isOpen()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "db has been closed!");
                }
                return;
            }

            if (mAdapter == null) {
                return;
            }

            switch (inputMessage.what) {
                // Literal 2 is CHILD_DATA_IO.
                case 2:
                    ReportCursorWrapper cursowrapper2 = (ReportCursorWrapper) inputMessage.obj;
                    int position = inputMessage.arg1;
                    if (Util.DEBUG)
                        Log.d(TAG,
                                " groupPosition:" + position + " mAdapter:" + mAdapter);

                    // A position of -1 means the group cursor was not on a row when the operation
                    // captured it, so there is no group to attach to.
                    if (null != cursowrapper2 && position > -1) {
                        mAdapter.setChildrenCursor(position, cursowrapper2);

                        // has to be placed here since it has to update the view after
                        // SetChildrenCursor executed in background
                        if (mOpenGroupSet.contains(position)) {
                            // Re-expanding after setChildrenCursor makes the refreshed children
                            // show in groups the user had open.
                            mExpandableListView.expandGroup(position);
                        }
                    }
                    break;
                // Literal 1 is GROUP_DATA_IO.
                case 1:
                    /* Inner case for setting the group data */
                    ReportCursorWrapper cursorWrapper1 =
                                (ReportCursorWrapper) inputMessage.obj;

                    if (null != cursorWrapper1) {
                        mAdapter.setGroupCursor(cursorWrapper1);
                        // For each open position, the shared cursor is moved to that row, and
                        // GetChildDataDBOperation captures the position and name before the next
                        // move. For example, with groups {0, 2} open, it moves to 0 and captures
                        // it, then moves to 2 and captures that.
                        for (int from = 0; from < mAdapter.getGroupCount(); from++) {
                            if (mOpenGroupSet.contains(from)) {
                                cursorWrapper1.moveToPosition(from);
                                doDataIO(new GetChildDataDBOperation(cursorWrapper1));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class ReportListChildClickListener
            implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
            // Returning true consumes child clicks, so selecting a child does nothing further.
            return true;
        }
    }}
