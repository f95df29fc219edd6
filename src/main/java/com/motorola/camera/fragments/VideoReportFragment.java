/*
 * Shows the video-analysis rows of the instrument-report database as an expandable list, one group
 * per keytag and one child per row. onCreateView sets up a switch backed by a debug-report
 * preference and a clear button, then calls reQuery; reQuery reads all rows of the video-analysis
 * key type ordered by _id, groups them and sets a new adapter. Clearing deletes those rows, resets
 * the saved recording count and reloads. mListView exists only while the view does, and reQuery
 * does nothing outside that span.
 */
package com.motorola.camera.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;
import com.motorola.camera.instrumentreport.InstrumentReportDBHelper;
import com.motorola.camera.instrumentreport.VideoAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Developer menu page of the video analysis: one group per recorded video, one row per sample
 * with current drain, battery and CPU usage. The switch turns the analysis on or off for the
 * next recordings.
 */
public class VideoReportFragment extends Fragment implements RequeryBehavior {

    /**
     * Debug-report preference VideoAnalysis reads to decide whether it runs.
     */
    private static final String PREF_KEY = VideoAnalysis.class.getSimpleName();

    /**
     * Columns shown for each sample, and the views they go to.
     */
    private static final String[] CHILD_COLUMNS = {
            "keyvalue", "currentdrain", "batterylevel", "batterytemp", "mediaserver", "motcam",
            "qcdaemon"
    };
    /**
     * Must keep the same length and order as CHILD_COLUMNS, since the adapter pairs them by index;
     * the first column, keyvalue, goes to tagInt.
     */
    private static final int[] CHILD_VIEWS = {
            R.id.tagInt, R.id.tagCurrentDrain, R.id.tagBattery, R.id.tagTemperature,
            R.id.tagMediaserver, R.id.tagMotcamera, R.id.tagQCDaemon
    };
    /**
     * Group map key, bound to tagHeader in the group layout.
     */
    private static final String KEY_NAME = "name";

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private ExpandableListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.video_report_container, container, false);
        mListView = result.findViewById(R.id.videoReportEV);

        final SharedPreferences prefs = CameraApp.getInstance().getDebugReportPreferences();
        CompoundButton analysisSwitch =
                result.findViewById(R.id.video_report_switch_btn);
        // Unlike the instrument pages this preference is a run flag, not a stop flag, so the
        // switch mirrors it directly and is off while it is unset.
        analysisSwitch.setChecked(prefs.getBoolean(PREF_KEY, false));
        analysisSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // VideoAnalysis reads the flag again when the developer menu is left.
                prefs.edit().putBoolean(PREF_KEY, isChecked).apply();
            }
        });

        Button clear = result.findViewById(R.id.video_report_clear_btn);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // Only video-analysis rows are deleted; KPI and current-drain rows stay.
                params.putString(InstrumentReportDBAccessor.WHERE_CLAUSE, "keytype = ?");
                params.putStringArray(InstrumentReportDBAccessor.WHERE_ARGS,
                        new String[] {InstrumentReportDBHelper.KEY_TYPE_VIDEO_ANALYSIS});
                InstrumentReportDBAccessor.getInstance().deleteData(params);
                // The count of kept recordings starts again from none.
                prefs.edit().putInt(VideoAnalysis.VIDEO_REC_COUNT, 0).apply();
                // Reloads after the delete so the list empties at once.
                reQuery();
            }
        });

        // Fills the list before returning, after mListView is assigned.
        reQuery();
        return result;
    }

    @Override
    public void onDestroyView() {
        // Cleared so later reQuery calls return early.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void reQuery() {
        if (mListView == null) {
            return;
        }
        Map<String, List<Map<String, String>>> videos =
                new LinkedHashMap<String, List<Map<String, String>>>();

        Bundle query = new Bundle();
        query.putString(InstrumentReportDBAccessor.ROW_SELECTION, "keytype = ?");
        query.putStringArray(InstrumentReportDBAccessor.SELECTION_ARGS,
                new String[] {InstrumentReportDBHelper.KEY_TYPE_VIDEO_ANALYSIS});
        // Rows come in _id order, and the LinkedHashMap keeps videos in the order of their first
        // row.
        query.putString(InstrumentReportDBAccessor.ORDER_BY, "_id");
        Cursor cursor = InstrumentReportDBAccessor.getInstance().queryData(query);
        if (cursor != null) {
            try {
                int tagColumn = cursor.getColumnIndexOrThrow("keytag");
                while (cursor.moveToNext()) {
                    // keytag names the video; rows with the same tag join one group even when they
                    // are not adjacent.
                    String video = cursor.getString(tagColumn);
                    List<Map<String, String>> samples = videos.get(video);
                    if (samples == null) {
                        samples = new ArrayList<Map<String, String>>();
                        videos.put(video, samples);
                    }
                    Map<String, String> sample = new HashMap<String, String>();
                    for (String column : CHILD_COLUMNS) {
                        // Every column is read as a string so the adapter can set it as text; the
                        // index is looked up for each row, and a missing column throws.
                        sample.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                    }
                    samples.add(sample);
                }
            } finally {
                // Closed in finally so a missing column does not leave the cursor open.
                cursor.close();
            }
        }

        // A null cursor leaves videos empty, so an empty adapter is still set.
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        for (Map.Entry<String, List<Map<String, String>>> entry : videos.entrySet()) {
            Map<String, String> group = new HashMap<String, String>();
            group.put(KEY_NAME, entry.getKey());
            groups.add(group);
            children.add(entry.getValue());
        }
        // Group items reuse the instrument report's group layout; children use the video layout
        // with the paired column and view arrays.
        mListView.setAdapter(new SimpleExpandableListAdapter(getActivity(),
                groups, R.layout.instrument_report_group_item,
                new String[] {KEY_NAME}, new int[] {R.id.tagHeader},
                children, R.layout.video_report_child_item, CHILD_COLUMNS, CHILD_VIEWS));
    }
}
