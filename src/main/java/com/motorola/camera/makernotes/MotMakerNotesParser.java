package com.motorola.camera.makernotes;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the maker note (EXIF tag 0x927C) of a JPEG and reads its entries.
 * <p>
 * The maker note payload is ASCII text of "name=value" records separated by a new line, a ';' or a
 * NUL byte. Names are the {@link Tags} values; a value is kept as the text after the first '='.
 */
public final class MotMakerNotesParser {

    /** The maker note entry names. */
    public interface Tags {
        String TAG_ACTUATOR_ACTUATOR_ID = "ACTUATOR_ACTUATOR_ID";
        String TAG_ACTUATOR_CAL_VER = "ACTUATOR_CAL_VER";
        String TAG_ACTUATOR_HW_REV = "ACTUATOR_HW_REV";
        String TAG_ACTUATOR_INF_DAC = "ACTUATOR_INF_DAC";
        String TAG_ACTUATOR_INF_DAC_ORG = "ACTUATOR_INF_DAC_ORG";
        String TAG_ACTUATOR_MACRO_DAC = "ACTUATOR_MACRO_DAC";
        String TAG_ACTUATOR_MACRO_DAC_ORG = "ACTUATOR_MACRO_DAC_ORG";
        String TAG_AF_CAL_INFO_VALID = "AF_CAL_INFO_VALID";
        String TAG_ALTM_ATTEMPTED = "ALTM_ATTEMPTED";
        String TAG_CAL_CALSTATUS = "CAL_CALSTATUS";
        String TAG_CAL_CHECK_AWB_OTP = "CAL_CHECK_AWB_OTP";
        String TAG_CAL_CHECK_CIE_OTP = "CAL_CHECK_CIE_OTP";
        String TAG_CAL_COLOR_ENABLED = "CAL_COLOR_ENABLED";
        String TAG_CAL_ROLLOFF_ENABLED = "CAL_ROLLOFF_ENABLED";
        String TAG_CAL_SENSOR_NAME = "CAL_SENSOR_NAME";
        String TAG_CAL_VERSION = "CAL_VERSION";
        String TAG_FD_NUMFACES = "FD_NUMFACES";
        String TAG_HDR_AUTO_GHOST_DECISION = "HDR_AUTO_GHOST_DECISION";
        String TAG_HDR_AUTO_Y_HISTOGRAM_GROUP = "HDR_AUTO_Y_HISTOGRAM_GROUP";
        String TAG_HDR_DYNAMIC_RANGE_DECISION = "HDR_DYNAMIC_RANGE_DECISION";
        String TAG_HDR_MERGE_STATUS = "HDR_MERGE_STATUS";
        String TAG_HDR_MERGE_TIME = "HDR_MERGE_TIME";
        String TAG_HDR_POST_PROC_MODE = "HDR_POST_PROC_MODE";
        String TAG_LUX = "LUX";
        String TAG_MORPHO_NOISE_ENABLED = "MORPHO_NOISE_ENABLED";
        String TAG_OTP_LENS_ID = "OTP_LENS_ID";
        String TAG_OTP_MANUFACTURE_DATE = "OTP_MANUFACTURE_DATE";
        String TAG_OTP_MANUFACTURE_ID = "OTP_MANUFACTURE_ID";
        String TAG_SCENEMODE = "SCENEMODE";
        String TAG_VFW_BEST_SHOT_BIT_FIELD = "VFW_BEST_SHOT_BIT_FIELD";
        String TAG_VFW_BEST_SHOT_SHUTTER_DELTA = "VFW_BEST_SHOT_SHUTTER_DELTA";
        String TAG_VFW_SEQ_BIT_FIELD = "VFW_SEQ_BIT_FIELD";
        String TAG_VFW_SHOT_TYPE = "VFW_SHOT_TYPE";
        String TAG_WNR_ENABLED = "WNR_ENABLED";
        String TAG_WNR_PROCESSING_TIME = "WNR_PROCESSING_TIME";
    }

