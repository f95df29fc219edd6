/*
 * onActivityStop reads the stored capture intent from the settings. Only when that intent's caller
 * extra equals CALLER_QUICK_DRAW does it broadcast ACTION_CAMERA_STOPPED, limited to
 * MOTO_ACTIONS_PACKAGE. Any other launch, or no stored intent, sends nothing.
 */
package com.motorola.camera;

import android.content.Intent;
import android.util.Log;

/**
 * Hand-back to Moto Actions. When the camera was opened by the Moto Actions quick-draw gesture
 * (caller "quick-draw"), Moto Actions is told when the camera stops, so that its quick-draw
 * tutorial can go on.
 */
public class MotoActionHelper {
    private static final String TAG = MotoActionHelper.class.getSimpleName();

    public static final String MOTO_ACTIONS_PACKAGE = "com.motorola.actions";
    public static final String ACTION_CAMERA_STOPPED =
            "com.motorola.actions.intent.action.CAMERA_STOPPED";
    private static final String EXTRA_CALLER = "motorola.intent.extra.CALLER";
    private static final String CALLER_QUICK_DRAW = "quick-draw";

    private MotoActionHelper() {
    }

    /**
     * Called when the camera closes.
     */
    public static void onActivityStop() {
        CameraApp app = CameraApp.getInstance();
        Intent launch = app.getSettings().getCaptureIntentSetting().getValue();
        // getStringExtra returns null for a missing extra, and equals on the constant then gives
        // false.
        if (launch == null || !CALLER_QUICK_DRAW.equals(launch.getStringExtra(EXTRA_CALLER))) {
            return;
        }
        if (Util.DEBUG) Log.d(TAG, "camera stopped, telling Moto Actions");
        Intent stopped = new Intent(ACTION_CAMERA_STOPPED);
        // setPackage limits delivery to that one package, so no other app receives the broadcast.
        stopped.setPackage(MOTO_ACTIONS_PACKAGE);
        app.sendBroadcast(stopped);
    }
}
