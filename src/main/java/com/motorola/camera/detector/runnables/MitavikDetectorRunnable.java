/*
 * Runs business-card recognition on one camera frame and returns a Tidbit only for a result that
 * has already been merged at least once. onScan recognizes the rotated NV21 frame and, when
 * nothing is carried over, first requires text in the frame. onMerge folds the scan into the
 * result carried from lastResult. onParse builds the tidbit, crops the frame bitmap to the
 * recognized rectangles, and reports the merged result, or null to drop it, through
 * OnMergeCallback. Failures are logged and give null.
 */
package com.motorola.camera.detector.runnables;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionFailedException;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.android.camera.Mosaic;
import com.motorola.camera.Util;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.MergedResult;
import com.motorola.camera.detector.MocrBusinessCardExt;
import com.motorola.camera.detector.OnMergeCallback;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.detector.results.MitavikResultParser;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runnable for running an Mitavik Detector scan
 */
public class MitavikDetectorRunnable extends DetectorRunnable<MocrBusinessCardExt>
        implements RecognitionManager.RecognitionCallback {

    private static final String TAG = MitavikDetectorRunnable.class.getSimpleName();

    private RecognitionManager mRecognitionManager;
    OnMergeCallback mMergeCallback;
    private MocrBusinessCardExt mLastResult;

    public MitavikDetectorRunnable(int position, ByteBuffer frame, ScanningEngine.FrameInfo info,
            Detector.OnDetectionCompleteCallback cb,
            RecognitionManager mRecognitionManager, OnMergeCallback mergeCallback, MergedResult lastResult) {
        super(position, frame, info, cb);
        this.mRecognitionManager = mRecognitionManager;
        mMergeCallback = mergeCallback;
        if (lastResult != null) {
            // The carried result must hold a MocrBusinessCardExt, or this cast throws
            // ClassCastException.
            mLastResult = (MocrBusinessCardExt)lastResult.mResult;
        }
    }

    protected Class getDetectorParser() {
        return MitavikResultParser.class;
    }

    @Override
    public MocrBusinessCardExt onScan() {
        MocrBusinessCardExt scanResult = null;
        try {
            MocrBusinessCard result = scanForBusinessCard();
            if (result != null) {
                scanResult = new MocrBusinessCardExt(result);
            }
        } catch (Exception e) {
            if (Util.DEBUG) {
                Log.e(TAG, "failed to scan", e);
            }
        }
        return scanResult;
    }

    @Override
    public MocrBusinessCardExt onMerge(MocrBusinessCardExt scanResult) {
        // When nothing is carried over, the fresh scan goes to onParse unmerged.
        if (mLastResult == null) {
            return scanResult;
        }
        boolean merged = mLastResult.merge(scanResult);
        // If the merge fails, the carried result is dropped and reported as null. The now-null
        // field is returned, so onParse builds nothing.
        if (!merged) {
            mLastResult = null;
            mMergeCallback.onMergedResult(null);
        }
        return mLastResult;
    }

    @Override
    public Tidbit onParse(MocrBusinessCardExt mergedResult) {
        Tidbit t = null;
        try {
            if (mergedResult != null) {
                t = MitavikResultParser.createTidbit(mergedResult);
                if (t != null) {
                    // Find bounding box of all results
                    List<Rect> resultRectList=mergedResult.getRects();
                    // The box starts inverted at (width, height, 0, 0), so the first rect sets
                    // every edge. The rects (10,20,50,40) and (30,5,80,30) give the crop
                    // Rect(10,5,80,40).
                    if(resultRectList.size()>0){
                        int leftmost = mFrameInfo.mSize.width;
                        int rightmost = 0;
                        int topmost =  mFrameInfo.mSize.height;
                        int bottommost = 0;
                        for (Rect rect: resultRectList) {
                            leftmost = Math.min(leftmost, rect.left);
                            rightmost = Math.max(rightmost, rect.right);
                            topmost = Math.min(topmost, rect.top);
                            bottommost = Math.max(bottommost, rect.bottom);
                        }
                        Rect rectAroundResults = new Rect(leftmost, topmost , rightmost, bottommost );
                        t.setCroppedImage(getBitmapFromYuv(), rectAroundResults, mFrameInfo.mDeviceOrientation);
                    }else{
                        t.setImage(getBitmapFromYuv(), mFrameInfo.mDeviceOrientation);
                    }
                    // update the merged result list
                    Log.d(TAG, "Update mLastResult to scanResult");
                    // This is reported before the mTimesMerged check, so a first sighting that
                    // returns no tidbit is still kept as the base for merging.
                    mMergeCallback.onMergedResult(new MergedResult(mergedResult));

                    // A result that has not been merged yet is not returned
                    if (mergedResult.mTimesMerged <= 0) {
                        // not the actual tidbit to return
                        t = null;
                    } else {
                        // The scan-success code passed here is 0. This call also records scan
                        // time, camera and detection time.
                        updateCheckinData(t, 0);
                    }
                } else {
                    // A result the parser cannot turn into a tidbit clears the carried result.
                    mMergeCallback.onMergedResult(null);
                }
            }
        } catch (Exception e) {
            // An exception partway through returns whatever t holds at that moment.
            if (Util.DEBUG) {
                Log.e(TAG, "failed to scan", e);
            }
        }
        return t;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private MocrBusinessCard scanForBusinessCard() {
        MocrBusinessCard result = null;
        // The two orientations are added modulo 360. For example, 270 + 90 gives 0 and 90 + 90
        // gives 180.
        int rotation = (mFrameInfo.mSensorOrientation + mFrameInfo.mDeviceOrientation) % 360;

        try {
            Rect rect = new Rect();
            NV21Image rotatedNV21 = new
                    NV21Image(mFrame, mFrameInfo.mSize.width, mFrameInfo.mSize.height, rotation);
            // Without a previous result, only recognize the business card if text was found in the frame
            if (mLastResult == null) {
                rect = mRecognitionManager.hasTextOnVideo(rotatedNV21, this);
            }
            // With a carried result, the text check is skipped and full recognition runs.
            // Otherwise the empty default Rect means recognition runs only when hasTextOnVideo
            // found a non-empty region.
            if (mLastResult != null || !rect.isEmpty()) {
                result = mRecognitionManager.recognizeBusinessCard(rotatedNV21, this);
            }
        } catch (RecognitionFailedException e) {
            // nothing recognized
        } catch (IOException io) {
            if (Util.DEBUG) Log.d(TAG, "IO Exception", io);
        } catch (ImageLoadingFailedException ife) {
            if (Util.DEBUG) Log.d(TAG, "ImageLoadingFailedException", ife);
        }
        return result;
    }

    @Override
    public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {

    }

    @Override
    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {

    }

    @Override
    public boolean onRecognitionProgress(int i, RecognitionManager.RecognitionWarning recognitionWarning) {
        // Reports cancellation on each progress update. isCanceled turns a pending thread
        // interrupt into a sticky canceled flag and sets the interrupt again.
        return isCanceled();
    }


    private Bitmap getBitmapFromYuv() {
        // Converts the whole frame to ARGB_8888 at frame size. array() needs an array-backed
        // ByteBuffer, and a failed createBitmap yields null.
        int RGBImage[] = new Mosaic().yuvToRgb(mFrame.array(), mFrameInfo.mSize.width, mFrameInfo.mSize.height);
        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(RGBImage, mFrameInfo.mSize.width, mFrameInfo.mSize.height, Bitmap.Config.ARGB_8888);
        }  catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "failed to create bitmap", e);
            }
        }
        return bitmap;
    }
}
