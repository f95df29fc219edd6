/*
 * Defines the SQLite schema and open/upgrade behaviour for one local database whose single
 * "events" table stores KPI timings, current-drain, video-analysis and calibration records side by
 * side. The public name constants are the shared vocabulary that writers such as MeasureKpi use to
 * build ContentValues rows. The framework calls onCreate, onUpgrade, onDowngrade and onOpen when
 * the database is first requested. Any version change in either direction drops the table and
 * builds it again empty.
 */
package com.motorola.camera.instrumentreport;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.camera.Util;

/*
 * Database helper class for KPI & Current Drain data
 */
public class InstrumentReportDBHelper extends SQLiteOpenHelper {
    private static final String TAG = InstrumentReportDBHelper.class
            .getSimpleName();

    /**
     * The helper opens this file, or creates it under the app's database directory, only when a
     * database is first requested from it.
     */
    public static final String DATABASE_NAME = "KPIAndCurrentDrain.db";
    /**
     * On the next open, any change to this number makes the framework call onUpgrade or
     * onDowngrade. Both drop the events table, so changing it discards every stored row.
     */
    public static final int DATABASE_VERSION = 11;
    /**
     * Every record type shares this one table, and the keytype column tells them apart.
     */
    public static final String TABLE_EVENTS = "events";

    /*
     * data types supported in database
     */
    public static final String KEY_TYPE_KPI = "KPI";
    /**
     * These are values for the keytype column; MeasureKpi always writes KEY_TYPE_KPI.
     */
    public static final String KEY_TYPE_CURRENT_DRAIN = "Current Drain";
    public static final String KEY_TYPE_VIDEO_ANALYSIS = "VideoAnalysis";
    public static final String KEY_TYPE_CALIBRATION_BACK_CAM = "CalibrationBackCam";
    public static final String KEY_TYPE_CALIBRATION_FRONT_CAM = "CalibrationFrontCam";

    /*
     * columns supported in database
     */
    public static final String COLUMN_NAME_REC_NO = "_id";
    /**
     * MeasureKpi stores a KPI enum name here and that KPI's measured time in keyvalue.
     */
    public static final String COLUMN_NAME_KEY_TAG = "keytag";
    public static final String COLUMN_NAME_KEY_VALUE = "keyvalue";
    public static final String COLUMN_NAME_KEY_TYPE = "keytype";
    /**
     * taglevel and parenttag place a row in a tag hierarchy. MeasureKpi fills them from its static
     * maps and leaves them null for KPIs missing from those maps.
     */
    public static final String COLUMN_NAME_TAG_LEVEL = "taglevel";
    public static final String COLUMN_NAME_PARENT_TAG = "parenttag";
    public static final String COLUMN_NAME_HDR = "hdr";
    public static final String COLUMN_NAME_FLASH = "flash";
    public static final String COLUMN_NAME_PANORAMA = "panorama";
    public static final String COLUMN_NAME_FOCUS = "focus";
    public static final String COLUMN_NAME_RESOLUTION = "resolution";
    public static final String COLUMN_NAME_FRONT_CAMERA = "frontcamera";
    public static final String COLUMN_NAME_VIDEO_MODE= "videomode";
    public static final String COLUMN_NAME_COLD_START = "coldstart";
    public static final String COLUMN_NAME_SHUTTER_TONE = "shutterttone";
    public static final String COLUMN_NAME_GEOTAG = "geotag";
    public static final String COLUMN_NAME_CAMERA = "camera";
    public static final String COLUMN_NAME_CALIBRATION_VALUE = "calbrtnvalue";
    public static final String COLUMN_NAME_TIME_STAMP = "timestamp";
    public static final String COLUMN_NAME_LAUNCH_TYPE = "launchtype";
    public static final String COLUMN_NAME_USECASE_DURATION = "usecaseduration";
    public static final String COLUMN_NAME_CALIBRATION_KEY_TYPE = "calibrationkeytype";
    public static final String COLUMN_NAME_BATTERY_TEMPERATURE = "batterytemp";
    public static final String COLUMN_NAME_BATTERY_LEVEL = "batterylevel";
    public static final String COLUMN_NAME_MEDIA_SERVER_USAGE = "mediaserver";
    public static final String COLUMN_NAME_QCDAEMON_USAGE = "qcdaemon";
    public static final String COLUMN_NAME_MOT_CAMERA_USAGE = "motcam";
    public static final String COLUMN_NAME_CURRENT_DRAIN = "currentdrain";

