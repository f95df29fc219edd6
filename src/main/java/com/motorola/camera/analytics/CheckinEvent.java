/*
 * Builds one check-in record as a single semicolon-separated text and inserts it as one row of the
 * check-in content provider. The text starts with the event ID, version and time, then holds each
 * key=value in the order setValue is called. Setters only append, so setting a key twice leaves
 * both pairs, and every setter must run before publish for its pair to be included.
 */
package com.motorola.camera.analytics;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.camera.Util;

/**
 * A check-in record: a tag, an event name, its version and time, then key=value pairs in the
 * order they were set. It is published as one row of the device's check-in provider.
 */
public class CheckinEvent {
    private static final String TAG = CheckinEvent.class.getSimpleName();

    static final Uri CHECKIN_URI = Uri.parse("content://android.server.checkin/events");
    static final String COLUMN_TAG = "tag";
    static final String COLUMN_VALUE = "value";
    static final String COLUMN_DATE = "date";

    private static final char SEPARATOR = ';';

    private final String mTag;
    private final long mTime;
    private final StringBuilder mValue = new StringBuilder();

    public CheckinEvent(String tag, String event, String version, long time) {
        mTag = tag;
        mTime = time;
        // For event "open", version "1" and time 5 the text starts as ID=open;ver=1;time=5; each
        // later pair brings its own leading separator.
        mValue.append("ID=").append(event).append(SEPARATOR)
                .append("ver=").append(version).append(SEPARATOR)
                .append("time=").append(time);
    }

    public void setValue(String key, String value) {
        append(key, value);
    }

    public void setValue(String key, boolean value) {
        append(key, value);
    }

    public void setValue(String key, int value) {
        append(key, value);
    }

    public void setValue(String key, double value) {
        append(key, value);
    }

    public void setValue(String key, long value) {
        append(key, value);
    }

    private void append(String key, Object value) {
        // Keys and values are appended as they are, so a ';' or '=' inside one ends up in the
        // record text unchanged.
        mValue.append(SEPARATOR).append(key).append('=').append(value);
    }

    /**
     * Inserts the record into the check-in provider.
     * @throws UnsupportedException when the device has no check-in provider, or it refuses it
     */
    public void publish(ContentResolver resolver) throws UnsupportedException {
        ContentProviderClient client = resolver.acquireContentProviderClient(CHECKIN_URI);
        if (client == null) {
            throw new UnsupportedException("No check-in provider");
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TAG, mTag);
            values.put(COLUMN_VALUE, mValue.toString());
            values.put(COLUMN_DATE, mTime);
            // A null Uri from insert means the provider didn't store the row, and it is reported
            // the same way as a missing provider.
            if (client.insert(CHECKIN_URI, values) == null) {
                throw new UnsupportedException("Check-in refused");
            }
            if (Util.DEBUG) Log.d(TAG, "published " + mTag + ": " + mValue);
        } catch (RemoteException e) {
            throw new UnsupportedException(e.getMessage());
        } finally {
            // Runs in finally, so the client is released on success, on refusal and on remote
            // failure alike.
            client.release();
        }
    }
}
