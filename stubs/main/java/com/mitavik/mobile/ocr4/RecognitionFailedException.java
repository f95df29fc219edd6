/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

/**
 * Thrown when recognition finds nothing or can't run.
 */
public class RecognitionFailedException extends Exception {
    public RecognitionFailedException(String message) {
        super(message);
    }
}
