/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * One business card field: its type and the text lines it was read from.
 */
public class MocrBcrField {
    private final MocrBcrFieldType mType;
    private final List<MocrTextLine> mLines;

    public MocrBcrField(MocrBcrFieldType type, List<MocrTextLine> lines) {
        mType = type;
        mLines = new ArrayList<>(lines);
    }

    public MocrBcrFieldType getType() {
        return mType;
    }

    /**
     * The text of the field's lines, one per line.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (MocrTextLine line : mLines) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.getText());
        }
        return text.toString();
    }

    public List<MocrTextLine> getTextLines() {
        return mLines;
    }
}
