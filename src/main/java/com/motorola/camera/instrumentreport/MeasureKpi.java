/*
 * Records camera KPI timings as rows of the events table. CameraKpi calls onKpiUpdate from any
 * thread, and each event is wrapped in a KPIMeasurementClass and posted to a Handler on the thread
 * that built this object. That handler snapshots the current camera settings into the object and
 * then hands it to a single-thread executor, whose worker calls writeToDB to insert one row
 * through InstrumentReportDBAccessor. A flag read from the debug-report preferences switches
 * recording off; it is read in the constructor and again whenever the DEBUG_UI state is left.
 * Entering CLOSE or ERROR shuts the executor down, and the next measure call creates a new one.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.CameraKpi.KPI;
import com.motorola.camera.Util;
import com.motorola.camera.fragments.KpiReportFragment;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * This class is responsible for measuring and storing KPI data.
 */
public class MeasureKpi implements CameraStateListener, CameraKpi.CameraKpiListener {

    private static final String TAG = MeasureKpi.class.getSimpleName();

    /**
     * This maps a KPI name to the taglevel value stored with it. For example, a
     * HAL_SHUTTER_CALLBACK event is stored with level 4 and SHOT_TO_SHOT_O is stored with level 0.
     */
    private static final HashMap<String, Integer> mKpiTagLevelMap = new HashMap<String, Integer>();
    /**
     * This maps a KPI name to its parenttag value. An explicit null value and an absent key both
     * give null from get, so both store a null parent.
     */
    private static final HashMap<String, String> mKpiParentTagMap = new HashMap<String, String>();

    /**
     * When this is true, onKpiUpdate drops every event.
     */
    private boolean mStopKpi = false;

    /**
     * These are fifteen KPIs, and each one is also a key in both tag maps.
     */
    public static final ArrayList<KPI> mKpiList = new ArrayList<KPI>();
    static {
        mKpiList.add(KPI.HAL_FOCUS_CALLBACK);
        mKpiList.add(KPI.HAL_SHUTTER_CALLBACK);
        mKpiList.add(KPI.HAL_PICTURE_CALLBACK_JPEG);
        mKpiList.add(KPI.PANORAMA_SAVE);
        mKpiList.add(KPI.MR_STOP);
        mKpiList.add(KPI.SHOT_TO_SHOT_O);
        mKpiList.add(KPI.START_TO_HAL_OPEN);
        mKpiList.add(KPI.STARTUP_PREVIEW_FRAME_O);
        mKpiList.add(KPI.TOGGLE_CAMERA_O);
        mKpiList.add(KPI.TOTAL_STARTUP_O);
        mKpiList.add(KPI.TOTAL_STARTUP_W_CAF_O);
        mKpiList.add(KPI.MULTI_SHOT_TO_SHOT);
        mKpiList.add(KPI.MULTI_SHOT_AVG);
        mKpiList.add(KPI.MULTI_SHOT_COUNT);
        mKpiList.add(KPI.VIDEO_COMPLETION);
    }

    static {
        mKpiParentTagMap.put(KPI.HAL_FOCUS_CALLBACK.name(), KPI.SHOT_TO_SHOT_O.name());
        mKpiParentTagMap.put(KPI.HAL_GET_PARAMS.name(), null);
        mKpiParentTagMap.put(KPI.HAL_SET_PARAMS.name(), null);
        mKpiParentTagMap.put(KPI.HAL_SHUTTER_CALLBACK.name(), KPI.SHOT_TO_SHOT_O.name());
        mKpiParentTagMap.put(KPI.HAL_PICTURE_CALLBACK_JPEG.name(), KPI.SHOT_TO_SHOT_O.name());
        mKpiParentTagMap.put(KPI.PANORAMA_SAVE.name(), null);
        mKpiParentTagMap.put(KPI.MR_STOP.name(), null);
        mKpiParentTagMap.put(KPI.SHOT_TO_SHOT_O.name(), null);
        mKpiParentTagMap.put(KPI.START_PREVIEW.name(), KPI.TOTAL_STARTUP_W_CAF_O.name());
        mKpiParentTagMap.put(KPI.STARTUP_PREVIEW_FRAME_O.name(), KPI.TOTAL_STARTUP_W_CAF_O.name());
        mKpiParentTagMap.put(KPI.TOGGLE_CAMERA_O.name(), null);
        mKpiParentTagMap.put(KPI.TOTAL_STARTUP_O.name(), KPI.TOTAL_STARTUP_W_CAF_O.name());
        mKpiParentTagMap.put(KPI.START_TO_HAL_OPEN.name(), null);
        mKpiParentTagMap.put(KPI.TOTAL_STARTUP_W_CAF_O.name(), null);
        mKpiParentTagMap.put(KPI.MULTI_SHOT_TO_SHOT.name(), null);
        mKpiParentTagMap.put(KPI.MULTI_SHOT_AVG.name(), null);
        mKpiParentTagMap.put(KPI.MULTI_SHOT_COUNT.name(), null);
        mKpiParentTagMap.put(KPI.VIDEO_COMPLETION.name(), null);
    }

