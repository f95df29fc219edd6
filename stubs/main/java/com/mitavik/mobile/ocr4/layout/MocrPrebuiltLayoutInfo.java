/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4.layout;

/**
 * Layout information the engine reports during recognition; the app reads none of it.
 */
public class MocrPrebuiltLayoutInfo {
}
