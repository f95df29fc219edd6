package com.motorola.camera.settings;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.settings.AppSettings.SETTING;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base for a set of settings kept in insertion order; every bulk operation below visits mSettings
 * in that order. Methods that touch the map are synchronized on this group, except
 * onPostModeChange.
 */
public abstract class SettingsGroup {

    /**
     * A map of current {@link ISetting} values.
     * <p>
     * We use a {@link LinkedHashMap} in order to preserve insertion order.
     */
    protected final Map<SETTING, ISetting> mSettings = new LinkedHashMap<SETTING, ISetting>();

    /**
     * Settings Tag
     */
    public abstract String getTag();

    /**
     * Get every {@link ISetting} key's
     */
    public abstract Collection<SETTING> getSettingKeys();

    /**
     * Clear any cached setting values
     */
    protected void onClearCachedSettings() {
    }

    /**
     * Get a mutable {@link ISetting} value.
     *
     * @param key The specified {@link ISetting} key.
     * @return The specified {@link ISetting}.
     */
    public synchronized ISetting get(SETTING key) {
        // Returns null for a key that was never put into mSettings.
        return mSettings.get(key);
    }

    /**
     * Read the persisted settings back into the application.
     */
    public synchronized void readPersistedSettings() {
        if (Util.DEBUG) {
            Log.d(getTag(), "readPersistedSettings start");
        }

        // Each setting's persist behavior decides how, and whether, its stored value is applied.
        for (ISetting iSetting : mSettings.values()) {
            iSetting.getPersistBehavior().performRead(iSetting);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "readPersistedSettings stop");
        }
    }

    /**
     * Populates the settings from the parameters.
     *
     * @param parameters
     *            The Camera Parameters object to read.
     */
    public synchronized void readParametersIntoSettings(Camera.Parameters parameters, int cameraID)
            throws IllegalAccessException {
        // Camera.Parameters may only be touched from the camera handler thread, matched here by
        // thread name; any other caller gets an IllegalAccessException before anything is read.
        if (!CameraHandlerThread.TAG.equals(Thread.currentThread().getName())) {
            throw new IllegalAccessException("Invalid thread access of Camera Parameters");
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "readParametersIntoSettings start");
        }

        // An IllegalAccessException from one setting ends the loop, so later settings are not
        // read; it is logged rather than rethrown, and the stop log still runs.
        try {
            for (ISetting<?> iSetting : mSettings.values()) {
                iSetting.getCameraBehavior().performCameraRead(parameters, cameraID);
            }
            if (Util.DEBUG) {
                // getSettingKeys may name keys with no entry in mSettings; those are logged as
                // undefined instead of failing.
                for (SETTING key : getSettingKeys()) {
                    ISetting iSetting = get(key);
                    Log.d(getTag(),
                          iSetting == null ? key + " -> UNDEFINED SETTING" : iSetting.toString());
                }
            }
        } catch (IllegalAccessException e) {
            Log.e(getTag(), "Unable to read camera parameters", e);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "readParametersIntoSettings stop");
        }
    }

    /**
     * Writes the settings to the parameters.
     *
     * @param parameters
     *            The Camera Parameters object to write.
     */
    public synchronized void writeSettingsIntoParameters(Camera.Parameters parameters,
            int cameraID)
            throws IllegalAccessException {
        if (!CameraHandlerThread.TAG.equals(Thread.currentThread().getName())) {
            throw new IllegalAccessException("Invalid thread access of Camera Parameters");
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "writeSettingsIntoParameters start");
        }

        try {
            // Same failure rule as the read: the first setting that throws stops the remaining
            // writes.
            for (ISetting<?> iSetting : mSettings.values()) {
                iSetting.getCameraBehavior().performCameraWrite(parameters, cameraID);
            }
        } catch (IllegalAccessException e) {
            Log.e(getTag(), "Unable to write camera parameters", e);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "writeSettingsIntoParameters stop");
        }
    }

    /**
     * Set any initial parameters based on the unique camera instance.
     *
     * @param parameters
     *            The camera parameters instance
     */
    public synchronized void setupForCamera(Camera.Parameters parameters, int cameraID)
            throws IllegalAccessException {
        if (!CameraHandlerThread.TAG.equals(Thread.currentThread().getName())) {
            throw new IllegalAccessException("Invalid thread access of Camera Parameters");
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "setupForCamera start");
        }

        try {
            // Same failure rule: the first setting that throws skips setup for the rest.
            for (ISetting<?> iSetting : mSettings.values()) {
                iSetting.getCameraBehavior().performCameraSetup(parameters, cameraID);
            }
        } catch (IllegalAccessException e) {
            Log.e(getTag(), "Unable to setup camera parameters", e);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "setupForCamera stop");
        }
    }

    /**
     * Create an non-readonly version of the internal camera values in order to verify writes
     *
     * @return check values copy
     */
    public synchronized Map<SETTING, String> pullSettingsForCheck() {
        if (Util.VERBOSE) {
            Log.v(getTag(), "storeSettingsForCheck start");
        }

        // Snapshot of each setting's check value, to be handed to checkSettings after a write; a
        // HashMap, so order is not kept.
        Map<SETTING, String> result = new HashMap<SETTING, String>();
        for (ISetting<?> iSetting : mSettings.values()) {
            SETTING key = iSetting.getKey();
            String checkValue = iSetting.getCheckValue();
            result.put(key, checkValue);

            if (Util.VERBOSE) {
                Log.v(getTag(), key + " : " + checkValue);
            }
        }

        if (Util.VERBOSE) {
            Log.v(getTag(), "storeSettingsForCheck stop");
        }

        return result;
    }

    /**
     * Check the internal camera values with a provided copy of data
     *
     * @param preWrite data to compare to
     * @return set of settings that failed
     */
    public synchronized Set<SETTING> checkSettings(Map<SETTING, String> preWrite) {
        HashSet<SETTING> failedSettings = new HashSet<SETTING>();

        for (ISetting<?> iSetting : mSettings.values()) {
            SETTING key = iSetting.getKey();
            // A key missing from the snapshot reads as null, so a setting added since the snapshot
            // fails unless its check value is also null.
            String writeValue = preWrite.get(key);

            // compare values from setting with previously stored
            String currentValue = iSetting.getCheckValue();
            // Two nulls count as a match; a null on only one side, or unequal strings, marks the
            // setting as failed.
            if ((writeValue == null && currentValue != null)
                    || (writeValue != null && currentValue == null)
                    || (writeValue != null && !writeValue.equals(currentValue))) {
                failedSettings.add(key);
                Log.w(getTag(), "Setting failed to set: " + key + " before write: " + writeValue + ", after: " + currentValue);
            } else if (Util.VERBOSE) {
                Log.v(getTag(), "Setting checked: " + key + " = " + currentValue);
            }
        }

        return failedSettings;
    }

    /**
     * Allow reaction to the mode changes
     *
     * @param newMode mode being entered
     * @param oldMode mode being left
     */
    protected void onPostModeChange(int newMode, int oldMode, int cameraID) {
        if (Util.DEBUG) {
            Log.d(getTag(), "onPostModeChange start");
        }

        for (ISetting<?> iSetting : mSettings.values()) {
            iSetting.onPostModeChange(newMode, oldMode, cameraID);
        }

        if (Util.DEBUG) {
            Log.d(getTag(), "onPostModeChange stop");
        }
    }
}
