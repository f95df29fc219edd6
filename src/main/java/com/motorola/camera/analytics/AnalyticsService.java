/*
 * Sends camera analytics events to one background thread and turns each one into a check-in
 * record. logEvent wraps the event type, version and bundle in an EventRunnable and posts it to
 * the handler. The handler's callback runs it on the HandlerThread, so events are processed one at
 * a time in the order they were sent. On that thread, mapBundleToEntries and getType convert the
 * bundle's values to typed check-in entries. The entries are written into a CheckinEvent, which is
 * published through the app's content resolver.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsService {

    private static final int DEFAULT_MSG_TYPE = 1;
    private static final String TAG = AnalyticsService.class.getSimpleName();
    /**
     * Created once in the constructor and bound to the worker thread's looper; every posted
     * message goes through it.
     */
    private volatile Handler mServiceHandler;

    private static final String MOT_CAMERA_STATS = "MOT_CAMERA_STATS";

    public enum EventType {
        CAMERA_READY,
        CAMERA_SWITCHED,
        SHOT_TO_SHOT,
        POST_CAPTURE,
        FALSE_LAUNCH,
        USER_EXITED_APP,
        OBJECT_DETECTION
    }

    private enum ValueType {
        UNKNOWN,
        STRING,
        INTEGER,
        DOUBLE,
        LONG,
        BOOLEAN,
    }

    public AnalyticsService() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        Looper looper = thread.getLooper();
        // The callback casts msg.obj to a Runnable and returns true, so any message sent to this
        // handler must carry a Runnable; addRunnable is the sender in this class.
        mServiceHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((Runnable)msg.obj).run();
                return true;
            }
        });
    }

    /**
     * Returns at once, and the bundle is read later on the worker thread, so the caller must not
     * change it afterwards; LogEvent.logEvent builds a new Bundle for each call.
     */
    void logEvent(EventType eventType, String eventVersion, Bundle bundle) {
        addRunnable(new EventRunnable(eventType, eventVersion, bundle));
    }

    private void addRunnable(EventRunnable runnable) {
        final Message msg = mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, runnable);
        mServiceHandler.sendMessage(msg);
    }

    private static class EventRunnable implements Runnable {

        private final EventType mEventType;
        private final String mVersion;
        private final Bundle mBundle;

        private EventRunnable(EventType eventType, String version, Bundle bundle) {
            mEventType = eventType;
            mVersion = version;
            mBundle = bundle;
        }

        @Override
        public void run() {
            // If building or publishing the event throws UnsupportedException, the event is
            // dropped and only a debug log line is written.
            try {
                CheckinEvent checkInEvent =
                        new CheckinEvent(MOT_CAMERA_STATS, mEventType.name(), mVersion, System.currentTimeMillis());

                List<CheckInEntry> entries = mapBundleToEntries(mBundle);
                if (Util.VERBOSE) {
                    Log.v(TAG, "CHECKIN EVENT:" + mEventType.name() + " version:" + mVersion);
                    // Sorting happens only with verbose logging on, so the logged entries come out
                    // ordered; otherwise the entries keep the bundle's key iteration order.
                    Collections.sort(entries);
                }
                for (CheckInEntry entry : entries) {
                    if (Util.VERBOSE) {
                        Log.v(TAG, "setValue:" + entry);
                    }
                    entry.setValue(checkInEvent);
                }
                checkInEvent.publish(CameraApp.getInstance().getContentResolver());
            } catch (UnsupportedException e) {
                // Analytics is not supported
                if (Util.DEBUG) Log.d(TAG, "Analytics not supported");
            }
        }
    }

    private static List<CheckInEntry> mapBundleToEntries(Bundle bundle) {
        List<CheckInEntry> entries = new ArrayList<>();
        // Values of any other type, such as float, arrays or null, are logged and left out, so
        // they never reach the check-in record.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            ValueType valueType = getType(value);
            if (Util.VERBOSE) Log.v(TAG, "Key:" + key + " value:" + value + " valueType:" + valueType);
            switch (valueType) {
                case UNKNOWN:
                    Log.d(TAG, "Unknown entry type for key:" + key);
                    break;
                case STRING:
                    entries.add(new CheckInEntry.CheckInStringEntry(key, (String)value));
                    break;
                case BOOLEAN:
                    entries.add(new CheckInEntry.CheckInBoolEntry(key, (Boolean)value));
                    break;
                case INTEGER:
                    entries.add(new CheckInEntry.CheckInIntEntry(key, (Integer)value));
                    break;
                case DOUBLE:
                    entries.add(new CheckInEntry.CheckInDoubleEntry(key, (Double)value));
                    break;
                case LONG:
                    entries.add(new CheckInEntry.CheckInLongEntry(key, (Long)value));
                    break;
                default:
                    Log.d(TAG, "Unknown entry type for key:" + key);
                    break;
            }
        }
        return entries;
    }

    private static ValueType getType(Object data) {

        // A null value matches no instanceof test and falls through to UNKNOWN; each tested type
        // is a final class, so the order of the checks does not change the result.
        if (data instanceof String) {
            return ValueType.STRING;
        } else if (data instanceof Boolean) {
            return ValueType.BOOLEAN;
        } else if (data instanceof Integer) {
            return ValueType.INTEGER;
        } else if (data instanceof Double) {
            return ValueType.DOUBLE;
        } else if (data instanceof Long) {
            return ValueType.LONG;
        }
        return ValueType.UNKNOWN;
    }
}
