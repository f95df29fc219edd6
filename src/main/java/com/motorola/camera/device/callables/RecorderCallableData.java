/*
 * Holds what a recorder prepare needs: output Uri, orientation, size limit, video flip, location,
 * camcorder profile and capture rate. Setters take effect only until build() is called. After that
 * each setter silently keeps the old value, so the object is frozen once it is handed off.
 */
package com.motorola.camera.device.callables;

import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;

import java.util.Locale;

public class RecorderCallableData {

    /**
     * Once true, every setter below becomes a no-op, and nothing sets it back to false.
     */
    private boolean mIsBuilt = false;

    /**
     * Uri.EMPTY until set, so getFilename returns null only if null is passed in.
     */
    private Uri mFilename = Uri.EMPTY;

    private int mOrientation;

    /**
     * 0, the default, means PrepareRecorderCallable sets no size limit.
     */
    private long mMaxFileSize;

    private boolean mVideoFlip;

    private Location mLocation;

    private CamcorderProfile mProfile;

    /**
     * 0, the default, means PrepareRecorderCallable applies no capture rate.
     */
    private float mCaptureRate;

    /**
     * Starts from the high-quality profile of the device's first back-facing camera, as
     * CamcorderProfile.get(quality) defines, until setProfile replaces it.
     */
    public RecorderCallableData() {
        mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    }

    public void build() {
        mIsBuilt = true;
    }

    public Uri getFilename() {
        return mFilename;
    }

    public void setFilename(Uri filename) {
        if (!mIsBuilt) {
            mFilename = filename;
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        if (!mIsBuilt) {
            mOrientation = orientation;
        }
    }

    public long getMaxFileSize() {
        return mMaxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        if (!mIsBuilt) {
            mMaxFileSize = maxFileSize;
        }
    }

    public boolean hasVideoFlip() {
        return mVideoFlip;
    }

    public void setVideoFlip(boolean videoFlip) {
        if (!mIsBuilt) {
            mVideoFlip = videoFlip;
        }
    }

    public Location getGpsLocation() {
        return mLocation;
    }

    public void setGpsLocation(Location location) {
        if (!mIsBuilt) {
            mLocation = location;
        }
    }

    public CamcorderProfile getProfile() {
        return mProfile;
    }

    public void setProfile(CamcorderProfile profile) {
        if (!mIsBuilt) {
            mProfile = profile;
        }
    }

    public float getCaptureRate() {
        return mCaptureRate;
    }

    public void setCaptureRate(float captureRate) {
        if (!mIsBuilt) {
            mCaptureRate = captureRate;
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps number formatting the same under any device locale. The location prints
        // as latitude,longitude or as null.
        return String.format(Locale.US,
                "RecorderData "
                        + "[ori=%s,gps=(%s),"
                        + "profile={quality=%s,duration=%s,format=%s,"
                        + "video={codec=%s,bitRate=%s,frameRate=%s,frameWidth=%s,frameHeight=%s},"
                        + "audio={codec=%s,bitRate=%s,sameRate=%s,channels=%s}},"
                        + "captureRate=%s,fileSize=%s,videoFlip=%s,fileName=%s]",
                mOrientation,
                mLocation == null ? null : (mLocation.getLatitude() + "," + mLocation.getLongitude()),
                mProfile.quality, mProfile.duration, mProfile.fileFormat,
                mProfile.videoCodec, mProfile.videoBitRate, mProfile.videoFrameRate,
                mProfile.videoFrameWidth, mProfile.videoFrameHeight,
                mProfile.audioCodec, mProfile.audioBitRate, mProfile.audioSampleRate,
                mProfile.audioChannels,
                mCaptureRate, mMaxFileSize, mVideoFlip, mFilename);
    }
}
