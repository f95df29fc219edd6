/*
 * Accumulates business-card fields across repeated OCR passes. The card constructor turns each
 * non-Text field into a MocrBcrFieldExt with one certainty flag per character and collects every
 * text line's rect. Fields are keyed by type name plus ordinal, with repeatable types numbered
 * upward. merge() folds another card in: shared keys go through mergeFields(), other keys and all
 * rects are appended, and mTimesMerged counts the merge. The LinkedHashMap keeps first-seen order,
 * which toString() follows.
 */
package com.motorola.camera.detector;

import android.graphics.Rect;
import android.util.Log;

import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBcrFieldType;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MocrBusinessCardExt {
    public static final String TAG = MocrBusinessCardExt.class.getSimpleName();
    /**
     * Types that may occur more than once on a card; importField() gives each new one the next
     * free ordinal, while other types always use ordinal 0.
     */
    private static final EnumSet<MocrBcrFieldType> MULTIPLE_FIELDS = EnumSet.of(MocrBcrFieldType.Email, new MocrBcrFieldType[]{MocrBcrFieldType.Mobile, MocrBcrFieldType.Fax, MocrBcrFieldType.Phone, MocrBcrFieldType.Address, MocrBcrFieldType.Web});
    private Map<String, MocrBcrFieldExt> mFields;
    private List<Rect> mFieldRects;
    /**
     * Counts successful merge() calls only.
     */
    public int mTimesMerged;

    /**
     * confidence[i] is true when character i of text was recognized with certainty; keys look like
     * "Phone0", "Phone1".
     */
    public class MocrBcrFieldExt {
        public boolean[] confidence;
        public int ordinal = 0;
        public String text;
        public MocrBcrFieldType type;

        public String getKey() {
            return this.type.name() + this.ordinal;
        }
    }

    public MocrBusinessCardExt() {
        this.mFields = new LinkedHashMap();
        this.mFieldRects = new ArrayList();
    }

    public MocrBusinessCardExt(MocrBusinessCard card) {
        this.mFields = new LinkedHashMap();
        this.mFieldRects = new ArrayList();
        for (MocrBcrField field : card.getBcrFields()) {
            if (field.getType() != MocrBcrFieldType.Text) {
                importField(field);
            }
        }
    }

    /**
     * Text is trimmed, and the confidence array is filled in the order the characters appear
     * across the field's lines. Example: a second Phone field finds "Phone0" taken and becomes
     * "Phone1". A second field of a type outside MULTIPLE_FIELDS reuses its key and replaces the
     * earlier entry in place. Rects of every line are added either way.
     */
    public void importField(MocrBcrField field) {
        MocrBcrFieldExt ext = new MocrBcrFieldExt();
        ext.type = field.getType();
        ext.text = field.getText().trim();
        ext.confidence = new boolean[ext.text.length()];
        int index = 0;
        for (MocrTextLine line : field.getTextLines()) {
            this.mFieldRects.add(line.getRect());
            for (MocrCharacter character : line.getCharacters()) {
                ext.confidence[index] = !character.isUncertain();
                index++;
            }
        }
        if (MULTIPLE_FIELDS.contains(ext.type)) {
            while (this.mFields.containsKey(ext.getKey())) {
                ext.ordinal++;
            }
        }
        this.mFields.put(ext.getKey(), ext);
    }

    public List<MocrBcrFieldExt> getFields() {
        return new ArrayList(this.mFields.values());
    }

    /**
     * Returns the live map, not a copy; merge() removes matched keys from the other card's map
     * through it.
     */
    public Map<String, MocrBcrFieldExt> getFieldMap() {
        return this.mFields;
    }

    public List<Rect> getRects() {
        return this.mFieldRects;
    }

    /**
     * Returns false and changes nothing when the other card is null or has no fields. Replacing
     * values for existing keys keeps this map's order; the other card's remaining, unmatched
     * entries are then appended.
     */
    public boolean merge(MocrBusinessCardExt thatCard) {
        if (thatCard == null || thatCard.getFields().isEmpty()) {
            return false;
        }
        Map<String, MocrBcrFieldExt> thatMap = thatCard.getFieldMap();
        for (String key : this.mFields.keySet()) {
            if (thatMap.containsKey(key)) {
                this.mFields.put(key, mergeFields(this.mFields.get(key), thatMap.get(key)));
                thatMap.remove(key);
            }
        }
        this.mFields.putAll(thatMap);
        this.mFieldRects.addAll(thatCard.getRects());
        this.mTimesMerged++;
        return true;
    }

    /**
     * An empty or null side yields the other field. Equal-length texts are merged character by
     * character; otherwise the field with the higher share of certain characters wins, and ties go
     * to thatField. Example: "555-1234" with 6 of 8 certain (0.75) against "555-12345" with 7 of 9
     * (about 0.78) returns thatField.
     */
    private MocrBcrFieldExt mergeFields(MocrBcrFieldExt thisField, MocrBcrFieldExt thatField) {
        if (thisField == null || thisField.text == null || thisField.text.isEmpty()) {
            return thatField;
        }
        if (thatField == null || thatField.text == null || thatField.text.isEmpty()) {
            return thisField;
        }
        MocrBcrFieldExt field = new MocrBcrFieldExt();
        if (thisField.text.length() != thatField.text.length()) {
            // Different lengths: keep the field with the higher share of certain characters
            boolean[] confidences = thisField.confidence;
            int count = confidences.length;
            float thisCount = 0.0f;
            for (int j = 0; j < count; j++) {
                if (confidences[j]) {
                    thisCount += 1.0f;
                }
            }
            confidences = thatField.confidence;
            count = confidences.length;
            float thatCount = 0.0f;
            for (int j = 0; j < count; j++) {
                if (confidences[j]) {
                    thatCount += 1.0f;
                }
            }
            if (thisCount / ((float) thisField.confidence.length) > thatCount / ((float) thatField.confidence.length)) {
                field = thisField;
            } else {
                field = thatField;
            }
            if (Util.DEBUG) {
                String tag = TAG;
                StringBuilder message = new StringBuilder().append(thisField.getKey()).append(" [").append(thisField.text.replace("\n", " ")).append("], ").append(thatField.getKey()).append("[").append(thatField.text.replace("\n", " ")).append("]=>[");
                String mergedText = field.text;
                Log.d(tag, message.append(mergedText).append("]").toString());
            }
        } else if (thisField.text.equals(thatField.text)) {
            field = thisField;
        } else {
            // Same length: take each character from the field that is certain about it
            int i;
            char[] text = new char[thisField.text.length()];
            boolean[] confidence = new boolean[thisField.text.length()];
            for (i = 0; i < thisField.text.length(); i++) {
                // Example: this "A8C" with [true, false, true] and that "ABC" with [true, true,
                // false] gives 'B' at index 1 and 'C' at index 2, so "ABC" is all certain. When
                // both sides agree, this side's character and flag are kept, even if both are
                // uncertain.
                if (thisField.confidence[i] != thatField.confidence[i]) {
                    confidence[i] = true;
                    if (thisField.confidence[i]) {
                        text[i] = thisField.text.charAt(i);
                    } else {
                        text[i] = thatField.text.charAt(i);
                    }
                } else {
                    confidence[i] = thisField.confidence[i];
                    text[i] = thisField.text.charAt(i);
                }
            }
            // The built field keeps ordinal 0, but merge() stores it under the original key.
            field.text = new String(text);
            field.confidence = confidence;
            field.type = thisField.type;
            if (Util.DEBUG) {
                String tag = TAG;
                StringBuilder message = new StringBuilder().append(thisField.getKey()).append(" [").append(thisField.text.replace("\n", " ")).append("], ").append(thatField.getKey()).append("[").append(thatField.text.replace("\n", " ")).append("]=>[");
                String mergedText = field.text;
                Log.d(tag, message.append(mergedText).append("]").toString());
            }
        }
        return field;
    }

    /**
     * One "Type: text" entry per line, in map order; multi-line field text keeps its own line
     * breaks.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MocrBcrFieldExt field : this.mFields.values()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(field.type);
            sb.append(": ");
            sb.append(field.text);
        }
        return sb.toString();
    }
}
