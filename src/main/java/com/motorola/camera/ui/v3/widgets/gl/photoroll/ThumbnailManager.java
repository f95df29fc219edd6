/*
 * Loads thumbnail bitmaps for captured photos and videos through one shared instance. It runs one
 * background task per content URI and hands the result to every thumbnail widget waiting on that
 * URI. A request for a URI that already has a task joins that task instead of starting another.
 * Cancelling removes a widget and cancels the task once no widget is left. The task map is touched
 * only inside synchronized methods. Each task tries a photo's EXIF thumbnail first, then the media
 * store's mini thumbnail.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * a helper class for loading thumbnails
 */

public class ThumbnailManager {
    private static final String TAG = ThumbnailManager.class.getSimpleName();
    /**
     * Keyed by content URI, with at most one task per URI. An entry leaves the map when its bitmap
     * is delivered or the task is cancelled.
     */
    private Map<Uri, LoadBitmapTask> mLoadBitmapTaskMap = new HashMap<Uri, LoadBitmapTask>();
    /**
     * Constant switch: when true, photos try the EXIF thumbnail before the media-store lookup.
     */
    private static final boolean USE_EXIF_INTERFACE = true;

    private static final ThumbnailManager sInstance = new ThumbnailManager();

    private ThumbnailManager() {}

    public static ThumbnailManager getInstance() {
        return sInstance;
    }

    /**
     * Loads the specified camera data's thumbnail.
     */
    public synchronized void loadThumbnail(iThumbnail thumbnail) {
        Uri uri = thumbnail.getCameraData().getUri();
        if (Util.DEBUG) Log.d(TAG, "loadThumbnail: " + uri);

        // Create new load BitmapTask or add to the existing one.
        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        // Widgets showing the same URI share one task, so the bitmap is decoded once and applied
        // to all of them.
        if (task == null) {
            if (Util.DEBUG) Log.d(TAG, "loadThumbnail: create task for " + uri);
            // The thread pool executor lets tasks for different URIs load in parallel. The map
            // entry is added after the task starts. onBitmapLoaded needs the same monitor that
            // this method holds, so it cannot look the URI up before the put.
            task = new LoadBitmapTask(this, thumbnail);

            // Start in parallel.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Add to the task map.
            mLoadBitmapTaskMap.put(uri, task);
        } else {
            // Append the given widget to the list.
            task.mThumbnailList.add(thumbnail);
        }
    }

    /**
     * Cancels loading the thumbnail of given camera data
     */
    public synchronized void cancelThumbnail(iThumbnail thumbnail) {
        Uri uri = thumbnail.getCameraData().getUri();
        if (Util.DEBUG) Log.d(TAG, "cancelThumbnail: " + uri);

        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        // A URI with no task, because it was already delivered or cancelled, makes this a no-op.
        if (task == null) return;

        // Remove the thumbnail from the list.
        task.mThumbnailList.remove(thumbnail);

        // Cancel task if necessary.
        if (task.mThumbnailList.isEmpty()) {
            if (Util.DEBUG) Log.d(TAG, "cancelThumbnail: cancel task for " + uri);
            // cancel(false) lets a running doInBackground finish, but the result goes to
            // onCancelled rather than onPostExecute. The map entry is dropped right away, so a
            // later load for the URI starts a fresh task.
            task.cancel(false);
            mLoadBitmapTaskMap.remove(uri);
        }
    }

    /**
     * Cancels all LoadBitmapTasks
     */
    public synchronized void cancelThumbnailTasks() {
        if (Util.DEBUG) Log.d(TAG, "cancelThumbnailTasks");
        for (LoadBitmapTask task : mLoadBitmapTaskMap.values()) {
            // Every task gets the same non-interrupting cancel. Clearing the map afterwards means
            // any late result finds no entry.
            task.cancel(false);
        }
        mLoadBitmapTaskMap.clear();
    }

    /**
     * Sets the bitmap of the thumbnail with the given Uri.
     */
    private synchronized void onBitmapLoaded(Uri uri, Bitmap bitmap) {
        if (Util.DEBUG) Log.d(TAG, "onBitmapLoaded: " + uri);
        LoadBitmapTask task = mLoadBitmapTaskMap.get(uri);
        // A result whose URI is no longer mapped, because it was cancelled or already delivered,
        // is dropped.
        if (task == null) return;

        // A null bitmap still removes the map entry. The waiting widgets get nothing, and a new
        // load call starts over.
        if (bitmap != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "onBitmapLoaded: " + bitmap.getWidth() +
                    "x" + bitmap.getHeight());
            }

            // Retrieve thumbnail type using task data (data type 0 is a photo).
            ThumbnailType thumbnailType =
                (task.mCameraData.getDataType() == 0 ?
                    ThumbnailType.PHOTO : ThumbnailType.VIDEO);

