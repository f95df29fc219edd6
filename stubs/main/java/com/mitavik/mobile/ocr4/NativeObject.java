/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import java.io.Serializable;

/**
 * Base of the engine's result objects, which the native engine fills.
 */
public abstract class NativeObject implements Serializable {
    private static final long serialVersionUID = 1L;

    protected NativeObject() {
    }
}
