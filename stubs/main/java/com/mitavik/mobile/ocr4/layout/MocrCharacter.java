/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4.layout;

/**
 * A recognized character and whether the engine is unsure of it.
 */
public class MocrCharacter {
    final char mChar;
    private final boolean mUncertain;

    public MocrCharacter(char c, boolean uncertain) {
        mChar = c;
        mUncertain = uncertain;
    }

    public boolean isUncertain() {
        return mUncertain;
    }
}
