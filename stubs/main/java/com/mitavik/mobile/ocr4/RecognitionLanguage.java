/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

/**
 * The recognition languages the app asks for.
 */
public enum RecognitionLanguage {
    English,
    Spanish,
    PortugueseBrazilian
}
