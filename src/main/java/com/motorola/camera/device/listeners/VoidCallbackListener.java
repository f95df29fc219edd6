package com.motorola.camera.device.listeners;

/**
 * Events without data, such as the shutter.
 */
public interface VoidCallbackListener extends CallableEventListener<Void> {
}
