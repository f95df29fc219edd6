/*
 * Looks up typed feature settings from the application's config preference store. Each key is
 * either a literal string or a string resource whose text is the key. Each resource-id overload
 * resolves that text through CameraApp's Resources, and in the two-id forms the default as well,
 * then delegates to the matching string overload. All reads and debug logging therefore happen in
 * one place per type. The contains methods report whether a key is present at all, which cannot be
 * inferred from a getter's result when the stored value equals the supplied default.
 */
package com.motorola.camera;

import android.content.res.Resources;
import android.util.Log;

/**
 * Reads feature values from the app's configuration preferences
 */
public class FeatureConfig {

    /**
     * Simple class name, used as the log tag by every getter.
     */
    private static final String TAG = FeatureConfig.class.getSimpleName();

//******************** RESOURCE BASED ACCESSORS **************************************
    static public boolean getBoolean(int keyResourceID, boolean defValue) {
        Resources resources = CameraApp.getInstance().getResources();
        return getBoolean(resources.getString(keyResourceID), defValue);
    }

    /**
     * Both the key and the default come from resources; either lookup throws
     * Resources.NotFoundException if its id does not exist, before the preferences are read.
     */
    static public boolean getBoolean(int keyResourceID, int defValueResourceID) {
        Resources resources = CameraApp.getInstance().getResources();
        return getBoolean(resources.getString(keyResourceID), resources.getBoolean(defValueResourceID));
    }

    static public String getString(int keyResourceID, String defValue) {
        Resources resources = CameraApp.getInstance().getResources();
        return getString(resources.getString(keyResourceID), defValue);
    }

    /**
     * Same pattern for strings: keeping the default in a string resource lets the fallback vary
     * with the resource configuration.
     */
    static public String getString(int keyResourceID, int defValueResourceID) {
        Resources resources = CameraApp.getInstance().getResources();
        return getString(resources.getString(keyResourceID), resources.getString(defValueResourceID));
    }

    static public int getInt(int keyResourceID, int defValue) {
        Resources resources = CameraApp.getInstance().getResources();
        return getInt(resources.getString(keyResourceID), defValue);
    }

    static public float getFloat(int keyResourceID, float defValue) {
        Resources resources = CameraApp.getInstance().getResources();
        return getFloat(resources.getString(keyResourceID), defValue);
    }

    static public long getLong(int keyResourceID, long defValue) {
        Resources resources = CameraApp.getInstance().getResources();
        return getLong(resources.getString(keyResourceID), defValue);
    }

//******************** STRING BASED ACCESSORS **************************************
    static public boolean getBoolean(String key, boolean defValue) {
        boolean valueBool = CameraApp.getInstance().getConfigPreferences().getBoolean(key, defValue);
        // Logging is gated on Util.DEBUG and does not alter the returned value; the same pattern
        // repeats in every string-based getter.
        if (Util.DEBUG) Log.d(TAG, "getBoolean feature: " + key + " : " + valueBool);
        return valueBool;
    }

    static public String getString(String key, String defValue) {
        String valueStr = CameraApp.getInstance().getConfigPreferences().getString(key, defValue);
        if (Util.DEBUG) Log.d(TAG, "getString feature: " + key + " : " + valueStr);
        return valueStr;
    }

    static public int getInt(String key, int defValue) {
        int valueInt = CameraApp.getInstance().getConfigPreferences().getInt(key, defValue);
        if (Util.DEBUG) Log.d(TAG, "getInt feature: " + key + " : " + valueInt);
        return valueInt;
    }

    static public float getFloat(String key, float defValue) {
        float valueFloat = CameraApp.getInstance().getConfigPreferences().getFloat(key, defValue);
        if (Util.DEBUG) Log.d(TAG, "getFloat feature: " + key + " : " + valueFloat);
        return valueFloat;
    }

    static public long getLong(String key, long defValue) {
        long valueLong = CameraApp.getInstance().getConfigPreferences().getLong(key, defValue);
        if (Util.DEBUG) Log.d(TAG, "getLong feature: " + key + " : " + valueLong);
        return valueLong;
    }
    //******************** EXIST CALLS **************************************
    static public boolean contains(int resId) {
        // Resolves the resource text to a key first, so contains(resId) and contains(text) agree
        // whenever that text matches.
        String key = CameraApp.getInstance().getResources().getString(resId);
        return contains(key);
    }

    static public boolean contains(String key) {
        return CameraApp.getInstance().getConfigPreferences().contains(key);
    }
}
