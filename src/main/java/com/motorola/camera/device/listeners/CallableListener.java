/*
 * CameraCallable.callback calls exactly one of these per delivered result.
 */
package com.motorola.camera.device.listeners;

/**
 * Receives the result of a camera callable, on the UI thread.
 */
public interface CallableListener<T> {
    void onComplete(T data);

    void onError(Exception exception);
}
