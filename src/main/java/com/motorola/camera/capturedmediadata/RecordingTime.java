/*
 * Tracks the timestamps of one video recording with pauses, so that the duration excluding paused
 * time can be computed. Unset times hold -1. setResumeTime measures from the last setPauseTime, so
 * each resume must follow a pause.
 */
package com.motorola.camera.capturedmediadata;

/**
 * class to store the specific recording times.
 */
public class RecordingTime {
    private final Long NOT_SET = -1l;

    private long mStartTime;
    private long mPauseTime;
    private long mPauseDuration;
    private long mEndTime;
    private int mPauseCount;

    public double mCaptureRate;

    public RecordingTime() {
        mStartTime      = NOT_SET;
        mPauseTime      = NOT_SET;
        mPauseDuration = 0;
        mEndTime        = NOT_SET;
    }

    /* Clone Constructor */
    public RecordingTime(RecordingTime recTime) {
        this.mStartTime = recTime.mStartTime;
        this.mCaptureRate = recTime.mCaptureRate;
        this.mPauseTime = recTime.mPauseTime;
        this.mPauseDuration = recTime.mPauseDuration;
        this.mEndTime = recTime.mEndTime;
        this.mPauseCount = recTime.mPauseCount;
    }

    public double getCaptureRate() {
        return mCaptureRate;
    }

    /*
     * NEVER to be used inside setPause/ResumeTime !!
     */
    public long getPauseDuration() {
        return mPauseDuration;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Returns 0 unless both start and end are set; e.g. a start of 1000, an end of 9000 and 2000
     * ms paused gives 6000.
     */
    public Long getVideoDuration() {
        if (mEndTime != NOT_SET && mStartTime != NOT_SET)
            return mEndTime - mStartTime - mPauseDuration;
        return 0L;
    }

    public int getPauseCount() {
        return mPauseCount;
    }

    public void setEndTime(Long time) {
        mEndTime = time;
        // Ending while paused closes the open pause at the end time, so that stretch counts as
        // paused time.
        if (mPauseTime != NOT_SET) {
            setResumeTime(time);
        }
    }

    public void setPauseTime(Long time) {
        mPauseTime = time;
        mPauseCount++;
    }

    public void setResumeTime(Long time) {
        // Adds the time since the last pause; e.g. pausing at 3000 and resuming at 4500 adds 1500.
        mPauseDuration += time - mPauseTime;
        mPauseTime = NOT_SET;
    }

    public void setStartTime(long time) {
        mStartTime = time;
    }

    public void setCaptureRate(double rate) {
        mCaptureRate = rate;
    }
}
