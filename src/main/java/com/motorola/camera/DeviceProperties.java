/*
 * Looks up system properties by the keys held in its two enums: strings through
 * SystemProperties.get and integers through SystemProperties.getInt. The static block resolves
 * both methods once by reflection. If that fails they stay null, and every read falls back to its
 * default without throwing.
 */
package com.motorola.camera;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads device build properties (android.os.SystemProperties, a hidden class, through
 * reflection). Strings are never null: a missing property reads as "".
 */
public class DeviceProperties {
    private static final String TAG = DeviceProperties.class.getSimpleName();

    public enum DEV_PROP_STR {
        /** Device name the feature config is keyed by. */
        TARGET_DEVICE("ro.product.device"),
        /** Version tag of the chipset software. */
        QCOM_VERSION("ro.build.version.qcom"),
        /** "qe 1/1" on a rooted device. */
        ROOTED_DEVICE("ro.boot.qe");

        /**
         * The key passed to the reflective call; it is private, so callers can only read the
         * properties listed in the enum.
         */
        private final String mKey;

        DEV_PROP_STR(String key) {
            mKey = key;
        }
    }

    public enum DEV_PROP_INT {
        /** 1 when the storage is encrypted. */
        MMC_ENCRYPTION("ro.mmc.encryption"),
        /** 1 when the camera shutter sound may not be turned off. */
        SOUND_FORCED("ro.camera.sound.forced"),
        /** 1 on a secure (production) device. */
        SECURE_DEVICE("ro.secure");

        private final String mKey;

        DEV_PROP_INT(String key) {
            mKey = key;
        }
    }

    /**
     * Null when the lookup in the static block failed; getString then answers as it does for a
     * missing property.
     */
    private static Method sGet;
    private static Method sGetInt;

    static {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            sGet = systemProperties.getMethod("get", String.class, String.class);
            sGetInt = systemProperties.getMethod("getInt", String.class, int.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.w(TAG, "SystemProperties not available", e);
        }
    }

    private DeviceProperties() {
    }

    public static String getString(DEV_PROP_STR prop) {
        String value = null;
        if (sGet != null) {
            try {
                // The receiver is null because get is static; the second argument is the default
                // returned for an unset key.
                value = (String) sGet.invoke(null, prop.mKey, "");
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "cannot read " + prop.mKey, e);
            }
        }
        // A failed call leaves value null, which is mapped to the same result as an unset
        // property.
        return value == null ? "" : value;
    }

    /**
     * @return the property as an int, 0 when missing or not a number
     */
    public static int getInt(DEV_PROP_INT prop) {
        if (sGetInt != null) {
            try {
                // The result comes back boxed. Any failure of the call or the cast, including a
                // null result that cannot unbox, is caught below and yields 0.
                return (Integer) sGetInt.invoke(null, prop.mKey, 0);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "cannot read " + prop.mKey, e);
            }
        }
        return 0;
    }
}
