/*
 * Records every row inserted at the check-in authority in the static ROWS list, so tests can read
 * what the app checked in. values filters the recorded rows by event id; query, update, delete and
 * getType do nothing.
 */
package com.motorola.camera.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: the device's check-in service (authority android.server.checkin), keeping the rows it is given.
 * Register it with Robolectric.setupContentProvider(CheckinRecorder.class, AUTHORITY).
 */
public class CheckinRecorder extends ContentProvider {
    public static final String AUTHORITY = "android.server.checkin";
    /**
     * ROWS is static and shared by every instance and every test, and onCreate clears it, so each
     * registration starts empty. Inserts may come from the app's worker threads, so reads and
     * writes both lock ROWS.
     */
    public static final List<ContentValues> ROWS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        ROWS.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (ROWS) {
            ROWS.add(values);
            // The returned Uri ends in the new row count, for example 1 for the first row.
            return Uri.withAppendedPath(uri, String.valueOf(ROWS.size()));
        }
    }

    /** The check-in values of the rows whose value starts with the given event id. */
    public static List<String> values(String event) {
        List<String> result = new ArrayList<>();
        synchronized (ROWS) {
            for (ContentValues row : ROWS) {
                String value = row.getAsString("value");
                // The trailing ";" stops an id from matching a longer id that starts with it. For
                // example, "CAMERA_READY" does not match a value beginning "ID=CAMERA_READY_X;".
                if (value.startsWith("ID=" + event + ";")) result.add(value);
            }
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
