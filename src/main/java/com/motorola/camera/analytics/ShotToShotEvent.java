package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.ShotType;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements {@link LogEvent} for shot to shot timing <br>
 * <b>EVENT VERSION :</b> 1.6
 * <h3>Event Values</h3>
 * <ul>
 * <li>SHOTSEQID: Shot to shot session Id <small>(NUMERIC)</small></li>
 * <li>SERVICEMODE: <small>@Deprecated</small></li>
 * <li>MODE: Mode in which the capture has taken place</li>
 * <li>SHOTTIME: Shot to shot time in milliseconds <small>(NUMERIC)</small></li>
 * </ul>
 */
public class ShotToShotEvent extends LogEvent
{
    static final String SHOTTIME = "SHOTTIME";

    @Deprecated
    static final String SERVICEMODE = "SERVICEMODE";

    private static final String EVENT_VERSION = "1.6";

    /**
     * -1 marks a time that has not been set yet. A null mode means the mode is not known yet.
     */
    private static class Record
    {
        long mStartTime = -1;
        long mEndTime = -1;
        String mMode;
    }

    /**
     * Sessions stay here until addData removes them.
     */
    private Map<Long, Record> mSessionMap = new HashMap<Long, ShotToShotEvent.Record>();

    @Override
    AnalyticsService.EventType getEventType()
    {
        return AnalyticsService.EventType.SHOT_TO_SHOT;
    }

    @Override
    void addData(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final Object additionalData)
    {
        Long sessionId = (Long) additionalData;
        // Removing the entry reports each session once. An unknown session gets a fresh Record, so
        // SHOTTIME is 0 (-1 minus -1) and MODE is null.
        Record record = mSessionMap.remove(sessionId);

        if (record == null)
        {
            Log.e(TAG, "Invalid session:" + sessionId + " using default data");
            record = new Record();
        }

        eventBundle.putLong("SHOTSEQID", sessionId);
        eventBundle.putString("MODE", record.mMode);

        long shotTime = record.mEndTime - record.mStartTime;
        eventBundle.putLong(SHOTTIME, shotTime);
    }

    /**
     * @param type
     *            The {@link ShotType} for the shot to shot session which is being started
     * @param sessionId
     *            A unique ID for the session
     */
    public void startShotToShotSession(final ShotType type, final long sessionId)
    {
        Record record = new Record();
        record.mStartTime = SystemClock.elapsedRealtime();

        // A single shot's mode is not known at start. It comes later from setShotToShotMode, once
        // the exif data has been read.
        if (ShotType.SINGLE != type)
        {
            record.mMode = getCaptureMode(type);
        }
        mSessionMap.put(sessionId, record);
    }

    /**
     * @param sessionId
     *            The ID for the session which we are stopping.
     * @return true if it could be sent otherwise false.
     */
    public boolean stopShotToShotSession(final long sessionId)
    {
        // Stopping and setting the mode can happen in either order. Whichever call completes the
        // record returns true.
        Record record = mSessionMap.get(sessionId);
        if (record == null)
        {
            return false;
        }
        record.mEndTime = SystemClock.elapsedRealtime();
        return areRequirementsMet(record);
    }

    /**
     * @param sessionId
     *            The ID for the session whose mode is set.
     * @param mode
     *            The capture mode of the session.
     * @return true if it could be sent otherwise false.
     */
    public boolean setShotToShotMode(final long sessionId, final String mode)
    {
        Record record = mSessionMap.get(sessionId);
        if (record == null)
        {
            return false;
        }
        record.mMode = mode;
        return areRequirementsMet(record);
    }

    public boolean areRequirementsMet(final Record record)
    {
        // The start time is set when the record is created, so only the end time and a non-empty
        // mode are checked.
        return record.mEndTime != -1 && record.mMode != null && !record.mMode.isEmpty();
    }

    @Override
    String getEventVersion()
    {
        return EVENT_VERSION;
    }
}
