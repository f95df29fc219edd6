/*
 * Stand-in for com.google.lens.sdk.LensApi (Google Lens SDK, not served here), written from its
 * callers. Lens counts as available only when an installed activity handles the Lens intent;
 * where none does (as on this host) the availability is LENS_NOT_INSTALLED and
 * launchLensActivity throws ActivityNotFoundException, as on a phone without Lens.
 */
package com.google.lens.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LensApi {

    /** Lens can be launched. */
    public static final int LENS_READY = 0;
    /** No Lens app is installed. */
    public static final int LENS_NOT_INSTALLED = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LENS_READY, LENS_NOT_INSTALLED})
    public @interface LensAvailabilityStatus {
    }

    /** Receives the availability status on the main thread. */
    public interface LensAvailabilityCallback {
        void onLensAvailability(@LensAvailabilityStatus int status);
    }

    /** Package of the Lens app. */
    private static final String LENS_PACKAGE = "com.google.ar.lens";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LensApi(Context context) {
        mContext = context;
    }

    /**
     * Reports the availability asynchronously, on the main thread.
     */
    public void checkLensAvailability(final LensAvailabilityCallback callback) {
        final int status = createLensIntent().resolveActivity(mContext.getPackageManager()) != null
                ? LENS_READY : LENS_NOT_INSTALLED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLensAvailability(status);
            }
        });
    }

    /**
     * Starts Lens from the activity.
     *
     * @throws ActivityNotFoundException when no installed activity handles the Lens intent
     */
    public void launchLensActivity(Activity activity) {
        Intent intent = createLensIntent();
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException("No activity for " + intent);
        }
        activity.startActivity(intent);
    }

    private static Intent createLensIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(LENS_PACKAGE);
        return intent;
    }
}
