/*
 * Measures named durations and passes them to subscribers. startKpiRecord stamps elapsedRealtime
 * for a KPI; endKpiRecord removes that stamp and reports now minus it; commitKpiRecord reports a
 * given value directly. Both reports go through notifyListeners to the listeners subscribed for
 * that KPI with setKpiListener. One lock, this object, guards both maps, and listener callbacks
 * run outside it on the reporting thread.
 */
package com.motorola.camera;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Times camera key performance indicators. A record is started and ended by KPI; on end the
 * elapsed milliseconds go to the listeners subscribed to that KPI. Values measured elsewhere are
 * passed on with commitKpiRecord. Safe to use from any thread.
 */
public class CameraKpi {
    private static final String TAG = CameraKpi.class.getSimpleName();

    public enum KPI {
        AWB_AE_CONVERGENCE,
        CAMERA_OPEN_TASK_RUNTIME,
        CAMERA_RECEIVER,
        GET_MEDIA_DATA,
        HAL_FOCUS_CALLBACK,
        HAL_GET_PARAMS,
        HAL_OPEN,
        HAL_PICTURE_CALLBACK_JPEG,
        HAL_PICTURE_CALLBACK_POST_VIEW,
        HAL_PICTURE_CALLBACK_RAW,
        HAL_RELEASE,
        HAL_SET_PARAMS,
        HAL_SHUTTER_CALLBACK,
        MR_PREPARE,
        MR_RELEASE,
        MR_START,
        MR_STOP,
        MULTI_SHOT_AVG,
        MULTI_SHOT_COUNT,
        MULTI_SHOT_TO_SHOT,
        ON_CREATE,
        ON_PAUSE,
        ON_RESUME,
        PANORAMA_SAVE,
        SAVE_IMAGE_FILE,
        SET_PREVIEW_DISPLAY,
        SHOT_TO_SHOT_O,
        STARTUP_PREVIEW_FRAME_O,
        START_PREVIEW,
        START_TO_HAL_OPEN,
        TAP_TO_TAKE_PICTURE,
        TOGGLE_CAMERA_O,
        TOTAL_STARTUP_O,
        TOTAL_STARTUP_W_CAF_O,
        UI_START,
        VIDEO_COMPLETION
    }

    public interface CameraKpiListener {
        /**
         * @param time elapsed milliseconds of a timed record, or the committed value
         */
        void onKpiUpdate(KPI kpi, long time);
    }

    /** Start times (elapsedRealtime) of the records in progress. */
    private final Map<KPI, Long> mStartTimes = new EnumMap<KPI, Long>(KPI.class);
    /**
     * Subscribers per KPI. Once its last listener is removed, a KPI is absent from the map rather
     * than mapped to an empty list, so notifyListeners can return early.
     */
    private final Map<KPI, List<CameraKpiListener>> mListeners =
            new EnumMap<KPI, List<CameraKpiListener>>(KPI.class);

    /**
     * Starts (or restarts) the record of a KPI.
     */
    public synchronized void startKpiRecord(KPI kpi) {
        // A second start before the end replaces the first stamp: start at 1000 ms, start again at
        // 1500 ms and end at 1800 ms reports 300.
        mStartTimes.put(kpi, SystemClock.elapsedRealtime());
    }

    /**
     * Ends the record of a KPI and reports its duration. Without a started record nothing happens.
     */
    public void endKpiRecord(KPI kpi) {
        Long start;
        synchronized (this) {
            // Removing the stamp under the lock means two concurrent ends of one record report it
            // once; the later call sees null and only logs.
            start = mStartTimes.remove(kpi);
        }
        if (start == null) {
            if (Util.VERBOSE) Log.v(TAG, "endKpiRecord without start: " + kpi);
            return;
        }
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not affect
        // the difference; a start at 5000 and an end at 5250 report 250.
        notifyListeners(kpi, SystemClock.elapsedRealtime() - start);
    }

    /**
     * Reports a value measured by the caller.
     */
    public void commitKpiRecord(KPI kpi, long value) {
        notifyListeners(kpi, value);
    }

    /**
     * Whether a record of the KPI is in progress.
     */
    public synchronized boolean contains(KPI kpi) {
        return mStartTimes.containsKey(kpi);
    }

    /**
     * Drops a record in progress without reporting it.
     */
    public synchronized void removeKpiRecord(KPI kpi) {
        mStartTimes.remove(kpi);
    }

    public synchronized void setKpiListener(CameraKpiListener listener, List<KPI> kpis) {
        for (KPI kpi : kpis) {
            List<CameraKpiListener> listeners = mListeners.get(kpi);
            if (listeners == null) {
                listeners = new ArrayList<CameraKpiListener>();
                mListeners.put(kpi, listeners);
            }
            // A listener already subscribed to a KPI, compared with equals, is not added twice, so
            // it gets one callback per report.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public synchronized void unsetKpiListener(CameraKpiListener listener, List<KPI> kpis) {
        for (KPI kpi : kpis) {
            List<CameraKpiListener> listeners = mListeners.get(kpi);
            if (listeners != null) {
                listeners.remove(listener);
                // Dropping the emptied list keeps the rule that a KPI with no listeners is absent
                // from mListeners.
                if (listeners.isEmpty()) {
                    mListeners.remove(kpi);
                }
            }
        }
    }

    private void notifyListeners(KPI kpi, long time) {
        if (Util.VERBOSE) Log.v(TAG, kpi + ": " + time);
        List<CameraKpiListener> listeners;
        synchronized (this) {
            List<CameraKpiListener> current = mListeners.get(kpi);
            if (current == null) {
                return;
            }
            // The snapshot lets a listener subscribe or unsubscribe from inside onKpiUpdate
            // without changing the list being looped over, and the callbacks run without holding
            // the lock.
            listeners = new ArrayList<CameraKpiListener>(current);
        }
        for (CameraKpiListener listener : listeners) {
            listener.onKpiUpdate(kpi, time);
        }
    }
}
