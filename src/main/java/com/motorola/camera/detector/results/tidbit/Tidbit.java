/*
 * Carries one detection result: where it came from, the barcode format, the captured image with
 * its rotation and optional crop rectangle, the raw text and the parsed ITidbitData payload.
 * Actions are taken from the payload on demand. Each instance is tied to a caller-chosen key and
 * stamped with its creation time.
 */
package com.motorola.camera.detector.results.tidbit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;

public class Tidbit {

    public AlwaysAwareData mAlwaysAwareData;
    /*
        source of the decoded data.
     */

    public @interface SOURCE {}
    public static final int SOURCE_1D_CODE = 0;
    public static final int SOURCE_BUSINESS_CARD = 1;
    public static final int SOURCE_2D_CODE = 2;

    @SOURCE
    public int mSource;

    public BarcodeFormat mBarcodeFormat;

    public Bitmap mImage;

    public int mImageRotation;

    /**
     * Cropped status of the mImage
     */
    public boolean mIsCropped;

    public Rect mImageRect;

    public String mRawText;

    public ITidbitData mData;

    private int mKey;

    public long mTimestamp;

    public Tidbit(int key) {
        mKey = key;
        // Uses elapsedRealtime, a monotonic clock counted since boot, so timestamps still compare
        // correctly if the wall clock is changed.
        mTimestamp = SystemClock.elapsedRealtime();
        mAlwaysAwareData = new AlwaysAwareData();
    }

    public List<TidbitAction> getAllActions() {
        // Always returns a fresh list. The list is empty when there is no payload or when the
        // payload returns null or no actions, as RawData does.
        List<TidbitAction> allActions = new ArrayList<>();
        if (mData != null) {
            List<TidbitAction> dataActions = mData.getAllActions();
            if (dataActions != null && dataActions.size() > 0) {
                allActions.addAll(dataActions);
            }
        }
        return allActions;
    }


    public int getKey() {
        return mKey;
    }

    public void setImage(Bitmap bitmap, int rotation) {
        // Leaves mIsCropped and mImageRect unchanged; setCroppedImage is the only method here that
        // sets them.
        mImage = bitmap;
        mImageRotation = rotation;
    }

    public void setCroppedImage(Bitmap bitmap, Rect cropRect, int rotation) {
        setImage(bitmap, rotation);
        mIsCropped = true;
        mImageRect = cropRect;
    }

    public boolean isImageCropped() {
        return mIsCropped;
    }

    public Rect getImageRect() {
        return mImageRect;
    }

    @Override
    public String toString() {
        return "Tidbit{" +
                "mKey=" + mKey +
                ", mImage=" + mImage +
                ", mIsCropped=" + mIsCropped +
                ", mImageRect=" + mImageRect +
                ", mData=" + mData +
                ", mTimestamp=" + mTimestamp +
                '}';
    }
}
