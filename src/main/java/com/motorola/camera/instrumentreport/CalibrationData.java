/*
 * Records each camera's calibration details, taken from the maker notes of captured images, into
 * the instrument report database, and rewrites them only when needed. Every capture goes through
 * setMediaMetaData, which decides from shared static flags whether the current camera still needs
 * a write and, if so, starts a background thread. That thread calls checkDB, which wipes all
 * calibration rows after a build change or skips the write when rows for this camera already
 * exist. It then calls writeToDB, which turns maker-note codes into labels, replaces this camera's
 * rows and marks the camera done. Entering and leaving the DEBUG_UI state snapshots and compares
 * the AWB, AF and lens-shading settings, and a change wipes the rows and resets the flags.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser;
import com.motorola.camera.settings.AppSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CalibrationData implements CameraStateListener{
    private static final String TAG ;
    private static final String BACK_CAM_TAG = "CalibrationBackCam";
    private static final String FRONT_CAM_TAG = "CalibrationFrontCam";

    private static final String DELIMITER = ",";

    /**
     * Maps for Calibration values
     */
    private static final SparseArray<String> mCalibrationMap;
    private static final SparseArray<String> mCalibrationStatusMap;
    /**
     * Maps the OTP calibration version code to its label. Code 3 is also the default used in
     * writeToDB when the tag is missing.
     */
    private static final SparseArray<String> mCalibrationVersionMap;
    private static final SparseArray<String> mLscCalibrationMap;
    private static final HashMap<String, String> mLensIdMap;
    private static final HashMap<String, String> mManufactureSymbolMap;
    private static final String DATE_FORMAT = "ddMMMyyyy";

    /**
     * Calibration Status keys: to be used for populating DB
     */

    private static final String SENSOR_NAME = "Sensor Name";
    private static final String COLOR_CALIBRATION = "Color Calibration";
    private static final String CALIBRATION_STATUS = "Calibration Status";
    private static final String CIE_OTP = "CIE OTP";
    private static final String AWB_OTP = "AWB OTP";
    private static final String LSC_CALIBRATION_ENABLED = "LSC Calibration Enabled";
    private static final String OTP_CALIBRATION_VERSION = "OTP Calibration Version";
    private static final String FOCUS_CALIBRATION = "Focus Calibration";
    private static final String ACTUATOR_CALIBRATION_VERSION = "Actuator Calibration Version";
    private static final String SENSOR_REVISION = "Sensor Revision";
    private static final String ACTUATOR_INFINITY_DAC = "Actuator Infinity DAC";
    private static final String ACTUATOR_MACRO_DAC = "Actuator Macro DAC";
    private static final String ACTUATOR_INFINITY_DAC_SENSOR = "Actuator Infinity DAC (Sensor)";
    private static final String ACTUATOR_MACRO_DAC_SENSOR = "Actuator Macro DAC (Sensor)";
    private static final String ACTUATOR_ID = "Actuator ID";
    private static final String MANUFACTURE = "Manufacture";
    private static final String LENS = "Lens";
    private static final String MANUFACTURE_DATE = "Manufacture Date";
    /**
     * Preference key under which writeToDB saves Build.FINGERPRINT. The constructor compares the
     * saved value with the current build.
     */
    private static String CALIBRATION_BUILD_STRING = "CALIBRATION_BUILD_STRING";


    /**
     * Raw queries used for the DB queries
     */
    private static final String CALIBRATION_GROUP_RAWQUERY =
            "select keytype, calbrtnvalue, _id from events WHERE calibrationkeytype =? group by keytype";

    private static final String COLLECTION_RAWQUERY = "select keytag from events WHERE keytype = ? ";

    /**
     * Settings snapshot taken on DEBUG_UI entry, kept per instance and never cleared. While it is
     * still null, checkSettingsChange ignores that setting.
     */
    private String mAwb = null;
    private String mAf = null;
    private String mLsc = null;
    /*Flag to check the build update, once per build DB should be updated.
    */
    private static volatile boolean mBuildUpdated = true;

    /*The one time calibration flags will be set to true when one time calibration is complete.one time calibration data
    * should be updated only once per app launch so these flags will be used for avoiding multiple updates.
    */
    private static volatile boolean mOneTimeCalibrationUpdatedBack;
    private static volatile boolean mOneTimeCalibrationUpdatedFront;
    /**
     * Set from each capture in setMediaMetaData and read later on the background thread to pick
     * the camera tag. The static flags here are volatile because that thread reads and writes
     * them.
     */
    private static volatile boolean mFrontCamUsed;
    /**
     * Gates the constructor's build check and writeToDB. It is true until setMediaMetaData finds
     * that the current camera's data has already been written.
     */
    private static volatile boolean mOneTimeCalibrationNotUpdated = true;

    private static boolean isOneTimeCalibrationUpdatedBack() {
        return mOneTimeCalibrationUpdatedBack;
    }

    private static void setOneTimeCalibrationUpdatedBack(boolean oneTimeCalibrationUpdated) {
        mOneTimeCalibrationUpdatedBack = oneTimeCalibrationUpdated;
    }

    private static boolean isOneTimeCalibrationUpdatedFront() {
        return mOneTimeCalibrationUpdatedFront;
    }

    private static void setOneTimeCalibrationUpdatedFront(boolean oneTimeCalibrationUpdated) {
        mOneTimeCalibrationUpdatedFront = oneTimeCalibrationUpdated;
    }

    private static boolean isFrontCamUsed() {
        return mFrontCamUsed;
    }

    private static void setFrontCamUsed(boolean frontCamUsed) {
        mFrontCamUsed = frontCamUsed;
    }

    private static boolean isOneTimeCalibrationNotUpdated() {
        return mOneTimeCalibrationNotUpdated;
    }

    private static void setOneTimeCalibrationNotUpdated(boolean oneTimeCalibrationNotUpdated) {
        mOneTimeCalibrationNotUpdated = oneTimeCalibrationNotUpdated;
    }

    private static boolean isBuildUpdated() {
        return mBuildUpdated;
    }

    private static void setBuildUpdated(boolean buildUpdated) {
        mBuildUpdated = buildUpdated;
    }


    static {
        TAG = "CalibrationData";

        mCalibrationMap = new SparseArray<String>();
        mCalibrationStatusMap = new SparseArray<String>();
        mCalibrationVersionMap = new SparseArray<String>();
        mLscCalibrationMap = new SparseArray<String>();

        mLensIdMap = new HashMap<String, String>();

        // Manufacturer and lens maps are keyed by the two-letter codes read from the maker notes.
        // Unknown codes give no row.
        mManufactureSymbolMap = new HashMap<String,String>();
        mManufactureSymbolMap.put("SH","SHARP");
        mManufactureSymbolMap.put("LI","LITEON");
        mManufactureSymbolMap.put("PR","PRIMAX");
        mManufactureSymbolMap.put("SU","SUNNY");
        mManufactureSymbolMap.put("SE","SEMCO");
        mManufactureSymbolMap.put("OF","Ofilm");

        // Shared by the color and focus calibration codes: 0 and 1 are the only mapped values.
        mCalibrationMap.put(0, "CLASS");
        mCalibrationMap.put(1, "UNIT");

         mCalibrationStatusMap.put(0,"Not Supported");
         mCalibrationStatusMap.put(1,"Valid. Being used");
         mCalibrationStatusMap.put(2,"Valid Placeholder");
         mCalibrationStatusMap.put(3,"Missing");
         mCalibrationStatusMap.put(4,"Module mismatch");
         mCalibrationStatusMap.put(5,"Corrupt");
         mCalibrationStatusMap.put(6,"Invalid");
         mCalibrationStatusMap.put(7,"File failed");
         mCalibrationStatusMap.put(8,"CRC data failed");
         mCalibrationStatusMap.put(9,"RG ratio failed");
         mCalibrationStatusMap.put(10,"BG ratio failed");
         mCalibrationStatusMap.put(11,"Temprature check failed");
         mCalibrationStatusMap.put(12,"Forced to Class");

         mCalibrationVersionMap.put(0,"0x3030");
         mCalibrationVersionMap.put(1,"0x3031");
         mCalibrationVersionMap.put(2,"0x3032");
         mCalibrationVersionMap.put(3,"undef");

         mLscCalibrationMap.put(0, "CLASS");
         mLscCalibrationMap.put(1, "UNIT");

         mLensIdMap.put("KT","Kantatsu");
         mLensIdMap.put("GS","Genius");
         mLensIdMap.put("LN","Largon");
         mLensIdMap.put("SE","Semco Lens");
    }

    /**
     * Initiate the settings and the  flag depend upon the shredreference of build values.
     */
    public CalibrationData(){
        // mBuildUpdated starts true. It is cleared only when the fingerprint saved by an earlier
        // write equals the current build, so checkDB does not wipe rows on a build it already
        // recorded. Any other saved value leaves it true.
        if(isOneTimeCalibrationNotUpdated()) {
            SharedPreferences mDebugReportPreference = CameraApp.getInstance().getDebugReportPreferences();
            if (mDebugReportPreference != null) {
                String lastBuildString = mDebugReportPreference.getString(CALIBRATION_BUILD_STRING, "");
                if (lastBuildString.equals(Build.FINGERPRINT)) {
                    setBuildUpdated(false);
                }
            }
        }
    }

    /**
     * Compare the old settings values checked at debugUiOnEntry with new values. if the settings
     * values are changed update the DB and set appropriate flags.
     */
    private void checkSettingsChange(){
        // Reads the current values to compare with the snapshot that onCameraStateEntry took on
        // DEBUG_UI entry.
        AppSettings appSettings = CameraApp.getInstance().getSettings();
        String awb = appSettings.getAwbSetting().getValue();
        String af = appSettings.getAfSetting().getValue();
        String lsc = appSettings.getLensShadingSetting().getValue();
        // A setting counts as changed only when its snapshot exists and differs. For example, an
        // AWB snapshot "auto" against a current "off" triggers the wipe.
        if(((mAwb !=null && !mAwb.contentEquals(awb) )
                || (mAf !=null && !mAf.contentEquals(af)) )
                || (mLsc !=null && !mLsc.contentEquals(lsc))) {
            if(Util.DEBUG){
                Log.d(TAG," settings changed");
            }
            //reset flags
            groupDBquery(true);
            // All calibration rows for both cameras were just deleted. Resetting these flags makes
            // the next capture on either camera write again; checkDB wipes once more on that
            // capture and clears the build flag.
            setBuildUpdated(true);
            setOneTimeCalibrationUpdatedBack(false);
            setOneTimeCalibrationUpdatedFront(false);
            setOneTimeCalibrationNotUpdated(true);
        }
    }

     @Override
    public void onCameraStateEntry(States state) {
        // Only DEBUG_UI is handled, and every other state is ignored. The snapshot is paired with
        // the comparison in onCameraStateExit.
        switch (state) {
            case DEBUG_UI:/*Debug ui will be initiated when debug menu will be triggered. When debug menu is entered current settings values will be saved for future reference */
                mAwb = CameraApp.getInstance().getSettings().getAwbSetting().getValue();
                mAf = CameraApp.getInstance().getSettings().getAfSetting().getValue();
                mLsc = CameraApp.getInstance().getSettings().getLensShadingSetting().getValue();
                if(Util.DEBUG){
                    Log.d(TAG,"mAwb:"+mAwb+", mAf:"+mAf+", mLsc:"+mLsc);
                }
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // Leaving DEBUG_UI compares the settings with the entry snapshot, and this may wipe the
        // stored calibration rows.
        switch (state){
            case DEBUG_UI:/*Debug ui will be exiting will be initiated when debug menu will be quit.Calibration data will be checked for the settings change.*/
                    checkSettingsChange();
                break;
        }
    }

    /**
    *Introduced as an intermediate point to flush the calibration data while setting change.
     * descriptive clean up purposes
    * */
    private Cursor groupDBquery(Boolean clean) {
        Bundle queryParams = new Bundle();
        // The argument "1" filters on calibrationkeytype, and the same argument is reused for the
        // delete, so the query and the delete cover the same rows. Grouping by keytype yields one
        // row per camera tag.
        String[] selectionArgs = new String[]{"1"};
        queryParams.putString("RAW_SQL",CALIBRATION_GROUP_RAWQUERY);
        queryParams.putStringArray("SELECTION_ARGS",selectionArgs);
        Cursor cursor = InstrumentReportDBAccessor.getInstance().rawQueryData(queryParams);
        if(clean) {
            queryParams.putString("WHERE_CLAUSE","calibrationkeytype = ?");
            queryParams.putStringArray("WHERE_ARGS",selectionArgs);
            InstrumentReportDBAccessor.getInstance().deleteData(queryParams);
            if(Util.DEBUG){
                Log.d(TAG, "Deleted the Calibration data");
            }
        }
       return cursor;
    }

    /**
     * Sets the media meta data
     * @param mediaData
     */
    public void setMediaMetaData(CapturedImageMediaData mediaData) {
        // The camera side is recorded first, because the flag checks below and the background
        // thread both read it.
        setFrontCamUsed(mediaData.isFrontCamera());

        // Reset the flag for DB updation.
        if (isBuildUpdated()) {
            // While the build flag is set, the per-camera flags are cleared on every capture. Each
            // capture may then start a write until checkDB clears the build flag.
            setOneTimeCalibrationUpdatedBack(false);
            setOneTimeCalibrationUpdatedFront(false);
            setOneTimeCalibrationNotUpdated(true);
        }

        // Update DB only once per launch .
        if(((!isOneTimeCalibrationUpdatedBack() && !isFrontCamUsed()) ||
                (!isOneTimeCalibrationUpdatedFront() && isFrontCamUsed()))){
            // The flag is set right before the check, so for a camera not yet written a thread
            // starts whenever the capture has maker notes. The per-camera flag is set only after
            // the insert on that thread, so captures in between can start further threads, and
            // checkDB returns false for them once rows for that camera exist.
            setOneTimeCalibrationNotUpdated(true);
            //update DB for the first capture
            if(isOneTimeCalibrationNotUpdated() && mediaData!=null){
                MakerNotes makernotes = mediaData.getMakerNotes();
                if(makernotes!=null) {
                   Thread thread = new Thread(new UpdateDBRunnable(makernotes));
                   thread.setName("calibration");
                   thread.start();
                }
            }
        } else { // DB updated successfully ,one time update done for the app launch.
            // Reached once the current camera is already written. This also stops later
            // constructors from re-reading the saved build fingerprint.
            setOneTimeCalibrationNotUpdated(false);
        }
    }

    /**
     * Carries one capture's maker notes to the "calibration" thread. The database work runs there,
     * off the caller's thread.
     */
    private class UpdateDBRunnable implements Runnable {
        private final MakerNotes mMakerNotes;

        private UpdateDBRunnable(MakerNotes makerNotes) {
            mMakerNotes = makerNotes;
        }

        @Override
        public void run() {
            // checkDB decides whether to write: true after a build change or when no rows exist
            // yet for this camera.
            if (checkDB()) {
                writeToDB();
            }
        }

        private void writeToDB() {
            Bundle queryParams = new Bundle();
            String calibrationTag;
            if (isFrontCamUsed()) {
                calibrationTag = FRONT_CAM_TAG;
            } else {
                calibrationTag = BACK_CAM_TAG;
            }
            String[] selectionArgs = new String[]{calibrationTag};
            queryParams.putString("RAW_SQL", COLLECTION_RAWQUERY);
            queryParams.putStringArray("SELECTION_ARGS", selectionArgs);

            // update the build string to the shared preference.
            if (isOneTimeCalibrationNotUpdated()) {

                // Saving the fingerprint lets constructors on later launches of the same build
                // clear the build flag, so the rows are not wiped again.
                SharedPreferences prefs = CameraApp.getInstance().getDebugReportPreferences();
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(CALIBRATION_BUILD_STRING, Build.FINGERPRINT);
                    editor.apply();
                }
                ArrayList<ContentValues> calibrationArray = new ArrayList<ContentValues>();
                boolean setFocusCalibration = false;
                int focusNum = 0;
                int colorNum = 0;
                int calStatusNum = 0;
                int rolloffNum = 0;
                // Defaults used when a tag is missing: 0 maps to CLASS or "Not Supported", and 3
                // maps to "undef".
                int calVersionNum = 3;
                String colorEnabled = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_COLOR_ENABLED);
                String calStatus = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_CALSTATUS);
                String infdac = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_INF_DAC);
                String infdacorg = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_INF_DAC_ORG);
                String macrodac = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_MACRO_DAC);
                String macrodacorg = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_MACRO_DAC_ORG);
                String calVersion = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_VERSION);
                String rolloffEnabled = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_ROLLOFF_ENABLED);
                // All four parses share one try block, so the first value that cannot be parsed
                // ends the block. For example, colorEnabled "x" leaves calStatusNum, calVersionNum
                // and rolloffNum at 0, 3 and 0 even when their tags are valid.
                try {
                    if (colorEnabled != null)
                        colorNum = Integer.valueOf(colorEnabled);
                    if (calStatus != null)
                        calStatusNum = Integer.valueOf(calStatus);
                    if (calVersion != null)
                        calVersionNum = Integer.valueOf(calVersion);
                    if (rolloffEnabled != null)
                        rolloffNum = Integer.valueOf(rolloffEnabled);
                } catch (NumberFormatException e) {
                    // values that could not be parsed keep their defaults
                }
                // Try to parse AF calibration string to int
                try {
                    // A missing tag makes Integer.valueOf(null) throw NumberFormatException, which
                    // sends control to the DAC comparison below.
                    final String af_valid = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_AF_CAL_INFO_VALID);
                    focusNum = Integer.valueOf(af_valid);
                    setFocusCalibration = true; // OTP tag has value
                } catch (NumberFormatException e) {
                    focusNum = 0;
                    if(Util.VERBOSE) {
                        Log.v(TAG, "Exception:" + e);
                    }
                }
                /* Comparing the Actuator infinity and macro values with original values to determine whether OTP values were
                * used.Infinity and Macro original values will be written in the Metadata if the OTP values are not used in
                * capture operation.
                */
                if (!setFocusCalibration) {
                    // For example, infinity DAC "300" against original "300" with equal macro
                    // values gives UNIT. Any missing or differing value gives CLASS.
                    if (infdac != null && infdac.equals(infdacorg) &&
                            macrodac != null && macrodac.equals(macrodacorg)) {
                        focusNum = 1; // OTP calibration is valid
                    } else {
                        focusNum = 0;
                    }
                }
                // Only this camera's keytype rows are deleted before the insert, so the other
                // camera's rows stay and each camera keeps a single set.
                queryParams.putString("WHERE_CLAUSE", "keytype = ?");
                queryParams.putStringArray("WHERE_ARGS", selectionArgs);
                int deletedRows = InstrumentReportDBAccessor.getInstance().deleteData(queryParams);
                if(Util.VERBOSE) {
                    String strRows = "Calibration data deleted rows = " + deletedRows;
                    Log.v(TAG, strRows);
                }

                // update the calibration data.
                String sensorName = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_SENSOR_NAME);
                //sensor name can be missing from the metadata
                if (sensorName != null && !sensorName.isEmpty()) {
                    // For example, "vendor, abc123" becomes "vendor,abc123", and its second field
                    // gives "ABC123". A name without a comma adds no row.
                    sensorName = sensorName.replace(" ", "");
                    String[] sensor_data = sensorName.split(",");
                    if (sensor_data.length > 1) {
                        sensorName = sensor_data[1].toUpperCase(Locale.ENGLISH);
                        fillContentValues(sensorName, calibrationArray, calibrationTag, SENSOR_NAME, sensorName, true);
                    }
                }
                // SparseArray.get returns null for an unmapped code, and fillContentValues then
                // adds no row. For example, status 13 writes no Calibration Status row.
                String colorValue = mCalibrationMap.get(colorNum);
                fillContentValues(colorValue, calibrationArray, calibrationTag, COLOR_CALIBRATION, colorValue, true);

                String statusValue = mCalibrationStatusMap.get(calStatusNum);
                fillContentValues(statusValue, calibrationArray, calibrationTag, CALIBRATION_STATUS, statusValue, true);

                String cieOtp = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_CHECK_CIE_OTP);
                fillContentValues(cieOtp, calibrationArray, calibrationTag, CIE_OTP, cieOtp, true);

                String awbOtp = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_CAL_CHECK_AWB_OTP);
                fillContentValues(awbOtp, calibrationArray, calibrationTag, AWB_OTP, awbOtp, true);

                String otpLscCal = mLscCalibrationMap.get(rolloffNum);
                fillContentValues(otpLscCal, calibrationArray, calibrationTag, LSC_CALIBRATION_ENABLED, otpLscCal, true);

                String otpCalVersion = mCalibrationVersionMap.get(calVersionNum);
                fillContentValues(otpCalVersion, calibrationArray, calibrationTag, OTP_CALIBRATION_VERSION, otpCalVersion, true);

                String afCalibrationValue = mCalibrationMap.get(focusNum);
                fillContentValues(afCalibrationValue, calibrationArray, calibrationTag, FOCUS_CALIBRATION, afCalibrationValue, true);

                String actuatorCalVersion = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_CAL_VER);
                fillContentValues(actuatorCalVersion, calibrationArray, calibrationTag, ACTUATOR_CALIBRATION_VERSION, actuatorCalVersion, true);

                String actuatorHwRev = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_HW_REV);
                fillContentValues(actuatorHwRev, calibrationArray, calibrationTag, SENSOR_REVISION, actuatorHwRev, true);

                String actuatorInfinityDac = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_INF_DAC);
                fillContentValues(actuatorInfinityDac, calibrationArray, calibrationTag, ACTUATOR_INFINITY_DAC, actuatorInfinityDac, true);

                String actuatorMacroDac = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_MACRO_DAC);
                fillContentValues(actuatorMacroDac, calibrationArray, calibrationTag, ACTUATOR_MACRO_DAC, actuatorMacroDac, true);

                String actuatorInfinity = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_INF_DAC_ORG);
                fillContentValues(actuatorInfinity, calibrationArray, calibrationTag, ACTUATOR_INFINITY_DAC_SENSOR, actuatorInfinity, true);

                String actuatorMacro = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_MACRO_DAC_ORG);
                fillContentValues(actuatorMacro, calibrationArray, calibrationTag, ACTUATOR_MACRO_DAC_SENSOR, actuatorMacro, true);

                String actuatorId = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_ACTUATOR_ACTUATOR_ID);
                fillContentValues(actuatorId, calibrationArray, calibrationTag, ACTUATOR_ID, actuatorId, true);

                // An unknown or missing code makes HashMap.get return null, so no Manufacture row
                // is written. The lens lookup below works the same way.
                String otpManufacture = mManufactureSymbolMap.get(mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_ID));
                fillContentValues(otpManufacture, calibrationArray, calibrationTag, MANUFACTURE, otpManufacture, true);

                String otpLens = mLensIdMap.get(mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_OTP_LENS_ID));
                fillContentValues(otpLens, calibrationArray, calibrationTag, LENS, otpLens, true);

                String otpManufactureDate = mMakerNotes.getTag(MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_DATE);
                // Only dates that parse strictly as ddMMMyyyy are stored. "05Mar2021" passes and
                // "32Jan2020" fails. Month names are parsed in English.
                if (isDateValid(otpManufactureDate))
                    fillContentValues(otpManufactureDate, calibrationArray, calibrationTag, MANUFACTURE_DATE, otpManufactureDate, true);
                // Writes every collected row in one call. An empty list is possible when every
                // value was null.
                InstrumentReportDBAccessor.getInstance().bulkInsert(calibrationArray);
                // The per-camera flag is set only after the insert, and setMediaMetaData reads it
                // to stop further writes for this launch.
                if (isFrontCamUsed()) {
                    setOneTimeCalibrationUpdatedFront(true);
                    if(Util.DEBUG) {
                        Log.d(TAG, "updated the DB for front Camera");
                    }
                } else {
                    setOneTimeCalibrationUpdatedBack(true);
                    if(Util.DEBUG) {
                        Log.d(TAG, "updated the DB for Back Camera");
                    }
                }
            }
        }
    }

    /**
     * DB queries for the differences in the metadata than the currently stored in the db.
     */
    private Boolean checkDB(){
        try {
            Cursor c = groupDBquery(false);
            //if build updated clean up old DB values
            if (isBuildUpdated()) {
                // After a build change, the calibration rows of both cameras are deleted and the
                // write proceeds. Clearing the flag sends later calls to the per-camera check
                // below.
                groupDBquery(true);
                setBuildUpdated(false);
                return true;
            }
            //Check image metadata vs current DB values if the tag doen't contain new metadata then insert new values to DB
            if (c != null) {
                // Column 0 is keytype, which holds the camera tag. After a back-camera write, a
                // back capture finds the back tag and returns false, while a front capture finds
                // no front tag and returns true.
                for (int i = 0; i < c.getCount(); ++i) {
                    c.moveToPosition(i);
                    String tag = c.getString(0);
                    if (tag.equals(BACK_CAM_TAG) && !isFrontCamUsed()) {
                        return false;
                    } else if (tag.equals(FRONT_CAM_TAG) && isFrontCamUsed()) {
                        return false;
                    }
                }
            }
        }catch (IllegalStateException e) {
            // An IllegalStateException from cursor access is logged, and control falls through to
            // return true, so the write still happens.
            String mExcep = "Exception;" + e.toString();
            Log.e(TAG, mExcep);
        }
        return true;
    }

    private static void fillContentValues(String value,ArrayList<ContentValues> contentArray,String keyType,String keyTag,String calibrationValue,boolean calibrationStatus){
        // A null value adds no row. Every caller passes the same string as value and as
        // calibrationValue.
        if(value!=null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("keytype", keyType);
            contentValues.put("keytag", keyTag);
            contentValues.put("calbrtnvalue", calibrationValue);
            contentValues.put("calibrationkeytype", calibrationStatus);
            contentArray.add(contentValues);
        }
    }
    // check for valid date format
    private static boolean isDateValid(String date)
    {
        // A missing date is invalid, so no Manufacture Date row is written.
        if(date == null)
            return false;
        try {
            //set date format as ddMMMyyyy
            DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            // Strict parsing rejects out-of-range fields that a lenient parser would roll over,
            // such as day 32. DateFormat.parse(String) needs only a valid prefix, so characters
            // after the year do not make it fail.
            df.setLenient(false);
            // parse the date
            df.parse(date);
            return true;
        }
        catch (ParseException e) {
            return false;
        }
    }
}
