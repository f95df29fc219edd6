/*
 * Adds a cancellation callback to the Bitmap result and error callbacks of PanoCallableListener.
 */
package com.motorola.camera.panorama;

import android.graphics.Bitmap;

/**
 * The low resolution preview of the panorama; onCancelled when the capture was cancelled.
 */
public interface PanoGetPreviewListener extends PanoCallableListener<Bitmap> {

	void onCancelled();
}
