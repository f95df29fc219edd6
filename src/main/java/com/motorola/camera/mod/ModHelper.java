/*
 * Works out which Mod is attached, if any, by reading a product id from a content provider. The id
 * is cached in the CameraApp instance, and each is* check compares it against one product
 * constant. getModPid queries the provider only while the cached value is PRODUCT_MOD_UNKNOWN.
 * updateModPid always overwrites the cache: it stores PRODUCT_NO_MOD_CONNECTED when the probe
 * fails or the cursor is null or empty.
 */
package com.motorola.camera.mod;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

public class ModHelper {

	private static final String TAG = ModHelper.class.getSimpleName();


	//Mod Product id start//
	//Instant Printer: - 0x0B00
	//Hasselblad Zoom Lens: - 0x0600
	//MOD-ALEXA: - 0x0200
	//Motorola 360 Camera - 0x0610
	public static final int PRODUCT_NO_MOD_CONNECTED = 0;
	/**
	 * This is the "not yet queried" marker that makes getModPid refresh the cache, while a failed
	 * probe stores 0 rather than this value.
	 */
	public static final int PRODUCT_MOD_UNKNOWN = -1;
	public static final int PRODUCT_HASSELBLAD_TRUE_ZOOM = 0x0600;
	public static final int PRODUCT_INSTA_PRINTER = 0x0B00;
	public static final int PRODUCT_MOTO_ALEXA_MOD = 0x0200;
	public static final int PRODUCT_MOTO_360_CAMERA = 0x0610;
	//Mod Product id end//

	private static final int PRODUCT_ID_HW_REV_MASK = 0xFF;
    public static final Uri CONTENT_URI_MOD = Uri.parse("content://com.motorola.cameramod.provider/mod_info");
    private static final String MOD_FEATURE = "com.motorola.hardware.mods";

	public static boolean isHasselbladCamera() {

	    boolean isHasselbladCamera = false;
	    if (getModPid() == PRODUCT_HASSELBLAD_TRUE_ZOOM) {
	        isHasselbladCamera = true;
	    }

	    if (Util.DEBUG) Log.d(TAG, "isHasselbladCamera:" + isHasselbladCamera);

	    return isHasselbladCamera;
	}

    public static boolean isMod360Attached() {
        boolean isMotoMod360 = getModPid() == PRODUCT_MOTO_360_CAMERA;

        if (Util.DEBUG) Log.d(TAG, "isMod360Attached: " + isMotoMod360);

        return isMotoMod360;
    }

	public static boolean isInstaPrinter() {

        boolean isInstaPrinter = false;
        if (getModPid() == PRODUCT_INSTA_PRINTER) {
            isInstaPrinter = true;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "isInstaPrinter:" + isInstaPrinter);
        }

        return isInstaPrinter;
    }

    public static boolean isMotoAlexaMod() {

        boolean isMotoAlexaMod = false;
        if (getModPid() == PRODUCT_MOTO_ALEXA_MOD) {
            isMotoAlexaMod = true;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "isMotoAlexaMod:" + isMotoAlexaMod);
        }

        return isMotoAlexaMod;
    }

    /**
     * Lazy cache read: a stored 0 or product id is returned without any query, and the provider is
     * consulted at most once per call, only while the cache holds PRODUCT_MOD_UNKNOWN.
     */
    public static int getModPid() {

        int modPid = CameraApp.getInstance().getModPid();

        if (modPid == PRODUCT_MOD_UNKNOWN) {
            // Try to update the Mod Pid
            updateModPid();
            modPid = CameraApp.getInstance().getModPid();
        }

        return modPid;
    }

    public static void updateModPid() {
        // The early return still writes 0 to the cache, so later getModPid calls stop retrying
        // until updateModPid runs again.
        if (!checkValidProvider(CONTENT_URI_MOD)) {
            CameraApp.getInstance().setModPid(PRODUCT_NO_MOD_CONNECTED);
            return;
        }

        ContentResolver resolver = CameraApp.getInstance().getApplicationContext().getContentResolver();
        Cursor c = resolver.query(CONTENT_URI_MOD, null, null, null, null);

        int pid = PRODUCT_NO_MOD_CONNECTED;

        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            // Only column 0 of the first row is read, and it is converted by getProduct before
            // caching.
            pid = c.getInt(0);
            pid = getProduct(pid);
        }

        if (c != null) {
            c.close();
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Connected PID:" + pid);
        }

        CameraApp.getInstance().setModPid(pid);
    }

    /**
     * Any nonzero cached id counts as attached, so each product constant above returns true here,
     * not only camera ones.
     */
    public static boolean isModCameraAttached() {
        return getModPid() != PRODUCT_NO_MOD_CONNECTED;
    }

    /**
     * Probes by acquiring and immediately releasing a client; a missing system feature, a null
     * client or a SecurityException all yield false.
     */
    private static boolean checkValidProvider(Uri uri) {
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        if (!pm.hasSystemFeature(MOD_FEATURE)) {
            return false;
        }

        try {
            ContentResolver resolver = CameraApp.getInstance().getApplicationContext().getContentResolver();
            ContentProviderClient providerClient = resolver.acquireContentProviderClient(uri);
            if (providerClient == null) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Provider for " + uri.toString() + " is invalid");
                }
                return false;
            }
            providerClient.release();
            return true;
        } catch (SecurityException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Security exception while getting provider", e);
            }
            return false;
        }
    }

	// Drops the low (hardware revision) byte of the provider value, leaving the product id
	private static int getProduct(int xorValue) {
		// Example: 0x060003 becomes 0x0600FC after the XOR and 0x0600 after the shift; the flipped
		// bits are always the ones shifted out.
		return ((xorValue ^ PRODUCT_ID_HW_REV_MASK) >> 8);
	}
}
