/*
 * Samples current drain, battery and process CPU usage while a video records and stores the
 * samples as database rows once recording stops. Camera state callbacks drive the work.
 * VID_PREPARE_CAPTURE starts a fresh sample list and takes two baseline measurements,
 * VID_START_CAPTURE begins a measurement every five seconds on a Handler, and leaving
 * VID_STOP_CAPTURE builds a label from the camera and file details. The list is then handed to a
 * background thread that writes it to the instrument report database. Measurement results come
 * back through onFinishMeasurement and are added only while the list exists. CLOSE and ERROR tear
 * everything down, and a debug preference switches the feature on or off.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ProfileSelector;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class VideoAnalysis implements CameraStateListener,CurrentMeasurementClass.CurrentMeasurementListener {

    private static final String TAG = VideoAnalysis.class.getSimpleName();
    /**
     * Milliseconds between periodic measurements while recording.
     */
    private static final int DELAY = 5000;
    /**
     * Multiplier that turns a sample's index into the keyvalue column, so sample 3 is stored as
     * "30".
     */
    private static final int TIME_INTERVAL = 10;

    public static final String RECENT_VIDEO_FILE_NAME = "Recent Video File";
    public static final String RECENT_VIDEO_FILE_DURATION = "Recent Video File Duration";
    private static final String TOKEN_SPACE = " ";
    private static final String FRONT = "FR ";
    private static final String file_duration = " ( %1$s )";
    public static final String VIDEO_REC_COUNT = "Video Rec Count";
    /**
     * Number of saved recordings after which all stored VideoAnalysis rows are purged before the
     * next write.
     */
    private static final int DELETE_COUNT = 10;
    private static final String CLEAR_RAWQUERY = "keytype = ?";

    /**
     * Null whenever no recording is being collected; created at VID_PREPARE_CAPTURE, then handed
     * to the writer thread and dropped in saveVideoData.
     */
    private List<CurrentMeasurementClass.CurrentBatteryCpuStats> mVideoStats = null;
    private boolean mEnabled = false;
    private Handler mHandler;
    private CurrentMeasurementClass mVidRecAnalysisClass =  new
            CurrentMeasurementClass(TAG, this);

    private Runnable mRunnable = new Runnable() {
        boolean bVal = true;
        @Override
        public void run() {
            // Reposting before measuring keeps sampling going every DELAY ms until the callbacks
            // are removed at VID_STOP_CAPTURE, CLOSE or ERROR.
            mHandler.postDelayed(mRunnable, DELAY);
            // The flag lives in this single runnable object, so only its first run ever passes
            // true; every later run, in this and later recordings, passes false.
            mVidRecAnalysisClass.measureCurrent(bVal);
            if (bVal)
                bVal = false;
        }
    };

    /**
     * Runs on its own thread and owns the sample list it is given: it maintains the recording
     * counter in preferences, then turns each sample into a row and bulk-inserts them.
     */
    private class UpdateDBRunnable implements Runnable {
        private final List<CurrentMeasurementClass.CurrentBatteryCpuStats> mStats;
        private final String mFileName;
        private String BATT_TEMP = "%.1f";
        private String BATT_LEVEL = "%.2f";

        private UpdateDBRunnable(String fileName,List<CurrentMeasurementClass.CurrentBatteryCpuStats> stats) {
            mStats = stats;
            mFileName = fileName;
        }

        @Override
        public void run() {
            SharedPreferences prefs = CameraApp.getInstance().getDebugReportPreferences();

            if (prefs != null) {
                // The counter cycles from 1 to 10: when it already reads 10, old rows are deleted
                // and it restarts at 1, so the table keeps at most ten recordings; with no
                // preferences, nothing is deleted or counted.
                int count = prefs.getInt(VIDEO_REC_COUNT, 0);
                if (count == DELETE_COUNT) {
                    deleteVideoAnalysisData();
                    count = 0;
                }
                count++;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(VIDEO_REC_COUNT, count);
                editor.apply();
            }
            // Runs whether or not the preferences were available.
            writeToDB(mFileName);
        }

        private void deleteVideoAnalysisData() {
            Bundle params = new Bundle();
            // Matches the keytype every row from writeToDB carries, so only rows written by this
            // class are deleted.
            String[] selectionArgs = {"VideoAnalysis"};
            params.putString("WHERE_CLAUSE", CLEAR_RAWQUERY);
            params.putStringArray("WHERE_ARGS", selectionArgs);
            InstrumentReportDBAccessor.getInstance().deleteData(params);

            if (Util.VERBOSE) {
                Log.v(TAG,"DeleteVideoAnalysisData");
            }
        }

        private void writeToDB(String fileName) {
            int i = 0;
            ArrayList<ContentValues> dbList = new ArrayList<>();
            if (Util.VERBOSE) {
                Log.v(TAG, "Saving as File:" + fileName + " , mCurrentBatteryCpuStats.size():" +
                        mStats.size());
            }
            for (; i < mStats.size(); i++) {
                CurrentMeasurementClass.CurrentBatteryCpuStats current = mStats.get(i);
                ContentValues dbRow = new ContentValues();
                dbRow.put("currentdrain", current.mCurrentdrain);
                dbRow.put("keytype", "VideoAnalysis");
                dbRow.put("keytag", fileName);
                // The time offset comes from the list position alone, not from when the sample was
                // taken.
                dbRow.put("keyvalue", String.valueOf(i * TIME_INTERVAL));

                // Temperature is stored with one decimal and battery level with two, both as
                // strings.
                dbRow.put("batterytemp", String.format(BATT_TEMP,
                        current.mBatteryTemp));
                dbRow.put("mediaserver",current.mMediaserverUsage);
                dbRow.put("qcdaemon",current.mQcomDaemonUsage);
                dbRow.put("motcam",current.mMotCameraUsage);
                dbRow.put("batterylevel", String.format(BATT_LEVEL,
                        current.mBatteryLevel));
                dbList.add(dbRow);
            }
            // All rows go to the database in one bulk insert; the result is only logged.
            long result = InstrumentReportDBAccessor.getInstance().bulkInsert(dbList);
            if (Util.VERBOSE) {
                Log.v(TAG, "VAwriteToDB END: Bulk insert result: " + result);
            }
        }
    }


    public VideoAnalysis(){
        // The enabled flag comes from a boolean in the debug report preferences keyed by this
        // class's simple name, defaulting to false.
        mEnabled = getPreference();
        if (Util.VERBOSE) {
        Log.v(TAG, "enabled: " + mEnabled);
        }
    }

    private void clearVideoData() {
        mVideoStats = null;
    }

    /**
     * Stops periodic sampling, stops the measurement class, shuts down its executor and drops any
     * partly collected samples; CLOSE and ERROR reach this even when the feature is disabled.
     */
    private void reset() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mVidRecAnalysisClass.stop();
        ExecutorService executor = mVidRecAnalysisClass.getExecutor();
        if (executor != null) {
            try {
                // shutdown lets already submitted tasks finish but accepts no new ones.
                executor.shutdown();
            } catch (SecurityException e) {
                Log.e(TAG,"security exeception:" + e);
            }
        }
        clearVideoData();
    }

    private boolean getPreference() {
        return (CameraApp.getInstance().getDebugReportPreferences()
                .getBoolean(TAG, false));
    }

    @Override
    public void onFinishMeasurement(CurrentMeasurementClass.CurrentBatteryCpuStats current) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onFinishMeasurement in VIDEOANALYSIS :" + current.mMeasureTag);
        }
        // Samples that arrive outside a collection window are dropped; a new
        // CurrentBatteryCpuStats built from the result is what gets stored.
        if (mVideoStats != null) {
            mVideoStats.add(mVidRecAnalysisClass.new CurrentBatteryCpuStats(current));
        }
    }

    @Override
    public void onCameraStateEntry(States state) {
        // When disabled, only CLOSE and ERROR get through so that cleanup still happens.
        if (!mEnabled && (state != States.CLOSE && state != States.ERROR))
            return;
        switch(state) {
            case VID_PREPARE_CAPTURE:
                // A new list per recording, followed by two immediate measurements (first with
                // true, then false) that form the baseline samples.
                mVideoStats = new ArrayList<CurrentMeasurementClass.CurrentBatteryCpuStats>();
                mVidRecAnalysisClass.measureCurrent(true);
                mVidRecAnalysisClass.measureCurrent(false);
                break;
            case VID_START_CAPTURE:
                // The Handler is bound to the looper of the thread delivering this state, and
                // mRunnable runs there.
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, DELAY);
                break;
            case VID_STOP_CAPTURE:
                // Only stops sampling here; the collected data is saved when this state is exited.
                mHandler.removeCallbacks(mRunnable);
                break;
            case ERROR:
            case CLOSE :
                reset();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // DEBUG_UI is handled even when disabled, since that is where the preference can be
        // switched back on.
        if (!mEnabled && state != States.DEBUG_UI)
            return;
        switch(state) {
            case DEBUG_UI:
                // Re-reading on exit makes a change made in the debug UI take effect immediately.
                mEnabled = getPreference();
                break;
            case VID_STOP_CAPTURE:
                // The VID_STOP_CAPTURE state data is expected to be a Bundle holding the recent
                // file name and duration.
                saveVideoData((Bundle)state.getStateData());
                break;
            default:
                break;
        }
    }


    private void saveVideoData(Bundle stateData) {
        // Without state data or a collection in progress there is nothing to label or write.
        if (stateData == null || mVideoStats == null) {
            return;
        }
        Long fileLength = stateData.getLong(RECENT_VIDEO_FILE_DURATION);
        StringBuilder fileName = new StringBuilder();
        AppSettings settings = CameraApp.getInstance().getSettings();
        CamcorderProfile profile = settings.getVideoProfileSetting().getValue();
        // Front-camera recordings get an "FR " prefix.
        if (settings.getCameraIdSetting().getValue() == (CameraApp.getInstance().
                getFrontCameraId())) {
            fileName.append(FRONT);
        }
        // High-speed capture takes precedence; UHD is labelled only when the profile is not high
        // speed.
        if (ProfileSelector.isHighSpeedCapture(profile)) {
            fileName.append(CameraApp.getInstance().getResources().
                    getString(R.string.slow_motion)).append(TOKEN_SPACE);
        } else if(ProfileSelector.isUltraHighDefCapture(profile)){
            fileName.append(CameraApp.getInstance().getResources().
                    getString(R.string.uhd)).append(TOKEN_SPACE);
        }
        fileName.append(stateData.getString(RECENT_VIDEO_FILE_NAME));
        // Duration in ms is cut to whole seconds: 3725000 becomes 3725, giving 1 hour, 62 - 60 = 2
        // minutes and 3725 - 3600 - 120 = 5 seconds, appended as " ( 1:02:05 )".
        fileLength = fileLength/1000;
        int hours = (int)( fileLength / 3600);
        int minutes = (int)( fileLength / 60) - hours*60;
        int seconds = (int)( fileLength - hours*3600 -minutes*60);

        fileName.append(String.format(file_duration,
                String.format("%d:%02d:%02d", hours, minutes, seconds)));
        if (Util.VERBOSE) {
            Log.v(TAG, "Saving Video Analysis fileName as:"+fileName.toString());
        }
        // The writer thread takes this list, and the field is nulled right after, so later
        // measurement callbacks cannot add to a list being written.
        Thread thread = new Thread(new UpdateDBRunnable(fileName.toString(), mVideoStats));
        thread.setName("saveVAToDB");
        thread.start();

        clearVideoData();
    }

}
