package com.motorola.camera.fsm;

/**
 * Interface to be implemented by the substates of CameraFSM. Each IState represents a major
 * element of UI and relevant hardware interaction.
 */
public interface IState {
  public static final String EVENT_TAG = "EVENT";

  /**
   * Events travel through Handler messages as ordinals, so an int is only meaningful against this
   * exact declaration order; adding, removing or reordering constants changes every value after
   * it.
   */
  public enum EVENTS {
    IDLE,
    VID_IDLE,
    AUTO_ADVANCE_COMPLETE,
    ACTIVITY_ORIENTATION_CHANGE,
    ACTIVITY_PAUSE,
    ALWAYS_AWARE_CONNECT_WIFI,
    BACK_KEY,
    BATTERY_LOW,

    BEAUTY_LEVEL_EVENTS,
    BEAUTY_BAR_DRAG,
    BEAUTY_BAR_SET_COMPLETE,
    BEAUTY_BAR_DRAG_DONE,

    BG_PROC_COMPLETE,

    BOUNCE_COMPLETE,
    BOUNCE_GALLERY_TAB,
    BOUNCE_SETTING_TAB,

    CAMERA_KEY_LONG_PESS,
    CANCEL_CAPTURE,
    CLOSE_APP,
    CLOSE_COMPLETE,

    DEBUG_MENU,
    DIALOG_CANCEL,
    DIALOG_COMPLETE,
    DRAG_GALLERY_FAILED,
    DRAG_HORIZONTAL,
    DRAG_VERTICAL,
    DRAG_SPIN_COMPLETE,
    DTFE_DISABLE,
    DTFE_ENABLE,
    DTFE_LOCK,
    DTFE_UNLOCK,

    ERROR,
    ERROR_CLOSED,
    ERROR_RESTART,
    EXPOSURE_COMPENSATION,
    EXPOSURE_COMPENSATION_DONE,
    EXPOSURE_ROI,
    EXPOSURE_EXIT,
    EXPOSURE_COMPLETE,

    FACE_DETECT_COMPLETE,
    FOCUS_COMPLETE,
    FOLIO_CLOSED,
    FOLIO_OPENED,
    FRONT_UPDATE_UI,

    GALLERY_CLEANUP_COMPLETE,
    GET_PREVIEW_FRAME_COMPLETE,
    HELP,
    HELP_360,
    HELP_COMPLETE,

    INACTIVE_TIMEOUT,
    INIT,
    INIT_OPEN_COMPLETE,
    /**
     * Returned by getEvent for any int that is not a valid ordinal.
     */
    INVALID,

    JPEG_COMPLETE,

    KEY_EVENT,
    KPI_RECORD_COMPLETE,

    LAUNCH_CAMERA_SELECT,
    LAUNCH_GALLERY,
    LAUNCH_GALLERY_COMPLETE,
    LAUNCH_GALLERY_EMPTY,
    LAUNCH_GALLERY_START,
    LAUNCH_PRINTER,
    LAUNCH_PRINTER_COMPLETE,
    LAUNCH_PRINTER_EMPTY,
    LAUNCH_MODE_UI,
    HIDE_MODE_UI,
    HIDE_MODE_UI_FINISHED,
    LAUNCH_SECURE_PHOTO,
    LAUNCH_SECURE_PHOTO_START,
    LICENSES,
    LOADING_COMPLETE,
    LOCK_EXPOSURE_COMPLETE,
    LONG_PRESS,
    LONG_PRESS_LOCK_FOCUS,

    MEDIA_CONTROL_SWITCH_CAMERA,
    MEDIA_CONTROL_TAKE_PICTURE,
    MEMORY_AVAILABLE,
    MEMORY_NOT_AVAILABLE,
    MODE_TEARDOWN_COMPLETE,
    MODE_SETUP_COMPLETE,
    MODE_SLIDER_PHOTO,
    MULTI_SHOT_COMPLETE,

    /**
     * Not passed to the FSM by BaseActions; its messages carry a Notifier.TYPE ordinal in arg1 and
     * go to the Notifier instead.
     */
    NOTIFY,
    NOTIFY_COMPLETE,

    ONSINGLETAP_FOCUS_BEGIN,
    ONSINGLETAP_FOCUS_COMPLETE,
    ON_SCREEN_SETTING_CHANGE,

