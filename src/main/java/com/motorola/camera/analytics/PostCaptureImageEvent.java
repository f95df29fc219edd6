package com.motorola.camera.analytics;

import static com.motorola.camera.makernotes.MakerNotes.getMnDateValue;
import static com.motorola.camera.makernotes.MakerNotes.getMnIntValue;
import static com.motorola.camera.makernotes.MakerNotes.getMnLongValue;
import static com.motorola.camera.makernotes.MakerNotes.getMnStringValue;

import android.os.Bundle;
import android.util.Log;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.makernotes.MotMakerNotesParser.Tags;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.IsoSetting;
import com.motorola.camera.settings.QcExposureTimeSetting;

import java.util.Map;

/**
 * Adds image analytics only for SINGLE shots. Defaults are written first, then replaced by values
 * from the settings, the exif data and the maker notes as each is available.
 */
public class PostCaptureImageEvent extends PostCaptureEvent
{
    private static final String STATIC_TAG = "PostCaptureImageEvent";

    private static final String MANUFACTURE_DATE_FORMAT = "ddMMMyyyy";

    @Override
    protected void postProcessData(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedMediaData mediaData)
    {
        try
        {
            // A null mediaData passes the cast and returns below. A non-image type throws
            // ClassCastException, which is not caught here.
            CapturedImageMediaData capturedImageData = (CapturedImageMediaData) mediaData;
            if (!(capturedImageData != null &&
                    capturedImageData.getShotType() == ShotType.SINGLE))
            {
                return;
            }
            // Order matters: defaults must be in the bundle before the exif and maker note steps,
            // which overwrite only the fields they find.
            populateDefaultImageValues(eventData, eventBundle, capturedImageData);
            populateOptionalImageValues(eventData, eventBundle, capturedImageData);
            processExifData(eventData, eventBundle, capturedImageData);
            // Without maker notes, the calibration and JS fields keep their placeholders, and the
            // calibration flags in eventData are not cleared.
            if (capturedImageData.getMakerNotes() == null)
            {
                return;
            }
            processMakerNotes(eventData, eventBundle, capturedImageData);
            processJsValues(eventData, eventBundle, capturedImageData);
        }
        catch (MetadataException | NumberFormatException e)
        {
            // A parse failure stops the remaining steps. Fields already written stay in the
            // bundle.
            Log.e(STATIC_TAG, "Exception in postProcessData", e);
        }
    }

    /**
     * Populate image values that might not be in exif data with defaults if they are needed in
     * analytic data.
     */
    private static void populateDefaultImageValues(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedImageMediaData capturedImageData)
    {
        /* Default flash fired to false, since there may be no metadata at all */
        eventBundle.putBoolean("FLASHFIRED", false);

        /* Default subject distance to 0, since there may be no metadata at all */
        eventBundle.putDouble("SUBJECTDISTANCE", 0);

        /* Default tag int to -1, since there may be no metadata at all */
        eventBundle.putInt("HDRAUTOGHSTDEC", -1);

        /* Default tag int to -1, since there may be no metadata at all */
        eventBundle.putInt("HDRDYNRANGEDEC", -1);

        /* Default tag long to -1, since there may be no metadata at all */
        eventBundle.putLong("HDRMRGSTATUS", -1);

        /* Default tag long to -1, since there may be no metadata at all */
        eventBundle.putLong("HDRMERGETIME", -1);

        /* Default tag int to -1, since there may be no metadata at all */
        eventBundle.putInt("LGHTSRC", -1);

        /* Default tag String to "INITIALIZED", since there may be no metadata at all */
        eventBundle.putString("HDRPOSTPROCMODE", "INITIALIZED");

        /* Default tag long to -1 since there may be no metadata at all */
        eventBundle.putLong("HDRAUTOYHSTGRMGRP", -1);

        /* Default tag String to "INITIALIZED" since there may be no metadata at all */
        eventBundle.putString("SCNMODE", "INITIALIZED");

        /* Default tag int to -1 since there may be no metadata at all */
        eventBundle.putInt("WNRENBLD", -1);

        /* Default tag long to -1 since there may be no metadata at all */
        eventBundle.putLong("WNRPRCSSTME", -1);

        /* Default tag int to -1 since there may be no metadata at all */
        eventBundle.putInt("MORPHNOISENBLD", -1);

        /* Default tag int to 0 since there may be no metadata at all */
        eventBundle.putInt("NUMFACEDET", 0);
    }

