/*
 * Single-method interface, so a lambda or anonymous class can implement it.
 */
package com.motorola.camera.saving;

/**
 * Told by SaveHelper when enough storage is free again for the requested captures.
 */
public interface SaveHelperListener {
    void onMemoryAvailable();
}
