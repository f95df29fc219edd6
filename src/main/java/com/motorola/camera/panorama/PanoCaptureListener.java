/*
 * Adds per-axis progress and panning rate to the completion and error callbacks of
 * PanoCallableListener.
 */
package com.motorola.camera.panorama;

/**
 * Capture progress, in degrees of view angle; onComplete when the sweep is finished.
 */
public interface PanoCaptureListener extends PanoCallableListener<Void> {

	void onProgress(float progressX, float progressY, float panningRateX, float panningRateY);
}
