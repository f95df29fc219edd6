/*
 * Turns the time tag of an instrument report row into a readable label for display. A lazily
 * created singleton fills its lookup maps once from app string resources, and each tag maps to a
 * translate object. The base object returns a fixed label. TranslateObject adds cold-start and
 * front/rear suffixes read from the cursor's current row. ShotToShotTranslateObject lists the
 * capture modes that were on when building a detail report. Callers pass a cursor already
 * positioned on a row, and a tag that the constructor registered.
 */
package com.motorola.camera.instrumentreport;

import android.database.Cursor;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi.KPI;
import com.motorola.camera.R;

import java.util.HashMap;

/**
 * This class is a wrapper for camera instrument report display.
 * Maps time tags to display strings and translates column values from the underlying data.
 */
public class DebugReportDisplayStrings {
    /**
     * The stored text that marks a mode column as on in shot-to-shot detail reports; equals makes
     * the match case-sensitive.
     */
    private static final String DB_ON = "on";
    private static final String EMPTY_STRING = "";
    private static DebugReportDisplayStrings sInstance;
    private static final String PANORAMA_SAVE_TIME = "Panorama save time";
    /**
     * Keyed by the frontcamera flag: true gives the front label and false the rear label. Filled
     * once in the constructor.
     */
    private HashMap<Boolean, String> mCameraStringMap = new HashMap<Boolean, String>();
    /**
     * Keyed by the coldstart flag. TranslateObject only looks it up with true, because the append
     * is skipped when the row is not a cold start.
     */
    private HashMap<Boolean, String> mColdStartStringMap = new HashMap<Boolean, String>();
    /**
     * Keys are either KPI enum names or resource strings resolved at construction. A lookup
     * succeeds only when the time tag equals one of those texts exactly.
     */
    private HashMap<String, BaseTranslateObject> mTranslateObjectMap = new HashMap<String, BaseTranslateObject>();

    /**
     * Pairs a tag with the label shown for it; subclasses build on the label this class returns.
     */
    private class BaseTranslateObject {
        protected String mMappedTag;
        protected String mTag;

        public BaseTranslateObject(String tag, String mappedTag) {
            this.mTag = tag;
            this.mMappedTag = mappedTag;
        }

        /**
         * Returns the fixed label without reading the cursor or checking the report mode.
         */
        public String getDisplayString(String timeTag, Cursor cursor, boolean isDetailReport) {
            return this.mMappedTag;
        }
    }

    /**
     * Used for single-shot and shot-to-shot tags. Detail reports describe which capture modes were
     * on; summary reports fall back to the TranslateObject label with suffixes.
     */
    private class ShotToShotTranslateObject extends TranslateObject {
        public ShotToShotTranslateObject(String tag, String mappedTag, boolean translateCamera,
                boolean translateColdStart) {
            super(tag, mappedTag, translateCamera, translateColdStart);
        }

