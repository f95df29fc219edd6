/*
 * Copies the panorama outcome from the capture record's metadata into the analytics bundle:
 * whether the capture failed, whether it was canceled, and its save time. Every key read from
 * metadata has a default, so all three output keys are written.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

public class PostCapturePanoramaEvent extends PostCaptureEvent
{
    @Override
    protected void postProcessData(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedMediaData capturedMediaData)
    {
        CaptureRecord captureRecord = capturedMediaData.getCaptureRecord();
        boolean panoFailure = captureRecord.mMetaData.getBoolean(
                "PANO_FAILURE", false);
        eventBundle.putBoolean("PANFAIL", panoFailure);

        boolean panoCanceled = captureRecord.mMetaData.getBoolean(
                "PANO_CANCELED", false);
        eventBundle.putBoolean("PANCANCEL", panoCanceled);

        // A missing SAVE_TIME yields 0, so PANSAVETIME is reported as 0 rather than left out.
        long saveTime = captureRecord.mMetaData.getLong("SAVE_TIME", 0);
        eventBundle.putLong("PANSAVETIME", saveTime);
    }
}
