/*
 * Chooses which barcode symbologies a ZXing MultiFormatReader looks for, and hands that reader to
 * a ZxingDetectorRunnable for each camera frame. The Bundle given to the constructor drives
 * everything. When its enabled flag is true, its comma-separated mode and format strings become
 * the format list, and the same flag lets every frame past the scan-rate check. doInitialization
 * must run before frames are processed, because it creates the reader that the runnables share.
 * doCleanup resets and drops that reader on the executor.
 */
package com.motorola.camera.detector;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.motorola.camera.Util;
import com.motorola.camera.detector.runnables.DetectorRunnable;
import com.motorola.camera.detector.runnables.ZxingDetectorRunnable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ZxingDetector extends Detector {
    private static final String TAG = ZxingDetector.class.getSimpleName();

    public static final int BARCODE_SUPPORTED = 1;
    public static final int QR_CODE_SUPPORTED = 2;

    private static final String THREAD_NAME = "aware-barcode";

    /** The configuration keys for the barcode service */
    public static final String BARCODE_SERVICE_ENABLED = "barcode-service-enabled";
    public static final String BARCODE_SERVICE_MODES = "barcode-service-modes";
    public static final String BARCODE_SERVICE_FORMATS = "barcode-service-formats";

    private static final Set<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
    private static final Set<BarcodeFormat> DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);
    private static final Set<BarcodeFormat> AZTEC_FORMATS = EnumSet.of(BarcodeFormat.AZTEC);
    private static final Set<BarcodeFormat> PDF417_FORMATS = EnumSet.of(BarcodeFormat.PDF_417);
    private static final Set<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
    private static final Set<BarcodeFormat> INDUSTRIAL_FORMATS = EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
    /**
     * Filled in the static block below with the six product formats and the five industrial ones.
     */
    private static final Set<BarcodeFormat> ONE_D_FORMATS;

    static {
        ONE_D_FORMATS = EnumSet.copyOf(PRODUCT_FORMATS);
        ONE_D_FORMATS.addAll(INDUSTRIAL_FORMATS);
    }

    private static final Map<String, Set<BarcodeFormat>> FORMATS_FOR_MODE = new HashMap<String, Set<BarcodeFormat>>();

    private MultiFormatReader mReader;
    /**
     * May be null; each use checks for null first, and a null bundle behaves like a disabled
     * service.
     */
    private Bundle mBarcodeServiceModeConfig;

    static {
        FORMATS_FOR_MODE.put("ONE_D_MODE", ONE_D_FORMATS);
        FORMATS_FOR_MODE.put("PRODUCT_MODE", PRODUCT_FORMATS);
        FORMATS_FOR_MODE.put("QR_CODE_MODE", QR_CODE_FORMATS);
        FORMATS_FOR_MODE.put("DATA_MATRIX_MODE", DATA_MATRIX_FORMATS);
        FORMATS_FOR_MODE.put("AZTEC_MODE", AZTEC_FORMATS);
        FORMATS_FOR_MODE.put("PDF417_MODE", PDF417_FORMATS);
    }

    public ZxingDetector(Handler scanningEngineHandler, int scanningEngineSource,
            Bundle ocrSettings) {
        super(scanningEngineHandler, scanningEngineSource);

        mBarcodeServiceModeConfig = ocrSettings;
    }

    /**
     * Falls back to getSupportedFormats when the bundle is null or disabled, or when its strings
     * yield no valid entry. For example, modes "QR_CODE_MODE" with no formats gives just QR_CODE,
     * while modes "FOO" gives the default twelve.
     */
    private Map<DecodeHintType, Object> getHints() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
                DecodeHintType.class);

        Collection<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

        if (mBarcodeServiceModeConfig != null
                && mBarcodeServiceModeConfig.getBoolean(BARCODE_SERVICE_ENABLED, false)) {
            formats = parseFormats(
                    mBarcodeServiceModeConfig.getString(BARCODE_SERVICE_MODES),
                    mBarcodeServiceModeConfig.getString(BARCODE_SERVICE_FORMATS));
        }

        if (formats.isEmpty()) {
            formats = getSupportedFormats();
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        return hints;
    }

    /**
     * Builds a new set on each call holding twelve formats: product, industrial and QR_CODE. Data
     * Matrix, Aztec and PDF417 are decoded only when requested through the bundle.
     */
    private Collection<BarcodeFormat> getSupportedFormats() {
        Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        formats.addAll(PRODUCT_FORMATS);
        formats.addAll(INDUSTRIAL_FORMATS);
        formats.add(BarcodeFormat.QR_CODE);
        return formats;
    }

    @Override
    protected DetectorRunnable getDetectorRunnable(int captureState, ByteBuffer byteBuffer,
            ScanningEngine.FrameInfo frameInfo, OnDetectionCompleteCallback callback) {
        // The enabled flag is read again for each frame and passed as scanOcr, along with the
        // shared reader and the previous result.
        boolean scanOcr = mBarcodeServiceModeConfig != null &&
                mBarcodeServiceModeConfig.getBoolean(BARCODE_SERVICE_ENABLED, false);
        return new ZxingDetectorRunnable(captureState, byteBuffer, frameInfo, callback, mReader,
                this, mlastResult, scanOcr);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean shouldProcessFrame() {
        // only when no job is running, and either the scan rate allows it
        // or a previous result is present
        return (mCurrentJob == null || mCurrentJob.isDone()) &&
                (scanRateOk(mScanRateMap) ||
                        (mlastResult != null && mlastResult.mResult != null));
    }

    @Override
    protected boolean scanRateOk(int[][] scanRateMap) {
        // With the service enabled the base class's rate limit is bypassed, so shouldProcessFrame
        // accepts a frame whenever no job is running.
        return (mBarcodeServiceModeConfig != null && mBarcodeServiceModeConfig
                .getBoolean(BARCODE_SERVICE_ENABLED)) || super.scanRateOk(scanRateMap);
    }

    @Override
    protected boolean doInitialization() {
        // Build the reader
        mReader = new MultiFormatReader();
        mReader.setHints(getHints());
        return true;
    }

    @Override
    public void doCleanup() {
        if (mReader != null) {
            // The reset and the clearing of mReader happen when the executor runs this task, not
            // on the caller's thread, so mReader is still non-null right after doCleanup returns.
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mReader.reset();
                    mReader = null;
                }
            });
        }
    }

    /**
     * Each mode expands to its format set, and each format name must match a BarcodeFormat
     * constant exactly. Unknown tokens, including ones with spaces around them, are skipped.
     * Overlapping modes add duplicates to the ArrayList. Example: modes "QR_CODE_MODE,AZTEC_MODE"
     * and formats "EAN_8,bad" give [QR_CODE, AZTEC, EAN_8].
     */
    private static Collection<BarcodeFormat> parseFormats(String modes, String formats) {
        Collection<BarcodeFormat> formatList = new ArrayList<BarcodeFormat>();

        if (modes != null && !modes.isEmpty()) {
            for (String mode : modes.split(",")) {
                Set<BarcodeFormat> modeFormats = FORMATS_FOR_MODE.get(mode);
                if (modeFormats == null) {
                    if (Util.DEBUG) Log.d(TAG, "invalid mode, skipping: " + mode);
                    continue;
                }
                formatList.addAll(modeFormats);
            }
        }

        if (formats != null && !formats.isEmpty()) {
            for (String format : formats.split(",")) {
                try {
                    formatList.add(BarcodeFormat.valueOf(format));
                } catch (IllegalArgumentException e) {
                    if (Util.DEBUG) Log.d(TAG, "invalid format, skipping: " + format);
                }
            }
        }

        return formatList;
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }
}