    private static final int M_SOI = 0xD8;
    private static final int M_SOS = 0xDA;
    private static final int M_EOI = 0xD9;
    private static final int M_APP1 = 0xE1;
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    private static final int TAG_EXIF_IFD_POINTER = 0x8769;
    private static final int TAG_MAKER_NOTE = 0x927C;
    /** Bytes per component of the TIFF field types 1..12. */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private MotMakerNotesParser() {
    }

    /**
     * Returns the maker note bytes of jpeg, or null when it has no EXIF maker note.
     * @throws IllegalArgumentException when jpeg is not a JPEG or its EXIF is broken
     */
    static byte[] findMakerNote(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF
                || (jpeg[1] & 0xFF) != M_SOI) {
            throw new IllegalArgumentException("Not a JPEG");
        }
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == M_SOS || marker == M_EOI) {
                break;
            }
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            if (length < 2 || pos + 2 + length > jpeg.length) {
                throw new IllegalArgumentException("Bad JPEG segment at " + pos);
            }
            if (marker == M_APP1 && startsWith(jpeg, pos + 4, EXIF_HEADER)) {
                int tiff = pos + 4 + EXIF_HEADER.length;
                return findMakerNoteInTiff(jpeg, tiff, pos + 2 + length);
            }
            pos += 2 + length;
        }
        return null;
    }

    private static byte[] findMakerNoteInTiff(byte[] data, int tiff, int end) {
        boolean little;
        if (data[tiff] == 'I' && data[tiff + 1] == 'I') {
            little = true;
        } else if (data[tiff] == 'M' && data[tiff + 1] == 'M') {
            little = false;
        } else {
            throw new IllegalArgumentException("Bad TIFF byte order");
        }
        if (read(data, tiff + 2, 2, little, end) != 42) {
            throw new IllegalArgumentException("Bad TIFF header");
        }
        int ifd0 = tiff + (int) read(data, tiff + 4, 4, little, end);
        int exifIfd = findEntry(data, ifd0, TAG_EXIF_IFD_POINTER, little, end);
        if (exifIfd < 0) {
            return null;
        }
        int exif = tiff + (int) read(data, exifIfd + 8, 4, little, end);
        int makerNote = findEntry(data, exif, TAG_MAKER_NOTE, little, end);
        if (makerNote < 0) {
            return null;
        }
        int type = (int) read(data, makerNote + 2, 2, little, end);
        long count = read(data, makerNote + 4, 4, little, end);
        long size = count * (type > 0 && type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1);
        int offset = size <= 4 ? makerNote + 8 : tiff + (int) read(data, makerNote + 8, 4, little, end);
        if (offset < tiff || offset + size > end) {
            throw new IllegalArgumentException("Maker note out of bounds");
        }
        byte[] result = new byte[(int) size];
        System.arraycopy(data, offset, result, 0, (int) size);
        return result;
    }

    /** Returns the position of the 12-byte entry for tag in the IFD at ifd, or -1. */
    private static int findEntry(byte[] data, int ifd, int tag, boolean little, int end) {
        int count = (int) read(data, ifd, 2, little, end);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (read(data, entry, 2, little, end) == tag) {
                return entry;
            }
        }
        return -1;
    }

    private static long read(byte[] data, int pos, int size, boolean little, int end) {
        if (pos < 0 || pos + size > end) {
            throw new IllegalArgumentException("EXIF read out of bounds at " + pos);
        }
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = data[little ? pos + size - 1 - i : pos + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private static boolean startsWith(byte[] data, int pos, byte[] prefix) {
        if (pos + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the "name=value" records of a maker note payload. Records without '=' are skipped.
     */
    static Map<String, String> parse(byte[] makerNote) {
        Map<String, String> tags = new HashMap<>();
        String text = new String(makerNote, StandardCharsets.US_ASCII);
        for (String record : text.split("[\\r\\n;\\u0000]")) {
            int separator = record.indexOf('=');
            if (separator > 0) {
                tags.put(record.substring(0, separator).trim(),
                        record.substring(separator + 1).trim());
            }
        }
        return tags;
    }
}
