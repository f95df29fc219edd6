/*
 * Carries one captured still image: the encoded JPEG bytes, an optional extra output Uri, and
 * flags for snap type, raw capture and low-light capture, plus the capture record held by the base
 * class. processExif parses EXIF metadata and maker notes from the buffer and caches both.
 * getMetadata and getMakerNotes return null until it has run or when parsing failed. Best-shot
 * pairing data is attached afterwards through setBestShotData.
 */
package com.motorola.camera.capturedmediadata;

import android.net.Uri;
import android.util.Log;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.makernotes.MakerNotes;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class CapturedImageMediaData extends CapturedMediaData {
    private final static String TAG = "CapturedImageMediaData";

    /**
     * representation of primary/secondary pair of best shots
     */
    public static class BestShotData {
        public String mUuid;
        public boolean mIsPrimary;
        public String mFilepath;

        public BestShotData(String uuid, boolean isPrimary, String filepath) {
            mUuid = uuid;
            mIsPrimary = isPrimary;
            mFilepath = filepath;
        }
    }

    private final ByteBuffer mByteBuffer;
    private final Uri mExtraOutputUri;
    private Metadata mMetadata;
    private MakerNotes mMakerNotes;
    private BgProcessCallbackListener.SnapType mSnapType;
    private boolean mRawData;
    private boolean mLowLight;
    private int mDataSize;
    private BestShotData mBestShotData = null;

    public void setBestShotData(BestShotData bestShotData) {
        mBestShotData = bestShotData;
    }

    public BestShotData getBestShotData() {
        return mBestShotData;
    }

    /**
     * The shorter constructors delegate to the full one with snap type UNKNOWN and, here, both raw
     * and low-light set to false.
     */
    public CapturedImageMediaData(ByteBuffer bb, CaptureRecord cr, Uri extraOutput) {
        this(bb, cr, extraOutput, BgProcessCallbackListener.SnapType.UNKNOWN, false, false);
    }

    public CapturedImageMediaData(ByteBuffer bb, CaptureRecord cr, Uri extraOutput,
            boolean isRawCapture, boolean isLowLight) {
        this(bb, cr, extraOutput, BgProcessCallbackListener.SnapType.UNKNOWN, isRawCapture,
                isLowLight);
    }

    public CapturedImageMediaData(ByteBuffer bb, CaptureRecord cr, Uri extraOutput,
            BgProcessCallbackListener.SnapType snapType, boolean isRawCapture, boolean isLowLight) {
        super(cr);
        mByteBuffer = bb;
        mExtraOutputUri = extraOutput;
        mSnapType = snapType;
        mRawData = isRawCapture;
        mLowLight = isLowLight;
        // Byte count between position and limit, taken once here, so later reads that move the
        // buffer's position do not change it; a null buffer gives 0.
        mDataSize = (mByteBuffer != null) ? mByteBuffer.remaining() : 0;
    }

    public void processExif() {
        // Results are cached, so a second call returns at once. If EXIF reading failed, mMetadata
        // is still null, so the next call parses again.
        if (mMetadata != null) {
            return; // already done once; result stored
        }

        // KPI timing brackets the whole parse, from stream setup to maker-note extraction.
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi()
                    .startKpiRecord(CameraKpi.KPI.GET_MEDIA_DATA);
        }

        // This needs an array-backed ByteBuffer, since array() is read directly.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(
                mByteBuffer.array(), mByteBuffer.position(), mByteBuffer.limit());
        Metadata metadata = null;
        try {
            metadata = JpegMetadataReader.readMetadata(inputStream);
        } catch (JpegProcessingException e) {
            Metadata noMetadata = null;
            if (Util.DEBUG) {
                Log.d(TAG, "Failed to read exif info");
            }

            metadata = noMetadata;
        }
        mMetadata = metadata;

        // maker notes are parsed from the whole backing array
        MakerNotes notes = new MakerNotes();
        // Any runtime failure while reading maker notes sets them to null, whether or not EXIF
        // parsing succeeded.
        try {
            notes.processJpegForMakerNotes(mByteBuffer.array());
        } catch (RuntimeException e) {
            notes = null;
        }
        mMakerNotes = notes;

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi()
                    .endKpiRecord(CameraKpi.KPI.GET_MEDIA_DATA);
        }
    }

    public MakerNotes getMakerNotes() {
        return mMakerNotes;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public Uri getExtraOutputUri() {
        return mExtraOutputUri;
    }

    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    public boolean isFrontCamera() {
        return CameraApp.getInstance().getFrontCameraId() == getCaptureRecord().mCameraId;
    }

    public BgProcessCallbackListener.SnapType getSnapType() {
        return mSnapType;
    }

    public boolean isRawData() {
        return mRawData;
    }

    public boolean isLowLight() {
        return mLowLight;
    }

    public int getDataSize() {
        return mDataSize;
    }
}
