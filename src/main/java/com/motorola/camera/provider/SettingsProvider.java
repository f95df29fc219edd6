/*
 * Exposes two boolean camera settings, geo-tagging and quick capture, as one row through the
 * content URI with authority com.motorola.cameraone and path settings. A query filters the
 * requested columns against SETTINGS_COLS, then fills a single-row MatrixCursor by reading each
 * setting from its persist behavior. An update writes whichever known keys are present back
 * through the setting objects. Insert and delete change nothing, and any URI the matcher does not
 * recognise gets a null type, a null cursor or zero rows.
 */
package com.motorola.camera.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.QuickDraw;
import com.motorola.camera.Util;
import com.motorola.camera.settings.LocationEulaSetting;
import com.motorola.camera.settings.LocationSetting;
import com.motorola.camera.settings.QuickDrawSetting;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SettingsProvider extends ContentProvider {
    private static final String TAG = SettingsProvider.class.getSimpleName();
    private static final String SETTINGS_TYPE = "vnd.android.cursor.dir/settings";
    private static final int SETTINGS_IDX = 100;
    /**
     * The allowed column names, also used in this order as the cursor's columns when a query
     * passes a null projection.
     */
    private static final String[] SETTINGS_COLS = {
        "geo_tag",
        "quick_capture"
    };
    /**
     * Only the settings path maps to SETTINGS_IDX; every other URI matches NO_MATCH and falls to
     * the default branches.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("com.motorola.cameraone", "settings", SETTINGS_IDX);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since each query and update builds fresh setting objects.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Settings cannot be removed, so no row is ever deleted.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        if (Util.DEBUG) {
            Log.d(TAG, "getType: " + uri);
        }
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS_IDX:
                return SETTINGS_TYPE;

            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The single settings row is implicit, so nothing can be inserted.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (Util.DEBUG) {
            Log.d(TAG, "query uri:" + uri
                    + " projection:" + Arrays.toString(projection)
                    + " selection:" + selection
                    + " args:" + Arrays.toString(selectionArgs));
        }
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS_IDX:
                // Build out the list of columns to retrieve
                final String[] cols = (projection == null) ? SETTINGS_COLS : verifyColumnNames(projection);

                // A projection with no allowed names returns null rather than an empty cursor, for
                // example {"foo"} filters to an empty array.
                if (cols.length < 1) {
                    return null;
                }

                final MatrixCursor c = new MatrixCursor(cols);
                buildSettingsCursor(c);
                return c;

            default:

        }
        // Reached only when the URI does not match.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (Util.DEBUG) {
            Log.d(TAG, "update uri:" + uri
                    + " selection:" + selection
                    + " args:" + Arrays.toString(selectionArgs)
                    + " values:" + values);
        }

        switch (URI_MATCHER.match(uri)) {
            case SETTINGS_IDX:
                // All settings live in a single row
                int rows = 0;

                // Writing geo_tag counts as one changed row.
                if (values.containsKey("geo_tag")) {
                    Boolean val = values.getAsBoolean("geo_tag");
                    LocationSetting setting = new LocationSetting();
                    setting.getPersistBehavior().performWrite(setting, val);
                    rows = 1;
                    // Turning geo-tagging on also stores the location EULA as accepted; turning it
                    // off leaves the EULA value as it was.
                    if (val) {
                        LocationEulaSetting eulaSetting = new LocationEulaSetting();
                        eulaSetting.getPersistBehavior().performWrite(eulaSetting, true);
                    }
                }
                // quick_capture is ignored when QuickDraw reports the Android gesture as
                // available, so an update carrying only that key then returns 0.
                if ((values.containsKey("quick_capture")
                     && !QuickDraw.isAndroidGestureAvailable(CameraApp.getInstance().getApplicationContext()))) {
                    Boolean val = values.getAsBoolean("quick_capture");
                    QuickDrawSetting setting = new QuickDrawSetting();
                    // Written as the UI writes it, so a switch the system holds reaches the system.
                    setting.setValueFromUI(val);
                    rows = 1;
                }

                // At most 1, even when both keys were written, because all settings share one row.
                return rows;

            default:
                return 0;
        }
    }

    /**
     * Keeps the caller's order and any duplicates, dropping unknown names, so
     * {"quick_capture","foo","geo_tag"} gives {"quick_capture","geo_tag"}.
     */
    private String[] verifyColumnNames(String[] projection) {
        // Create a list for the valid column names
        ArrayList<String> list = new ArrayList<String>();

        // Iterate through the projection list and verify each item.
        Iterator<String> iter = Arrays.asList(projection).iterator();

        // If a column is not allowed, ignore it.
        List<String> colList = Arrays.asList(SETTINGS_COLS);
        while (iter.hasNext()) {
            String col = iter.next();
            if (colList.contains(col)) {
                list.add(col);
            }
        }

        // return the list of allowed columns
        return list.toArray(new String[list.size()]);
    }

    /**
     * Adds exactly one row, reading each column's current persisted value into a new setting
     * object and adding it under that column's name.
     */
    private void buildSettingsCursor(MatrixCursor c) {

        List<String> cols = Arrays.asList(c.getColumnNames());

        MatrixCursor.RowBuilder rb = c.newRow();
        Iterator<String> iter = cols.iterator();
        while (iter.hasNext()) {
            String col = iter.next();
            if ("geo_tag".equals(col)) {
                LocationSetting geoTag = new LocationSetting();
                ((PersistBooleanBehavior)geoTag.getPersistBehavior()).performRead(geoTag);
                Boolean vals = geoTag.getValue();
                rb.add(col, vals);
            } else if ("quick_capture".equals(col)) {
                QuickDrawSetting qc = new QuickDrawSetting();
                qc.getPersistBehavior().performRead(qc);
                Boolean vals = qc.getValue();
                rb.add(col, vals);
            }
        }

    }
}
