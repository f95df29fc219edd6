/*
 * onComplete takes the task's value; onError takes the exception that ended it.
 */
package com.motorola.camera.panorama;

/**
 * Receives the result of a panorama callable, on the UI thread.
 */
public interface PanoCallableListener<T> {

	void onComplete(T result);

	void onError(Exception exception);
}