    /**
     * Populate optional image data to avoid unnecessary exif processing.
     */
    private static void populateOptionalImageValues(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedImageMediaData capturedImageData)
    {
        CaptureRecord captureRecord = capturedImageData.getCaptureRecord();
        Map<SETTING, String> settings = captureRecord.mSettingValues;


        // This condition is repeated in processCalibrationIfRequired and must match it, so that
        // these placeholders are replaced whenever maker notes exist.
        final Boolean rearCameraCalibrated = eventData.containsKey("REARCALIBRATION") &&
                        captureRecord.mCameraId ==
                        CameraApp.getInstance().getBackCameraId();

        final Boolean frontCameraCalibrated = eventData.containsKey("FRONTCALIBRATION") &&
                        captureRecord.mCameraId ==
                        CameraApp.getInstance().getFrontCameraId();

        if (rearCameraCalibrated || frontCameraCalibrated)
        {
            // 0 and "NS" are what a capture without maker notes reports for a calibrated camera.
            eventBundle.putInt("ROLLOFF", 0);
            eventBundle.putInt("COLOR", 0);
            eventBundle.putInt("CAL", 0);
            eventBundle.putInt("CIEOTP", 0);
            eventBundle.putInt("AWBOTP", 0);
            eventBundle.putInt("FOCCAL", 0);
            eventBundle.putString("MANFCTID", "NS");
            eventBundle.putString("MANFCTDATE", "NS");
            eventBundle.putString("CALVER", "NS");
        }

        // JSSHOTTYP and JSDELTA get no placeholder, so they appear only when processJsValues runs.
        if (includeJsTags(capturedImageData))
        {
            eventBundle.putBoolean("JSBEST", false);
            eventBundle.putBoolean("JSVIDEO", false);
            eventBundle.putInt("JSTRIG", -1);
            eventBundle.putInt("JSSTOP", -1);
        }

        int timerVal = captureRecord.mMetaData.getInt("TIMER_CHECKIN", 0);
        // A timer of 0, or no timer entry, leaves TIMERVAL out of the event.
        if (timerVal > 0)
        {
            eventBundle.putInt("TIMERVAL", timerVal);
        }

        final boolean isManual = "manual".equals(settings.get(SETTING.FOCUS));
        if (isManual)
        {
            // A non-numeric MANUAL_FOCUS value throws NumberFormatException, which ends
            // postProcessData before the exif data is read.
            MANUALFOCUS.record(eventBundle,
                    Integer.valueOf(settings.get(SETTING.MANUAL_FOCUS)));
        }

        WHITEBALANCE.record(eventBundle,
                WB_VALUES.get(settings.get(SETTING.WHITE_BALANCE)));


        final double exposuretime = Double.valueOf(settings.get(SETTING.EXPOSURE_TIME));

        // A value equal to EXPOSURE_TIME_0's mValue is recorded as -1.0. Any other value is
        // recorded unchanged.
        EXPOSURETIME.record(eventBundle,
                ((QcExposureTimeSetting.ExposureValue.EXPOSURE_TIME_0.mValue == exposuretime) ?
                -1.0 : exposuretime));

        int iso;
        final String isoValue = settings.get(SETTING.ISO);
        // Only ISO parsing has its own catch. An unrecognised ISO omits ISOSPEED but lets the
        // remaining fields be recorded. "auto" is recorded as -1.
        try
        {
            if ("auto".equals(isoValue))
            {
                iso = -1;
            }
            else
            {
                iso = IsoSetting.convertToInt(isoValue);
            }

            ISOSPEED.record(eventBundle, iso);
        }
        catch (final NumberFormatException e)
        {
            if (Util.DEBUG)
            {
                Log.w(STATIC_TAG, "Unknown ISO value " + isoValue);
            }
        }

        //EXPOSURE is of "double" type
        EXPOSURE.record(eventBundle,Double.valueOf(settings.get(SETTING.EXPOSURE_COMPENSATION)));

        final boolean isServiceMode =
                CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode();
        // A non-numeric MODE setting throws NumberFormatException and skips every step after this
        // one.
        final int isPostReviewFlow = Integer.valueOf(settings.get(SETTING.MODE));
        // Post review is not recorded while in service mode
        if (isModCamera(captureRecord) && !isServiceMode
                && (isPostReviewFlow == 0 || 4 == isPostReviewFlow))
        {
            // A POST_CAPTURE_REVIEW value with no entry in POSTREVW_VALUES leaves POSTREVIEW out.
            final Integer postreview = POSTREVW_VALUES.get(Integer.valueOf(settings
                    .get(AppSettings.SETTING.POST_CAPTURE_REVIEW)));
            if (postreview != null)
            {
                POSTREVIEW.record(eventBundle, postreview);
            }
        }
    }

