/*
 * Carries one UI or system action through the app's event dispatch. It pairs an ACTION value with
 * a payload whose shape depends on the constructor used: a generic object, a setting key/index/id
 * triple, a Bundle filled under the string keys declared here, or a MotionEvent with left/top
 * offsets. Only the fields a constructor sets are populated, and the rest keep Java defaults (null
 * for references, 0 for numbers). A receiver must therefore know from the action which getter
 * holds meaningful data. Getters return the stored values directly without copying them.
 */
package com.motorola.camera;

import android.os.Bundle;
import android.view.MotionEvent;

public class Event {
    // all possible recognized actions
    public enum ACTION {ACTIVITY_ORIENTATION_CHANGE, ALWAYS_AWARE_CONNECT_WIFI, BACK_KEY,
                        BATTERY_LOW, BATTERY_OK,
                        BEAUTY_SWITCH_TO_MANUAL, BEAUTY_SWITCH_TO_SMART, BEAUTY_LEVEL,
                        BEAUTY_BAR_DRAG, BEAUTY_BAR_DRAG_DONE,
                        BOUNCE_COMPLETE, BOUNCE_GALLERY_TAB, BOUNCE_SETTING_TAB,
                        CAMERA_CAMCORDER_SWITCH, CANCEL_CAPTURE, CANCEL_FOCUS,
                        CAPTURE_VIDEO_SNAPSHOT, DEBUG_MENU,
                        DIALOG_CANCEL, DIALOG_COMPLETE, DRAG_GALLERY_FAILED,
                        DRAG_HORIZONTAL, DRAG_VERTICAL, DRAG_SPIN_COMPLETE,
                        DTFE_DISABLE, DTFE_ENABLE, DTFE_LOCK, DTFE_UNLOCK,
                        ERROR,
                        EXPOSURE_COMPENSATION, EXPOSURE_COMPENSATION_DONE, EXPOSURE_ROI,
                        EXPOSURE_EXIT,
                        EXPOSURE_COMPLETE, FLING_LEFT, FLING_RIGHT, FOCUS,
                        FOLIO_CLOSED, FOLIO_OPENED, START_LENS,
                        SWITCH_CAMERA, HELP, HELP_360, HELP_COMPLETE, INACTIVITY_TIMEOUT,
                        KEY_EVENT, LAUNCH_ACTIVITY, LAUNCH_CAMERA_SELECT,
                        LAUNCH_GALLERY, LAUNCH_GALLERY_COMPLETE,
                        LAUNCH_GALLERY_EMPTY, LAUNCH_GALLERY_START, LAUNCH_MODE_UI,
                        HIDE_MODE_UI, HIDE_MODE_UI_FINISHED,
                        LAUNCH_PRINTER, LAUNCH_PRINTER_COMPLETE,
                        LAUNCH_PRINTER_EMPTY, LAUNCH_SECURE_PHOTO, LAUNCH_SECURE_PHOTO_START,
                        LICENSES, LOADING_COMPLETE, LONG_PRESS, LONG_PRESS_LOCK_FOCUS,
                        MEDIA_CONTROL_SWITCH_CAMERA, MEDIA_CONTROL_TAKE_PICTURE,
                        MODE_SLIDER_PHOTO, MUTE_TOGGLE,
                        ONSINGLETAP_UP_FOCUS, ON_SCREEN_SETTING_CHANGE,
                        SETTINGS_LIST_OPENED, SETTING_BAR_LIST_OPEN_ACTION,
                        SETTING_BAR_LIST_CLOSE_ACTION, SETTING_BAR_OPEN_EFFECTS_SETTING,
                        SETTINGS_PRO_WHEEL_CLOSED, SETTINGS_PRO_WHEEL_OPENED,
                        SETTINGS_PRO_WHEEL_SELECTED, SETTINGS_PRO_WHEEL_UPDATE_PARAM,
                        PERMISSION_REQUIRED, PERMISSION_GRANTED,
                        REVIEW_ACCEPT, REVIEW_CANCEL, REVIEW_PLAY, REVIEW_PRINT,
                        SCALE, SCAN_COMPLETE, SETTINGS_CHANGE, SETTINGS_CHANGE_DISABLED,
                        SETTINGS_CHANGE_FINISHED_ACTION,
                        SETTINGS_CLOSED_FINISHED_ACTION,
                        SETTINGS_DRAG_ERROR, SETTINGS_OPENED_FINISHED_ACTION,
                        SETTINGS_SHOW_DIALOG,
                        SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION,
                        SETTINGS_LIST_DRAW_FINISHED_ACTION, SETTINGS_LIST_UPDATE_PARAMS,
                        SETTINGS_LIST_UPDATE_PARAMS_RESTART,
                        SET_SURFACE, SHUTTER_BUTTON_CLICKED,
                        SINGLE_TAP_UP, STORAGE, SWITCH_MODE, TIMER_COMPLETE, TOUCH_TO_FOCUS,
                        VIDEO_SWITCH, VIDEO_CAPTURE, VIDEO_PAUSE, VIDEO_RESUME,
                        VIEWFINDER_SWITCH,
                        WIFI_CONNECTING, WINDOW_CHANGE, ZOOM_FIRST_ANIMATION,
                        ZOOM_FIRST_RESET};

