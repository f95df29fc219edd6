/*
 * startLocationUpdates checks the location permissions and gets the system location service. For
 * each provider that exists, it passes on the last known fix at once and then subscribes mListener
 * on the main looper; stopLocationUpdates unsubscribes. Every fix ends up in the location setting
 * of the app's settings. mLocationManager doubles as the started flag, so start and stop must
 * alternate. isLocationProviderEnabled is a separate static check of provider state.
 */
package com.motorola.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the location setting supplied with the device's current location while the camera runs,
 * from the GPS and the network providers. The location is written into pictures only when the
 * location setting is on.
 */
public class LocationManager {
    private static final String TAG = LocationManager.class.getSimpleName();

    /**
     * Updates are requested about once a second with no distance threshold, so a stationary device
     * still receives them.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0f;

    private android.location.LocationManager mLocationManager;

    /**
     * Runs on the main thread because requestUpdates passes the main looper; only new fixes are
     * used, and status and enable changes are ignored.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            CameraApp.getInstance().getSettings().getLocationSetting().setLocation(location);
            if (Util.VERBOSE) Log.v(TAG, "location: " + location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Starts updates from the enabled providers; nothing happens without location permission.
     */
    public void startLocationUpdates(Context context) {
        // Non-null means updates were already requested, so a second start does nothing until
        // stopLocationUpdates clears the field.
        if (mLocationManager != null) {
            return;
        }
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Coarse permission alone is enough for the network provider; GPS is requested below only
        // with fine permission.
        if (!fine && !coarse) {
            if (Util.DEBUG) Log.d(TAG, "no location permission");
            return;
        }
        mLocationManager = (android.location.LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // When the service is unavailable the field stays null, so a later start tries again.
        if (mLocationManager == null) {
            return;
        }
        try {
            // The GPS provider goes last so that its last fix wins over the network one.
            requestUpdates(android.location.LocationManager.NETWORK_PROVIDER);
            if (fine) {
                requestUpdates(android.location.LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            // The field stays set after this failure, so stopLocationUpdates still removes
            // whatever was registered.
            Log.w(TAG, "location updates refused", e);
        }
    }

    public void stopLocationUpdates() {
        if (mLocationManager != null) {
            // Clearing the field lets the next startLocationUpdates subscribe again.
            mLocationManager.removeUpdates(mListener);
            mLocationManager = null;
        }
    }

    /**
     * @return true when the GPS or the network location provider is on
     */
    public static boolean isLocationProviderEnabled() {
        android.location.LocationManager lm = (android.location.LocationManager) CameraApp
                .getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the providers are switched on, not whether the app holds location
        // permission.
        return lm != null
                && (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    private void requestUpdates(String provider) {
        // A provider the device lacks is skipped, so no request is made for it.
        if (mLocationManager.getProvider(provider) == null) {
            return;
        }
        Location last = mLocationManager.getLastKnownLocation(provider);
        if (last != null) {
            // Passing the cached fix on at once gives the setting a location before the first live
            // update arrives.
            mListener.onLocationChanged(last);
        }
        mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener,
                Looper.getMainLooper());
    }
}
