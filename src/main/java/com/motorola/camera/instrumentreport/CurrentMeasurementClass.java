/*
 * Measures battery drain, CPU use of three processes, battery temperature and battery level over
 * an interval that one start call and one finish call bracket, then hands the results to a
 * listener. measureCurrent queues startMeasuring or finishMeasuring on a single-thread executor,
 * so the two run in the order they are submitted and off the caller's thread. startMeasuring
 * records a start time and a charge-counter reading from a sysfs file; the file is chosen once and
 * cached statically for all instances. finishMeasuring fills one shared stats object and passes
 * that same instance to the listener each time, unless setCurrentBatteryCpuStats has replaced it.
 * The copy constructor is how a receiver keeps a snapshot.
 */
package com.motorola.camera.instrumentreport;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class CurrentMeasurementClass {

    private static final String TAG =
            CurrentMeasurementClass.class.getSimpleName();

    /**
     * Absolute difference between the start and end counter readings of the last finished
     * interval.
     */
    private long mChargeCounter;

    private String mMeasureTag;

    private long mCurrentDrainStartTime;

    private boolean mCurrentMeasurementStarted;

    /**
     * Static, so every instance shares it; it is set on the first lookup that finds a file and is
     * never cleared.
     */
    private static String mFileToRead;

    /**
     * Candidate counter files. The lookup does not stop at the first hit, so when both exist the
     * one added later wins.
     */
    public static final ArrayList<String> mFileNameList = new ArrayList<String>();

    /**
     * Created lazily in measureCurrent. One worker thread keeps a start and its finish from
     * running at the same time.
     */
    private ExecutorService mExecutor;

    private long mChargeCounterEnd;

    private long mChargeCounterStart;

    private double mCurrentDrainHr;

    private double mCurrentDrain;

    private long mDrainDuration;

    private CurrentBatteryCpuStats mCurrentBatteryCpuStats;

    private static final String MEDIASERVER = "mediaserver";

    private static final String QCAM_DAEMON = "mm-qcamera-daemon";

    private static final String MOTOROLA_CAMERA = "com.motorola.camera";

    private static final String THERMAL_PATH =
            "/sys/class/power_supply/battery/temp";

    /**
     * One snapshot of top, taken with no delay between samples.
     */
    private static final String TOP = "top -d 0 -n 1 ";

    /**
     * A regex for one or more spaces, so runs of padding between top's columns produce no empty
     * tokens in the middle of a line.
     */
    private static final String TOKEN_SPLIT = " +";

    /**
     * The first token on a process line that contains this is taken as that process's CPU column.
     */
    private static final String TOKEN_CHECK = "%";

    static {
        mFileNameList.add
            ("/sys/class/power_supply/battery/charge_counter");
        mFileNameList.add
            ("/sys/class/power_supply/bms/charge_counter_shadow");
    }

    private static final String QCOM_BATT_CHARGE_COUNTER_FILE_DVXLINE =
            "/sys/class/power_supply/bms/charge_counter_shadow";

    private static final String QCOM_BATT_CHARGE_COUNTER_FILE_XLINE =
            "/sys/class/power_supply/battery/charge_counter";

    /**
     * Called on the executor thread, from finishMeasuring.
     */
    CurrentMeasurementListener mCurrMeasurementCallback;

    /**
     * Holds one report. CPU figures stay as raw top tokens such as "12%". Object fields stay null
     * until a measurement sets them.
     */
    public class CurrentBatteryCpuStats {

        public String mMeasureTag;

        /**
         *
         * Current drain
         */
        public Integer mCurrentdrain;

        /**
         *
         * % CPU usage by media server
         */
        public String mMediaserverUsage;

        /*
         * % CPU usage by QCOM camera daemon process
         */
        public String mQcomDaemonUsage;

        /*
         * % CPU usage by Motorola master camera process
         */
        public String mMotCameraUsage;

        /*
         * Battery temperature
         */
        public Float mBatteryTemp;

        /*
         *Battery level
         */
        public Float mBatteryLevel;

        /*
         *
         * Duration of current drain
         */
        public long mDrainDuration;

        CurrentBatteryCpuStats() {
        }

        /**
         * Copies field by field. Every field is a String, a boxed value or a long, so the copy
         * does not change when the instance it came from is later refilled.
         */
        public CurrentBatteryCpuStats(CurrentBatteryCpuStats v) {
            this.mMeasureTag = v.mMeasureTag;
            this.mCurrentdrain = v.mCurrentdrain;
            this.mMediaserverUsage = v.mMediaserverUsage;
            this.mQcomDaemonUsage = v.mQcomDaemonUsage;
            this.mMotCameraUsage = v.mMotCameraUsage;
            this.mBatteryTemp = v.mBatteryTemp;
            this.mBatteryLevel = v.mBatteryLevel;
            this.mDrainDuration = v.mDrainDuration;
        }

    }

    public interface CurrentMeasurementListener{
        public void onFinishMeasurement(CurrentBatteryCpuStats stats);
    }

    /**
     * The stats object carries the same tag as this instance, so a listener can tell reports
     * apart.
     */
    public CurrentMeasurementClass(String tag,
                                   CurrentMeasurementListener listener) {
        this.setCurrentBatteryCpuStats(new CurrentBatteryCpuStats(), tag);
        mCurrMeasurementCallback = listener;
        this.setMeasureTag(tag);
    }

    /**
     * An overlapping start is only logged, not refused. Calling it again resets the baseline time
     * and counter, and the earlier interval is lost.
     */
    public void startMeasuring() {
        if (mCurrentMeasurementStarted) {
            if (Util.DEBUG) {
                Log.d(TAG, "State error in current mesaure class " + getMeasureTag() +
                        ". New measure started before previous was finished");
            }
        }
        mCurrentMeasurementStarted = true;
        mCurrentDrainStartTime = System.currentTimeMillis();
        // Taking the absolute value makes the sign of the raw counter irrelevant to the difference
        // computed later.
        mChargeCounterStart = Math.abs(getBatteryValueFromSysfs());
    }

    /**
     * CPU stats are taken first, so the time top runs falls inside the drain interval, because the
     * end counter is read only after top has finished.
     */
    public void finishMeasuring() {
        getCpuStats();
        measureCurrentDrain();
        getThermalStats();
        getBatteryLevel();
        mCurrMeasurementCallback.onFinishMeasurement(getCurrentBatteryCpuStats());
    }

    /**
     * Drain is counter change per hour divided by 1000. Example: counters 500000 and 499000 with
     * 2000 ms between them give a change of 1000 over 2 s. 1000/(2/3600)=1,800,000, then /1000 =
     * 1800 is stored.
     */
    private void measureCurrentDrain() {
        if (!mCurrentMeasurementStarted) {
            if (Util.DEBUG) {
                Log.d(TAG, "State error in current mesaure class " + getMeasureTag() +
                        ". Measure stopped without being started");
            }
        }
        mCurrentMeasurementStarted = false;
        long currentTime = System.currentTimeMillis();
        mDrainDuration = currentTime - mCurrentDrainStartTime;
        double durationSec = (double) mDrainDuration / 1000;
        mChargeCounterEnd = Math.abs(getBatteryValueFromSysfs());

        // Works whether the counter counts up or down, and gives 0 when nothing changed.
        if (mChargeCounterEnd > mChargeCounterStart) {
            mChargeCounter = mChargeCounterEnd - mChargeCounterStart;
        } else {
            mChargeCounter = mChargeCounterStart - mChargeCounterEnd;
        }
        // If the duration is 0 ms, this quotient becomes infinite or NaN. After Math.round and the
        // int cast, that stores -1 or 0.
        mCurrentDrain = mChargeCounter / (durationSec / 3600.0);
        mCurrentDrain = mCurrentDrain / 1000.0;
        // Scales the hourly rate back to the interval. 1800/60 * (2/60) = 1.0 for the example
        // above.
        mCurrentDrainHr = mCurrentDrain / 60 * (durationSec / 60);
        this.getCurrentBatteryCpuStats().mCurrentdrain =
                (int) Math.round(mCurrentDrain);
        if (Util.VERBOSE) {
            Log.v(TAG, "CD:"
                    + this.getCurrentBatteryCpuStats().mCurrentdrain);
        }
        this.getCurrentBatteryCpuStats().mDrainDuration = mDrainDuration;
    }

    /**
     * Clears the computed values and the started flag only. The stats object, the start baseline
     * and the executor are left as they are.
     */
    public void stop() {
        mCurrentDrainHr = 0L;
        mCurrentDrain = 0L;
        mDrainDuration = 0L;
        mChargeCounter = 0L;
        mCurrentMeasurementStarted = false;
    }

    /**
     * Runs the search only while no file is cached. If no candidate exists, mFileToRead stays null
     * and the search repeats on the next read.
     */
    private static void getFileForPlatform() {
        if (mFileToRead == null) {
            for (String fileName : mFileNameList) {
                if (fileName != null) {
                    try {
                        File f = new File(fileName);
                        if (f.isFile()) {
                            mFileToRead = fileName;
                        }
                    } catch (NullPointerException e) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Error getting file:" + e);
                        }
                    } catch (SecurityException e) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Error getting file:" + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * registerReceiver with a null receiver returns the current sticky battery intent and
     * registers nothing. Example: level 45 with scale 100 gives 45.0, and level 3 with scale 4
     * gives 75.0. A missing extra, or a scale of 0, stores 0.0.
     */
    private void getBatteryLevel() {
        String filter = Intent.ACTION_BATTERY_CHANGED;

        CameraApp cameraApp = CameraApp.getInstance();
        Intent intent = cameraApp.registerReceiver(null, new IntentFilter(filter));

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level == -1 || scale == -1 || scale == 0) {
            this.getCurrentBatteryCpuStats().mBatteryLevel = 0.0f;
        } else {
            this.getCurrentBatteryCpuStats().mBatteryLevel =
                    (((float) level / (float) scale) * 100.0f);
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "BATTERY LEVEL:" +
                    this.getCurrentBatteryCpuStats().mBatteryLevel);
        }
    }

    /**
     * Returns 0 on any failure: no file found (a null path makes FileReader throw, and the broad
     * catch absorbs it), an empty file, or text that is not an int.
     */
    private long getBatteryValueFromSysfs() {
        BufferedReader reader = null;
        getFileForPlatform();
        long num = 0;
        long startTime = System.currentTimeMillis();
        try {
            reader = new BufferedReader(new FileReader(mFileToRead), 128);
            String s = reader.readLine();
            if (s != null) {
                try {
                    // Integer.valueOf takes a signed decimal in int range only. Larger values
                    // throw NumberFormatException and leave num at 0.
                    num = Integer.valueOf(s);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NFE while reading from " + mFileToRead + " : " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading from file " + mFileToRead + " : " + e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing reader for CPCAP battery info file: "
                            + e.getMessage(), e);
                }
            }
        }
        // Logs how long this sysfs read took.
        if (Util.DEBUG) {
            Log.d(TAG, "sysfs took " + (System.currentTimeMillis() - startTime));
        }
        return num;
    }

    private String getMeasureTag() {
        return mMeasureTag;
    }

    private void setMeasureTag(String mMeasureTag) {
        this.mMeasureTag = mMeasureTag;
    }

    /**
     * The file's value is divided by ten, so "352" is stored as 35.2. Any read or parse failure
     * stores 0.0.
     */
    private void getThermalStats() {
        Float temp = 0.0f;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader
                    (new FileReader(THERMAL_PATH), 128);
            String line = reader.readLine();

            if (line != null) {
                temp = Float.valueOf(line) / 10;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "NFE while reading from " + THERMAL_PATH + " : " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("IO exception", e.toString());
        } finally {
            if (reader != null) Util.closeSilently(reader);
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "getThermalStats end");
        }
        this.getCurrentBatteryCpuStats().mBatteryTemp = temp;
        if (Util.VERBOSE) {
            Log.v(TAG, "BATTERYTEMP:" +
                    getCurrentBatteryCpuStats().mBatteryTemp);
        }
    }

    // Runs top once; for each line naming a watched process, the first token
    // containing "%" is stored as that process's <cpu_usage>.
    private void getCpuStats() {

        BufferedReader reader = null;
        InputStreamReader iReader = null;
        String line = "";
        int tokenLen;
        Process process = null;

        try {
            // Starts top as a child process and reads its standard output until end of stream.
            process = Runtime.getRuntime().exec(TOP);
            iReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(iReader);
            line = reader.readLine();

            while (line != null) {
                // Matching is by substring, and the first branch that matches wins. A line naming
                // both mediaserver and the camera package counts only as mediaserver. A later
                // matching line overwrites an earlier one, and a process absent from this run
                // keeps its previous value, or null.
                if (line.contains(MEDIASERVER)) {
                    // A line that starts with spaces yields an empty first token, which holds no
                    // "%" and is skipped.
                    String[] tokens = line.split(TOKEN_SPLIT);
                    for (tokenLen = 0; tokenLen < tokens.length; tokenLen++) {
                        if (tokens[tokenLen].contains(TOKEN_CHECK)) {
                            this.getCurrentBatteryCpuStats().mMediaserverUsage =
                                    tokens[tokenLen];
                            if (Util.VERBOSE) {
                                Log.v(TAG, "MEDIASERVER:" +
                                        this.getCurrentBatteryCpuStats().mMediaserverUsage);
                            }
                            break;
                        }
                    }
                } else if (line.contains(QCAM_DAEMON)) {
                    String[] tokens = line.split(TOKEN_SPLIT);
                    for (tokenLen = 0; tokenLen < tokens.length; tokenLen++) {
                        if (tokens[tokenLen].contains(TOKEN_CHECK)) {
                            this.getCurrentBatteryCpuStats().mQcomDaemonUsage =
                                    tokens[tokenLen];
                            if (Util.VERBOSE) {
                                Log.v(TAG, "QCAM_DAEMON:" +
                                        this.getCurrentBatteryCpuStats().mQcomDaemonUsage);
                            }
                            break;
                        }
                    }
                } else if (line.contains(MOTOROLA_CAMERA)) {
                    String[] tokens = line.split(TOKEN_SPLIT);
                    for (tokenLen = 0; tokenLen < tokens.length; tokenLen++) {
                        if (tokens[tokenLen].contains(TOKEN_CHECK)) {
                            this.getCurrentBatteryCpuStats().mMotCameraUsage =
                                    tokens[tokenLen];
                            if (Util.VERBOSE) {
                                Log.v(TAG, "MOTOROLA_CAMERA:" +
                                        this.getCurrentBatteryCpuStats().mMotCameraUsage);
                            }
                            break;
                        }
                    }
                }
                line = reader.readLine();
            }

        } catch (IOException e) {
            Log.e("IO exception", e.toString());
        } finally {
            // Closes the readers only through Util.closeSilently.
            if (reader != null) Util.closeSilently(reader);
            if (iReader != null) Util.closeSilently(iReader);
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "getCpuStats done");
        }
    }

    /**
     * true queues startMeasuring and false queues finishMeasuring. If the executor is missing or
     * shut down, a new single-thread one is made first. A rejected task is logged and dropped, so
     * that start or finish never runs.
     */
    public void measureCurrent(boolean startMeasure) {
        CurrentMeasurementRunnable cmr =
                new CurrentMeasurementRunnable(this, startMeasure);
        if ((mExecutor == null) || mExecutor.isShutdown()) {
            mExecutor = Executors
                    .newSingleThreadExecutor(new CurrentMeasureThreadFactory());
        }
        try {
            mExecutor.execute(cmr);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Error executing current measure runnable:" + e +
                    " - " + this.getMeasureTag());
        } catch (NullPointerException e) {
            Log.e(TAG, "Error executing current measure runnable:" + e +
                    " - " + this.getMeasureTag());
        }
    }

    /**
     * Keeps an explicit reference to the measuring object and passes control to it based on the
     * flag.
     */
    private class CurrentMeasurementRunnable implements Runnable {

        CurrentMeasurementClass mCurrentMeasurementObject;

        boolean mStart;

        public CurrentMeasurementRunnable
            (CurrentMeasurementClass obj,
             boolean start) {
            mCurrentMeasurementObject = obj;
            mStart = start;
        }

        public void run() {
            if (Util.DEBUG) {
                Log.v(TAG, "Thread started running for event:"
                        + mCurrentMeasurementObject.getMeasureTag());
            }
            if (mStart) {
                mCurrentMeasurementObject.startMeasuring();
            } else {
                mCurrentMeasurementObject.finishMeasuring();
            }
            if (Util.DEBUG) {
                Log.v(TAG, "Thread finished running for event:"
                        + mCurrentMeasurementObject.getMeasureTag());
            }
        }
    }

    /**
     * Gives each worker thread the class's simple name, so it can be recognised in thread dumps.
     */
    private static class CurrentMeasureThreadFactory
            implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, TAG);
        }
    }

    private CurrentBatteryCpuStats getCurrentBatteryCpuStats() {
        return mCurrentBatteryCpuStats;
    }

    /**
     * Later measurements write into the object passed here. The tag is stamped on the stats object
     * only; the instance's own tag, used in logs, is not changed.
     */
    public void setCurrentBatteryCpuStats
            (CurrentBatteryCpuStats currentBatteryCpuStats,
             String measureTag) {
        this.mCurrentBatteryCpuStats = currentBatteryCpuStats;
        this.mCurrentBatteryCpuStats.mMeasureTag = measureTag;
    }

    /**
     * If a caller shuts this executor down, the next measureCurrent call creates a new one.
     */
    public ExecutorService getExecutor() {
        return mExecutor;
    }
}
