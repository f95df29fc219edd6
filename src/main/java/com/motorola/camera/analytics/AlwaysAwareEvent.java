/*
 * Turns an AlwaysAwareData object into an object-detection check-in entry under event version
 * "1.2". addData copies each of its fields into the target bundle under a short key. CAMERA_USED
 * and TAG are inherited rather than declared here.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public class AlwaysAwareEvent extends LogEvent {
    private static final String EVENT_VERSION = "1.2";

    static final iAttribute<Long> SCAN_DURATION = new LongAttribute("SCNTME");
    static final iAttribute<Integer> OBJECT_TYPE = new IntegerAttribute("TYPE");
    /**
     * ACTION, SCAN_RESULT and NUM_FIELDS pass a second constructor argument; SCAN_DURATION,
     * OBJECT_TYPE and TIME_AT_DETECTION use the one-argument form.
     */
    static final iAttribute<Integer> ACTION = new IntegerAttribute("ACTION", 0);
    static final iAttribute<Integer> SCAN_RESULT = new IntegerAttribute("SCNRST",0);
    static final iAttribute<Long> NUM_FIELDS = new LongAttribute("FLDS",1L);
    static final iAttribute<Long> TIME_AT_DETECTION =
            new LongAttribute("EVTTME");

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.OBJECT_DETECTION;
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }

    @Override
    void addData(SynchronizedBundle source, Bundle target, Object data) {
        // The cast requires the data argument to be an AlwaysAwareData, so passing any other type
        // throws ClassCastException before anything is recorded.
        final AlwaysAwareData object = (AlwaysAwareData) data;
        SCAN_DURATION.record(target, object.mScanTime);
        OBJECT_TYPE.record(target, object.getType());
        ACTION.record(target, object.mAction);
        SCAN_RESULT.record(target, object.mScanSuccess);
        NUM_FIELDS.record(target, object.mTotFields);
        CAMERA_USED.record(target, object.getCameraUsed());
        TIME_AT_DETECTION.record(target, object.mDetectionTime);

        if (Util.DEBUG) {
            Log.d(TAG, "Always Aware Event checkin: " + target.toString());
        }
    }
}
