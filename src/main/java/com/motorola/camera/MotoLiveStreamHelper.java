/*
 * isMotoLiveIntentSupported resolves the same intent that createMotoLiveStreamIntent builds, so
 * the check matches what a later start of that intent would find.
 */
package com.motorola.camera;

import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Moto live streaming: the camera hands live streaming over to the Moto live-stream app.
 */
public class MotoLiveStreamHelper {

    /** Action of the Moto live-stream app's streaming screen. */
    public static final String ACTION_MOTO_LIVE_STREAM =
            "com.motorola.livestream.action.START_LIVE_STREAM";

    private MotoLiveStreamHelper() {
    }

    public static Intent createMotoLiveStreamIntent() {
        Intent intent = new Intent(ACTION_MOTO_LIVE_STREAM);
        // NEW_TASK lets the intent be started from a non-activity context, and the streaming
        // screen opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * @return true when an installed app handles the live-stream intent
     */
    public static boolean isMotoLiveIntentSupported() {
        PackageManager pm = CameraApp.getInstance().getPackageManager();
        // resolveActivity returns null when no installed activity handles the action.
        return createMotoLiveStreamIntent().resolveActivity(pm) != null;
    }
}
