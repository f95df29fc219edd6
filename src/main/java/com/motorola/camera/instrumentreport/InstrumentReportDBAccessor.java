package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of InstrumentReportDBAccessor is singleton, only need
 * to call getInstance to create one.
 */
public class InstrumentReportDBAccessor {
    public static final String COLUMNS = "COLUMNS";
    public static final String GROUP_BY = "GROUP_BY";
    public static final String HAVING = "HAVING";
    private static final String INSERTQUERY_ORDERBY = "timestamp ASC";
    public static final String ORDER_BY = "ORDER_BY";
    public static final String RAW_SQL = "RAW_SQL";
    public static final String ROW_SELECTION = "ROW_SELECTION";
    public static final String SELECTION_ARGS = "SELECTION_ARGS";
    private static final String TAG = "InstrumentReportDBAccessor";
    public static final String WHERE_ARGS = "WHERE_ARGS";
    public static final String WHERE_CLAUSE = "WHERE_CLAUSE";
    private static InstrumentReportDBAccessor sInstrumentReportDBAccessor;
    SQLiteDatabase mDB;
    private InstrumentReportDBHelper mInstrumentReportDBHelper;
    /**
     * Written by the unsynchronized start(), so volatile makes the flag visible to the
     * synchronized methods.
     */
    private volatile boolean mStopped;
    private static final String[] INSERTQUERY_COLUMNS = new String[] {"_id", "timestamp"};

    /**
     * Synchronized so concurrent first calls create exactly one instance and one helper.
     */
    public static synchronized InstrumentReportDBAccessor getInstance() {
        if (sInstrumentReportDBAccessor == null) {
            sInstrumentReportDBAccessor = new InstrumentReportDBAccessor();
        }
        return sInstrumentReportDBAccessor;
    }

    private InstrumentReportDBAccessor() {
        CameraApp context = CameraApp.getInstance();
        mInstrumentReportDBHelper = new InstrumentReportDBHelper(context);
    }

    /**
     * Establishes starting criteria for DB to enable other accesses, if any closing has occurred.
     */
    public void start() {
        // Does not reopen the connection. The next access reopens it lazily.
        mStopped = false;
    }