    static {
        mKpiTagLevelMap.put(KPI.HAL_FOCUS_CALLBACK.name(), 4);
        mKpiTagLevelMap.put(KPI.HAL_GET_PARAMS.name(), 4);
        mKpiTagLevelMap.put(KPI.HAL_SET_PARAMS.name(), 4);
        mKpiTagLevelMap.put(KPI.HAL_SHUTTER_CALLBACK.name(), 4);
        mKpiTagLevelMap.put(KPI.HAL_PICTURE_CALLBACK_JPEG.name(), 4);
        mKpiTagLevelMap.put(KPI.PANORAMA_SAVE.name(), 0);
        mKpiTagLevelMap.put(KPI.MR_STOP.name(), 4);
        mKpiTagLevelMap.put(KPI.SHOT_TO_SHOT_O.name(), 0);
        mKpiTagLevelMap.put(KPI.START_PREVIEW.name(), 1);
        mKpiTagLevelMap.put(KPI.START_TO_HAL_OPEN.name(), 0);
        mKpiTagLevelMap.put(KPI.STARTUP_PREVIEW_FRAME_O.name(), 1);
        mKpiTagLevelMap.put(KPI.TOGGLE_CAMERA_O.name(), 0);
        mKpiTagLevelMap.put(KPI.TOTAL_STARTUP_O.name(), 0);
        mKpiTagLevelMap.put(KPI.TOTAL_STARTUP_W_CAF_O.name(), 0);
        mKpiTagLevelMap.put(KPI.MULTI_SHOT_TO_SHOT.name(), 0);
        mKpiTagLevelMap.put(KPI.MULTI_SHOT_AVG.name(), 0);
        mKpiTagLevelMap.put(KPI.MULTI_SHOT_COUNT.name(), 0);
        mKpiTagLevelMap.put(KPI.VIDEO_COMPLETION.name(), 0);
    }

    /**
     * Because no Looper is passed, the handler runs on the Looper of the thread that constructs
     * MeasureKpi, so messages from any caller thread are handled there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MEASURE_KPI) {
                KPIMeasurementClass kpiobject = (KPIMeasurementClass)msg.obj;
                // Settings are read when the message is handled, not when the KPI fired. The
                // worker thread later reads only the fields filled in here.
                kpiobject.getSettings();
                measure(kpiobject);
            }
        }
    };

    public MeasureKpi() {
        SharedPreferences prefs = CameraApp.getInstance().getDebugReportPreferences();
        // The preference key is the simple name of KpiReportFragment, and an absent key leaves
        // recording on.
        mStopKpi =  prefs.getBoolean(KpiReportFragment.class.getSimpleName(), false);
    }

    private static final int MEASURE_KPI = 1;

    @Override
    public void onKpiUpdate(KPI kpi, long time) {
        // A null KPI is ignored because its name is needed for every column lookup.
        if (mStopKpi || kpi == null)
            return;
        if (Util.VERBOSE) {
            Log.v(TAG, "onKpiUpdate for: " + kpi.name());
        }
        KPIMeasurementClass kpiobject = new KPIMeasurementClass(kpi, time);
        Message msg = new Message();
        msg.what = MEASURE_KPI;
        msg.obj = kpiobject;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        // CLOSE and ERROR share stop(); every other state leaves the executor alone.
        case CLOSE:
        case ERROR:
            stop();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
        case DEBUG_UI:
            SharedPreferences prefs = CameraApp.getInstance().getDebugReportPreferences();
            // Reading the flag again when the debug UI is left makes a toggle changed there take
            // effect without a new MeasureKpi.
            mStopKpi = prefs.getBoolean(KpiReportFragment.class.getSimpleName(), false);
            break;
        default:
            break;
        }
    }

    /**
     * measure creates this lazily and stop shuts it down. measure replaces it whenever it finds it
     * null or shut down.
     */
    private ExecutorService mExecutor;

    /**
     * This holds one KPI event and a snapshot of the settings. The handler thread fills it, and
     * the executor thread then reads it in writeToDB.
     */
    private class KPIMeasurementClass {

        private KPI mKPI;
        private String mName;
        private long mTime;
        private String mHdrSetting;
        private String mFlashSetting;
        private boolean mPanoramaSetting;
        private boolean mTtfSetting;
        private boolean mFrontCamera;
        private boolean mColdStart;

