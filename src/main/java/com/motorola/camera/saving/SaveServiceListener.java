/*
 * Each per-file callback carries the CameraData of that capture, so a listener can match every
 * outcome to its request.
 */
package com.motorola.camera.saving;

import com.motorola.camera.CameraData;

/**
 * Told by SaveImageService about free storage and about each file it saved or failed to save.
 */
public interface SaveServiceListener {
    void onMemoryAvailable();

    void onFileSaved(CameraData data);

    void onFileSaveError(CameraData data);
}
