/*
 * Holds the name-to-value entries read from one JPEG's maker note and converts them when asked.
 * processJpegForMakerNotes passes the bytes to MotMakerNotesParser.findMakerNote and then parse,
 * and replaces the stored map with the result. Every static getter reads through getMnStringValue.
 * A null MakerNotes, a missing entry and a value that fails to convert therefore all end as the
 * caller's default. Until a JPEG has been processed, every lookup misses.
 */
package com.motorola.camera.makernotes;

import android.util.Log;

import com.motorola.camera.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The maker note entries of one captured JPEG, by {@link MotMakerNotesParser.Tags} name. The
 * static getters take a possibly null MakerNotes and give the default for a missing entry or one
 * that doesn't parse.
 */
public class MakerNotes {
    private static final String TAG = MakerNotes.class.getSimpleName();

    /**
     * Starts as the immutable empty map, so lookups work before any JPEG is read; the code here
     * only ever replaces it whole and never changes it in place.
     */
    private Map<String, String> mTags = Collections.emptyMap();

    public MakerNotes() {
    }

    /**
     * Reads the maker note of jpeg. A JPEG without one leaves no entries.
     * @throws IllegalArgumentException when jpeg is not a JPEG or its EXIF is broken
     */
    public void processJpegForMakerNotes(byte[] jpeg) {
        byte[] makerNote = MotMakerNotesParser.findMakerNote(jpeg);
        // With no maker note, mTags is left as it was; on a new instance that is the empty map.
        if (makerNote != null) {
            mTags = MotMakerNotesParser.parse(makerNote);
        }
        if (Util.VERBOSE) Log.v(TAG, "maker notes: " + mTags);
    }

    /**
     * Returns the value of tag, or null when absent.
     */
    public String getTag(String tag) {
        return mTags.get(tag);
    }

    public static String getMnStringValue(MakerNotes mn, String tag, String def) {
        // A null instance is handled the same way as a missing entry.
        String value = mn != null ? mn.getTag(tag) : null;
        return value != null ? value : def;
    }

    public static int getMnIntValue(MakerNotes mn, String tag, int def) {
        String value = getMnStringValue(mn, tag, null);
        if (value != null) {
            try {
                // parseInt accepts an optional sign but no decimals or spaces, so "3.0" or an
                // overflowing "3000000000" falls through to def.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                if (Util.DEBUG) Log.d(TAG, "not an int: " + tag + "=" + value);
            }
        }
        return def;
    }

    public static long getMnLongValue(MakerNotes mn, String tag, long def) {
        String value = getMnStringValue(mn, tag, null);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                if (Util.DEBUG) Log.d(TAG, "not a long: " + tag + "=" + value);
            }
        }
        return def;
    }

    /**
     * Returns the value rounded (half up) to the given number of decimals.
     */
    public static double getMnDoubleValue(MakerNotes mn, String tag, double def, int decimals) {
        String value = getMnStringValue(mn, tag, null);
        if (value != null) {
            try {
                // BigDecimal works on the exact text, so "2.675" with decimals 2 gives 2.68 rather
                // than the 2.67 a binary double would round to; a negative decimals rounds to
                // tens, so -1 turns "47" into 50.0, and text such as "NaN" throws and gives def.
                return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP)
                        .doubleValue();
            } catch (NumberFormatException e) {
                if (Util.DEBUG) Log.d(TAG, "not a number: " + tag + "=" + value);
            }
        }
        return def;
    }

    /**
     * Returns the value when it is a valid date in the given SimpleDateFormat pattern (strictly
     * parsed, English month names), else def.
     */
    public static String getMnDateValue(MakerNotes mn, String tag, String format, String def) {
        String value = getMnStringValue(mn, tag, null);
        if (value != null) {
            // ENGLISH makes month and day names match the same text whatever the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            // This parse form returns null instead of throwing, and the index check rejects
            // trailing text: with "yyyyMMdd", "20140521x" parses but stops at index 8 of 9, so def
            // is returned.
            if (dateFormat.parse(value, position) != null && position.getIndex() == value.length()) {
                return value;
            }
            if (Util.DEBUG) Log.d(TAG, "not a date: " + tag + "=" + value);
        }
        return def;
    }
}
