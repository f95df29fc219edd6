/*
 * Builds a developer page that lists the instrument-report rows of one key type as an expandable
 * list, with a record switch and a clear button. Subclasses supply the key type, title, default
 * stop flag and value text; the preference key arrives in the fragment arguments set by
 * createArguments. onCreateView wires the controls and calls reQuery, which queries the database,
 * folds the rows into groups through readGroups and replaces the list adapter. Clearing deletes
 * the rows of the key type and re-queries. mListView is non-null only between onCreateView and
 * onDestroyView, so reQuery does nothing outside that span.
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
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.instrumentreport.DebugReportDisplayStrings;
import com.motorola.camera.instrumentreport.InstrumentReportDBAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Developer menu page listing the instrument-report rows of one key type (KPI or current drain).
 * Rows are grouped by their display name, which tells cold from warm starts and front from rear
 * camera; each group shows the average and the number of samples, its children the single
 * samples, newest first. The switch turns recording on or off through the debug-report
 * preference named by the page's key, which holds a stop flag.
 */
abstract class InstrumentReportFragment extends Fragment implements RequeryBehavior {

    private static final String ARG_PREF_KEY = "pref_key";
    /**
     * These map keys are shared by the group and child maps and by the adapter's from-arrays, so
     * they must match in both places.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";

    /**
     * Parents come before their children; within a tag the newest row comes first.
     */
    private static final String ORDER_BY =
            "coalesce(parenttag, keytag), taglevel, keytag, timestamp DESC";

    /**
     * Set in onCreateView and cleared in onDestroyView; reQuery checks it to skip work when no
     * view exists.
     */
    private ExpandableListView mListView;

    /**
     * Key type of the rows shown, e.g. InstrumentReportDBHelper.KEY_TYPE_KPI.
     */
    protected abstract String getKeyType();

    protected abstract int getTitle();

    /**
     * Stop flag value used while the preference is unset.
     */
    protected abstract boolean getDefaultStopped();

    /**
     * Text of one sample's value.
     */
    protected abstract String getValueText(Cursor cursor);

    protected static Bundle createArguments(String prefKey) {
        Bundle args = new Bundle();
        args.putString(ARG_PREF_KEY, prefKey);
        return args;
    }