    public enum SwitchCase {NONE_SWITCH, MENU_SWITCH, NORMAL_CASE};

    public enum SettingStyle { UNKNOWN, SETTING_LIST, SETTING_TOPBAR, SETTING_WHEEL,
                               SETTING_EFFECT};

    public enum SwitchType { TOUCH, GESTURE, AOV };

    public enum TriggerType {
        KEY, MEDIA_CONTROL, SHUTTER_BTN, TOUCH, VOICE_ASSISTANT, WEARABLE
    }

    // drag gesture types
    public enum DragType { UNKNOWN, SCROLL, PINCH };

    public enum DragDirection { UNKNOWN, LEFT, RIGHT, UP, DOWN};

    public enum DragOrientation { UNKNOWN, HORIZONTAL, VERTICAL};

    // standard event data hashkeys
    public static final String CURMODE = "curmode";
    public static final String DELTA_VALUE = "delta_value";
    public static final String DIRECTION = "direction";
    /**
     * Unlike most keys here, this value is upper case; Bundle keys are case-sensitive, so
     * producers and consumers must both use this constant rather than retyping a lowercase string.
     */
    public static final String MODE_DIRECTION = "MODE_DIRECTION";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String KEY_CODE = "key_code";
    public static final String ENABLE = "enable";
    public static final String TOUCH_DURATION = "touch_duration";
    public static final String HISTORY_STATE = "HISTORY_STATE";
    public static final String LAST_STATE = "last_state";
    public static final String NEXT_STATE = "next_state";


    // standard miscellaneous event data
    public static final String CHECKIN_CAPTURE_TRIGGER = "checkin_capture_trigger";
    /**
     * Shares its name with ACTION.KEY_EVENT but is a separate String key: the enum constant names
     * an action, while this names a data entry.
     */
    public static final String KEY_EVENT = "key_event";
    public static final String LOCATION = "location";
    public static final String LOCK_FOCUS_STATE = "lock_focus_state";
    public static final String MOUNTED = "mounted";
    /**
     * The value uses a hyphen rather than the underscore used by neighbouring keys, so it cannot
     * be derived from the constant name by lowercasing.
     */
    public static final String MOUNT_PATH = "mount-path";
    public static final String CURRENT_UNMOUNTED = "current_unmounted";
    public static final String ON_DOWN = "on_down";
    public static final String ORIENTATION = "orientation";
    // Specifies the origin of an event
    public static final String ORIGIN = "origin";
    public static final String PREMODE = "premode";
    public static final String SETTING = "setting";
    public static final String SHOT_TIME = "shot_time";
    public static final String CAMERA_ID = "camera_id";
    public static final String SWITCH_TYPE = "switch_type";
    public static final String SETTING_STYLE = "setting_style";
    public static final String TIMER = "timer";
    /**
     * Same name as ACTION.LONG_PRESS but unrelated to it; the stored key is the camel-case
     * "longPress".
     */
    public static final String LONG_PRESS = "longPress";
    public static final String JPEG_DATA = "jpeg_data";
    public static final String CAPTURE_TRIGGER = "capture_trigger";
    public static final String SWITCH_CASE = "SWITCH_CASE";

