/*
 * Builds the intent that asks the installed YouTube app to start a live stream, and checks whether
 * any activity there can take it. Both methods read the package name or package manager from
 * CameraApp.getInstance(), so that instance must be available before either is called.
 */
package com.motorola.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * YouTube live streaming through the YouTube app's live-stream intent.
 */
public class YouTubeLiveStreamHelper {

    public static final String ACTION_CREATE_LIVE_STREAM =
            "com.google.android.youtube.intent.action.CREATE_LIVE_STREAM";
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeLiveStreamHelper() {
    }

    public static Intent createStreamIntent() {
        Intent intent = new Intent(ACTION_CREATE_LIVE_STREAM);
        intent.setPackage(YOUTUBE_PACKAGE);
        // The stream's referrer is this app.
        intent.putExtra(Intent.EXTRA_REFERRER,
                Uri.parse("android-app://" + CameraApp.getInstance().getPackageName()));
        return intent;
    }

    /**
     * @return true when the installed YouTube app can start a live stream
     */
    public static boolean isYouTubeLiveSupported() {
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        // Resolves the exact intent createStreamIntent returns, pinned to the YouTube package, so
        // null means no activity in that app accepts the action.
        return createStreamIntent().resolveActivity(pm) != null;
    }
}
