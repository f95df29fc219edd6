package com.motorola.camera.device.listeners;

/**
 * Autofocus result; event 0 carries whether focus succeeded.
 */
public interface FocusResultListener extends CallableEventListener<Boolean> {
}
