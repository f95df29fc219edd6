/*
 * Enables a manifest receiver for SIM state changes until a country has been stored, then disables
 * it. start turns the receiver on when no country is stored. Each SIM change broadcast is handled
 * on a new thread, which asks CountryDetector for the country when the state extra matches the
 * ready value and switches the receiver off once a country is stored.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class SimStateReceiver extends BroadcastReceiver {
    
    private static String TAG = SimStateReceiver.class.getSimpleName();
    
    private static String ACTION_SIM_CHANGED= "android.intent.action.SIM_STATE_CHANGED";

    private static String EXTRA_SIM_STATE = "ss";
    
    private static String SIM_STATE_READY = "LOADED";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.DEBUG) {
            Util.dump(TAG, intent);
        }
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        
        if (ACTION_SIM_CHANGED.equals(action)) {
            // The country lookup runs on a separate thread rather than on the main thread that
            // onReceive is called on; the intent is handed to that thread to read.
            new Thread(new SimStateRunnable(intent)).start();
        }
    }
    
    public static void start(Context appContext) {
        // if the country code is stored, receiver is always disabled.
        // enabled it if we haven't stored a value
        boolean stored = CountryDetector.hasStoredCountry(appContext);
        if (!stored) {
            enableReceiver(appContext, true);
        }
    }
    
    private static void enableReceiver(Context appContext, boolean enable) {
        if (Util.DEBUG) Log.d(TAG, "receiver enabled: " + enable);
        // The component state change persists, and DONT_KILL_APP keeps the running process alive
        // while it is applied.
        appContext
        .getApplicationContext()
        .getPackageManager()
        .setComponentEnabledSetting(
                new ComponentName(appContext.getPackageName(), SimStateReceiver.class.getCanonicalName()),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
    
    private class SimStateRunnable implements Runnable {

        private final Intent mIntent;

        public SimStateRunnable(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            Context appContext = CameraApp.getInstance().getApplicationContext();
            String state = mIntent.getStringExtra(EXTRA_SIM_STATE);
            if (SIM_STATE_READY.equals(state)) {
                CountryDetector.getCountryIso(appContext);
                // getCountryIso is called first, and only a country stored afterwards turns the
                // receiver off; otherwise it stays enabled for the next ready state.
                if (CountryDetector.hasStoredCountry(appContext)) {
                    // country stored, no need to get country on every ready from now on
                    enableReceiver(appContext, false);
                }
            }
        }
    }
}
