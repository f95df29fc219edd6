/*
 * Extends the result and error callbacks with save progress and a cancellation notice.
 */
package com.motorola.camera.panorama;

/**
 * Save progress from 0 to 100; onComplete when the image is saved.
 */
public interface PanoSaveListener extends PanoCallableListener<Void> {

	void onProgress(int progress);

	void onCanceled();
}