    /**
     * Extract data from exif into the analytic bundle
     */
    private static void processExifData(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedImageMediaData capturedImageData) throws MetadataException
    {
        Metadata metadata = capturedImageData.getMetadata();
        // With no metadata, or no SubIFD directory, the defaults from populateDefaultImageValues
        // stay in place.
        if (metadata == null)
        {
            return;
        }

        ExifSubIFDDirectory exifDirectory = metadata.getDirectory(
                ExifSubIFDDirectory.class);
        if (exifDirectory == null)
        {
            return;
        }

        // 0xA402 is the exif exposure mode tag
        int shotMode = getExifIntValue(exifDirectory, 41986, 0);
        // Exposure mode 1 reports "DIS" and 2 reports "HDR". Any other value, or a missing tag
        // (0), falls back to the mode of the shot type.
        String modeStr;
        if (shotMode == 1)
        {
            modeStr = "DIS";
        }
        else if (shotMode == 2)
        {
            modeStr = "HDR";
        }
        else
        {
            modeStr = getCaptureMode(capturedImageData.getShotType());
        }
        eventBundle.putString("MODE", modeStr);
        // This also supplies the mode for the shot-to-shot session. The return value, which tells
        // whether that session is complete, is not used.
        CameraApp.getInstance().getAnalytics().setShotToShotMode(capturedImageData.getCaptureRecord().mSessionId,modeStr);

        // Flash counts as fired only when FLASHMODE in the bundle is "auto". Every other mode
        // reports false.
        boolean flashFired = false;
        boolean flashFiredData = eventData.getBoolean("FLASHFIRED", false);
        String flashMode = eventBundle.getString("FLASHMODE");

        String flashOn = "auto";
        if (flashOn.equals(flashMode))
        {
            // The flag in eventData takes precedence. Otherwise only an exif flash value of
            // exactly 0x19 counts as fired.
            if (flashFiredData)
            {
                flashFired = true;
            }
            else
            {
                int flash = getExifIntValue(exifDirectory, ExifSubIFDDirectory.TAG_FLASH,
                        0);
                // check flash
                flashFired = (flash == 0x19);
            }
        }
        eventBundle.putBoolean("FLASHFIRED", flashFired);

        double distance = getExifDoubleValue(exifDirectory,
                ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE, -1);
        // -1 means the tag is absent, so the default of 0 is kept. Values are rounded to two
        // decimals, e.g. 1.23456 becomes 1.23.
        if (distance != -1)
        {
            distance = Math.round(distance * 100) / 100.0;
            eventBundle.putDouble("SUBJECTDISTANCE", distance);
        }

        int lightSource = getExifIntValue(exifDirectory,
                ExifSubIFDDirectory.TAG_LIGHT_SOURCE, -1);
        // A missing light source keeps the -1 default.
        if (lightSource != -1)
        {
            eventBundle.putInt("LGHTSRC", lightSource);
        }
    }

    /**
     * Extract analytic data from the maker notes
     */
    private static void processMakerNotes(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedImageMediaData capturedImageData)
            throws NumberFormatException
    {
        // Each fallback here matches the default set in populateDefaultImageValues, so a missing
        // tag reports the same value as missing maker notes.
        MakerNotes mn = capturedImageData.getMakerNotes();

        final int hdrGhostDecision = getMnIntValue(mn,
                Tags.TAG_HDR_AUTO_GHOST_DECISION, -1);
        eventBundle.putInt("HDRAUTOGHSTDEC", hdrGhostDecision);

        final int hdrDynRangeDecision = getMnIntValue(mn,
                Tags.TAG_HDR_DYNAMIC_RANGE_DECISION,
                -1);
        eventBundle.putInt("HDRDYNRANGEDEC", hdrDynRangeDecision);

        final long hdrMrgState = getMnLongValue(mn, Tags.TAG_HDR_MERGE_STATUS,
                -1L);
        eventBundle.putLong("HDRMRGSTATUS", hdrMrgState);

        final long hdrMrgTime = getMnLongValue(mn, Tags.TAG_HDR_MERGE_TIME,
                -1L);
        eventBundle.putLong("HDRMERGETIME", hdrMrgTime);

        final String hdrPostProcMode = getMnStringValue(mn,
                Tags.TAG_HDR_POST_PROC_MODE, "INITIALIZED");
        eventBundle.putString("HDRPOSTPROCMODE", hdrPostProcMode);

        final long hdrAutoHistGrp = getMnLongValue(mn,
                Tags.TAG_HDR_AUTO_Y_HISTOGRAM_GROUP, -1L);
        eventBundle.putLong("HDRAUTOYHSTGRMGRP", hdrAutoHistGrp);

        final String sceneMode = getMnStringValue(mn, Tags.TAG_SCENEMODE,
                "INITIALIZED");
        eventBundle.putString("SCNMODE", sceneMode);

        final int wnrEnabled = getMnIntValue(mn, Tags.TAG_WNR_ENABLED,
                -1);
        eventBundle.putInt("WNRENBLD", wnrEnabled);

        final long wnrProcessingTime = getMnLongValue(mn, Tags.TAG_WNR_PROCESSING_TIME,
                -1L);
        eventBundle.putLong("WNRPRCSSTME", wnrProcessingTime);

        final int morphNoiseEnbld = getMnIntValue(mn, Tags.TAG_MORPHO_NOISE_ENABLED,
                -1);
        eventBundle.putInt("MORPHNOISENBLD", morphNoiseEnbld);

        // 0 will be set if this tag does not exist.
        final int numFacesDetected = getMnIntValue(mn, Tags.TAG_FD_NUMFACES,
                0);
        eventBundle.putInt("NUMFACEDET", numFacesDetected);

        // Runs only when maker notes exist, so the calibration flags in eventData stay set until a
        // capture with maker notes is processed.
        processCalibrationIfRequired(eventData, eventBundle, capturedImageData);
    }

