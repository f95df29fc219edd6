/*
 * Builds the user-exited-app analytics event by copying values gathered during the session from a
 * shared SynchronizedBundle into the outgoing Bundle, following each attribute's record rules.
 * addData resolves the exit type, computes how long the app ran from a stored start timestamp,
 * copies the counters and error fields, and supplies a fallback lens status. getEventType and
 * getEventVersion identify the event as USER_EXITED_APP version 2.8.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;

import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.LongAttribute;
import com.motorola.camera.analytics.Attributes.StringAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public class UserExitAppEvent extends LogEvent {
    private static final String EVENT_VERSION = "2.8";

    /**
     * Exit reasons; each constant's toString yields the short code that is written as the EXITTYP
     * value.
     */
    public static enum ExitType {
        MISC("MISC"),
        BACK("BACK"),
        GALLERY("GALRY"),
        PRINTER("PRINT"),
        FOLIO("FOLIO"),
        POWER("POWER"),
        TIMEDOUT("TMOUT"),
        USER_REQ("UREQ"),
        ERROR("ERR"),
        LIVESTREAM("LIVE"),
        MOTOCAST("MOTOCAST"),
        VIDEO_PLAYER("VIDPL"),
        SETTINGS_LOCATION("SETSLOC"),
        MOTO_ACTIONS("MOTOACTS"),
        GOOGLE_LENS("LENS");

        private String mCheckinName;

        ExitType(String checkinName) {
            mCheckinName = checkinName;
        }

        @Override
        public String toString() {
            return mCheckinName;
        }
    }

    static final String NOTFOUND = "NOTFOUND";
    private static final int DEFAULT_LENS_STATUS = -1;

    /**
     * The default is MISC's code, so a MISC exit is left out of the bundle, because
     * StringAttribute skips values equal to its default.
     */
    public static final iAttribute<String> EXITTYPE = new StringAttribute("EXITTYP",
            ExitType.MISC.toString());
    static final iAttribute<Long>        APP_TIME = new LongAttribute("APPTIME");
    static final iAttribute<Integer>    SECURE_PHOTO_ROLL = new IntegerAttribute("SECUREGALLERY", 0);
    static final iAttribute<String>     ERROR_TYPE = new StringAttribute("ERRTYP", null);
    static final iAttribute<String>     CAMERA_PROCESS_NAME = new StringAttribute("ERRPRCSS", null);
    static final iAttribute<String>     CAMERA_PROCESS_VERSION = new StringAttribute("ERRPRCSSVER", null);
    static final iAttribute<Integer>    OUTSTANDING_QUEUE_SIZE = new IntegerAttribute("OUTQSIZE", 0);
    static final iAttribute<Long>        GALLERY_SWIPE_TO_CLOSE = new LongAttribute("CAP2GAL", 0L);
    static final iAttribute<Long>        PRINTER_TO_CLOSE = new LongAttribute("CAP2PRI", 0L);
    static final iAttribute<Integer>    PROBE = new IntegerAttribute("PROBE", 0);
    static final iAttribute<Integer>    SETTINGS_OPENED = new IntegerAttribute("SETTINGSLAUNCH", 0);
    static final iAttribute<Integer>    ZOOM_SCROLL = new IntegerAttribute("SCROLLZOOM", 0);
    static final iAttribute<Integer>    ZOOM_PINCH = new IntegerAttribute("PINCHZOOM", 0);
    static final iAttribute<Integer>    CAPTURED_PICS = new IntegerAttribute("NUMPIC", 0);
    static final iAttribute<Integer>     HELP_ACCESSED = new IntegerAttribute("HELP_ACCESSED", 0);
    static final iAttribute<Integer>    CAPTURED_VIDS = new IntegerAttribute("NUMVID", 0);
    static final iAttribute<Integer>    LENS_STATUS = new IntegerAttribute("LENSSTAT");

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.USER_EXITED_APP;
    }

    @Override
    void addData(SynchronizedBundle data, Bundle bundle, Object callableData) {
        // The exit type is stored as the enum itself, so it is read back with getSerializable and
        // may be null if it was never set.
        ExitType et = (ExitType) data.getSerializable(EXITTYPE.name());
        // Any recorded error type overrides whatever exit type was stored.
        if (data.containsKey(ERROR_TYPE.name())) {
            et = ExitType.ERROR;
        }
        // The stored APPTIME value is an elapsedRealtime start stamp; e.g. a start of 10000 ms and
        // a current time of 70000 ms records 60000. When no stamp exists, the start counts as 0,
        // giving the time since boot.
        APP_TIME.record(bundle, SystemClock.elapsedRealtime()
                - data.getLong(APP_TIME.name(), 0L));
        CAMERA_PROCESS_NAME.record(bundle, data);
        CAMERA_PROCESS_VERSION.record(bundle, data);
        GALLERY_SWIPE_TO_CLOSE.record(bundle, data);
        CAPTURED_PICS.record(bundle, data);
        CAPTURED_VIDS.record(bundle, data);
        ERROR_TYPE.record(bundle, data);
        // A missing exit type becomes MISC, which then goes unrecorded as the default.
        ExitType eType =(et == null) ? ExitType.MISC : et;
        EXITTYPE.record(bundle, eType.toString());
        HELP_ACCESSED.record(bundle, data);
        OUTSTANDING_QUEUE_SIZE.record(bundle, data);
        PROBE.record(bundle, data);
        SECURE_PHOTO_ROLL.record(bundle, data);
        SETTINGS_OPENED.record(bundle, data);
        ZOOM_PINCH.record(bundle, data);
        ZOOM_SCROLL.record(bundle, data);

        // When no lens status was gathered, -1 is passed in its place.
        if (data.containsKey(LENS_STATUS.name())) {
            LENS_STATUS.record(bundle, data);
        } else {
            LENS_STATUS.record(bundle, DEFAULT_LENS_STATUS);
        }
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
