/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognized business card: its fields.
 */
public class MocrBusinessCard {
    private final List<MocrBcrField> mFields;

    public MocrBusinessCard(List<MocrBcrField> fields) {
        mFields = new ArrayList<>(fields);
    }

    public List<MocrBcrField> getBcrFields() {
        return mFields;
    }
}
