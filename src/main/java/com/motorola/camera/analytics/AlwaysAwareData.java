/*
 * Holds the values of one Always Aware detection until they are copied into a check-in bundle.
 * Callers fill the public fields directly and set the camera and object type through the setters.
 * AlwaysAwareEvent.addData later reads every field through those same members. The three enums
 * supply the numeric codes that go into the log, and the object type packs two of them into one
 * int.
 */
package com.motorola.camera.analytics;

import com.motorola.camera.Util;
import com.motorola.camera.detector.ScanningEngine;

/**
 * Structure for storing the Always Aware info until we are ready to log to checkin.
 */
public class AlwaysAwareData {

    public @interface SCAN_RESULT {}
    /**
     * Codes stored in mScanSuccess; a new instance starts as a failure until the caller marks the
     * scan as successful.
     */
    public final static int SCAN_SUCCESS = 0;
    public final static int SCAN_FAILURE = 1;
    public long mDetectionTime = 0;
    public long mScanTime = 0;
    /**
     * Starts at the check-in code of Actions.UNKNOWN, which is 0, so an object logged before any
     * action is chosen reports 0.
     */
    public int mAction = Actions.UNKNOWN.mCheckInData;
    public int mScanSuccess = SCAN_FAILURE;
    public long mTotFields = 0;

    private int mType;
    /**
     * Holds "false" for the back camera, "true" for front and "ext" for external, so the default
     * means back camera.
     */
    @LogEvent.LENS_FACING
    private String mLensFacing = "false";

    public AlwaysAwareData() {
        // Gives a fresh object type 1 << 8 plus 0, that is 256, rather than 0.
        setType(OBJECT_SOURCE.UNKNOWN, OBJECT_CONTENT.UNKNOWN);
    }

    public void setCameraUsed(ScanningEngine.FrameInfo frame) throws IllegalArgumentException {
        // Any value other than 1, 2 or 3 leaves mLensFacing unchanged in release builds; it throws
        // only when Util.DEBUG is set.
        switch(frame.mLensFacing) {
            // back camera
            case 1:
                mLensFacing = "false";
                break;
            // front camera
            case 2:
                mLensFacing = "true";
                break;
            // external camera
            case 3:
                mLensFacing = "ext";
                break;
            default:
                if (Util.DEBUG) {
                    throw new UnexpectedAnalyticDataException("not a valid camera: "
                            + frame.mLensFacing);
                }
                break;
        }
    }

    @LogEvent.LENS_FACING
    public String getCameraUsed() {
        return mLensFacing;
    }

    public void setType(OBJECT_SOURCE source, OBJECT_CONTENT content) {
        // The source code goes in bits 8 and up and the content code in the low byte; content
        // codes run from 0 to 11, so they never reach the source bits. For example, QR_CODE (14)
        // with URI (4) gives 14 * 256 + 4 = 3588.
        mType = (source.mCheckInData << 8) + content.mCheckInData;
    }

    public int getType() {
        return mType;
    }

    public enum OBJECT_SOURCE {
        AZTEC(3),
        BUSINESS_CARD(2),
        CODABAR(4),
        CODE_39(5),
        CODE_93(6),
        CODE_128(7),
        DATA_MATRIX(8),
        EAN(9),
        EAN_13(10),
        ITF(11),
        MAXICODE(12),
        PDF_417(13),
        QR_CODE(14),
        RSS_14(15),
        RSS_EXPANDED(16),
        UNKNOWN(1),
        UPC_A(17),
        UPC_E(18),
        UPC_EAN_EXTENSION(19);

        public final int mCheckInData;

        OBJECT_SOURCE(int checkInData) {
            mCheckInData = checkInData;
        }
    }

    public enum OBJECT_CONTENT {
        CALENDAR_EVENT(8),
        CONTACT(1),
        ISBN(10),
        LOCATION(6),
        MESSAGE(2),
        PHONE_NUMBER(7),
        PRODUCT(3),
        TEXT(5),
        UNKNOWN(0),
        URI(4),
        VIN(11),
        WIFI(9);

        public final int mCheckInData;

        OBJECT_CONTENT(int checkInData) {
            mCheckInData = checkInData;
        }
    }

    public enum Actions {
        UNKNOWN(0),
        ADD_CONTACT(1),
        ADD_EVENT(5),
        CALL(3),
        COPY(2),
        EMAIL(4),
        MAP(6),
        SEARCH(11),
        SERVICE_MODE(13),
        SHARE(7),
        SMS(8),
        SWIPE_TO_DISMISS(12),
        WEB(9),
        WIFI(10);

        public final int mCheckInData;

        Actions(int checkInData) {
            mCheckInData = checkInData;
        }
    }
}
