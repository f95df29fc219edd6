/*
 * Turns a camera-key broadcast into a camera launch. onReceive lets only the first key down
 * through. If the camera activity is already running, it sends the local ACTION_START broadcast.
 * Otherwise it builds an explicit launch intent for Camera and hands it, with the vibration
 * length, to an InPocketDetector, which starts it. vibrateForQuickCapture is a public helper that
 * gives the same short vibration.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Launches the camera from the camera key (ACTION_CAMERA_BUTTON). The launch waits for the
 * in-pocket check and is confirmed by a short vibration. When the camera is already in the
 * foreground it is told through the local "start" broadcast instead.
 */
public class CameraIntentReceiver extends BroadcastReceiver {
    private static final String TAG = CameraIntentReceiver.class.getSimpleName();

    /** Local broadcast the running camera listens to (Camera's camera-button filter). */
    public static final String ACTION_START = "motorola.camera.intent.action.START";
    private static final String CATEGORY_QUICK_LAUNCH = "motorola.intent.category.QUICK_LAUNCH";

    private static final int QUICK_CAPTURE_VIBRATE_MS = 100;
    /** Longest wait for the in-pocket sensors; then the camera launches. */
    private static final int IN_POCKET_TIMEOUT_MS = 500;

    /**
     * Short haptic confirming a quick capture launch or action.
     */
    public static void vibrateForQuickCapture(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A missing service or a device without a vibrator skips the haptic silently.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(QUICK_CAPTURE_VIBRATE_MS);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.DEBUG) Util.dump(TAG, intent);
        if (intent == null || !Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // Only the first key down starts the camera.
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // An intent with no key event is not filtered here and goes on to launch. Key-up events
        // and auto-repeats (repeat count above zero) return, so holding the key down launches
        // once.
        if (key != null && (key.getAction() != KeyEvent.ACTION_DOWN
                || key.getRepeatCount() != 0)) {
            return;
        }

        CameraApp app = CameraApp.getInstance();
        // When the camera is already running, nothing is launched and no KPI record is started, so
        // CAMERA_RECEIVER only times launches that this receiver starts.
        if (app.isCameraActivityRunning()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_START));
            return;
        }

        if (Util.KPI) {
            app.getCameraKpi().startKpiRecord(CameraKpi.KPI.CAMERA_RECEIVER);
        }
        // Over a secure lock screen the camera runs in its secure mode.
        Intent launch = new Intent(Util.isSecureKeyGuardLocked(context)
                ? MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
                : Intent.ACTION_CAMERA_BUTTON);
        // The explicit class sends the intent straight to Camera. FLAG_ACTIVITY_NEW_TASK is
        // required because a receiver's context is not an activity.
        launch.setClass(context, Camera.class);
        launch.addCategory(CATEGORY_QUICK_LAUNCH);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        InPocketDetector detector = new InPocketDetector();
        detector.setVibration(context, QUICK_CAPTURE_VIBRATE_MS);
        // On timeout the camera launches (block = false).
        detector.detect(context.getApplicationContext(), launch, IN_POCKET_TIMEOUT_MS, false);
        if (Util.DEBUG) Log.d(TAG, "in-pocket detection started");
    }
}