        @Override
        public String getDisplayString(String timeTag, Cursor cursor, boolean isDetailReport) {
            // Starts empty so the check after the four columns can tell that no mode matched.
            String displayString = EMPTY_STRING;
            if (isDetailReport) {
                boolean isMatch = false;
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the table lacks
                    // the column, and the catch below treats that as off. A NULL value is also
                    // treated as off.
                    int columnIndex = cursor.getColumnIndexOrThrow("hdr");
                    String columnValue = cursor.getString(columnIndex);
                    if (columnValue != null) {
                        if (DebugReportDisplayStrings.DB_ON.equals(columnValue)) {
                            isMatch = true;
                        }
                    }
                } catch (IllegalArgumentException e) { /* The column isn't available in the table */
                }
                // Mode labels are joined with no separator, in the order hdr, flash, panorama,
                // focus. For example, hdr "on" and flash "on" give the hdr label directly followed
                // by the flash label.
                if (isMatch) {
                    displayString += CameraApp.getInstance().getString(R.string.debug_report_hdr);
                }
                // Reset so that a match in the previous column does not carry over into this one.
                isMatch = false;
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow("flash");
                    String columnValue = cursor.getString(columnIndex);
                    if (columnValue != null) {
                        if (DebugReportDisplayStrings.DB_ON.equals(columnValue)) {
                            isMatch = true;
                        }
                    }
                } catch (IllegalArgumentException e2) { /* The column isn't available in the table */
                }
                if (isMatch) {
                    displayString += CameraApp.getInstance().getString(R.string.debug_report_flash);
                }
                isMatch = false;
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow("panorama");
                    String columnValue = cursor.getString(columnIndex);
                    if (columnValue != null) {
                        if (DebugReportDisplayStrings.DB_ON.equals(columnValue)) {
                            isMatch = true;
                        }
                    }
                } catch (IllegalArgumentException e3) { /* The column isn't available in the table */
                }
                if (isMatch) {
                    displayString += CameraApp.getInstance().getString(R.string.debug_report_panorama);
                }
                isMatch = false;
                try {
                    // Focus is treated the same way: a value of "on" adds the TTF label.
                    String focusMode = cursor.getString(cursor.getColumnIndexOrThrow("focus"));
                    if (focusMode != null) {
                        if (DebugReportDisplayStrings.DB_ON.equals(focusMode)) {
                            isMatch = true;
                        }
                    }
                } catch (IllegalArgumentException e4) { /* The column isn't available in the table */
                }
                if (isMatch) {
                    displayString += CameraApp.getInstance().getString(R.string.debug_report_ttf);
                }
                // When none of the four columns is present and "on", the detail label becomes the
                // auto label instead of an empty string.
                if (displayString.equals(EMPTY_STRING)) {
                    displayString = CameraApp.getInstance().getString(R.string.debug_report_auto);
                }
            } else {
                // Summary rows get the fixed label plus the cold-start and camera suffixes.
                displayString = super.getDisplayString(timeTag, cursor, isDetailReport);
            }
            return displayString;
        }
    }

    /**
     * Adds per-row suffixes to the fixed label, each after " - ", read from the coldstart and
     * frontcamera columns.
     */
    private class TranslateObject extends BaseTranslateObject {
        /**
         * When true, a front or rear suffix is always appended; a missing or NULL column counts as
         * rear.
         */
        protected boolean mTranslateCamera;
        protected boolean mTranslateColdStart;

        public TranslateObject(String tag, String mappedTag, boolean translateCamera,
                boolean translateColdStart) {
            super(tag, mappedTag);
            this.mTranslateCamera = translateCamera;
            this.mTranslateColdStart = translateColdStart;
        }

        @Override
        public String getDisplayString(String timeTag, Cursor cursor, boolean isDetailReport) {
            // Starts from the fixed label that the base class returns.
            String displayString = super.getDisplayString(timeTag, cursor, isDetailReport);
            boolean isColdStart = false;
            try {
                int columnIndex = cursor.getColumnIndexOrThrow("coldstart");
                // getString is read first so that a SQL NULL leaves the flag false instead of
                // being read as an integer.
                String columnValue = cursor.getString(columnIndex);
                if (columnValue != null) {
                    // Only the integer 1 marks a cold start; any other value leaves the flag
                    // false.
                    isColdStart = cursor.getInt(columnIndex) == 1;
                }
            } catch (IllegalArgumentException e) { /* The column isn't available in the table */
            }
            // This depends only on the row's coldstart value, not on the mTranslateColdStart flag
            // given at construction.
            if (isColdStart) {
                displayString = displayString + " - "
                        + DebugReportDisplayStrings.this.mColdStartStringMap.get(isColdStart);
            }
            // Defaults to the rear camera when the column is missing or NULL.
            boolean isFrontCamera = false;
            try {
                int columnIndex = cursor.getColumnIndexOrThrow("frontcamera");
                String columnValue = cursor.getString(columnIndex);
                if (columnValue != null) {
                    isFrontCamera = cursor.getInt(columnIndex) == 1;
                }
            } catch (IllegalArgumentException e2) { /* The column isn't available in the table */
            }
            // Example: an MR_STOP row with coldstart 1 and frontcamera 0 gives "<media recorder
            // stop label> - <cold label> - <rear label>".
            if (this.mTranslateCamera) {
                displayString = displayString + " - "
                        + DebugReportDisplayStrings.this.mCameraStringMap.get(isFrontCamera);
            }
            return displayString;
        }
    }

    /**
     * Created on first call. The constructor reads string resources, so CameraApp.getInstance()
     * must already return the application.
     */
    public static DebugReportDisplayStrings getInstance() {
        if (sInstance == null) {
            sInstance = new DebugReportDisplayStrings();
        }
        return sInstance;
    }

    /**
     * Resolves every label once, so later changes to the resources or locale are not reflected
     * until a new instance exists.
     */
    private DebugReportDisplayStrings() {
        CameraApp cameraApp = CameraApp.getInstance();
        this.mCameraStringMap.put(Boolean.valueOf(true), cameraApp.getString(R.string.front));
        this.mCameraStringMap.put(Boolean.valueOf(false), cameraApp.getString(R.string.rear));
        this.mColdStartStringMap.put(Boolean.valueOf(true), cameraApp.getString(R.string.cold));
        this.mColdStartStringMap.put(Boolean.valueOf(false), cameraApp.getString(R.string.warm));
        // Entries keyed by KPI name. The two booleans are translateCamera and translateColdStart,
        // in that order.
        this.mTranslateObjectMap.put(KPI.HAL_FOCUS_CALLBACK.name(), new TranslateObject(KPI.HAL_FOCUS_CALLBACK.name(),
                cameraApp.getString(R.string.focus_callback_report), false, false));
        this.mTranslateObjectMap.put(KPI.HAL_GET_PARAMS.name(), new TranslateObject(KPI.HAL_GET_PARAMS.name(),
                cameraApp.getString(R.string.get_params_report), false, false));
        this.mTranslateObjectMap.put(KPI.HAL_SET_PARAMS.name(), new TranslateObject(KPI.HAL_SET_PARAMS.name(),
                cameraApp.getString(R.string.set_params_report), false, false));
        this.mTranslateObjectMap.put(KPI.HAL_SHUTTER_CALLBACK.name(), new TranslateObject(
                KPI.HAL_SHUTTER_CALLBACK.name(), cameraApp.getString(R.string.shutter_callback_report), false, false));
        this.mTranslateObjectMap.put(KPI.HAL_PICTURE_CALLBACK_JPEG.name(), new TranslateObject(
                KPI.HAL_PICTURE_CALLBACK_JPEG.name(), cameraApp.getString(R.string.jpeg_callback_report), false, false));
        // The only label here that is a fixed English constant rather than a string resource.
        this.mTranslateObjectMap.put(KPI.PANORAMA_SAVE.name(), new TranslateObject(KPI.PANORAMA_SAVE.name(),
                PANORAMA_SAVE_TIME, false, false));
        this.mTranslateObjectMap.put(KPI.MR_STOP.name(), new TranslateObject(KPI.MR_STOP.name(),
                cameraApp.getString(R.string.media_recorder_stop_report), true, false));
        // Uses the shot-to-shot subclass with the camera flag set, so summary rows get a
        // front/rear suffix and detail rows list the modes.
        this.mTranslateObjectMap.put(KPI.SHOT_TO_SHOT_O.name(), new ShotToShotTranslateObject(
                KPI.SHOT_TO_SHOT_O.name(), cameraApp.getString(R.string.shot_to_shot_report), true, false));
        this.mTranslateObjectMap.put(KPI.START_PREVIEW.name(), new TranslateObject(KPI.START_PREVIEW.name(),
                cameraApp.getString(R.string.start_preview_report), false, false));
        this.mTranslateObjectMap.put(KPI.START_TO_HAL_OPEN.name(), new TranslateObject(KPI.START_TO_HAL_OPEN.name(),
                cameraApp.getString(R.string.start_to_hal_open_report), false, true));
        this.mTranslateObjectMap.put(KPI.STARTUP_PREVIEW_FRAME_O.name(), new TranslateObject(
                KPI.STARTUP_PREVIEW_FRAME_O.name(), cameraApp.getString(R.string.start_preview_to_first_frame_report),
                false, false));
        // The label is the camera-switch text directly followed by the "to" text, so the camera
        // suffix names the camera being switched to.
        this.mTranslateObjectMap.put(
                KPI.TOGGLE_CAMERA_O.name(),
                new TranslateObject(KPI.TOGGLE_CAMERA_O.name(),
                        cameraApp.getString(R.string.camera_switch_report) + cameraApp.getString(R.string.to), true,
                        false));
        this.mTranslateObjectMap.put(KPI.TOTAL_STARTUP_O.name(), new TranslateObject(KPI.TOTAL_STARTUP_O.name(),
                cameraApp.getString(R.string.camera_startup_report), false, true));
        this.mTranslateObjectMap.put(KPI.TOTAL_STARTUP_W_CAF_O.name(), new TranslateObject(
                KPI.TOTAL_STARTUP_W_CAF_O.name(), cameraApp.getString(R.string.camera_startup_to_focus_lock_report),
                false, true));
        // From here on, keys and labels are the same resource string, so the time tag itself is
        // the text that is shown.
        this.mTranslateObjectMap.put(cameraApp.getString(R.string.viewfinder),
                new TranslateObject(cameraApp.getString(R.string.viewfinder), cameraApp.getString(R.string.viewfinder),
                        true, false));
        this.mTranslateObjectMap.put(cameraApp.getString(R.string.video_record_report), new TranslateObject(
                cameraApp.getString(R.string.video_record_report), cameraApp.getString(R.string.video_record_report),
                true, false));
        // Single-shot capture shares the mode-listing behaviour used for shot-to-shot.
        this.mTranslateObjectMap.put(cameraApp.getString(R.string.singleshot_capture_report),
                new ShotToShotTranslateObject(cameraApp.getString(R.string.singleshot_capture_report),
                        cameraApp.getString(R.string.singleshot_capture_report), true, false));
        this.mTranslateObjectMap.put(cameraApp.getString(R.string.multishot_capture_report), new TranslateObject(
                cameraApp.getString(R.string.multishot_capture_report),
                cameraApp.getString(R.string.multishot_capture_report), true, false));
        this.mTranslateObjectMap.put(cameraApp.getString(R.string.panorama_capture_report), new TranslateObject(
                cameraApp.getString(R.string.panorama_capture_report),
                cameraApp.getString(R.string.panorama_capture_report), false, false));
        this.mTranslateObjectMap.put(cameraApp.getString(R.string.hal_open_report),
                new TranslateObject(cameraApp.getString(R.string.hal_open_report), cameraApp
                        .getString(R.string.hal_open_report), false, false));
        this.mTranslateObjectMap.put(KPI.VIDEO_COMPLETION.name(), new TranslateObject(
                KPI.VIDEO_COMPLETION.name(), cameraApp.getString(R.string.video_completion), true, false));
        this.mTranslateObjectMap.put(KPI.MULTI_SHOT_TO_SHOT.name(), new TranslateObject(
                KPI.MULTI_SHOT_TO_SHOT.name(), cameraApp.getString(R.string.multi_shot_to_shot), true, false));
        this.mTranslateObjectMap.put(KPI.MULTI_SHOT_AVG.name(), new TranslateObject(
                KPI.MULTI_SHOT_AVG.name(), cameraApp.getString(R.string.multi_shot_avg), true, false));
        this.mTranslateObjectMap.put(KPI.MULTI_SHOT_COUNT.name(), new TranslateObject(
                KPI.MULTI_SHOT_COUNT.name(), cameraApp.getString(R.string.multi_shot_count), true, false));
    }

    /**
     * Looks up the exact tag and delegates to its translate object. A tag that was not registered
     * makes get return null, and the call then throws NullPointerException.
     */
    public String getDisplayString(String timeTag, Cursor cursor, boolean isDetailReport) {
        return this.mTranslateObjectMap.get(timeTag).getDisplayString(timeTag, cursor,
                isDetailReport);
    }
}
