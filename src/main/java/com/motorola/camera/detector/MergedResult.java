/*
 * Wraps one scan result as a plain Object, so a caller must cast it back to the detector's own
 * result type.
 */
package com.motorola.camera.detector;

/**
 * The latest scan result a detector keeps to merge or compare with the next scan, e.g. a zxing
 * Result or a MocrBusinessCardExt.
 */
public class MergedResult {
    public final Object mResult;

    public MergedResult(Object result) {
        mResult = result;
    }
}
