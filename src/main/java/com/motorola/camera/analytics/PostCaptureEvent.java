/*
 * Builds the post-capture analytics event for one captured photo or video. addData takes a
 * CapturedMediaData, reads the CaptureRecord's setting-values map and metadata Bundle, and writes
 * short-keyed fields into the outgoing event Bundle, either with direct put calls or through the
 * typed attribute constants' record method. Private helpers turn raw setting strings and
 * maker-note tags into compact codes such as the scene, effect, file format, zoom, lux, ROI centre
 * and sensor name. Subclass fields are added through postProcessData after the shared ones, and
 * lost-capture flags are added last. The mapping helpers throw UnexpectedAnalyticDataException
 * only when Util.DEBUG is set, and otherwise fall back to null or an invalid code.
 */
package com.motorola.camera.analytics;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.Attributes.DoubleAttribute;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.mods.ModFileFormatSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base for the post-capture events. Subclasses supply postProcessData and may override
 * getCapturedResolution, while everything else in addData is shared.
 */
public abstract class PostCaptureEvent extends LogEvent {
    protected static final String UNKNOWN = "UNKNOWN";
    protected static final String CAPTURE = "capture";
    protected static final String MOD = "MOD";
    /**
     * LOST_CAPTURE and LOST_HDR_IMAGE are the only two values processLostCaptures writes under
     * LOSTCAP: one for a capture with no image bytes, the other for an HDR merge that never ran.
     */
    protected static final int LOST_CAPTURE = 1;
    protected static final int LOST_HDR_IMAGE = 2;

    /**
     * Attribute constants pair an event key with the value given as the second constructor
     * argument, and are written through record. The plain String constants are keys passed
     * straight to Bundle put calls.
     */
    static final iAttribute<String> CAPTURETRIGGER = new StringAttribute("CAPTURETRIGGER", "SHTRBTN");
    static final String LOSTCAP = "LOSTCAP";
    static final String FOLIO = "FOLIO";
    static final String VOLUMEKEYFUNCTION = "VOLKEY";
    static final String ZOOM = "ZOOM";
    static final String FLASHMODE = "FLASHMODE";
    static final String FLASHFIREDONAUTO = "FLASHFIRED";
    static final String JUSTSHOOTTRIGGER = "JSTRIG";
    static final String JUSTSHOOTSTOPPED = "JSSTOP";
    static final String JSDELTA = "JSDELTA";
    static final String JSSHOTTYPE = "JSSHOTTYP";
    static final String JSVIDEO = "JSVIDEO";
    static final String JSBEST = "JSBEST";
    static final String GEOTAGON = "GTAG";
    static final String FRONTCAMERASUPPORT = "FRNTSPRT";
    static final String AUTOFOCUSUSED = "AUTOFOC";
    static final String AUTOFOCUSAREASUPPORT = "AUTOFOCAREASPRT";
    static final String FOCUSFAILURE = "FOCFAIL";
    static final String CAFSUPPORT = "CAFSPRT";
    static final String CAFFAILURE = "CAFFAIL";
    static final String SHUTTERTONE = "SHTRTONE";
    static final String VOLKEYUSED = "VOLKEYUSED";
    static final String FRONTCAMERAUSED = "FRNTCAM";
    static final String FACEDETECTENABLED = "FACEDET";
    static final String MEDIANAME = "MEDIANAME";
    static final String TIMEOFPIC = "TIMEOFPIC";
    static final String FOCUSLENGTH = "FOCLNGTH";
    static final String TIMETOFOCUS = "FOCTIME";
    static final String TIMETOSAVE = "SVTIME";
    static final String NUMBEROFFACESDETECTED = "NUMFACEDET";
    static final String NUMOFPICSINBURSTMODE = "BURSTMODEPICS";
    static final String ROLLOFFENABLED = "ROLLOFF";
    static final String MORPHONOISEENABLED = "MORPHNOISENBLD";
    static final String WNRENABLED = "WNRENBLD";
    static final String TAPLOCATION = "TAPLOCATION";
    static final String TOUCH_DURATION = "TOUCHTME";
    static final String HDR_PREFERENCE = "HDRMODE";
    static final String HDRLUXINDEX = "HDRLUXINDX";
    static final String TIMETOSHUTTERCALLBACK = "ZSLTIME";
    static final String TAPTOFOCUSCOUNT = "TAPTOFOC";
    static final String ROILOCATION = "ROILOC";
    static final String DIMENSION = "TAPDIMENSION";
    static final String FOCUSCALIBERATION = "FOCCAL";
    static final String CALIBERATIONVERSION = "CALVER";
    static final String CALSTATUS = "CAL";
    static final String COLORENABLED = "COLOR";
    static final String MANUFACTUREDATE = "MANFCTDATE";
    static final String MANUFACTUREID = "MANFCTID";
    static final String SUBJECTDISTANCE = "SUBJECTDISTANCE";
    static final String PAUSEDURATION = "PAUSDUR";
    static final String PAUSECOUNT = "PAUSCNT";
    static final String TIMERVAL = "TIMERVAL";
    static final String PANSAVETIME = "PANSAVETIME";
    static final String PANCANCELLED = "PANCANCEL";
    static final String PANFAILURE = "PANFAIL";
    static final String VIDEODURATION = "VIDLNGTH";
    static final String NUMOFVIDEOSNAPSHOTS = "VIDEOSNAPSHOTS";
    static final String AWBOTP = "AWBOTP";
    static final String CIEOTP = "CIEOTP";
    static final String LIGHTSOURCE = "LGHTSRC";
    static final iAttribute<Integer> PROMODE = new IntegerAttribute("PROMD",0);
	static final iAttribute<Long> PHTOSLD = new LongAttribute("PHTOSLD",0L);
	static final iAttribute<Integer> BEAUTY = new IntegerAttribute("BEAUTY",0);
    static final iAttribute<String> SENSOR = new StringAttribute("SENSOR", "UNKNOWN");
    static final iAttribute<String> EFFECT = new StringAttribute("EFFECT", "NONE");
    static final iAttribute<String> SCENE = new StringAttribute("SCENE", "AUTO");
    static final iAttribute<Integer> FILE_FORMAT = new IntegerAttribute("FILEFORMAT",0);
    static final iAttribute<String> RESOLUTION = new StringAttribute("RESOLN");
    static final iAttribute<Long> VIDEO_FPS = new LongAttribute("FPS",30L);
    static final iAttribute<Double> EXPOSURE = new DoubleAttribute("XPSR", 0.0D);
    static final iAttribute<Double> EXPOSURETIME = new DoubleAttribute("XPSRTIME", -1.0D);
    static final iAttribute<Integer> ISOSPEED = new IntegerAttribute("ISOSPEED", -1);
    static final iAttribute<String> WHITEBALANCE = new StringAttribute("WHTBLNC", "AUTO");
    static final iAttribute<Integer> MANUALFOCUS = new IntegerAttribute("MANFOCUS", -1);
    static final iAttribute<Integer> POSTREVIEW = new IntegerAttribute("POSTREVW", 0);

