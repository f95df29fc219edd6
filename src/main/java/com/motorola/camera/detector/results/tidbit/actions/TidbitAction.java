/*
 * Pairs an action kind and a display Resource with a data payload, and gives static helpers to
 * check whether an intent can be handled and to build copy-text lines. Each Resource constant
 * stores a text string id, an icon value and the int check-in code taken from its
 * AlwaysAwareData.Actions constant. The share builder runs its intent through isSupported, so an
 * unhandled share yields null rather than an action. The addToCopyString overloads append key,
 * delimiter and value entries to a list owned by the caller.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to perform a Tidbit action
 */
public class TidbitAction<T> implements ITidbitAction<T> {

    private static final String TAG = TidbitAction.class
            .getSimpleName();
    /**
     * Read once, when the class is initialized, through CameraApp.getInstance(), so the
     * application instance must exist before any TidbitAction member is first used.
     */
    private static final String KEY_VAL_DELIM = CameraApp.getInstance().getString(R.string.aware_copy_delim_key_value);

    public static enum Type {
        CLIPBOARD,
        INTENT,
        MULTI_INTENT,
        WIFI_AP,
    };

    public static enum Resource {
        CONTACT(R.string.aware_action_contact,
                24,
                AlwaysAwareData.Actions.ADD_CONTACT),
        COPY(R.string.aware_action_copy,
                39,
                AlwaysAwareData.Actions.COPY),
        DIAL(R.string.aware_action_dial,
                34,
                AlwaysAwareData.Actions.CALL),
        EMAIL(R.string.aware_action_email,
                44,
                AlwaysAwareData.Actions.EMAIL),
        EVENT(R.string.aware_action_event,
                33,
                AlwaysAwareData.Actions.ADD_EVENT),
        LOCATION(R.string.aware_action_location,
                54,
                AlwaysAwareData.Actions.MAP),
        SEARCH(R.string.aware_action_search,
                108,
                AlwaysAwareData.Actions.SEARCH),
        SHARE(R.string.aware_action_share,
                126,
                AlwaysAwareData.Actions.SHARE),
        SMS(R.string.aware_action_sms,
                133,
                AlwaysAwareData.Actions.SMS),
        WEB(R.string.aware_action_web,
                181,
                AlwaysAwareData.Actions.WEB),
        WIFI(R.string.aware_action_wifi,
                38,
                AlwaysAwareData.Actions.WIFI);

        private final int sText;
        private final int sRes;
        private final int sCheckinCode;
        /**
         * The check-in code is taken out of mCheckInData here, so getCheckinCode returns a plain
         * int.
         */
        Resource(int text, int icon, AlwaysAwareData.Actions checkInCode) {
            sText = text;
            sRes = icon;
            sCheckinCode = checkInCode.mCheckInData;
        }

        public int getIcon() {
            return sRes;
        }

        public int getText() {
            return sText;
        }

        public int getCheckinCode() {
            return sCheckinCode;
        }
    };

    private T mData;
    public final Type mType;
    public final Resource mResource;

    /**
     * Package-private. The data is stored by reference and getData returns that same object.
     */
    TidbitAction(Type type, Resource resource, T data) {
        mType = type;
        mResource = resource;
        mData = data;
    }

    /**
     * Determine whether the intent is supported on this device or not
     *
     * @return true if supported, false otherwise
     */
    public static final boolean isSupported(Intent intentCmd) {
        PackageManager packageManagerList;
        packageManagerList = CameraApp.getInstance().getBaseContext()
                .getPackageManager();

        // Flags of 0 add no filter. One resolving activity is enough for the intent to count as
        // supported, and an empty list is logged when Util.DEBUG is set.
        List<ResolveInfo> availableServicesList = packageManagerList
                .queryIntentActivities(intentCmd, 0);

        if (availableServicesList.size() > 0) {
            return true;
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "intent not supported " + intentCmd);
            }
            return false;
        }
    }

    /**
     * Get share Intent
     *
     * @return Action object if successful, null otherwise
     */
    private static TidbitAction getShareAction(String text) {
        TidbitAction action = null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // If no activity can handle the plain-text send, action stays null and the caller gets
        // null.
        if (TidbitAction.isSupported(intent)) {
            action = new IntentAction(Resource.SHARE, intent);
        }

        return action;
    }

    @Override
    public T getData() {
        return mData;
    }

    public static void addToCopyString(List<String> clipBoardString, String key, String[] list, String delim) {
        // A null list, a null array or an empty array adds nothing. A null element inside the
        // array is appended as the text null.
        if (clipBoardString == null || list == null || list.length == 0) {
            return;
        }

        StringBuilder listBuilder = new StringBuilder();
        listBuilder.append(key+KEY_VAL_DELIM);
        // For key K and the list {a, b, c}, the entry is K, then the key-value delimiter, then a,
        // delim, b, delim, c. The delim goes only between items and never after the last one.
        for (int i = 0; i < list.length; i++) {
            listBuilder.append(list[i]);
            if (i < list.length - 1) {
                listBuilder.append(delim);
            }
        }
        clipBoardString.add(listBuilder.toString());
    }

    public static void addToCopyString(List<String> clipBoardString, String key, String value) {
        // Unlike the array overload, this one also skips an empty value, so it never adds an entry
        // that holds only a key.
        if (clipBoardString == null || value == null || value.isEmpty()) {
            return;
        }

        clipBoardString.add(key+KEY_VAL_DELIM + value);
    }

}
