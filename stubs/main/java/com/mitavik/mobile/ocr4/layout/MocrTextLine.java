/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognized line of text: where it is in the image and its characters.
 */
public class MocrTextLine {
    private final Rect mRect;
    private final List<MocrCharacter> mCharacters;

    public MocrTextLine(Rect rect, List<MocrCharacter> characters) {
        mRect = rect;
        mCharacters = new ArrayList<>(characters);
    }

    public Rect getRect() {
        return mRect;
    }

    public List<MocrCharacter> getCharacters() {
        return mCharacters;
    }

    public String getText() {
        StringBuilder text = new StringBuilder(mCharacters.size());
        for (MocrCharacter character : mCharacters) {
            text.append(character.mChar);
        }
        return text.toString();
    }
}