    static final String STORAGETYPE = "STRG";
    static final String HDRMERGETIME = "HDRMERGETIME";
    static final String HDRMERGESTATUS = "HDRMRGSTATUS";
    static final String HDRPOSTPROCMODE = "HDRPOSTPROCMODE";
    static final String SCENEMODE = "SCNMODE";
    static final String HDRDYNRANGEDECISION = "HDRDYNRANGEDEC";
    static final String HDRAUTOGHOSTDECISION = "HDRAUTOGHSTDEC";
    static final String HDRAUTOYHISTOGRAMGROUP = "HDRAUTOYHSTGRMGRP";
    static final String WNRPROCESSINGTIME = "WNRPRCSSTME";

    static final String ORIENTATION = "ORNT";

    /**
     * Returned by getEventVersion, so it travels with every event this class builds.
     */
    private static final String EVENT_VERSION = "3.7";

    /**
     * LANDSCAPE and PORTRAIT are the orientation codes, ZERO and ONE_HUNDRED_EIGHT are the
     * rotation strings that count as landscape, and ZERO_COMMA_ZERO is the tap location written
     * when there is no touch point.
     */
    protected static final String LANDSCAPE = "LAND";
    protected static final String PORTRAIT = "PORT";
    protected static final String ZERO = "0";
    protected static final String ONE_HUNDRED_EIGHT = "180";
    protected static final String ZERO_COMMA_ZERO = "0,0";
    /**
     * Recorded under BEAUTY in place of a level when the face-beauty setting is "auto", so it
     * cannot be confused with a manual level.
     */
    protected static final int BEAUTY_AUTO = -1;
    /**
     * The codes getMappedFileFormat returns: 0 for plain JPEG, 1 for JPEG plus RAW, and -1 for an
     * unmapped mod format outside debug builds.
     */
    private static final int FILE_FORMAT_INVALID = -1;
    private static final int FILE_FORMAT_JPEG = 0;
    private static final int FILE_FORMAT_JPEG_RAW = 1;
    private static final String EFFECT_NONE = "NONE";
    private static final String EFFECT_BW = "BW";
    private static final String EFFECT_PURE = "PURE";
    private static final String SCENE_AUTO = "AUTO";
    private static final String SCENE_HDR = "HDR";
    private static final String SCENE_AUTO_HDR = "AHDR";
    private static final String SCENE_NIGHT_MODE = "NYT";
    private static final String SCENE_NIGHT_PORTRAIT = "NYTP";
    private static final String SCENE_NIGHT_LANDSCAPE = "NYTL";
    private static final String SCENE_BACKLIGHT_PORTRAIT = "BKLP";
    private static final String SCENE_LANDSCAPE = "LAND";
    private static final String SCENE_SPORTS = "SPRTS";
    /**
     * Maps raw white-balance setting strings to short event codes, e.g. "cloudy-daylight" to
     * "CLDY". Both tables are filled once in the static block below.
     */
    protected static final HashMap<String, String> WB_VALUES = new HashMap<>();
    /**
     * Maps each of the three accepted post-review values to itself, so a lookup of any other value
     * yields null.
     */
    protected static final HashMap<Integer, Integer> POSTREVW_VALUES = new HashMap<>();

