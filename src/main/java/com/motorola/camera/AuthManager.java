/*
 * Answers whether any account of the Google type on the device has a name ending in the suffix
 * held in MOTOROLA_DOMAIN. The name is lowercased first, so the match ignores case. The context is
 * kept from construction, and the account list is read anew on every call.
 */
package com.motorola.camera;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

/**
 * Tells whether the phone's user is a Motorola employee, from the Google accounts on the device.
 */
public class AuthManager {
    private static final String TAG = AuthManager.class.getSimpleName();

    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String MOTOROLA_DOMAIN = "@motorola.com";

    private final Context mContext;

    public AuthManager(Context context) {
        mContext = context;
    }

    /**
     * @return true when a Google account of the motorola.com domain is on the device
     */
    public boolean isUserAMotorolan() {
        // Without permission to read accounts, the SecurityException is caught and logged, so the
        // answer is false instead of a crash; an empty account list also gives false.
        try {
            AccountManager am = AccountManager.get(mContext);
            for (Account account : am.getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
                if (account.name != null
                        && account.name.toLowerCase().endsWith(MOTOROLA_DOMAIN)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            if (Util.DEBUG) Log.d(TAG, "accounts not readable", e);
        }
        return false;
    }
}