    public static final String ACT_PAUSE = "pause";

    //In mode tutorial
    public static final String MODES_HELP_SHOWN = "modes_help_shown";
    public static final String IN_MODE_TUTORIAL = "in_mode_tutorial";
    public static final String EXIT_TUTORIAL = "exit_tutorial";
    public static final String ZOOM_RESET_TUTORIAL = "zoom_reset_tutorial";
    public static final String ZOOMING_TUTORIAL = "zooming_tutorial";
    public static final String ERROR_RESTART = "error_restart";

    //Gps dialog
    public static final String SHOW_SET_GPS_DIALOG = "show_set_gps_dialog";
    /**
     * The constant name and its value differ: the key actually stored is "drag_finish".
     */
    public static final String BEAUTY_BAR_DRAG_FINISH = "drag_finish";
    /**
     * Set by every constructor and never changed afterwards, since no setter exists; it is null
     * only if a caller passes null.
     */
    private ACTION mAction;
    /**
     * Filled only by the (ACTION, Object) constructor; its runtime type is up to the sender, so
     * readers must cast according to the action.
     */
    private Object mData;
    private String mSettingPrefKey;
    /**
     * mSettingIndex and mSettingId stay 0 unless the key/index/id constructor is used, so a reader
     * cannot tell an unset index from a real index 0.
     */
    private int mSettingIndex;
    private long mSettingId;
    /**
     * Offsets paired with mMotionEvent; both stay 0 unless the MotionEvent constructor is used.
     */
    private int mTop;
    private int mLeft;
    private MotionEvent mMotionEvent;

    // custom event data
    private Bundle mBundle;

    // no data
    public Event(ACTION action) {
        // Leaves every payload field at its default, so getData, getBundle, getPrefKey and
        // getMotionEvent return null and the numeric getters return 0.
        this.mAction = action;
    }

    // generic event data
    public Event(ACTION action, Object data) {
        this.mAction = action;
        this.mData = data;
    }

    /**
     * The three values are stored as given, with no range check on index or id, and no Object,
     * Bundle or MotionEvent is attached.
     */
    public Event(ACTION action, String key, int index, long id) {
        this.mAction = action;
        this.mSettingPrefKey = key;
        this.mSettingIndex = index;
        this.mSettingId = id;
    }

    /**
     * The Bundle is stored by reference, so later changes the sender makes to it are visible to
     * whoever reads this event.
     */
    public Event(ACTION action, Bundle bundle) {
        this.mAction = action;
        this.mBundle = bundle;
    }

    /**
     * The left/top values are kept beside the MotionEvent and are not applied to its coordinates;
     * the MotionEvent itself is stored by reference.
     */
    public Event(ACTION action, MotionEvent motionEvent, int left, int top) {
        this.mAction = action;
        this.mMotionEvent = motionEvent;
        this.mLeft = left;
        this.mTop = top;
    }

    public Bundle getBundle() {
        return this.mBundle;
    }

    public ACTION getAction() {
        return this.mAction;
    }

    public Object getData() {
        return this.mData;
    }

    public String getPrefKey() {
        return this.mSettingPrefKey;
    }

    public int getIndex() {
        return this.mSettingIndex;
    }

    /**
     * Boxes the primitive field on each call, so the result is never null; it is 0L when the event
     * was not built with the setting constructor.
     */
    public Long getId() {
        return this.mSettingId;
    }

    public MotionEvent getMotionEvent() {
        return this.mMotionEvent;
    }

    public int getLeft() {
        return this.mLeft;
    }

    public int getTop() {
        return this.mTop;
    }
}