    static {
        WB_VALUES.put("auto", "AUTO");
        WB_VALUES.put("cloudy-daylight", "CLDY");
        WB_VALUES.put("daylight", "DYLT");
        WB_VALUES.put("fluorescent", "FLRS");
        WB_VALUES.put("incandescent", "INCD");

        POSTREVW_VALUES.put(0, 0);
        POSTREVW_VALUES.put(3, 3);
        POSTREVW_VALUES.put(-1, -1);
    }

    /**
     * Hook called by addData after all shared fields are written and before processLostCaptures.
     * It gets the same shared data, event Bundle and media object.
     */
    abstract protected void postProcessData(SynchronizedBundle data, Bundle event,
            CapturedMediaData capturedMediaData);

    /**
     * Returns the raw PICTURE_SIZE setting string unchanged. addData records it under RESOLUTION.
     */
    protected String getCapturedResolution(CaptureRecord captureRecord) {
        return captureRecord.mSettingValues.get(AppSettings.SETTING.PICTURE_SIZE);
    }

    /**
     * Routes these events to the POST_CAPTURE type in AnalyticsService.
     */
    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.POST_CAPTURE;
    }

    /**
     * Reads the current local time and formats hour and minute as four digits, e.g. 9:05 becomes
     * "0905". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static String getPicTimeString() {
        Time time = new Time();
        time.setToNow();

        return String.format(Locale.US, "%02d%02d", time.hour, time.minute);
    }

    /**
     * Joins the point's coordinates with a comma, e.g. PointF(120.5, 300) gives "120.5,300.0". A
     * null point gives "0,0".
     */
    private static String getTapLocation(PointF tapLocation){
        return  tapLocation == null ? ZERO_COMMA_ZERO : String.valueOf(tapLocation.x) + "," +
                String.valueOf(tapLocation.y);
    }

    /**
     * Reverses the preview size into height,width order, e.g. "1920x1080" gives "1080,1920". A
     * null value, or a string that does not split into exactly two parts, gives "NF". This
     * includes "1920x", because split drops the trailing empty token.
     */
    private static String getTapDimension(String previewSized)
    {
        if(previewSized == null)return "NF";

        String[] tokens = previewSized.split("x");

        if(tokens.length != 2) return "NF";

        return tokens[1] + "," + tokens[0];
    }

    /**
     * Reports the centre of the touch-focus rectangle, and "0.0,0.0" otherwise: for non-image
     * media, when tap-to-focus is off, or when there is no ROI_TOUCH_RECT in the metadata.
     */
    private static String getROI(CapturedMediaData capturedMediaData){

        String roiLocation = "0.0,0.0";
        if(!(capturedMediaData instanceof CapturedImageMediaData)) return roiLocation;

        Map<AppSettings.SETTING, String> settingValues = capturedMediaData.getCaptureRecord().
                mSettingValues;
        if(!Boolean.valueOf(settingValues.get(AppSettings.SETTING.TOUCH_TO_FOCUS))) return
                roiLocation;

        // send values only if ROI is available (tap-to-focus is ON)
        RectF rectF = capturedMediaData.getCaptureRecord().mMetaData.getParcelable
                ("ROI_TOUCH_RECT");

        if(rectF != null){
            // Midpoint of the rectangle, e.g. left 100, right 300, top 50, bottom 150 gives
            // "200.0,100.0".
            float x = (rectF.left + rectF.right)/2;
            float y = (rectF.top + rectF.bottom)/2;
            roiLocation = String.valueOf(x) + "," + String.valueOf(y);
        }

        return roiLocation;
    }

    /**
     * SINGLE and MULTI shots are cast to CapturedImageMediaData, so those shot types must carry
     * image data. A lux read from maker notes is used only when it is zero or more, because the
     * default of -1 marks it as absent.
     */
    private static int getLuxValue(@NonNull CapturedMediaData capturedMediaData) {
        int luxValue;

        if (capturedMediaData.getCaptureRecord().mShotType == ShotType.SINGLE ||
                capturedMediaData.getCaptureRecord().mShotType == ShotType.MULTI) {
            // lux value comes from makernotes when present there,
            // else lux value comes from App settings

            MakerNotes makerNotes = ((CapturedImageMediaData) capturedMediaData).getMakerNotes();
            if (makerNotes != null) {
                luxValue = (int) MakerNotes.getMnDoubleValue(
                        makerNotes, MotMakerNotesParser.Tags.TAG_LUX, -1, 2);
                if (luxValue >= 0) {
                    return luxValue;
                }
            }
        }

        // Fallback for every other shot type, and for a missing or negative maker-note lux. The
        // LUX setting must hold an integer string, or Integer.valueOf throws
        // NumberFormatException.
        return Integer.valueOf(capturedMediaData.getCaptureRecord().mSettingValues.get(
                AppSettings.SETTING.LUX));
    }

    /**
     * Flags a capture the app left before it finished, but only for SINGLE, MULTI and PANORAMA
     * shots, which are cast to image data.
     */
    private static void processLostCaptures(SynchronizedBundle data, Bundle event,
            CapturedMediaData capturedMediaData){
        CaptureRecord captureRecord = capturedMediaData.getCaptureRecord();

        if(!captureRecord.mExitBeforeDone) return; //not a lost capture, return

        ShotType shotType = captureRecord.mShotType;

        if(shotType != ShotType.SINGLE && shotType != ShotType.MULTI && shotType != ShotType
                .PANORAMA) return;

        CapturedImageMediaData capturedImageMediaData = (CapturedImageMediaData) capturedMediaData;

        MakerNotes makerNotes = capturedImageMediaData.getMakerNotes();

        // No image bytes at all means the whole capture was lost.
        if(capturedImageMediaData.getByteBuffer() == null){
            event.putInt(LOSTCAP, LOST_CAPTURE);
        } else {
            if(makerNotes != null) {
                long hdrMergeStatus = MakerNotes.getMnLongValue(makerNotes, MotMakerNotesParser
                        .Tags.TAG_HDR_MERGE_STATUS, -1);
                long hdrMergeTime = MakerNotes.getMnLongValue(makerNotes, MotMakerNotesParser
                        .Tags.TAG_HDR_MERGE_TIME, -1);
                // A status still at its -1 default with a merge time of exactly 0 is treated as an
                // unmerged HDR image. If both tags are missing, the time defaults to -1, so no
                // flag is written.
                if (hdrMergeStatus == -1 && hdrMergeTime == 0L) {
                    event.putInt(LOSTCAP, LOST_HDR_IMAGE);
                }
            }
        }
    }

    /**
     * Boolean.valueOf treats a missing setting as false, so only the literal "true" (any case)
     * marks a mod camera.
     */
    protected static boolean isModCamera(CaptureRecord captureRecord) {
        return Boolean.valueOf(captureRecord.mSettingValues.get(
                AppSettings.SETTING.MOD_MOD_CAMERA));
    }

    /**
     * A mod camera reports MOD_CURRENT_ZOOM directly, and 0 when it is absent. Otherwise the ZOOM
     * setting is an index into the ZOOM_RATIOS metadata list, e.g. index 2 with ratios [100, 120,
     * 150] gives 150. A missing list or an index past its end gives 0.
     */
    private static int getZoomValue(CaptureRecord captureRecord) {
        int zoomValue = 0;
        if (isModCamera(captureRecord)) {
            String zoomStr = captureRecord.mSettingValues.get(AppSettings.SETTING.MOD_CURRENT_ZOOM);
            if (zoomStr != null) {
                zoomValue = Integer.parseInt(zoomStr);
            }
        } else {
            String zoomIndex = captureRecord.mSettingValues.get(AppSettings.SETTING.ZOOM);
            int zoomIndexInt = zoomIndex == null ? 0 : Integer.parseInt(zoomIndex);
            List<Integer> zoomRatios = captureRecord.mMetaData.getIntegerArrayList(
                    "ZOOM_RATIOS");
            if (zoomRatios != null && zoomRatios.size() > zoomIndexInt) {
                zoomValue = zoomRatios.get(zoomIndexInt);
            }
        }
        return zoomValue;
    }

    /**
     * Returns a three-way string rather than a boolean: "true" for the front camera, "ext" for a
     * mod camera, "false" otherwise or for a null record. The front-camera id check runs first, so
     * it wins over the mod flag.
     */
    private static String whichCamera(CaptureRecord captureRecord) {
        if (captureRecord == null) {
            return "false";
        }

        if (captureRecord.mCameraId == CameraApp.getInstance().getFrontCameraId()) {
            return "true";
        }

        return Boolean.valueOf(captureRecord.mSettingValues.get(
                AppSettings.SETTING.MOD_MOD_CAMERA)) ? "ext" : "false";
    }

    /**
     * A mod camera reports its upper-cased model name, or "MOD" when none is set. A SINGLE shot
     * otherwise takes the second comma-separated field of the maker-note sensor tag after removing
     * spaces, e.g. "maker, abc1" gives "ABC1".
     */
    private static String getSensorValues(CapturedMediaData capturedMediaData) {
        CaptureRecord captureRecord = capturedMediaData.getCaptureRecord();
        boolean isModCamera = Boolean.valueOf(
                captureRecord.mSettingValues.get(AppSettings.SETTING.MOD_MOD_CAMERA));
        switch (captureRecord.mShotType) {
            case SINGLE:
                MakerNotes makerNotes = ((CapturedImageMediaData)
                        capturedMediaData).getMakerNotes();
                if (isModCamera) {
                    String modelName = captureRecord.mSettingValues.get(
                            AppSettings.SETTING.MOD_MODEL_NAME);
                    return modelName != null ? modelName.toUpperCase(Locale.ENGLISH) : MOD;
                } else if (makerNotes != null) {
                    String sensorName = makerNotes.getTag(MotMakerNotesParser.Tags
                            .TAG_CAL_SENSOR_NAME);
                    if (!TextUtils.isEmpty(sensorName)) {
                        sensorName = sensorName.replace(" ", "");
                        String[] splitSensorName = sensorName.split(",");
                        if (splitSensorName.length > 1) {
                            return splitSensorName[1].toUpperCase(Locale.ENGLISH);
                        }
                    }

                    if(Util.DEBUG){
                        Log.e("PostCaptureEvent", "Sensor Name is invalid : " + sensorName);
                    }
                }
            // SINGLE falls through to here when no sensor name was found. isModCamera is false by
            // then, so it always ends at UNKNOWN.
            case VIDEO_SLOW_MOTION:
            case VIDEO_ULTRA_HD:
            case VIDEO:
                if (isModCamera) {
                    String modelName = captureRecord.mSettingValues.get(
                            AppSettings.SETTING.MOD_MODEL_NAME);
                    return modelName != null ? modelName.toUpperCase(Locale.ENGLISH) : MOD;
                }
            default:
                return UNKNOWN;
        }
    }

    /**
     * Fills the shared fields, then the attribute-based fields, then calls the subclass hook, and
     * finally adds lost-capture flags. The object must be a CapturedMediaData, because it is cast
     * without a check.
     */
    @Override
    void addData(SynchronizedBundle data, Bundle event, Object object) {
        String strValue;
        boolean photoTimerOn, tapToFocusOn;

        CapturedMediaData capturedMediaData = (CapturedMediaData) object;
        CaptureRecord captureRecord = capturedMediaData.getCaptureRecord();
        Map<AppSettings.SETTING, String> settingValues = captureRecord.mSettingValues;

        // USECASE is copied from the shared data bundle, not from the capture record.
        event.putString("USECASE", data.getString("USECASE"));

        event.putBoolean(GEOTAGON, Boolean.valueOf(settingValues.get(
                AppSettings.SETTING.GEO_LOCATION)));
        event.putString(VOLUMEKEYFUNCTION, CAPTURE);
        // A missing flash setting means the camera has no flash and is reported as NOT_SUPPORTED.
        // Otherwise the setting string is reported as is.
        strValue = settingValues.get(AppSettings.SETTING.FLASH);
        if (strValue == null) {
            strValue = NOT_SUPPORTED;
        } else {
            strValue = settingValues.get(AppSettings.SETTING.FLASH);
        }
        event.putString(FLASHMODE, strValue);
        event.putInt(ZOOM, getZoomValue(captureRecord));
        event.putLong(TIMETOFOCUS, captureRecord.mMetaData.getLong("FOCUS_TIME", 0));
        // Only the first three characters of the storage setting are sent, so a non-null value
        // must be at least three characters long, or substring throws. A missing value is sent as
        // INITIALIZED.
        strValue = settingValues.get(AppSettings.SETTING.STORAGE);
        if (strValue == null) {
            strValue = INITIALIZED;
        } else {
            strValue = settingValues.get(AppSettings.SETTING.STORAGE).substring(0, 3);
        }
        event.putString(STORAGETYPE, strValue);
        // Only rotations "0" and "180" count as landscape. Every other value, including null, is
        // reported as portrait.
        strValue = settingValues.get(AppSettings.SETTING.ROTATION);
        event.putString(ORIENTATION, (!PostCaptureEvent.ZERO.equals(strValue) &&
                !PostCaptureEvent.ONE_HUNDRED_EIGHT.equals(strValue)) ? PORTRAIT : LANDSCAPE);
        // FOCUS_SUCCESS defaults to true, so missing metadata reports no failure. The same result
        // fills both the focus and CAF failure fields.
        boolean focusResult = captureRecord.mMetaData.getBoolean("FOCUS_SUCCESS", true);
        event.putBoolean(FOCUSFAILURE, !focusResult);
        event.putBoolean(CAFFAILURE, !focusResult);
        event.putLong(TIMETOSHUTTERCALLBACK, captureRecord.mMetaData
                .getLong("SHUTTER_CB_TIME", 0));
        // The tap-to-focus flag drives both the 0/1 tap count and AUTOFOCUSUSED.
        tapToFocusOn = Boolean.valueOf(settingValues.get(
                AppSettings.SETTING.TOUCH_TO_FOCUS));
        event.putInt(TAPTOFOCUSCOUNT, tapToFocusOn ? 1 : 0);
        event.putBoolean(AUTOFOCUSUSED, tapToFocusOn);
        event.putBoolean(SHUTTERTONE, Boolean.valueOf(settingValues.get(
                AppSettings.SETTING.SHUTTER_TONE)));
        // True only when the trigger maps to "VOL". In debug builds, a missing trigger throws
        // here, before CAPTURETRIGGER is recorded further down.
        event.putBoolean(VOLKEYUSED, "VOL".equals(getCaptureTrigger(captureRecord)));
        event.putString(FRONTCAMERAUSED, whichCamera(captureRecord));
        // Despite its name, this holds whether MAX_FACE_DETECTION is above zero, and it feeds
        // FACEDETECTENABLED. A non-numeric value throws NumberFormatException.
        photoTimerOn = settingValues.get(AppSettings.SETTING.MAX_FACE_DETECTION) != null &&
                Integer.parseInt(settingValues.get(AppSettings.SETTING.MAX_FACE_DETECTION))
                > 0;
        event.putBoolean(FACEDETECTENABLED, photoTimerOn);
        event.putString(TIMEOFPIC, getPicTimeString());
        // The focal length is never measured and always carries the "INITIALIZED" placeholder.
        event.putString(FOCUSLENGTH, "INITIALIZED");
        event.putInt(NUMOFPICSINBURSTMODE, captureRecord.mMetaData.getInt
                ("MULTI_SHOT_COUNT", 0));
        event.putString(TAPLOCATION, getTapLocation((PointF) captureRecord.mMetaData
                .getParcelable("TOUCH_LOCATION")));
        event.putLong(TOUCH_DURATION, captureRecord.mMetaData
                .getLong("PRESS_DURATION", 0));

        event.putString(HDR_PREFERENCE, settingValues.get(AppSettings.SETTING.HDR));

        event.putString(DIMENSION,getTapDimension(settingValues.get(AppSettings.SETTING
                .PREVIEW_SIZE)));

        event.putBoolean(SERVICEMODE.name(),data.getBoolean(SERVICEMODE.name()));

        event.putString(ROILOCATION,getROI(capturedMediaData));
        event.putLong("SHOTSEQID", captureRecord.mSessionId);
        // MEDIANAME is written only when the CameraApp user check returns true. It holds the final
        // file path, or "INITIALIZED" when there is no URI yet.
        if(CameraApp.getInstance().isUserAMotorolan()){
            event.putString(MEDIANAME,
                    capturedMediaData.getFinalFileUri()!=null?capturedMediaData.getFinalFileUri()
                            .getPath() : "INITIALIZED");
        }

        // A front camera id of -1 means the device has no front camera.
        event.putBoolean(FRONTCAMERASUPPORT, CameraApp.getInstance().getFrontCameraId() !=
                -1);
        event.putBoolean(AUTOFOCUSAREASUPPORT, captureRecord.mMetaData
                .getBoolean("FOCUS_AREAS_SUPPORTED", false));
        event.putBoolean(CAFSUPPORT, captureRecord.mMetaData.getBoolean("CAF_SUPPORTED",
                false));
        event.putString("MODE", getCaptureMode(capturedMediaData.getShotType()));
        // The folio is "CLOSE" only when the setting is true. A missing value reads as "OPEN".
        event.putString(FOLIO, Boolean.valueOf(settingValues.get(AppSettings.SETTING.FOLIO))
                ? "CLOSE" : "OPEN");

        CAPTURETRIGGER.record(event, getCaptureTrigger(captureRecord));
        event.putInt(HDRLUXINDEX, getLuxValue(capturedMediaData));
        // mode value 4 is the pro camera mode
        PROMODE.record(event, Integer.valueOf(settingValues.get(AppSettings.SETTING.MODE)) == 4 ? 1 : 0);
        PHTOSLD.record(event, captureRecord.mMetaData.getLong("PHOTO_SOLID_TIME", 0));
        // BEAUTY is recorded only for "auto" or "manual". Manual mode needs a numeric
        // FACE_BEAUTY_LEVEL.
        String faceBeauty = settingValues.get(AppSettings.SETTING.FACE_BEAUTY);
        if("auto".equals(faceBeauty)) {
            BEAUTY.record(event, BEAUTY_AUTO);
        } else if ("manual".equals(faceBeauty)) {
            BEAUTY.record(event, Integer.valueOf(settingValues.get(AppSettings.SETTING.FACE_BEAUTY_LEVEL)));
        }
        // Outside debug builds, an unmapped effect or scene is recorded as null, and an unmapped
        // mod file format as -1.
        EFFECT.record(event, getMappedEffect(settingValues));
        FILE_FORMAT.record(event, Integer.valueOf(getMappedFileFormat(settingValues)));
        RESOLUTION.record(event, getCapturedResolution(captureRecord));
        SCENE.record(event, getMappedScene(settingValues));
        SENSOR.record(event, getSensorValues(capturedMediaData));

        // The subclass fields go in after the shared ones, and LOSTCAP is written after them.
        postProcessData(data, event, capturedMediaData);

        processLostCaptures(data, event, capturedMediaData);
    }

    /**
     * Maps the serialized TriggerType under CAPTURE_TRIGGER to a short name, e.g. SHUTTER_BTN
     * gives "SHTRBTN". MEDIA_CONTROL and VOICE_ASSISTANT both give "AOV". Outside debug builds, a
     * missing or unmapped trigger returns null.
     */
    private String getCaptureTrigger(@NonNull CaptureRecord captureRecord) throws UnexpectedAnalyticDataException {
        Bundle mdata = captureRecord.mMetaData;
        String triggerName = null;
        Map<AppSettings.SETTING, String> settingValues = captureRecord.mSettingValues;
        Event.TriggerType triggerType = (Event.TriggerType) mdata.getSerializable(
                "CAPTURE_TRIGGER");

        if (triggerType == null) {
            if(Util.DEBUG){
                throw new UnexpectedAnalyticDataException("trigger type is null");
            }

            return triggerName;
        }

        switch (triggerType) {
            case SHUTTER_BTN:
                triggerName = "SHTRBTN";
                break;
            case MEDIA_CONTROL:
            case VOICE_ASSISTANT:
                triggerName = "AOV";
                break;
            case TOUCH:
                triggerName = "TOUCH";
                break;
            case KEY:
                // KEY triggers are narrowed by the stored key code. A missing KEY_CODE reads as 0,
                // matches no case, and ends in the default branch.
                switch (mdata.getInt("KEY_CODE")) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        triggerName =  "KPAD";
                        break;
                    case KeyEvent.KEYCODE_CAMERA:
                        triggerName = "CAMKEY";
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        triggerName = "VOL";
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        triggerName = "HDSET";
                        break;
                    default:
                        if(Util.DEBUG){
                            throw new UnexpectedAnalyticDataException("trigger type not " +
                                    "supported: " + triggerType.name());
                        }
                        break;
                }
                break;
            case WEARABLE:
                triggerName = "WATCH";
                break;
            default:
                if(Util.DEBUG){
                    throw new UnexpectedAnalyticDataException("trigger type not supported: " +
                            triggerType.name());
                }
                break;
        }
        return triggerName;
    }

    /**
     * Switching on a String throws NullPointerException when COLOR_EFFECT is absent, so the
     * setting must be present. "none", "mono" and "pure" map to "NONE", "BW" and "PURE".
     */
    private String getMappedEffect(Map<AppSettings.SETTING, String> settingValues) throws
            UnexpectedAnalyticDataException {
        String effectValue = settingValues.get(AppSettings.SETTING.COLOR_EFFECT);
        switch (effectValue) {
            case "none":
                return EFFECT_NONE;
            case "mono":
                return EFFECT_BW;
            case "pure":
                return EFFECT_PURE;
            default:
                if(Util.DEBUG){
                    throw new UnexpectedAnalyticDataException("Tried to checkin invalid " +
                            "effect : " + effectValue);
                }
                break;
        }

        return null;
    }

    /**
     * Maps the SCENE_MODE setting to a short code, e.g. "night-portrait" gives "NYTP". As in
     * getMappedEffect, a null setting throws NullPointerException in the switch.
     */
    private String getMappedScene(Map<AppSettings.SETTING, String> settingValues) throws
            UnexpectedAnalyticDataException {
        String sceneValue = settingValues.get(AppSettings.SETTING.SCENE_MODE);
        switch (sceneValue) {
            case "auto":
                return SCENE_AUTO;
            case "hdr":
                return SCENE_HDR;
            case "auto_hdr":
                return SCENE_AUTO_HDR;
            case "night":
                return SCENE_NIGHT_MODE;
            case "night-portrait":
                return SCENE_NIGHT_PORTRAIT;
            case "night-landscape":
                return SCENE_NIGHT_LANDSCAPE;
            case "backlight-portrait":
                return SCENE_BACKLIGHT_PORTRAIT;
            case "sports":
                return SCENE_SPORTS;
            case "landscape":
                return SCENE_LANDSCAPE;
            default:
                if(Util.DEBUG){
                    throw new UnexpectedAnalyticDataException("Tried to checkin invalid scene" +
                            " : " + sceneValue);
                }
                break;
        }
        return null;
    }

    /**
     * A non-mod camera is always reported as JPEG. For a mod camera, MOD_FILE_FORMAT must name a
     * FileFormat constant exactly, or Enum.valueOf throws: IllegalArgumentException for an unknown
     * name, NullPointerException for null.
     */
    private int getMappedFileFormat(Map<AppSettings.SETTING, String> settingValues) throws
            UnexpectedAnalyticDataException {
        if(!Boolean.valueOf(settingValues.get(AppSettings.SETTING.MOD_MOD_CAMERA))){
            return FILE_FORMAT_JPEG;
        }

        ModFileFormatSetting.FileFormat fileFormat = ModFileFormatSetting.FileFormat.valueOf(
                settingValues.get(AppSettings.SETTING.MOD_FILE_FORMAT));
        switch (fileFormat){
            case JPEG:
                return FILE_FORMAT_JPEG;
            case JPEG_RAW:
                return FILE_FORMAT_JPEG_RAW;
            default:
                if(Util.DEBUG){
                    throw new UnexpectedAnalyticDataException("Tried to checkin invalid " +
                            "fileformat : " + fileFormat);
                }
                break;
        }

        return FILE_FORMAT_INVALID;
    }

    /**
     * Returns the version constant declared above.
     */
    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