            // Apply bitmap to all referenced thumbnails.
            for (iThumbnail thumbnail : task.mThumbnailList) {
                // Widgets collected since they were added no longer appear in the weak set, so
                // they receive no bitmap.
                if (thumbnail != null) {
                    thumbnail.setBitmap(bitmap, thumbnailType);
                }
            }
        }

        // Remove task from map after being applied.
        mLoadBitmapTaskMap.remove(uri);
    }

    /**
     * This AsyncTask will retrieve the thumbnail bitmap for the camera data.
     */
    private static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private CameraData mCameraData;
        private final WeakReference<ThumbnailManager> mThumbnailManager;
        // Collection of thumbnails that will have its bitmap set with the task result.
        // Using weak references.
        private final Set<iThumbnail> mThumbnailList = Collections.<iThumbnail>newSetFromMap(
            new WeakHashMap<iThumbnail, Boolean>(1));

        public LoadBitmapTask(ThumbnailManager thumbnailManager, iThumbnail thumbnail) {
            mThumbnailManager = new WeakReference<ThumbnailManager>(thumbnailManager);
            mThumbnailList.add(thumbnail);
            // The camera data of the first thumbnail fixes what is loaded. Thumbnails added later
            // are keyed by the same URI, so they share that data.
            mCameraData = thumbnail.getCameraData();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.doInBackground");
            long start = SystemClock.uptimeMillis();

            if (Util.DEBUG) {
                Log.d(TAG, "GetPhotoBitmap.doInBackground");
            }

            Bitmap bmp = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // data type 0 is a photo, 1 is a video
            if (mCameraData.getDataType() == 0) {
                // Photos try the EXIF thumbnail first and fall back to the media-store mini
                // thumbnail if that gives nothing. Videos (type 1) use the video mini thumbnail.
                // Any other type returns null.
                if (USE_EXIF_INTERFACE) {
                    bmp = getThumbnailFromExif();
                }
                if (bmp == null) {
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(
                            CameraApp.getInstance().getContentResolver(),
                            mCameraData.getId(), MediaStore.Images.Thumbnails.MINI_KIND, opts);
                }
            } else if (mCameraData.getDataType() == 1) {
                bmp = MediaStore.Video.Thumbnails.getThumbnail(
                            CameraApp.getInstance().getContentResolver(),
                            mCameraData.getId(), MediaStore.Video.Thumbnails.MINI_KIND, opts);
            }

            // The duration is measured with uptimeMillis and is only used for logging.
            long dur = SystemClock.uptimeMillis() - start;
            if (Util.DEBUG) Log.d(TAG, "LoadBitmapTask.doInBackground dur(" + dur + ")");

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (Util.DEBUG) {
                Log.d(TAG, "LoadBitmapTask.onPostExecute: "
                    + mCameraData.getUri());
            }
            if (isCancelled()) return;

            // Set the bitmap to the thumbnail widget.
            Uri uri = mCameraData.getUri();

            // Get thumbnail-manager using WeakReference; to avoid leak.
            ThumbnailManager thumbnailManager = mThumbnailManager.get();
            if (thumbnailManager != null) {
                // Called from onPostExecute, so onBitmapLoaded and each widget's setBitmap run on
                // the UI thread.
                thumbnailManager.onBitmapLoaded(uri, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            if (Util.DEBUG) {
                Log.d(TAG, "LoadBitmapTask.onCancelled: "
                    + mCameraData.getUri());
            }
        }

        private Bitmap getThumbnailFromExif() {
            Bitmap bmp = null;
            // try get from tag first
            try {
                android.media.ExifInterface exifInf =
                        new android.media.ExifInterface(mCameraData.getFileName());
                // getThumbnail returns the embedded thumbnail bytes, or null when the file has
                // none.
                byte[] thumbData = exifInf.getThumbnail();
                if (thumbData != null) {
                    bmp = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
                }

                if (bmp != null) {
                    // exif data might not have orientation data, so default to normal
                    int orien = exifInf.getAttributeInt(
                            android.media.ExifInterface.TAG_ORIENTATION, 1);
                    if (Util.DEBUG) Log.d(TAG, "exif orien:" + orien);
                    // For example, a 160x120 EXIF thumbnail tagged ROTATE_90 comes out 120x160.
                    // Flip and transpose orientations leave rotate at 0, so only the three pure
                    // rotations turn the image.
                    if (android.media.ExifInterface.ORIENTATION_NORMAL != orien) {
                        float rotate = 0;
                        if (android.media.ExifInterface.ORIENTATION_ROTATE_90 == orien) {
                            rotate = 90;
                        } else if (android.media.ExifInterface.ORIENTATION_ROTATE_180 == orien) {
                            rotate = 180;
                        } else if (android.media.ExifInterface.ORIENTATION_ROTATE_270 == orien) {
                            rotate = 270;
                        }
                        Matrix immatrix = new Matrix();
                        immatrix.postRotate(rotate);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                                    immatrix, true);
                    }
                }
            } catch (IOException e) {
                // A file that cannot be read leaves bmp null, and the caller then falls back to
                // the media-store thumbnail.
                Log.e(TAG, "getThumbnailFromExif: thumbnail not available from Exif." + e.getMessage());
            }
            return bmp;
        }
    }
}