    /*
     * SQL query to create table in database
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_EVENTS + " ( " +
                    COLUMN_NAME_REC_NO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_NAME_KEY_TAG + " TEXT NOT NULL, " +
                    COLUMN_NAME_KEY_VALUE + " DOUBLE, " +
                    COLUMN_NAME_KEY_TYPE + " TEXT NOT NULL, " +
                    COLUMN_NAME_TAG_LEVEL + " INTEGER, " +
                    COLUMN_NAME_PARENT_TAG + " TEXT, " +
                    COLUMN_NAME_USECASE_DURATION + " LONG, " +
                    COLUMN_NAME_HDR + " TEXT, " +
                    COLUMN_NAME_FLASH + " TEXT, " +
                    COLUMN_NAME_PANORAMA + " BOOLEAN, " +
                    COLUMN_NAME_FOCUS + " TEXT, " +
                    COLUMN_NAME_GEOTAG + " BOOLEAN, " +
                    COLUMN_NAME_SHUTTER_TONE + " BOOLEAN, " +
                    COLUMN_NAME_VIDEO_MODE + " TEXT, " +
                    COLUMN_NAME_CAMERA + " TEXT, " +
                    COLUMN_NAME_RESOLUTION + " TEXT, " +
                    COLUMN_NAME_FRONT_CAMERA + " BOOLEAN, " +
                    COLUMN_NAME_COLD_START + " BOOLEAN, " +
                    COLUMN_NAME_LAUNCH_TYPE + " TEXT, " +
                    COLUMN_NAME_TIME_STAMP + " long," +
                    COLUMN_NAME_CALIBRATION_VALUE + " TEXT," +
                    COLUMN_NAME_CALIBRATION_KEY_TYPE + " BOOLEAN, " +
                    COLUMN_NAME_BATTERY_TEMPERATURE + " TEXT, " +
                    COLUMN_NAME_BATTERY_LEVEL + " TEXT, " +
                    COLUMN_NAME_MEDIA_SERVER_USAGE + " TEXT, " +
                    COLUMN_NAME_QCDAEMON_USAGE + " TEXT, " +
                    COLUMN_NAME_MOT_CAMERA_USAGE + " TEXT, " +
                    COLUMN_NAME_CURRENT_DRAIN + " TEXT " +
                    ");";

    /**
     * IF EXISTS lets the drop succeed even when no table exists, for example after onCreate's
     * statement failed.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS "+ TABLE_EVENTS;

    public InstrumentReportDBHelper(Context context) {
        // A null cursor factory gives the default cursors, and the database is not opened here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        if(Util.DEBUG)
            Log.d(TAG,"constructor");

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(Util.DEBUG)
            Log.d(TAG,"onCreate");

        // A failing CREATE is logged and not rethrown, so the caller that triggered the open sees
        // no exception.
        try {
            db.execSQL(SQL_CREATE_ENTRIES);
            if(Util.DEBUG)
                Log.d(TAG,"DB created "+db.getPath());
        } catch (SQLException e) {
            Log.e(TAG, "Error "+e+" creating sql database using query "+SQL_CREATE_ENTRIES);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(Util.DEBUG)
            Log.d(TAG,"onUpgrade");

        // There is no migration: old rows are dropped. The drop has to come first because CREATE
        // TABLE without IF NOT EXISTS fails when the table is already there.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(Util.DEBUG)
            Log.d(TAG,"onDowngrade");

        // The base SQLiteOpenHelper.onDowngrade throws, so this override sends a lower version
        // through the same drop-and-recreate path.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if(Util.DEBUG)
            Log.d(TAG,"onOpen");

        // This runs on every open, after any create or upgrade has finished.
        super.onOpen(db);
    }
}
