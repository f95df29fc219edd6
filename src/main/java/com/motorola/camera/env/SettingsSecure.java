package com.motorola.camera.env;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.motorola.camera.Util;

/**
 * Reflected version of Settings.Secure
 */
public class SettingsSecure {

    private static final String TAG = SettingsSecure.class.getSimpleName();

    /**
     * Only a positive result is cached. Once setup is seen as complete it is never queried again,
     * while false is re-read on every call.
     */
    private static boolean SETUP_COMPLETE = false;

    private static final String FIELD_SETUP_COMPLETE = "USER_SETUP_COMPLETE";

    /**
     * Determines if the setup wizard for the device has
     * been completed.
     * @param cr
     * @return True, if setup process is completed.
     *         Otherwise, false.
     */
    public static boolean isSetupComplete(ContentResolver cr) {
        if (!SETUP_COMPLETE) {
            try {
                // The setting name is read by reflection. If the field is missing or inaccessible,
                // the method returns false.
                SETUP_COMPLETE = android.provider.Settings.Secure.getInt(cr,
                        (String) Settings.Secure.class
                        .getDeclaredField(FIELD_SETUP_COMPLETE).get(null), 0) == 1;
            } catch (IllegalAccessException iae) {
                if (Util.DEBUG)
                    Log.w(TAG, "illegal access", iae);
            } catch (NoSuchFieldException nsf) {
                if (Util.DEBUG)
                    Log.w(TAG, "no such field", nsf);
            }
        }

        return SETUP_COMPLETE;
    }
}