    /**
     * Populate other optional data
     */
    private static void processCalibrationIfRequired(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedImageMediaData capturedImageData)
            throws NumberFormatException
    {
        MakerNotes mn = capturedImageData.getMakerNotes();
        CaptureRecord captureRecord = capturedImageData.getCaptureRecord();

        // The flag in eventData counts only for the camera that took this shot.
        final Boolean rearCameraCalibrated = eventData.containsKey("REARCALIBRATION") &&
                        captureRecord.mCameraId ==
                        CameraApp.getInstance().getBackCameraId();

        final Boolean frontCameraCalibrated = eventData.containsKey("FRONTCALIBRATION") &&
                        captureRecord.mCameraId ==
                        CameraApp.getInstance().getFrontCameraId();

        if (rearCameraCalibrated || frontCameraCalibrated)
        {
            final int rolloffEnbld = getMnIntValue(mn, Tags.TAG_CAL_ROLLOFF_ENABLED,
                    0);
            eventBundle.putInt("ROLLOFF", rolloffEnbld);

            final int colorEnbld = getMnIntValue(mn, Tags.TAG_CAL_COLOR_ENABLED,
                    0);
            eventBundle.putInt("COLOR", colorEnbld);

            final int status = getMnIntValue(mn, Tags.TAG_CAL_CALSTATUS,
                    0);
            eventBundle.putInt("CAL", status);

            final int cieOtp = getMnIntValue(mn, Tags.TAG_CAL_CHECK_CIE_OTP,
                    0);
            eventBundle.putInt("CIEOTP", cieOtp);

            final int awbOtp = getMnIntValue(mn, Tags.TAG_CAL_CHECK_AWB_OTP,
                    0);
            eventBundle.putInt("AWBOTP", awbOtp);

            final int afCalInfo = getMnIntValue(mn, Tags.TAG_AF_CAL_INFO_VALID,
                    0);
            eventBundle.putInt("FOCCAL", afCalInfo);

            final String otpManId = getMnStringValue(mn, Tags.TAG_OTP_MANUFACTURE_ID,
                    "NS");
            eventBundle.putString("MANFCTID", otpManId);

            final String otpManDate = getMnDateValue(mn, Tags.TAG_OTP_MANUFACTURE_DATE,
                    MANUFACTURE_DATE_FORMAT, "NS");
            eventBundle.putString("MANFCTDATE", otpManDate);

            final String calVersion = getMnStringValue(mn, Tags.TAG_CAL_VERSION,
                    "NS");
            eventBundle.putString("CALVER", calVersion);
        }

        // Removing the flag means the calibration fields are reported once. Later captures from
        // this camera skip them until the flag is set again.
        if (rearCameraCalibrated)
        {
            // as this code will record the calibration data we can remove as now.
            eventData.remove("REARCALIBRATION");
            CameraReadyEvent.clearCameraCalibration(
                    "REAR_CAMERA_CALIBRATION_TIME");
        }

        // getBoolean returns false when FRNTSPRT is missing, so a missing key also clears the
        // front calibration.
        if (frontCameraCalibrated || !eventBundle.getBoolean("FRNTSPRT"))
        {
            /* Front calibration was recorded, or no front camera is supported:
             * erase front camera calibration time */
            eventData.remove("FRONTCALIBRATION");
            CameraReadyEvent.clearCameraCalibration(
                    "FRONT_CAMERA_CALIBRATION_TIME");
        }
    }