    PANO_CANCEL_COMPLETE,
    PANO_CAPTURE,
    PANO_CAPTURE_COMPLETE,
    PANO_CLEANUP_COMPLETE,
    PANO_INIT_COMPLETE,
    PANO_PREVIEW_COMPLETE,
    PANO_SAVING_COMPLETE,
    PANO_SAVING_ERROR,

    PERMISSION_REQUIRED, // Required permissions are not granted
    PERMISSION_GRANTED,

    POSTCAPTURE_CLEANUP_COMPLETE,
    PRECAPTURE_SETUP_COMPLETE,
    PREVIEW_COMPLETE,
    PRINTER_CLEANUP_COMPLETE,

    READ_PARAMS_COMPLETE,
    RECORDER_PREPARED,
    RECORDER_START_TONE_FINSIHED,
    RECORDER_STOPPED,
    RECORDING_ERROR,
    RECORDING_STARTED,
    RECORDING_STOPPED,
    REVIEW_ACCEPT,
    REVIEW_CANCEL,
    REVIEW_COMPLETE,
    REVIEW_PLAY,
    REVIEW_PRINT,

    SCALE,
    SCAN_COMPLETE,
    SETTING_BAR_LIST_CLOSE_ACTION,
    SETTING_BAR_LIST_OPEN_ACTION,
    SETTING_BAR_OPEN_EFFECTS_SETTING,
    SETTINGS_PRO_WHEEL_CLOSED,
    SETTINGS_PRO_WHEEL_OPENED,
    SETTINGS_PRO_WHEEL_SELECTED,
    SETTINGS_PRO_WHEEL_UPDATE_PARAM,
    SETTINGS_CHANGE_FINISHED,
    SETTINGS_CHANGE_DISABLED,
    SETTINGS_CLOSED_FINISHED,
    SETTINGS_DRAG_ERROR,
    SETTINGS_LIST_OPENED,
    SETTINGS_OPENED_FINISHED,
    SETTINGS_OPENED_STARTED,
    SETTINGS_SHOW_DIALOG,
    SETTINGS_UPDATE_PARAMS_DIRECTLY,
    SETTINGS_LIST_DRAW_FINISHED,
    SET_ORIENTATION_COMPLETE,
    SET_SURFACE,

    SHUTTER_BUTTON_CLICKED,
    SINGLE_TAP_UP,
    START_VID_SNAPSHOT,
    STOP_PREVIEW_COMPLETE,
    STORAGE,
    SWITCH_CAMERA,
    SWITCH_CAMERA_COMPLETE,
    SWITCH_MODE,
    SYSTEM_INTERUPTION,

    TIMER_COMPLETE,

    VID_MUTE,
    VID_MUTE_COMPLETE,
    VIDEO_CAPTURE,
    VIDEO_PAUSE,
    VIDEO_PAUSE_COMPLETE,
    VIDEO_PAUSE_FAILED,
    VIDEO_RESUME,
    VIDEO_RESUME_COMPLETE,
    VIDEO_SWITCH,
    VID_EXPOSURE_COMPLETE,
    VIEWFINDER_SWITCH,
    VOICE_ASSISTANT_CAPTURE,
    VOICE_ASSISTANT_SWITCH,

    WIFI_CONNECTING,
    WRITE_PARAMS_COMPLETE,

    ZOOM_COMPLETE,
    ZOOM_EXIT,
    ZOOM_FIRST_ANIMATION,
    ZOOM_FIRST_RESET,

    PRO_EXPOSURE_COMPLETE,
    PRO_FOCUS_COMPLETE;

    /**
     * Linear scan; for 0 to values().length - 1 this matches values()[i], and any other int,
     * negative included, yields INVALID instead of throwing.
     */
    public static EVENTS getEvent(int i) {
      EVENTS[] values = values();
      for (EVENTS e : values) {
        if (e.ordinal() == i) {
          return e;
        }
      }
      return INVALID;
    }
  }

  /**
   * Method to handle the events received by the FSM.
   *
   * @param cameraFSM FSM on which the event was received.
   * @param next type of EVENT.
   * @param message Message to be associated with this event.
   * @return boolean if event was handled.
   */
  boolean handleEvent(CameraFSM cameraFSM, EVENTS next, Object message);

  /**
   * Entry point for each class to load its transition table into the FSM.
   */
  void loadTransitions();

  /**
   * Load the paths of transitions from one state to others.
   *
   * @param cameraFSM of type CameraFSM
   */
  void loadTransitionPaths(CameraFSM cameraFSM);

  /**
   * Set of classes required to implement this interface.
   *
   * @return type of Class
   */
  Class<?> requiredActions();
}
