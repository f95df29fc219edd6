/*
 * A single-method callback through which a detector passes on its merged result.
 */
package com.motorola.camera.detector;

/**
 * Receives the result a detector runnable merged, to hand to the next runnable; null clears it.
 */
public interface OnMergeCallback {
    void onMergedResult(MergedResult result);
}