    /**
     * Process and add JS fields to the event
     */
    private static void processJsValues(final SynchronizedBundle eventData,
            final Bundle eventBundle,
            final CapturedImageMediaData capturedImageData)
            throws NumberFormatException
    {
        // Both BACKGROUND_PROCESSING and VISIONFW must be "on". Otherwise the placeholders, if
        // any, stay in the bundle.
        if (!includeJsTags(capturedImageData))
        {
            return;
        }

        Bundle metaData = capturedImageData.getCaptureRecord().mMetaData;
        // Missing metadata keys read as false.
        boolean jsbest = metaData.getBoolean("JS_BEST_SHOT");
        eventBundle.putBoolean("JSBEST", jsbest);
        boolean jsvideo = metaData.getBoolean("JS_VIDEO");
        eventBundle.putBoolean("JSVIDEO", jsvideo);

        MakerNotes mn = capturedImageData.getMakerNotes();
        final int jsshotTyp = getMnIntValue(mn, Tags.TAG_VFW_SHOT_TYPE,
                -1);
        eventBundle.putInt("JSSHOTTYP", jsshotTyp);

        final int jstrig = getMnIntValue(mn, Tags.TAG_VFW_BEST_SHOT_BIT_FIELD,
                -1);
        eventBundle.putInt("JSTRIG", jstrig);

        final int jsstop = getMnIntValue(mn, Tags.TAG_VFW_SEQ_BIT_FIELD,
                -1);
        eventBundle.putInt("JSSTOP", jsstop);

        final int jsdelta = getMnIntValue(mn, Tags.TAG_VFW_BEST_SHOT_SHUTTER_DELTA,
                -1);
        eventBundle.putInt("JSDELTA", jsdelta);
    }

    /**
     * Get an integer value from the exif directory
     *
     * @param exifDirectory
     *            The exif directory to read
     * @param exifTag
     *            The tag to read for the value
     * @param defaultValue
     *            The default value if not found
     * @return The value for the tag, or default value if not found
     */
    private static int getExifIntValue(final ExifSubIFDDirectory exifDirectory,
            final int exifTag,
            final int defaultValue) throws MetadataException
    {
        int value = defaultValue;

        // The default is returned only for an absent tag. A value that cannot be converted throws
        // MetadataException.
        if (exifDirectory.containsTag(exifTag))
        {
            value = exifDirectory.getInt(exifTag);
        }

        return value;
    }

    /**
     * Get an double value from the exif directory
     *
     * @param exifDirectory
     *            The exif directory to read
     * @param exifTag
     *            The tag to read for the value
     * @param defaultValue
     *            The default value if not found
     * @return The value for the tag, or default value if not found
     */
    private static double getExifDoubleValue(final ExifSubIFDDirectory exifDirectory,
            final int exifTag,
            final double defaultValue) throws MetadataException
    {
        double value = defaultValue;

        // The default is returned only for an absent tag. A value that cannot be converted throws
        // MetadataException.
        if (exifDirectory.containsTag(exifTag))
        {
            value = exifDirectory.getDouble(exifTag);
        }

        return value;
    }

    /**
     * Get an float value from the exif directory
     *
     * @param exifDirectory
     *            The exif directory to read
     * @param exifTag
     *            The tag to read for the value
     * @param defaultValue
     *            The default value if not found
     * @return The value for the tag, or default value if not found
     */
    private static float getExifFloatValue(final ExifSubIFDDirectory exifDirectory,
            final int exifTag,
            final float defaultValue) throws MetadataException
    {
        float value = defaultValue;

        if (exifDirectory.containsTag(exifTag))
        {
            value = exifDirectory.getFloat(exifTag);
        }

        return value;
    }

    /**
     * Check capture settings to determine if values should be extracted from JS VFW
     */
    private static boolean includeJsTags(final CapturedImageMediaData capturedImageData)
    {
        // Set JS metadata if the JS VFW setting is active.
        CaptureRecord captureRecord = capturedImageData.getCaptureRecord();
        // A missing setting counts as off.
        return "on".equals(captureRecord.mSettingValues.get(
                AppSettings.SETTING.BACKGROUND_PROCESSING)) &&
                "on".equals(captureRecord.mSettingValues.get(
                        AppSettings.SETTING.VISIONFW));
    }
}
