package com.motorola.camera.device.listeners;

/**
 * Continuous autofocus movement; the data is true while the lens moves.
 */
public interface CAFMovementCallbackListener extends CallableEventListener<Boolean> {
}
