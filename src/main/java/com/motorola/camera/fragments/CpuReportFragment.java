/*
 * Builds a list of CPU core rows from sysfs for a developer page. refresh() counts the cpuN
 * directories, reads each core's online flag and current frequency through readLine, and replaces
 * the list's adapter. It runs once when the view is created and again on every press of the
 * refresh button.
 */
package com.motorola.camera.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.motorola.camera.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Developer menu page listing each CPU core with its current frequency (kHz) and whether it is
 * online, read from sysfs when the page is built and on refresh.
 */
public class CpuReportFragment extends Fragment {

    private static final String CPU_DIR = "/sys/devices/system/cpu";
    /**
     * matches() needs the whole name, so cpu0 and cpu12 count while cpufreq and cpuidle do not.
     */
    private static final Pattern CPU_NAME = Pattern.compile("cpu[0-9]+");
    private static final String KEY_NAME = "name";
    private static final String KEY_FREQUENCY = "frequency";
    private static final String KEY_STATUS = "status";

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.cpu_report_container, container, false);
        mListView = result.findViewById(R.id.cpuReport);
        // Added as a non-selectable header with no data, so it is not one of the adapter's rows.
        mListView.addHeaderView(
                inflater.inflate(R.layout.cpu_report_header, mListView, false), null, false);
        result.findViewById(R.id.cpu_report_refresh_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh();
                    }
                });
        refresh();
        return result;
    }

    private void refresh() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // listFiles returns null when the directory cannot be listed, which leaves count at 0 and
        // the list empty.
        File[] files = new File(CPU_DIR).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (CPU_NAME.matcher(file.getName()).matches()) {
                    count++;
                }
            }
        }
        // Cores are addressed by number, not taken from the listing: with 8 matches, cpu0 through
        // cpu7 are read.
        for (int i = 0; i < count; i++) {
            String cpu = CPU_DIR + "/cpu" + i;
            // cpu0 usually has no online switch and is always online.
            String online = readLine(cpu + "/online");
            // A missing or unreadable online file counts as online; "1" means online, and any
            // other text, such as "0", means offline.
            boolean isOnline = online == null || "1".equals(online);
            String frequency = readLine(cpu + "/cpufreq/scaling_cur_freq");

            Map<String, String> row = new HashMap<String, String>();
            row.put(KEY_NAME, getString(R.string.cpu) + i);
            // An unreadable frequency is shown as "0".
            row.put(KEY_FREQUENCY, frequency != null ? frequency : "0");
            row.put(KEY_STATUS, getString(isOnline ? R.string.online : R.string.offline));
            rows.add(row);
        }
        // A new adapter replaces the old rows on each refresh; the key array and the view id array
        // pair up by position.
        mListView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.cpu_report_child_item,
                new String[] {KEY_NAME, KEY_FREQUENCY, KEY_STATUS},
                new int[] {R.id.tagName, R.id.tagFrequency, R.id.tagStatus}));
    }

    /**
     * First line of a sysfs file, trimmed, or null when it cannot be read.
     */
    private static String readLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            // trim drops stray whitespace, and an empty file gives null, like an unreadable one.
            return line != null ? line.trim() : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    // close runs in finally, so the reader is released on both the normal and the
                    // exception path.
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
