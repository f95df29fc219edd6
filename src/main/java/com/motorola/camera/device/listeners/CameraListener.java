package com.motorola.camera.device.listeners;

/**
 * Result of a camera operation that returns no data.
 */
public interface CameraListener extends CallableListener<Void> {
}
