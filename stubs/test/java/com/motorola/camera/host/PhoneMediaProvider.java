/*
 * Host stand-in: the phone's media provider as an app that targets API 28 (legacy storage) sees it. Robolectric's
 * FakeMediaProvider models scoped storage and refuses the file path (_data) that such apps insert; this one keeps
 * the rows of each media table (images, video, files) in an in-memory SQLite database, with whatever columns
 * the app inserts, computes each row's bucket (its folder) from the file path as the platform does, and answers
 * queries, updates and deletes on them.
 */
package com.motorola.camera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.List;

public class PhoneMediaProvider extends ContentProvider {
    private static final String BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
    private static final String BUCKET_DISPLAY_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video", "files"}) {
            mDb.execSQL("CREATE TABLE " + table + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaStore.MediaColumns.DATA + " TEXT, " + BUCKET_ID + " TEXT, " + BUCKET_DISPLAY_NAME + " TEXT, "
                    + MediaStore.MediaColumns.DATE_TAKEN + " INTEGER, " + MediaStore.MediaColumns.MIME_TYPE + " TEXT)");
        }
        return true;
    }

    /** The table of content://media/VOLUME/TABLE[/media][/ID], and the row id when there is one. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() > 1 && ("images".equals(path.get(1)) || "video".equals(path.get(1))) ? path.get(1) : "files";
    }

    private static String selection(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return selection;
        String byId = BaseColumns._ID + "=" + last;
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    /** The bucket of a file is its folder: the hash of the folder's lower-case path, and the folder's name. */
    private static void putBucket(ContentValues values) {
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) return;
        java.io.File folder = new java.io.File(data).getParentFile();
        values.put(BUCKET_ID, String.valueOf(folder.toString().toLowerCase(java.util.Locale.ROOT).hashCode()));
        values.put(BUCKET_DISPLAY_NAME, folder.getName());
    }

    private void addColumns(String table, ContentValues values) {
        java.util.Set<String> columns = new java.util.HashSet<>();
        try (Cursor c = mDb.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) columns.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        values = new ContentValues(values);
        putBucket(values);
        addColumns(table, values);
        long id = mDb.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        values = new ContentValues(values);
        putBucket(values);
        addColumns(table, values);
        return mDb.update(table, values, selection(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
