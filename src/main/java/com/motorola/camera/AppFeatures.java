package com.motorola.camera;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides support to enable/disable the
 * features on the current device.
 *
 */
public class AppFeatures {

    private static final String TAG = "AppFeatures";
    private static final String COMMA = ",";
    private static final String UNDERSCORE = "_";

    private static final String KEY_DEVICES = "devices";
    private static final String KEY_FEATURES= "features";
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_API = "api";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_REGION = "region";

    /**
     * Names must match the "feature" strings in the config exactly, because they go through
     * valueOf.
     */
    public static enum Feature {
        ALWAYS_AWARE_BARCODE_QR,
        ALWAYS_AWARE_BCR,
        PRO_MODE
    }

    /**
     * Default value is false, no features are supported.
     */
    private EnumSet<Feature> mSupportedFeatureSet = EnumSet.noneOf(Feature.class);
    private String mDevice;
    private String mCountry;

    public AppFeatures(Context context) {
        refreshFeatureList(context);
    }

    public boolean supports(Feature feature) {
        return mSupportedFeatureSet.contains(feature);
    }

    /**
     * Refreshes feature list to populate supported features
     */
    public void refreshFeatureList(Context context) {
        // mCountry works as the guard. Once it is non-null, later calls do nothing. If the country
        // lookup returns null, every call looks up the device and country again and rebuilds the
        // list.
        if (mCountry == null) {
            mDevice = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.TARGET_DEVICE);
            mCountry = CountryDetector.getCountryIso(context);
            generateSupportedList(context);
        }
    }

    private void generateSupportedList(Context context) {
        long startTime = SystemClock.uptimeMillis();

        JSONArray featuresDevice = getJsonFeatures(JsonConfig.getConfig(context,
                R.raw.app_features));
        // Cleared so a rebuild keeps no features from an earlier list.
        mSupportedFeatureSet.clear();
        // Each entry is parsed on its own. A missing key or an unknown name skips only that entry.
        for (int i = 0; i < featuresDevice.length(); i++) {
            try {
                JSONObject featureDevice = featuresDevice.getJSONObject(i);
                // valueOf throws IllegalArgumentException for names not in Feature. That is caught
                // below.
                Feature feature = Feature.valueOf(featureDevice.getString(KEY_FEATURE));
                if (isFeatureSupported(featureDevice)) {
                    mSupportedFeatureSet.add(feature);
                }
            } catch (JSONException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "config file does not contain the key", e);
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "config file contains incorrect feature", e);
                }
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, toString());
            Log.d(TAG, "created in " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }
    }

    /**
     * Obtains the device specific features list from config
     *
     * @param config
     * @return features JSONArray, empty if none found
     */
    private JSONArray getJsonFeatures(JSONObject config) {
        // For example, "abc_def" becomes "abc", so a config can list the base device name only.
        String deviceNoVariant = stripVariant(mDevice);
        JSONArray featuresDevice = new JSONArray();
        try {
            JSONArray devices = config.getJSONArray(KEY_DEVICES);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String deviceValue = device.getString(KEY_DEVICE);
                // The first entry naming the full device or its base name wins. Later matches are
                // ignored.
                if (containsDeviceName(deviceValue, mDevice, deviceNoVariant)) {
                    featuresDevice = device.getJSONArray(KEY_FEATURES);
                    break;
                }
            }
        } catch (JSONException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "No features for " + mDevice);
            }
        }
        return featuresDevice;
    }

    /**
     * Compares the device names to see if either is listed
     * in deviceNames.
     *
     * @param deviceNames CSV list of devices
     * @param device Device name to look for
     * @param deviceNoVariant Device name variant to look for
     *
     * @return true if listed else returns false.
     */
    private boolean containsDeviceName(String deviceNames, String device,
            String deviceNoVariant) {

        if (deviceNames == null) {
            return false;
        }

        boolean ret = false;
        // Names are compared exactly and are not trimmed, so "a, b" does not match "b".
        for (String name : deviceNames.split(COMMA)) {
            if (name != null &&
                    (name.equals(device) || name.equals(deviceNoVariant))) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * @param featureDevice
     * @return true is feature is supported
     *
     * Returns true if both the API level and the region are supported
     */
    private boolean isFeatureSupported(JSONObject featureDevice) {
        if (featureDevice == null) {
            return false;
        }
        return supportsApi(featureDevice) && supportsRegion(featureDevice);
    }

    /**
     * Return true if current API supports the feature
     *
     * @param featureDevice
     * @return true if no api is given or the current api meets it
     */
    private boolean supportsApi(JSONObject featureDevice) {
        if (featureDevice.has(KEY_API)) {
            try {
                // Enabled when SDK_INT is at least the listed api. A value that cannot be read as
                // an int disables the feature.
                return Build.VERSION.SDK_INT >= featureDevice.getInt(KEY_API);
            } catch (JSONException e) {
                if (Util.DEBUG) {
                    Log.w(TAG, "api not formatted correctly");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Return true if current region supports the feature
     *
     * @param featureDevice
     * @return true if no region is given or the current country is listed
     */
    private boolean supportsRegion(JSONObject featureDevice) {
        if (featureDevice.has(KEY_REGION)) {
            // If a region is listed but the country is null or empty, the feature is off. Country
            // codes are compared exactly, including case.
            if (!TextUtils.isEmpty(mCountry)) {
                try {
                    List<String> regions = Arrays
                            .asList(featureDevice.getString(KEY_REGION).split(COMMA));
                    if (regions.contains(mCountry)) {
                        return true;
                    }
                } catch (JSONException e) {
                    if (Util.DEBUG) {
                        Log.w(TAG, "region not formatted correctly");
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * @param deviceId
     * @return the device id without variant information, if variant exists
     */
    private String stripVariant(String deviceId) {
        if (deviceId != null) {
            String [] split = deviceId.split(UNDERSCORE);
            // split drops trailing empty strings, so "_" yields an empty array. The length check
            // keeps the original id in that case.
            if (split.length > 0) {
                deviceId = split[0];
            }
        }
        return deviceId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mSupportedFeatureSet = ").append
                (mSupportedFeatureSet);
        return sb.toString();
    }
}
