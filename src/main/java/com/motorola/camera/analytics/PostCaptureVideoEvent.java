/*
 * Fills the analytics bundle for a recorded video from the capture record's metadata and its
 * recording time data. Missing metadata keys fall back to 0. The video format is rebuilt from
 * metadata each time it is needed, once for the frame rate and once for the reported resolution.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

public class PostCaptureVideoEvent extends PostCaptureEvent
{
    @Override
    protected void postProcessData(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedMediaData mediaData)
    {
        // The cast assumes this event only receives video capture data; any other media type
        // throws ClassCastException here.
        CapturedVideoData videoData = (CapturedVideoData) mediaData;
        Bundle metaData = videoData.getCaptureRecord().mMetaData;
        eventBundle.putString("USECASE", "Camcorder");

        long saveTime = metaData.getLong("SAVE_TIME", 0);
        eventBundle.putLong("SVTIME", saveTime);

        eventBundle.putLong("VIDLNGTH", videoData.getRecordingTimeData().getVideoDuration());

        int videoSnapshots = metaData.getInt("SNAPSHOT_COUNT", 0);
        eventBundle.putInt("VIDEOSNAPSHOTS",videoSnapshots);

        eventBundle.putInt("PAUSCNT", videoData.getRecordingTimeData().getPauseCount());

        eventBundle.putLong("PAUSDUR", videoData.getRecordingTimeData().getPauseDuration());

        // ZOOM is read from the shared event data and then removed, so a later call sees no ZOOM
        // unless it is set again.
        if (eventData.containsKey("ZOOM"))
        {
            eventBundle.putInt("ZOOM", eventData.getInt("ZOOM", 0));
            eventData.remove("ZOOM");
        }

        VIDEO_FPS.record(eventBundle, getVideoFps(videoData.getCaptureRecord()));
    }

    /**
     * Uses the stored format string when VIDEO_FORMAT is present, otherwise a default-constructed
     * VideoFormat.
     */
    private VideoFormat getVideoFormat(final Bundle metaData)
    {
        VideoFormat videoFormat;
        if (metaData.containsKey("VIDEO_FORMAT"))
        {
            String format = metaData.getString("VIDEO_FORMAT");
            videoFormat = new VideoFormat(format);
        }
        else
        {
            videoFormat = new VideoFormat();
        }

        return videoFormat;
    }

    private long getVideoFps(final CaptureRecord captureRecord)
    {
        Bundle metaData = captureRecord.mMetaData;
        VideoFormat videoFormat = getVideoFormat(metaData);
        return videoFormat.videoCaptureRate;
    }

    @Override
    protected String getCapturedResolution(final CaptureRecord captureRecord)
    {
        Bundle metaData = captureRecord.mMetaData;
        VideoFormat videoFormat = getVideoFormat(metaData);
        // In debug builds a zero-size format throws; release builds report whatever size the
        // format holds.
        if (Util.DEBUG && videoFormat.getSize() == 0)
        {
            throw new UnexpectedAnalyticDataException("incorrect video format");
        }
        return videoFormat.videoSize.toString();
    }
}
