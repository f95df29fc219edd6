/*
 * Finds the most recent capture in the camera's storage and returns it as CameraData. It queries
 * the media store twice, once for images and once for videos, each limited to the newest row, and
 * keeps whichever was taken later. Both queries share one bucket-id selection that covers the
 * internal bucket and, when external storage is mounted, the SD-card bucket as well. Cancellation
 * is checked before each query and before the comparison; if cancelled, the task returns null
 * early.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraData;
import com.motorola.camera.Util;
import com.motorola.camera.saving.Storage;

/**
 * This AsyncTask will query the MediaStore for the last captured image or video
 */
public class QueryLastCaptureTask extends AsyncTask<Void, Void, CameraData> {
    private static final String TAG = QueryLastCaptureTask.class.getSimpleName();
    /**
     * The same three columns are read by both the image query and the video query.
     */
    private final static String[] PROJECTION = {
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Images.ImageColumns.DATA,
    };
    /**
     * Default filter with a single placeholder, matched against Storage.BUCKET_ID.
     */
    private final static String SELECTION = MediaStore.Video.VideoColumns.BUCKET_ID + " = ? ";
    private final static String OR = " OR ";
    private final static String[] SELECTION_ARGS = {
        Storage.BUCKET_ID,
    };

    private final Context mContext;

    public QueryLastCaptureTask(Context context) {
        mContext = context;
    }

    @Override
    protected CameraData doInBackground(Void... params) {
        if (Util.DEBUG) Log.d(TAG, "doInBackground");
        ContentResolver contentResolver = mContext.getContentResolver();

        String selection = SELECTION;
        String[] selectionArgs = SELECTION_ARGS;
        // With external storage mounted, the filter becomes two ORed bucket-id tests. The args
        // array grows to two values, in the same order as the placeholders.
        if (Storage.isExternalMounted()) {
            selection = MediaStore.Video.VideoColumns.BUCKET_ID + " = ? "
                + OR + "bucket_id = ? ";
            selectionArgs = new String[]{Storage.BUCKET_ID, Storage.getSDCardBucketId()};
            if (Util.VERBOSE) Log.v(TAG, "storage:" + Storage.getSDCardBucketId());
        }

        CameraData imageCData = null;
        if (isCancelled()) return null;
        Cursor imageCursor = null;
        try {
            // LIMIT 1 is appended to the sort order so the provider returns only the newest row.
            // When two rows share a date taken, the one with the higher id comes first.
            String imageSortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, "
                + MediaStore.Images.ImageColumns._ID + " DESC" + " LIMIT 1";
            imageCursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, selection, selectionArgs, imageSortOrder);
            // On a fresh cursor, moveToNext lands on the first row. An empty result leaves the
            // image capture null.
            if (imageCursor != null && imageCursor.moveToNext()) {
                int idIdx = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                int dateTakenIdx =
                        imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int dataIdx =
                        imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageCursor.getInt(idIdx));
                // data type 0 is a photo
                imageCData = new CameraData(uri, imageCursor.getString(dataIdx),
                    imageCursor.getLong(dateTakenIdx), 0);
            }
        } finally {
            // The cursor is closed even when a column lookup throws.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }

        CameraData videoCData = null;
        if (isCancelled()) return null;
        Cursor videoCursor = null;
        try {
            String videoSortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC, "
                + MediaStore.Video.VideoColumns._ID + " DESC" + " LIMIT 1";
            videoCursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, selection, selectionArgs, videoSortOrder);
            // Same first-row read as for images; an empty result leaves the video capture null.
            if (videoCursor != null && videoCursor.moveToNext()) {
                int idIdx = videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
                int dateTakenIdx =
                        videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN);
                int dataIdx =
                        videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);

                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoCursor.getInt(idIdx));
                // data type 1 is a video
                videoCData = new CameraData(uri, videoCursor.getString(dataIdx),
                    videoCursor.getLong(dateTakenIdx), 1);
            }
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }

        // After a last cancellation check, the newer date taken wins and ties go to the video. For
        // example, an image and a video both at 1000 return the video, while an image at 1001
        // returns the image. When only one capture is present it is returned; when neither is, the
        // result is null.
        if (isCancelled()) return null;
        //return the more recent one
        if ((imageCData != null && videoCData != null
                && imageCData.getDateTaken() > videoCData.getDateTaken())
            || (imageCData != null && videoCData == null)) {
            return imageCData;
        } else if ((imageCData != null && imageCData.getDateTaken() <= videoCData.getDateTaken())
            || (imageCData == null && videoCData != null)) {
            return videoCData;
        }
        return null;
    }
}
