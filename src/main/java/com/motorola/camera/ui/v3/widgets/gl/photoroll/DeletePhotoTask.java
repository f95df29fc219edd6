/*
 * Removes one or more captured items in the background. For each item it deletes the media-store
 * row through the content resolver, then deletes the item's file on disk. Once the loop ends, it
 * posts a DELETE_COMPLETED notification on the UI thread.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeletePhotoTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = DeletePhotoTask.class.getSimpleName();
    private List<CameraData> mData;

    public DeletePhotoTask(CameraData data) {
        mData = Collections.singletonList(data);
    }

    public DeletePhotoTask(List<CameraData> set) {
        // Copying the list keeps later changes to the caller's list from altering which items this
        // task deletes.
        mData = new ArrayList<CameraData>(set);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (Util.DEBUG) Log.d(TAG, "delete photo(s): " + Arrays.toString(
                mData.toArray()));
        boolean done = false;
        int deleteCount = 0;
        ContentResolver cr = CameraApp.getInstance().getContentResolver();
        for (CameraData cdata : mData) {
            int ret = cr.delete(cdata.getUri(), null, null);
            deleteCount += ret;
            File imgFile = new File(cdata.getFileName());
            if (imgFile.exists()) {
                if (!imgFile.delete()) {
                    Log.e(TAG, "Deletion of file " + imgFile.getName() + " failed");
                }
            }
        }
        // The result is true only when the summed row count equals the item count. For three items
        // where one row was already gone, 2 != 3 gives false. A failed file deletion is only
        // logged and does not change this result.
        if (deleteCount == mData.size()) {
            done = true;
        }
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (Util.DEBUG) Log.d(TAG, "deleted photo(s) " + Arrays.toString(mData.toArray()) + ": " + done);
        Notifier.getInstance().postNotify(Notifier.TYPE.DELETE_COMPLETED, null);
    }
}
