package com.motorola.camera.env;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.Util;

import java.lang.reflect.Method;

/**
 * Reflected version of Settings.Global that
 * encapsulates the ZEN mode features.
 */
public class SettingsGlobal {

    private static final String TAG = SettingsGlobal.class.getSimpleName();

    /**
     * Flag denoting if the Zen mode api
     * is available for use.
     * Used as a guard for calling code.
     */
    public static boolean zenModeAvailable;

    public static String ZEN_MODE;
    public static int ZEN_MODE_OFF;
    public static int ZEN_MODE_IMPORTANT_INTERRUPTIONS;
    public static int ZEN_MODE_NO_INTERRUPTIONS;

    private static final String CLASS_SETTINGS_GLOBAL = "android.provider.Settings$Global";
    private static final String FIELD_ZEN_MODE_STR = "ZEN_MODE";
    private static final String FIELD_ZEN_MODE_OFF = "ZEN_MODE_OFF";
    private static final String FIELD_ZEN_MODE_IMPORTANT_INTERRUPTIONS =
        "ZEN_MODE_IMPORTANT_INTERRUPTIONS";
    private static final String FIELD_ZEN_MODE_NO_INTERRUPTIONS = "ZEN_MODE_NO_INTERRUPTIONS";

    static {
        // All four fields are read in one try block. zenModeAvailable becomes true only after
        // every lookup succeeded, so callers that check it can rely on the ZEN_MODE constants
        // being filled in.
        try {
            Class<?> settingsGlobal =
                Class.forName(CLASS_SETTINGS_GLOBAL);
            ZEN_MODE = (String) settingsGlobal.getDeclaredField(FIELD_ZEN_MODE_STR).get(null);
            ZEN_MODE_OFF =
                settingsGlobal.getDeclaredField(FIELD_ZEN_MODE_OFF).getInt(null);
            ZEN_MODE_IMPORTANT_INTERRUPTIONS =
                settingsGlobal.getDeclaredField(FIELD_ZEN_MODE_IMPORTANT_INTERRUPTIONS)
                    .getInt(null);
            ZEN_MODE_NO_INTERRUPTIONS =
                settingsGlobal.getDeclaredField(FIELD_ZEN_MODE_NO_INTERRUPTIONS).getInt(null);
            zenModeAvailable = true;
        } catch (Throwable e) {
            Log.w(TAG, "unable to initialize class " + e);
            zenModeAvailable = false;
        }
    }

    private static final String SET_ZEN_MODE = "setZenMode";
    private static final String GET_ZEN_MODE = "getZenMode";
    private static final String GET_SERVICE = "getService";

    /**
     * Sets the current zen mode state.
     * @param zenMode The mode to switch into
     * @param reason The reason for making this change.
     * @return The result reported by the service, or false if the call failed.
     */
    public static boolean setZenMode(Context context, int zenMode, String reason) {
        // Arguments match a setZenMode(int, Uri, String) signature on the notification service,
        // with the Uri always passed as null.
        Object setZenModeResult = getAndInvokeNotificationServiceMethod(
                context,
                SET_ZEN_MODE,
                new Class[] {int.class, Uri.class, String.class},
                new Object[]{zenMode, null, reason});

        //If we received a null here, return false because something went wrong
        return (setZenModeResult != null) && ((Boolean)setZenModeResult);
    }

    /**
     * Retrives the current zen mode that is in effect.
     * @param context
     * @return The current zen mode in effect, or -1 if it could not be retrieved.
     */
    public static int getZenMode(Context context) {
        Object getZenModeResult =
            getAndInvokeNotificationServiceMethod(context, GET_ZEN_MODE, null, null);

        if (getZenModeResult != null) {
            return (Integer) getZenModeResult;
        }
        //If we received a null here, return -1 because something went wrong
        return -1;
    }

    /**
     * Convenience method for
     * {@link #setZenMode(Context, int, String)}. Sets the current zen mode to no interruptions.
     */
    public static void setZenModeNoInterruptions(Context context, String reason) {
        // This does not check zenModeAvailable itself. If the field lookup failed, the value sent
        // is the default 0.
        setZenMode(context, ZEN_MODE_NO_INTERRUPTIONS, reason);
    }

    /**
     * Helper method encapsulating the reflection required to
     * retrieve the notification service's "get" and "set" zen mode
     * methods.
     * @param context
     * @param methodName Method to retrieve
     * @param params Method param types for the specified method
     * @param methodArgs Args for invoking the method.
     * @return The Object returned from invoking the method.
     */
    private static Object getAndInvokeNotificationServiceMethod(Context context, String methodName,
            Class[] params, Object[] methodArgs) {
        // Any failure, including a missing method or a null service object from getService, lands
        // in the catch below and becomes a null return. The public callers turn that into false or
        // -1.
        try {
            Object mNm = context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Checked explicitly so the log names this cause instead of falling into the generic
            // catch.
            if (mNm == null) {
                Log.w(TAG, "Notification service object is null");
                return null;
            }

            //First we need to get the service object from the notification manager
            Method mNMGetService = mNm.getClass().getDeclaredMethod(GET_SERVICE);

            if (Util.DEBUG)
                Log.d(TAG, "Notification service invoked");

            //Second, once we have the service object, retrieve the correct method so we can invoke it.
            Object mNS = mNMGetService.invoke(mNm);
            Method mNSMethod;
            Class notificationServiceClass = mNS.getClass();
            // A null params selects the no-argument overload. methodArgs should then be null too,
            // because a null methodArgs invokes with no arguments.
            if (params == null) {
                mNSMethod = notificationServiceClass.getDeclaredMethod(methodName);
            } else {
                mNSMethod = notificationServiceClass.getDeclaredMethod(methodName, params);
            }
            if (Util.DEBUG)
                Log.d(TAG, methodName + " method: " + mNSMethod);

            //Finally, invoke the retrieved method.
            if (mNSMethod != null) {
                if (methodArgs == null) {
                    return mNSMethod.invoke(mNS);
                } else {
                    return mNSMethod.invoke(mNS, methodArgs);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "could not get notification service.");
            t.printStackTrace();
        }
        return null;
    }
}
