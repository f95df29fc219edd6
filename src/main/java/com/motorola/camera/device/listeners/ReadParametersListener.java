/*
 * Since the hooks run on the camera thread, they must not touch views.
 */
package com.motorola.camera.device.listeners;

/**
 * Result of a parameter read. The two hooks bracket the read of the persisted settings and are
 * called on the camera thread.
 */
public interface ReadParametersListener extends CallableListener<Void> {
    void onPreReadSettings();

    void onPostReadSettings();
}
