/*
 * Decodes a barcode from one camera frame with a ZXing MultiFormatReader and returns a Tidbit only
 * when the decoded text equals the result carried over through lastResult. onScan reads the
 * luminance plane as it is and, if that fails, again after a 90-degree clockwise rotation,
 * recording which attempt ran. onMerge passes the result through unchanged. onParse stores a new
 * candidate, drops a mismatch, or for a match builds the tidbit, maps the barcode points back to
 * unrotated coordinates and crops the frame bitmap around them.
 */
package com.motorola.camera.detector.runnables;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.android.camera.Mosaic;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.MergedResult;
import com.motorola.camera.detector.OnMergeCallback;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.detector.results.ZxingResultParser;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.nio.ByteBuffer;

/**
 * Runnable for running a Zxing Detector scan on an image and parsing the results into a Tidbit
 */
public class ZxingDetectorRunnable extends DetectorRunnable<Result> {

    private static final String TAG = ZxingDetectorRunnable.class.getSimpleName();

    private final MultiFormatReader mReader;
    private boolean mUsedRotatedFrame;
    private boolean mServiceMode;
    private OnMergeCallback mMergeCallback;
    private Result mLastResult;

    public ZxingDetectorRunnable(int position, ByteBuffer frame,
            ScanningEngine.FrameInfo info, Detector.OnDetectionCompleteCallback cb, MultiFormatReader reader, OnMergeCallback mergeCallback, MergedResult lastResult, boolean serviceMode) {
        super(position, frame, info, cb);
        mServiceMode = serviceMode;
        mReader = reader;
        mUsedRotatedFrame = false;
        mMergeCallback = mergeCallback;
        if (lastResult != null) {
            mLastResult = (Result)lastResult.mResult;
        }
    }

    protected Class getDetectorParser() {
        return ZxingResultParser.class;
    }

    @Override
    public Result onScan() {
        Result result = null;
        setScanStartTime();
        int frameWidth = mFrameInfo.mSize.width;
        int frameHeight = mFrameInfo.mSize.height;

        result = scan(mFrame.array(), frameWidth, frameHeight);
        // The retry swaps width and height, and it sets mUsedRotatedFrame even when it also fails
        // and result stays null.
        if (result == null) {
            result = scan(rotate(mFrame.array(), frameWidth, frameHeight), frameHeight, frameWidth);
            mUsedRotatedFrame = true;
        }
        return result;
    }

