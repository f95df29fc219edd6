/*
 * Opens an SQLite database, bestshot_provider.db, holding one table that maps a media store id to
 * a special type id. Callers share one helper obtained through get(). The table is created on
 * first open, and any version change drops and recreates it, discarding stored mappings.
 */
package com.motorola.camera.provider.bestshotprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Storage for special types through the provider
 */
public class TypeIDDatabase extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops every stored mapping.
     */
    private static final int DB_VERSION = 3;

    private static final String DB_NAME = "bestshot_provider.db";

    public static final String TABLE_NAME = "special_types_mapper";
    public static final String MEDIA_STORE_ID = "media_store_id";
    public static final String SPECIAL_TYPE_ID = "special_type_id";

    /**
     * Because media_store_id is the primary key, each media id maps to at most one special type.
     */
    private static final String DB_CREATE_SQL = "CREATE TABLE special_types_mapper ("
            + "media_store_id INTEGER PRIMARY KEY, "
            + "special_type_id TEXT NOT NULL)";

    private static final String DB_DROP_SQL = "DROP TABLE IF EXISTS special_types_mapper";

    private static volatile TypeIDDatabase mHelper;

    /**
     * Double-checked locking on the volatile field creates one helper; contexts passed after the
     * first call are ignored.
     */
    public static TypeIDDatabase get(Context context) {
        if (null == mHelper) {
            synchronized (TypeIDDatabase.class) {
                if (null == mHelper) {
                    mHelper = new TypeIDDatabase(context);
                }
            }
        }
        return mHelper;
    }

    TypeIDDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any upgrade recreates the table from scratch
        db.execSQL(DB_DROP_SQL);
        db.execSQL(DB_CREATE_SQL);
    }
}
