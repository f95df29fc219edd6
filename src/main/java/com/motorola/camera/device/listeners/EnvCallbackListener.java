package com.motorola.camera.device.listeners;

/**
 * Vendor environment detection events; the data is the event's value.
 */
public interface EnvCallbackListener extends CallableEventListener<Integer> {
}