    /**
     * Stops DB and closes connection to preserve system resources as appropriate.
     */
    public synchronized void stop() {
        // Set before closing so that later insert, delete and query calls return early instead of
        // reopening the connection.
        mStopped = true;
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            if (Util.DEBUG) {
                Log.d(TAG, "DB is closed");
            }
        }
        mInstrumentReportDBHelper.close();
    }

    public synchronized boolean isOpen() {
        return mDB != null && mDB.isOpen();
    }

    /**
     * Inserts data from content values into underlying DB. Once a key tag has 10 or more rows,
     * its oldest row is overwritten instead.
     * @param insertValues represents ContentValues to be added
     * @return the value of result
     */
    public synchronized long insertData(ContentValues insertValues) {
        long result = -1;
        if (mStopped) {
            return result;
        }
        // The connection is opened lazily and reopened here after a stop() followed by start().
        if (mDB == null || !mDB.isOpen()) {
            try {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return result;
            }
        }
        // Written into the caller's ContentValues. It drives the oldest-first ordering used below.
        insertValues.put("timestamp", Long.valueOf(System.currentTimeMillis()));
        String sqlWhereQuery = "keytag = ?";
        // String.valueOf turns a missing keytag into the literal "null", so such rows are grouped
        // under that value.
        String[] sqlWhereArgs = new String[] {String.valueOf(insertValues.getAsString("keytag"))};
        Cursor checkCursor = null;
        try {
            checkCursor = mDB.query("events", INSERTQUERY_COLUMNS, sqlWhereQuery, sqlWhereArgs, null, null,
                    INSERTQUERY_ORDERBY);
            // Once a keytag has 10 or more rows, the first row by ascending timestamp (the oldest)
            // is overwritten instead of adding a row. For example, with 10 rows, the 11th insert
            // replaces the earliest one and the count stays at 10. In this branch, result is the
            // number of rows updated, not a row id.
            if (checkCursor != null && checkCursor.getCount() >= 10) {
                checkCursor.moveToFirst();
                int id = checkCursor.getInt(checkCursor.getColumnIndex("_id"));
                String[] updateWhereArgs = new String[] {String.valueOf(id)};
                result = mDB.update("events", insertValues,
                        "_id=?", updateWhereArgs);
            } else {
                result = mDB.insertOrThrow("events", null, insertValues);
            }
            if (checkCursor != null) {
                checkCursor.close();
                checkCursor = null;
            }
            return result;
        } catch (SQLException e2) {
            Log.e(TAG, "Error inserting data:" + e2);
            if (checkCursor != null) {
                checkCursor.close();
                checkCursor = null;
            }
            // A SQL error returns 0, which differs from the -1 returned when stopped or when no
            // connection could be opened.
            return 0;
        } finally {
            // Closes the cursor on any exit, including exceptions not caught above.
            if (checkCursor != null) {
                checkCursor.close();
                checkCursor = null;
            }
        }
    }

    /**
     * Inserts multiple data values from content values arraylist into underlying DB.
     * @param insertValuesArrayList represents ContentValues to be added in bulk
     * @return the value of result
     */
    public synchronized long bulkInsert(ArrayList<ContentValues> insertValuesArrayList) {
        long result = -1;
        if (mDB == null || !mDB.isOpen()) {
            try {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return result;
            }
        }
        try {
            // All rows are inserted in one transaction, so either all are committed or none are.
            // result ends as the row id of the last insert; an empty list returns 0.
            mDB.beginTransaction();
            result = 0;
            Iterator<ContentValues> it = insertValuesArrayList.iterator();
            while (it.hasNext()) {
                result = mDB.insertOrThrow("events", null, it.next());
            }
            mDB.setTransactionSuccessful();
            return result;
        } catch (SQLiteException e2) {
            Log.e(TAG, "Exception getting DB connection:" + e2);
            return -1;
        } finally {
            // Without setTransactionSuccessful, ending the transaction rolls back every insert
            // made in it.
            mDB.endTransaction();
        }
    }

    /**
     * Deletes data from underlying DB based upon arguments contained within bundle.
     * @param data represents bundled arguments specifying subsets to be deleted
     * @return the value of result
     */
    public synchronized int deleteData(Bundle data) {
        int result = 0;
        if (mStopped) {
            return result;
        }
        if (mDB == null || !mDB.isOpen()) {
            try {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return result;
            }
        }
        // Returns the number of rows deleted. A null WHERE_CLAUSE deletes every row in events.
        return mDB.delete("events", data.getString("WHERE_CLAUSE"),
                data.getStringArray("WHERE_ARGS"));
    }

    /**
     * Queries information from underlying DB to return cursor to requested data.
     * @param queryData represents bundled arguments specific parameters associated with query
     * @return the value of result
     */
    public synchronized Cursor queryData(Bundle queryData) {
        Cursor result = null;
        if (mStopped) {
            return result;
        }
        if (mDB == null || !mDB.isOpen()) {
            try {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return result;
            }
        }
        // The caller owns the returned cursor and must close it. Absent bundle keys pass null: all
        // columns, no filter, no grouping, default order.
        return mDB.query(
                "events", queryData.getStringArray("COLUMNS"), queryData.getString("ROW_SELECTION"),
                queryData.getStringArray("SELECTION_ARGS"), queryData.getString("GROUP_BY"),
                queryData.getString("HAVING"), queryData.getString("ORDER_BY"));
    }

    /**
     * Queries information from underlying DB to return cursor to requested data. This is similar
     * to general queryData, but with the use of different arguments.
     * @param queryRawData represents bundled arguments specific parameters associated with query
     * @return a cursor to the requested data, or null
     */
    public synchronized Cursor rawQueryData(Bundle queryRawData) {
        Cursor rawQueryData = null;
        if (mStopped) {
            return rawQueryData;
        }
        if (mDB == null || !mDB.isOpen()) {
            try {
                mDB = mInstrumentReportDBHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception getting DB connection:" + e);
                return rawQueryData;
            }
        }
        // RAW_SQL runs exactly as given. SELECTION_ARGS bind to its ? placeholders in order.
        return mDB.rawQuery(queryRawData.getString("RAW_SQL"), queryRawData.getStringArray("SELECTION_ARGS"));
    }
}
