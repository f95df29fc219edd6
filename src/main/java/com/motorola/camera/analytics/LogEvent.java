/*
 * Base for analytics events that also holds the shared key and value strings. logEvent asks the
 * subclass to fill a fresh Bundle through addData and adds the sequence id and app version. It
 * then hands the bundle, with the subclass's event type and version, to AnalyticsService, which
 * processes it on its own thread.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.analytics.Attributes.BooleanAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public abstract class LogEvent {
    static final String INITIALIZED = "INITIALIZED";
    static final String NOSPACE = "";
    static final String NOT_FOUND = "NF";
    static final String NOT_SUPPORTED = "NS";
    static final String AUTO = "AUTO";
    static final String NONE = "NONE";
    static final String SPACE= " ";
    static final String SPLIT = ",";
    /**
     * Refers to ZERO_DOT_ZERO by qualified name because that constant is declared later; as a
     * compile-time constant it gives "0.0,0.0".
     */
    static final String DEFAULT_POINT = LogEvent.ZERO_DOT_ZERO + SPLIT + LogEvent.ZERO_DOT_ZERO;
    static final String MODE = "MODE";
    static final String SEQID = "SEQID";
    static final String APKVER = "APKVER";
    static final String SHOTSEQUENCEID = "SHOTSEQID";
    static final String USECASE = "USECASE";
    static final String SWITCH_F2EXT = "f2ext";
    static final String SWITCH_EXT2F = "ext2f";
    static final String LAUNCHTYPE = "LNCH";
    static final String CAMERA = "Camera";
    static final String CAMCORDER = "Camcorder";
    static final String BARCODE = "Barcode";
    static final iAttribute<Boolean> SERVICEMODE = new BooleanAttribute("SERVICEMODE", false);
    static final String CAPTURE_MODE_TYPE_SINGLESHOT = "SINGLESHOT";
    static final String CAPTURE_MODE_TYPE_MULTISHOT = "MULTISHOT";
    static final String CAPTURE_MODE_TYPE_PANORAMA = "PANORAMA";
    static final String CAPTURE_MODE_TYPE_CAMCORDER = "CAMCORDER";
    static final String CAPTURE_MODE_TYPE_SLOW_MOTION = "SLOW_MOTION";
    static final String CAPTURE_MODE_TYPE_DIS = "DIS";
    static final String CAPTURE_MODE_TYPE_HDR = "HDR";
    static final String CAPTURE_MODE_TYPE_UHD = "UHD";
    /**
     * Lens facing is encoded as the string false for rear and true for front, which matches
     * CAMERA_USED's default of rear.
     */
    static final String LENS_FACING_REAR = "false";
    static final String LENS_FACING_FRONT = "true";
    static final String LENS_FACING_EXT = "ext";
    static final String REARCALIBRATION = "REARCALIBRATION";
    static final String FRONTCALIBRATION = "FRONTCALIBRATION";
    static final String ZERO_DOT_ZERO = "0.0";
    static final iAttribute<String> CAMERA_USED = new StringAttribute("FRNTCAM", LENS_FACING_REAR);

    protected final String TAG = getClass().getSimpleName();

    /**
     * SEQID and APKVER are put after addData, so they overwrite any value addData wrote under
     * those keys, and SEQID reflects any new id that addData stored in data.
     */
    void logEvent(AnalyticsService analyticsService, SynchronizedBundle data, Object extra) {
        Bundle bundle = new Bundle();
        addData(data, bundle, extra);
        bundle.putLong(SEQID, data.getLong(SEQID));
        bundle.putInt(APKVER, CameraApp.getInstance().getAppVersion());
        analyticsService.logEvent(getEventType(), getEventVersion(), bundle);
    }

    abstract AnalyticsService.EventType getEventType();
    abstract String getEventVersion();
    abstract void addData(SynchronizedBundle data, Bundle bundle, Object extra);

    /**
     * Any shot type not listed falls back to SINGLESHOT; a null shotType throws
     * NullPointerException at the switch.
     */
    static String getCaptureMode(ShotType shotType) {
        String captureModeType;

        switch (shotType) {
            case SINGLE: captureModeType = CAPTURE_MODE_TYPE_SINGLESHOT; break;
            case MULTI: captureModeType = CAPTURE_MODE_TYPE_MULTISHOT; break;
            case PANORAMA: captureModeType = CAPTURE_MODE_TYPE_PANORAMA; break;
            case VIDEO_SLOW_MOTION: captureModeType = CAPTURE_MODE_TYPE_SLOW_MOTION; break;
            case VIDEO_ULTRA_HD: captureModeType = CAPTURE_MODE_TYPE_UHD; break;
            case VIDEO: captureModeType = CAPTURE_MODE_TYPE_CAMCORDER; break;
            default: captureModeType = CAPTURE_MODE_TYPE_SINGLESHOT; break;
        }

        return captureModeType;
    }

    public @interface LENS_FACING {}

}
