/*
 * Lets the loader read the capture behind a thumbnail and hand back the loaded bitmap with its
 * ThumbnailType. The three flags tell kinds of thumbnail apart.
 */
package com.motorola.camera.ui.v3.widgets.gl.photoroll;

import android.graphics.Bitmap;

import com.motorola.camera.CameraData;

/**
 * A thumbnail whose bitmap the {@link ThumbnailManager} loads.
 */
public interface iThumbnail {

    /**
     * @return the capture this thumbnail shows
     */
    public CameraData getCameraData();

    public void setBitmap(Bitmap bitmap, ThumbnailType type);

    /**
     * @return the capture sequence id
     */
    public int getSeqId();

    public boolean isBestShot();

    public boolean isPostView();

    public boolean isSaveThumb();
}
