/*
 * Base holder for media that was just captured, exposing fields of its CaptureRecord and tracking
 * a final file Uri and whether the capture has been logged.
 */
package com.motorola.camera.capturedmediadata;

import android.location.Location;
import android.net.Uri;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

/**
 * This is a holder class for media just captured.
 */

public abstract class CapturedMediaData {
    private CaptureRecord mCaptureRecord = CaptureRecord.EMPTY;
    private Uri mFinalFileUri;
    /**
     * This flag is set by callers through setCaptureLogged; nothing else in this class reads or
     * changes it.
     */
    private boolean mCaptureLogged;


    protected CapturedMediaData(CaptureRecord cr) {
        mCaptureRecord = cr;
    }

    public long getDate() {
        return mCaptureRecord.mCaptureTime;
    }

    public int getOrientation() {
        return mCaptureRecord.mOrientation;
    }

    public ShotType getShotType() {
        return mCaptureRecord.mShotType;
    }

    public Uri getFileName() {
        return mCaptureRecord.mFileLocation;
    }

    public Location getGpsLocation() {
        return mCaptureRecord.mGpsLocation;
    }

    public CaptureRecord getCaptureRecord() {
        return mCaptureRecord;
    }

    public void setFinalFileUri(Uri finalFileUri) {
        mFinalFileUri = finalFileUri;
    }

    public Uri getFinalFileUri() {
        // Until setFinalFileUri supplies a non-null value, this returns the capture record's
        // original file location.
        return mFinalFileUri == null ? mCaptureRecord.mFileLocation : mFinalFileUri;
    }

    public void setCaptureLogged(boolean logged) {
        mCaptureLogged = logged;
    }

    public boolean isCaptureLogged() {
        return mCaptureLogged;
    }
}
