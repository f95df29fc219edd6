/*
 * Wraps a Bundle describing one saved image or video: every constructor stores the type, file name
 * and URI and takes the media row id from the URI, then adds either extra keys, a date taken or an
 * error case. Getters read the same keys back and give 0 or null for keys never stored.
 */
package com.motorola.camera;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class CameraData {

    public static final int INSERT_MEDIA_STORE = 1;

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    public static final int WRITE_JPEG = 0;

    public final static String ID = "ID";
    public final static String URI = "URI";
    public final static String DATE_TAKEN = "DATE_TAKEN";
    public final static String ORIENTATION = "ORIENTATION";
    public final static String DATA_TYPE = "DATE_TYPE";
    public final static String FILE_NAME = "FILE_NAME";
    public final static String THUMB_DATA = "THUMB_DATA";
    public final static String SEQ_ID = "SEQ_ID";
    public final static String BEST_SHOT = "BEST_SHOT";
    public final static String RAW = "RAW";
    public final static String ERROR_CASE = "ERROR_CASE";

    private Bundle mBundle = null;

    public CameraData(Uri uri, String fileName, int type) {
        mBundle = new Bundle();
        mBundle.putInt(DATA_TYPE, type);
        mBundle.putString(FILE_NAME, fileName);
        if (uri != null) {
            // parseId reads the number after the last slash, e.g. a URI ending in /media/42 gives
            // 42; a null URI leaves ID unset so getId returns 0.
            mBundle.putLong(ID, ContentUris.parseId(uri));
        }
        mBundle.putParcelable(URI, uri);
    }

    public CameraData(Uri uri, String fileName, int type, Bundle extra) {
        this(uri, fileName, type);
        // Extras are copied after the base keys, so an extra with the same key, such as FILE_NAME,
        // overwrites the constructor's value.
        mBundle.putAll(extra);
    }

    public CameraData(Uri uri, String fileName, long mDateTaken, int type) {
        this(uri, fileName, type);
        mBundle.putLong(DATE_TAKEN, mDateTaken);
    }

    public CameraData(Uri uri, String fileName, int type, int errorCase) {
        this(uri, fileName, type);
        mBundle.putInt(ERROR_CASE, errorCase);
    }

    public int getDataType() {
        return mBundle.getInt(DATA_TYPE);
    }

    public int getErrorCase() {
        return mBundle.getInt(ERROR_CASE);
    }

    public long getId() {
        return mBundle.getLong(ID);
    }

    public String getFileName() {
        return mBundle.getString(FILE_NAME);
    }

    public long getDateTaken() {
        return mBundle.getLong(DATE_TAKEN);
    }

    /**
     * ORIENTATION is only set through an extra bundle or the returned Bundle; otherwise this is 0.
     */
    public int getOrientation() {
        return mBundle.getInt(ORIENTATION);
    }

    public Uri getUri() {
        return mBundle.getParcelable(URI);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Reads the "file_path" key, which no constructor sets itself, and counts a path containing
     * BURST as a burst capture unless BEST_SHOT is true, e.g. IMG_BURST01.jpg without BEST_SHOT
     * gives true.
     */
    public boolean isBurstCapture() {
        if (mBundle == null) {
            return false;
        }

        String fileName = mBundle.getString("file_path");
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        boolean bestShot = mBundle.getBoolean(BEST_SHOT);
        return fileName.contains("BURST") && !bestShot;
    }

    public String toString(){
        return "CameraData(" + mBundle + ")";
    }
}
