/*
 * Measures current drain over camera use cases by starting and stopping one of five
 * CurrentMeasurementClass instances as the state machine enters or leaves certain states, and
 * stores each finished measurement as a row in the instrument report database. Entering a state
 * usually calls measureCurrent(true) and a later state calls measureCurrent(false). For preview
 * and capture use cases, current settings are re-read just before stopping so writeToDB can copy
 * them into the row. Results come back through onFinishMeasurement. A static stop flag taken from
 * debug report preferences blocks every state except close, error and leaving the debug UI.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fragments.CurrentReportFragment;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class CurrentDrain implements CameraStateListener,
        CurrentMeasurementClass.CurrentMeasurementListener {

    private static final String TAG = CurrentDrain.class.getSimpleName();
    private static final String START_TO_STOP_PREVIEW = "Viewfinder";
    /**
     * Static, so it is shared by every instance; true means measurement is switched off.
     */
    private static boolean mStopCurrentDrain;
    /**
     * Holds all five measurement objects so reset can stop each one in a single loop.
     */
    private ArrayList<CurrentMeasurementClass> mCurrentMeasurementClassList =
            new ArrayList<CurrentMeasurementClass>();
    private CurrentMeasurementClass mPreviewCurrentMeasurementClass;
    private CurrentMeasurementClass mSSCapCurrentMeasurementClass;
    private CurrentMeasurementClass mMSCapCurrentMeasurementClass;
    private CurrentMeasurementClass mPanCapCurrentMeasurementClass;
    private CurrentMeasurementClass mHalOpenCurrMeasClass;
    /**
     * Settings fields are filled by getSettings and copied into every database row written
     * afterwards.
     */
    private String mHdrSetting;
    private String mFlashSetting;
    private boolean mTtfSetting;
    private boolean mFrontCamera;
    private String mSlowMotion;

    private static boolean isStopCurrentDrain() {
        return mStopCurrentDrain;
    }

    private static void setStopCurrentDrain(boolean isStopCurrentDrain) {
        mStopCurrentDrain = isStopCurrentDrain;
    }

    public CurrentDrain() {
        final Context context = CameraApp.getInstance();
        mPreviewCurrentMeasurementClass = new CurrentMeasurementClass(context.getString
                (R.string.viewfinder), this);
        mSSCapCurrentMeasurementClass = new CurrentMeasurementClass(context.getString
                (R.string.singleshot_capture_report), this);
        mMSCapCurrentMeasurementClass = new CurrentMeasurementClass(context.getString
                (R.string.multishot_capture_report), this);
        mPanCapCurrentMeasurementClass = new CurrentMeasurementClass(context.getString
                (R.string.panorama_capture_report), this);
        mHalOpenCurrMeasClass = new CurrentMeasurementClass(context.getString(R.string
                .hal_open_report), this);

        mCurrentMeasurementClassList.add(mPreviewCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mSSCapCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mMSCapCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mPanCapCurrentMeasurementClass);
        mCurrentMeasurementClassList.add(mHalOpenCurrMeasClass);

        // The preference is keyed by CurrentReportFragment's simple name and defaults to true, so
        // measurement stays off until that preference is stored as false.
        setStopCurrentDrain(CameraApp.getInstance().getDebugReportPreferences().getBoolean
                (CurrentReportFragment.class.getSimpleName(), true));
    }

    private void getSettings() {
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        mHdrSetting = appSettings.getHdrSetting().getValue();
        mFlashSetting = appSettings.getFlashSetting().getValue();
        mTtfSetting = appSettings.getTouchToFocusSetting().getValue();
        // mSlowMotion is only updated when the slow-motion UI setting exists; otherwise it keeps
        // its earlier value, which is null until first set.
        if (appSettings.getSlowMotionUiSetting() != null){
            mSlowMotion = appSettings.getVideoHfrSetting().getValue();
        }
        int cameraId = appSettings.getCameraIdSetting().getValue();
        // Compares the selected camera id with the app's front camera id, so the row records which
        // camera was in use.
        if (cameraId == CameraApp.getInstance().getFrontCameraId()){
            mFrontCamera = true;
        }else{
            mFrontCamera = false;
        }
    }

    @Override
    public void onCameraStateEntry(States state) {
        // CLOSE and ERROR get past the stop flag so reset still runs when measurement is off.
        if (isStopCurrentDrain() && state != States.CLOSE
                && state != States.ERROR) {
            return;
        }

        switch (state) {
            case IDLE:
                // The viewfinder measurement spans from entering IDLE to leaving IDLE.
                mPreviewCurrentMeasurementClass.measureCurrent(true);
                break;
            case CLOSE:
            case ERROR:
                reset();
                break;
            case INIT_OPEN_CAMERA:
                mHalOpenCurrMeasClass.measureCurrent(true);
                break;
            case MS_PRECAPTURE_SETUP:
                mMSCapCurrentMeasurementClass.measureCurrent(true);
                break;
            case MS_CAPTURE_COMPLETE:
                // Settings are read before stopping so the row reflects the capture that just
                // ended.
                getSettings();
                mMSCapCurrentMeasurementClass.measureCurrent(false);
                break;
            case PANO_INIT:
                mPanCapCurrentMeasurementClass.measureCurrent(true);
                break;
            case PANO_CLEANUP:
                getSettings();
                mPanCapCurrentMeasurementClass.measureCurrent(false);
                break;
            case SS_PRECAPTURE_SETUP:
                mSSCapCurrentMeasurementClass.measureCurrent(true);
                break;
            case SS_POSTCAPTURE_CLEANUP:
                getSettings();
                mSSCapCurrentMeasurementClass.measureCurrent(false);
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // DEBUG_UI exit always gets through, so a change made in the debug UI can switch
        // measurement back on or off.
        if (isStopCurrentDrain() && state != States.DEBUG_UI) {
            return;
        }

        switch (state) {
            case IDLE:
                getSettings();
                mPreviewCurrentMeasurementClass.measureCurrent(false);
                break;
            case INIT_OPEN_CAMERA:
                mHalOpenCurrMeasClass.measureCurrent(false);
                break;
            case DEBUG_UI:
                // Same preference and default as in the constructor.
                setStopCurrentDrain(CameraApp.getInstance().getDebugReportPreferences().
                        getBoolean(CurrentReportFragment.class.getSimpleName(), true));
                break;
        }
    }

    private void reset() {
        // Each measurement is stopped before its executor is shut down; shutdown lets already
        // queued tasks finish but accepts no new ones.
        for (CurrentMeasurementClass meausredrain : mCurrentMeasurementClassList) {
            meausredrain.stop();
            ExecutorService executor = meausredrain.getExecutor();
            if (null != executor) {
                try {
                    executor.shutdown();
                } catch (SecurityException e) {
                    // The exception is only logged, so the loop goes on to the remaining
                    // measurement objects.
                    Log.e(TAG, "security exeception:" + e);
                }
            }
        }
    }

    /**
     * Builds one row per finished measurement; keytype is fixed to "Current Drain", coldstart to
     * false and taglevel to 0, while the setting columns come from the last getSettings call.
     */
    private void writeToDB(CurrentMeasurementClass.CurrentBatteryCpuStats
            currentBatteryCpustats) {
        final ContentValues currentValues = new ContentValues();
        currentValues.put("keytag", currentBatteryCpustats.mMeasureTag);
        currentValues.put("keyvalue", currentBatteryCpustats.mCurrentdrain);
        currentValues.put("keytype", "Current Drain");
        currentValues.put("usecaseduration", currentBatteryCpustats.mDrainDuration);
        currentValues.put("coldstart", false);
        currentValues.put("taglevel", 0);
        currentValues.put("hdr", mHdrSetting);
        currentValues.put("flash", mFlashSetting);
        currentValues.put("focus", mTtfSetting);
        currentValues.put("frontcamera", mFrontCamera);
        currentValues.put("videomode",mSlowMotion);
        InstrumentReportDBAccessor.getInstance().insertData(currentValues);
    }

    @Override
    public void onFinishMeasurement(CurrentMeasurementClass.CurrentBatteryCpuStats
            currentBatteryCpustats) {

        // Logging happens only when verbose mode is on; the row is written either way.
        if (Util.VERBOSE) {
            Log.v(TAG, "onFinishMeasurement in CURRENTDRAIN:"
                    + currentBatteryCpustats.mMeasureTag);
        }
        writeToDB(currentBatteryCpustats);
    }
}
