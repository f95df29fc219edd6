/*
 * Sink for camera events delivered apart from a callable's single result.
 */
package com.motorola.camera.device.listeners;

/**
 * Receives asynchronous camera events; the meaning of the event id depends on the source.
 */
public interface CallableEventListener<T> {
    void onEventCallback(int event, T data);
}
