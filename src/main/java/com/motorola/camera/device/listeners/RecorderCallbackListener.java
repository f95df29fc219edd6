package com.motorola.camera.device.listeners;

/**
 * Result of a recorder operation: the elapsedRealtime time stamp of the operation, or null when
 * the operation has none.
 */
public interface RecorderCallbackListener extends CallableListener<Long> {
}