    @Override
    public Tidbit onParse(Result scanResult) {
        Tidbit t = null;
        // Parse result
        if (scanResult != null) {
            // checks if last result is null, if it is update result to scan result
            if (mLastResult == null) {
                // A first decode is only stored as the candidate, and no tidbit is returned for
                // it.
                mMergeCallback.onMergedResult(new MergedResult(scanResult));

            } else if (mLastResult.getText().equals(scanResult.getText())){
                t = ZxingResultParser.createTidbit(scanResult, mServiceMode);
                updateCheckinData(t, 0);
                ResultPoint[] points = scanResult.getResultPoints();
                Rect rect;
                if (mUsedRotatedFrame) {
                    // Taking height H, pixel (x, y) sits at (H-1-y, x) in the rotated buffer.
                    // Swapping gives (x, H-1-y), and inverting Y restores (x, y). With H = 480,
                    // point (100, 30) is found at (449, 100) and maps back to (100, 30).
                    points = correctResults(points);
                    for (int i = 0; i < points.length; ++i) {
                        points[i] = new ResultPoint(points[i].getX(),
                                mFrameInfo.mSize.height - 1 - points[i].getY());
                    }
                }
                // Two or more points give a bounding box. Fewer points fall back to the full
                // frame.
                if (points.length > 1) {
                    rect = getRectAroundResult(points);
                    if (rect.isEmpty()) {
                        inflateEmptyRect(rect, mFrameInfo.mSize);
                    }
                } else {
                    rect = new Rect(0, 0, mFrameInfo.mSize.width, mFrameInfo.mSize.height);
                }

                int RGBImage[] = new Mosaic().yuvToRgb(mFrame.array(), mFrameInfo.mSize.width, mFrameInfo.mSize.height);
                try {
                    // If bitmap creation fails, the tidbit is still returned, but without an
                    // image.
                    Bitmap cropImage = Bitmap.createBitmap(RGBImage, mFrameInfo.mSize.width, mFrameInfo.mSize.height, Bitmap.Config.ARGB_8888);
                    t.setCroppedImage(cropImage, rect, mFrameInfo.mDeviceOrientation);
                }  catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "failed to create bitmap", e);
                    }
                }
                mMergeCallback.onMergedResult(new MergedResult(scanResult));
            } else{
                // Different text drops the candidate. A null scanResult leaves it untouched.
                mMergeCallback.onMergedResult(null);
            }
        }
        return t;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private Result scan(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Use the whole frame
            int left = 0;
            int top = 0;
            // Uses the buffer as an uncropped, unflipped width x height luminance plane. An
            // IllegalArgumentException from a buffer that does not fit yields null.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                    width, height, left, top, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(
                    new HybridBinarizer(source));
            result = mReader.decodeWithState(bitmap);
        } catch (NotFoundException nfe) {
            // no barcode found, expected result for a regular camera image
        } catch (IllegalArgumentException iae) {
            if (Util.DEBUG) {
                Log.d(TAG, "could not create LuminanceSource", iae);
            }
        }
        return result;
    }

    private byte[] rotate(byte[] frame, int width, int height) {
        // Only the first width*height luminance bytes are moved, and the rest of the output stays
        // zero. Pixel (x, y) goes to row x, column height-1-y, so with width 4 and height 2, pixel
        // (3, 0) lands at index 3*2+2-0-1 = 7.
        byte[] rotated = new byte[frame.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotated[x * height + height - y - 1] = frame[x + y * width];
        }
        return rotated;
    }

    private static ResultPoint[] correctResults(ResultPoint[] results) {
        ResultPoint[] correctedResults = new ResultPoint[results.length];
        for (int i = 0; i < results.length; ++i) {
            ResultPoint r = results[i];
            // Swaps X and Y; the caller then inverts Y against the frame height.
            correctedResults[i] = new ResultPoint(r.getY(), r.getX());
        }
        return correctedResults;
    }

    private static Rect getRectAroundResult(ResultPoint[] points) {
        float left = 0f;
        float right = 0f;
        float top = 0f;
        float bottom = 0f;
        for (ResultPoint p : points) {
            // A value of 0 means not yet set, so each edge first takes a point's coordinate and
            // then keeps the min or max.
            if (left == 0 || left > p.getX()) {
                left = p.getX();
            }
            if (right == 0 || right < p.getX()) {
                right = p.getX();
            }
            if (top == 0 || top > p.getY()) {
                top = p.getY();
            }
            if (bottom == 0 || bottom < p.getY()) {
                bottom = p.getY();
            }
        }
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    private static void inflateEmptyRect(Rect rect, PreviewSize size) {
        // Points (10,20) and (40,20) give Rect(10,20,40,20). It has zero height, so it grows by
        // half its width, 15, to top 5 and bottom 35, clamped to the frame. A box empty in both
        // directions stays unchanged.
        if (rect.width() == 0 && rect.height() > 0) {
            rect.left = Math.max(rect.left - rect.height() / 2, 0);
            rect.right = Math.min(rect.right + rect.height() / 2, size.width);
        } else if (rect.height() == 0 && rect.width() > 0) {
            rect.top = Math.max(rect.top - rect.width() / 2, 0);
            rect.bottom = Math.min(rect.bottom + rect.width() / 2, size.height);
        }
    }

    @Override
    public Result onMerge(Result result) {
        // For barcodes, merging is the text comparison done in onParse.
        return result;
    }

}