    private String getPrefKey() {
        // The fragment must be created through a subclass's newInstance, since the key is read
        // back from the arguments that createArguments built.
        return getArguments().getString(ARG_PREF_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.instrument_report_container, container, false);
        mListView = result.findViewById(R.id.instrumentReport);

        final SharedPreferences prefs = CameraApp.getInstance().getDebugReportPreferences();
        CompoundButton recordSwitch =
                result.findViewById(R.id.instrument_report_switch_btn);
        recordSwitch.setText(getTitle());
        // The preference holds a stop flag, so the switch shows its inverse: unset with
        // getDefaultStopped true leaves the switch off, unset with false leaves it on.
        recordSwitch.setChecked(!prefs.getBoolean(getPrefKey(), getDefaultStopped()));
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The recorders read the flag again when the developer menu is left.
                prefs.edit().putBoolean(getPrefKey(), !isChecked).apply();
            }
        });

        Button clear = result.findViewById(R.id.instrument_report_clear_btn);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // Deletes every row of this page's key type only, then re-queries so the list
                // empties at once.
                params.putString(InstrumentReportDBAccessor.WHERE_CLAUSE, "keytype = ?");
                params.putStringArray(InstrumentReportDBAccessor.WHERE_ARGS,
                        new String[] {getKeyType()});
                InstrumentReportDBAccessor.getInstance().deleteData(params);
                reQuery();
            }
        });

        // Fills the list before the view is returned; mListView is already assigned here, so
        // reQuery does not return early.
        reQuery();
        return result;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that reQuery calls arriving after the view is gone return early instead of
        // touching a discarded list.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void reQuery() {
        if (mListView == null) {
            return;
        }
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();

        Bundle query = new Bundle();
        query.putString(InstrumentReportDBAccessor.ROW_SELECTION, "keytype = ?");
        query.putStringArray(InstrumentReportDBAccessor.SELECTION_ARGS, new String[] {getKeyType()});
        query.putString(InstrumentReportDBAccessor.ORDER_BY, ORDER_BY);
        // A null cursor leaves groups and children empty, so an empty adapter is still set and the
        // list shows nothing.
        Cursor cursor = InstrumentReportDBAccessor.getInstance().queryData(query);
        if (cursor != null) {
            try {
                readGroups(cursor, groups, children);
            } finally {
                // Closed in finally so a throw from readGroups or from a subclass's getValueText
                // does not leave the cursor open.
                cursor.close();
            }
        }

        // A fresh adapter every time; group rows bind the name to tagHeader, children bind name
        // and value to tagHeader and tagValue.
        mListView.setAdapter(new SimpleExpandableListAdapter(getActivity(),
                groups, R.layout.instrument_report_group_item,
                new String[] {KEY_NAME}, new int[] {R.id.tagHeader},
                children, R.layout.instrument_report_child_item,
                new String[] {KEY_NAME, KEY_VALUE}, new int[] {R.id.tagHeader, R.id.tagValue}));
    }

    private void readGroups(Cursor cursor, List<Map<String, String>> groups,
            List<List<Map<String, String>>> children) {
        DebugReportDisplayStrings displayStrings = DebugReportDisplayStrings.getInstance();
        int tagColumn = cursor.getColumnIndexOrThrow("keytag");
        int levelColumn = cursor.getColumnIndexOrThrow("taglevel");
        int valueColumn = cursor.getColumnIndexOrThrow("keyvalue");

        // Rows are grouped by display name, not by raw tag; the LinkedHashMap keeps groups in the
        // order their first row arrives, which follows ORDER_BY.
        Map<String, List<Map<String, String>>> samples =
                new LinkedHashMap<String, List<Map<String, String>>>();
        Map<String, Double> sums = new HashMap<String, Double>();
        Map<String, Integer> levels = new HashMap<String, Integer>();
        while (cursor.moveToNext()) {
            String tag = cursor.getString(tagColumn);
            // Called with false for the group key and with true for each child's label; rows whose
            // group names match share one group even when their tags differ.
            String name = displayStrings.getDisplayString(tag, cursor, false);
            List<Map<String, String>> list = samples.get(name);
            if (list == null) {
                list = new ArrayList<Map<String, String>>();
                samples.put(name, list);
                sums.put(name, 0.0);
                // The level of a group's first row sets the indent for the whole group.
                levels.put(name, cursor.getInt(levelColumn));
            }
            Map<String, String> child = new HashMap<String, String>();
            child.put(KEY_NAME, displayStrings.getDisplayString(tag, cursor, true));
            child.put(KEY_VALUE, getValueText(cursor));
            list.add(child);
            // The sum reads the value column as a double, apart from getValueText, so on the
            // current page the average covers keyvalue only, not the duration.
            sums.put(name, sums.get(name) + cursor.getDouble(valueColumn));
        }

        for (Map.Entry<String, List<Map<String, String>>> entry : samples.entrySet()) {
            String name = entry.getKey();
            // count is at least 1, since a list is created only when its first row is added, so
            // the mean never divides by zero.
            int count = entry.getValue().size();
            StringBuilder indent = new StringBuilder();
            // Two spaces per taglevel, so a level 1 group is indented by two spaces.
            for (int i = 0; i < levels.get(name); i++) {
                indent.append("  ");
            }
            Map<String, String> group = new HashMap<String, String>();
            // Example: samples 100, 110 and 121 at level 0 give "Name: 110 (3)", as %.0f rounds
            // the mean 110.33; Locale.US keeps the digits ASCII.
            group.put(KEY_NAME, String.format(Locale.US, "%s%s: %.0f (%d)", indent, name,
                    sums.get(name) / count, count));
            groups.add(group);
            children.add(entry.getValue());
        }
    }
}
