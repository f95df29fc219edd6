package com.motorola.camera.device.listeners;

/**
 * Camera errors; the event is the camera error code and the data the camera id.
 */
public interface ErrorCallbackListener extends CallableEventListener<Integer> {
}
