/*
 * Runs a named background looper thread that holds one unstable content provider client for the
 * external images media store, which getContentClient hands out. connectContentClient acquires the
 * client from the application's content resolver, releaseContentClient releases it, and
 * reconnectContentClient runs the two with a short pause between them.
 */
package com.motorola.camera.saving;

import android.content.ContentProviderClient;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

public class MediaStoreThread extends HandlerThread {
    private static final String TAG = MediaStoreThread.class.getSimpleName();

    final Object mLock = new Object();

    private ContentProviderClient mContentClient;

    public MediaStoreThread() {
        super(TAG);
    }

    public ContentProviderClient getContentClient() {
        return mContentClient;
    }

    //Release the mContentClient if it exists, wait briefly, then acquire a new
    //mContentClient for the media store.
    public void reconnectContentClient() {
        releaseContentClient();

        try {
            synchronized(mLock) {
                // Waits at most 300 ms; an interrupt ends the pause early and is swallowed, so a
                // new client is acquired either way.
                mLock.wait(300);
            }
        } catch (InterruptedException e) {
            //NOP
        }

        connectContentClient();
    }

    public void releaseContentClient() {
        if (mContentClient != null) {
            try {
                // An IllegalStateException from release, such as one from a client already
                // released, is ignored rather than passed to the caller.
                boolean rval = mContentClient.release();
                if (Util.DEBUG) {
                    Log.d(TAG, "releaseContentClient: " + rval);
                }
            } catch (IllegalStateException ex) {
                //ignore
            }
        }
    }

    public void connectContentClient() {
        if (Util.DEBUG) {
            Log.d(TAG, "connectContentClient");
        }

        // Because the client is unstable, a crash of the provider's process does not take this app
        // down with it.
        mContentClient = CameraApp.getInstance().getContentResolver()
                        .acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (Util.DEBUG) {
            Log.d(TAG, "connectContentClient connected");
        }
    }
}