        public KPIMeasurementClass(KPI kpi, long time) {
            mKPI = kpi;
            mTime = time;
            mName = mKPI.name();
        }

        /**
         * get summary of setting tags
         */
        public void getSettings() {
            AppSettings appSettings = CameraApp.getInstance().getSettings();
            mHdrSetting = appSettings.getHdrSetting().getValue();
            mFlashSetting = appSettings.getFlashSetting().getValue();
            mTtfSetting = appSettings.getTouchToFocusSetting().getValue();
            // The front-camera flag is true when the selected camera id equals the id the app
            // reports for the front camera.
            mFrontCamera = appSettings.getCameraIdSetting().getValue().intValue() == CameraApp.getInstance().getFrontCameraId();
            mPanoramaSetting = appSettings.getModeSetting().isPanoramaMode();
            mColdStart = CameraApp.getInstance().mIsColdStart;
        }

        /**
         * convert and store kpi data as content value in db
         */
        private void writeToDB() {
            ContentValues contentValues = new ContentValues();
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TAG, mName);
            // The long time is stored in the DOUBLE keyvalue column.
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_VALUE, mTime);

            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_FRONT_CAMERA, mFrontCamera);
            // The cold-start flag is kept only for startup KPIs, so all other rows record false
            // whatever mColdStart was.
            if (isKPITypeStartup()) {
                contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_COLD_START, mColdStart);
            } else {
                contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_COLD_START, false);
            }
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_HDR, mHdrSetting);
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_FLASH, mFlashSetting);
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_FOCUS, mTtfSetting);
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_PANORAMA, mPanoramaSetting);
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_KEY_TYPE, InstrumentReportDBHelper.KEY_TYPE_KPI);
            // A name missing from either map, such as HAL_OPEN, gives a null taglevel or
            // parenttag.
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_TAG_LEVEL, mKpiTagLevelMap.get(mName));
            contentValues.put(InstrumentReportDBHelper.COLUMN_NAME_PARENT_TAG, mKpiParentTagMap.get(mName));
            InstrumentReportDBAccessor.getInstance().insertData(contentValues);
        }

        /**
         * These eight KPI names count as startup measurements. Three of them, HAL_OPEN,
         * CAMERA_OPEN_TASK_RUNTIME and ON_CREATE, are not keys in the tag maps.
         */
        private boolean isKPITypeStartup() {
            return KPI.HAL_OPEN.name().equals(mName) ||
                    KPI.CAMERA_OPEN_TASK_RUNTIME.name().equals(mName) ||
                    KPI.ON_CREATE.name().equals(mName) ||
                    KPI.STARTUP_PREVIEW_FRAME_O.name().equals(mName) ||
                    KPI.START_PREVIEW.name().equals(mName) ||
                    KPI.START_TO_HAL_OPEN.name().equals(mName) ||
                    KPI.TOTAL_STARTUP_O.name().equals(mName) ||
                    KPI.TOTAL_STARTUP_W_CAF_O.name().equals(mName);
        }

        public void stop() {
        }
    }

    /**
     * This is called on state entry ERROR and CLOSE
     */
    private void stop() {
        if (mExecutor != null) {
            try {
                // shutdown lets queued writes finish but rejects new tasks. measure detects this
                // through isShutdown and builds a fresh executor.
                mExecutor.shutdown();
            }
            catch (SecurityException e) {
                if (Util.DEBUG)
                    Log.d(TAG, "security exeception:" + e);
            }
        }
    }

    /**
     * method for creating kpi runnable & single thread to run runnable
     */
    private void measure(KPIMeasurementClass kpiObject) {
        KPIMeasurementRunnable runnable = new KPIMeasurementRunnable(kpiObject);
        // A single-thread executor runs writes one at a time in submission order, so rows are
        // inserted in the order the handler processed events.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor(new KPIMeasureThreadFactory());
        }

        try {
            // A rejected task is only logged, and that KPI event is lost.
            mExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error executing kpi measure runnable:" + e);
            }
        } catch (NullPointerException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error executing kpi measure runnable:" + e);
            }
        }
    }

    private class KPIMeasurementRunnable implements Runnable {
        KPIMeasurementClass mKPIMeasurementObject;

        public KPIMeasurementRunnable (KPIMeasurementClass kpiMeasurementObject) {
            mKPIMeasurementObject = kpiMeasurementObject;
        }

        @Override
        public void run() {
            // The database insert runs on the executor thread, off the handler's thread.
            mKPIMeasurementObject.writeToDB();
        }
    }

    private static class KPIMeasureThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            // Every worker thread is named with TAG, MeasureKpi's simple class name.
            return new Thread(runnable, TAG);
        }
    }
}
