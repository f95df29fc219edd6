/*
 * Reads the platform's LayoutParams private flag named by FIELD_TYPE_WHITELIST_APP through
 * reflection when LayoutParams first loads, and exposes it as FLAG_WHITELIST_APP. If the class or
 * field is missing, a warning is logged and the flag stays 0.
 */
package com.motorola.camera.env;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reflected version of WindowManager.
 */
public class WindowManager {
    private static final String TAG = "LayoutParamsReflection";

    public static class LayoutParams {

        private static final String CLASS_WINDOWMANAGER_LAYOUTPARAMS =
            "android.view.WindowManager$LayoutParams";

        private static final String FIELD_TYPE_WHITELIST_APP =
            "PRIVATE_FLAG_FOLIO_WHITELIST_APP";

        public static int FLAG_WHITELIST_APP;

        static {
            try {
                Class<?> layoutParamsClazz = Class.forName(CLASS_WINDOWMANAGER_LAYOUTPARAMS);
                Field field = layoutParamsClazz.getDeclaredField(FIELD_TYPE_WHITELIST_APP);
                // getInt(null) works here only because the field is static.
                FLAG_WHITELIST_APP = field.getInt(null);
            } catch (Throwable e) {
                Log.w(TAG, "unable to initialize class");
            }
        }
    }
}
