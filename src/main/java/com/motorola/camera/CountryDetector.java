package com.motorola.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * {@link CountryDetector} returns the country of the user.  The results are
 * cached since that value is not likely to change.
 */
public class CountryDetector {
	private static final String TAG = "CountryDetector";
	private static final String PREF_KEY_COUNTRY_ISO = "com.motorola.camera.country_iso";

	/**
	 * Return the country ISO of the user.  The user can be located by
	 * telephone network or sim cards.  If the user cannot be located, or
	 * locating has yet to occur, this will return null.  The country code is
	 * cached in the shared preferences file so that this value is observed to
	 * never change once set.
	 *
	 * @param context from which to get the application and system services.
	 * @return country iso of the user.  Returns null if it cannot be found.
	 */
	public synchronized static String getCountryIso(Context context) {
		String country = getStoredCountry(context);
		// A null result is not stored, so the next call looks it up again. Once stored, the value
		// is returned without asking telephony.
		if (country == null) {
			country = getCountry(context);
			if (country != null) {
				storeCountry(context, country);
			}
		}
		if (Util.DEBUG){ Log.d(TAG, "country iso: " + country); }
		return country;
	}

	/**
	 * Returns true if the country iso of the user is already found and stored,
	 * false otherwise.
	 *
	 * @param context from which to get the application and system services.
	 * @return whether or not the country iso is stored.
	 */
	public synchronized static boolean hasStoredCountry(Context context) {
		return getPreferences(context).contains(PREF_KEY_COUNTRY_ISO);
	}

	/** Get the country of the user. */
	private static String getCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		String country = null;

		// try telephony network
		if (TelephonyManager.PHONE_TYPE_CDMA != tm.getPhoneType()) {
			if (Util.DEBUG){ Log.d(TAG, "using network country iso"); }
			country = tm.getNetworkCountryIso();
		}

		// try sim card
		if (TextUtils.isEmpty(country)) {
			if (Util.DEBUG){ Log.d(TAG, "using sim country iso"); }
			country = tm.getSimCountryIso();
		}

		// Empty strings become null so callers and storeCountry see one "not found" value.
		return TextUtils.isEmpty(country) ? null : country;
	}

	/** Get the country of the user from the shared preferences file. */
	private static String getStoredCountry(Context context) {
		return getPreferences(context).getString(PREF_KEY_COUNTRY_ISO, null);
	}

	/** Set the country of the user in the shared preferences file. */
	private static void storeCountry(Context context, String iso) {
		if (iso == null) { return; }

		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(PREF_KEY_COUNTRY_ISO, iso);
		// apply writes to disk in the background, but the in-memory preferences already hold the
		// value for the next read.
		editor.apply();
	}

	/** Get the shared preferences file from the context. */
	private static SharedPreferences getPreferences(Context context) {
		// The application context must be a CameraApp, or this cast throws.
		return ((CameraApp)context.getApplicationContext()).getPreferences();
	}
}
