/*
 * onReceive drops anything that isMediaAction rejects, then routes by whether the camera activity
 * is running. If it is, a copy of the intent is posted to the Notifier. If not, a new explicit
 * launch intent for Camera carries the same action and extras with the quick-launch category.
 * isMediaAction is public, so other code can test for the same three actions.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the remote media-control commands (take a picture, take a selfie, switch camera).
 * While the camera is in the foreground the command goes to it as a MEDIA_CONTROL notification;
 * otherwise the camera is launched with the command, which it runs once ready.
 */
public class MediaControlReceiver extends BroadcastReceiver {
    private static final String TAG = MediaControlReceiver.class.getSimpleName();

    public static final String ACTION_TAKE_PICTURE = "motorola.camera.intent.action.TAKE_PICTURE";
    public static final String ACTION_TAKE_SELFIE = "motorola.camera.intent.action.TAKE_SELFIE";
    public static final String ACTION_SWITCH_CAMERA =
            "motorola.camera.intent.action.SWITCH_CAMERA";
    private static final String CATEGORY_QUICK_LAUNCH = "motorola.intent.category.QUICK_LAUNCH";

    public static boolean isMediaAction(String action) {
        // A null action gives false, since equals is called on the constants.
        return ACTION_TAKE_PICTURE.equals(action) || ACTION_TAKE_SELFIE.equals(action)
                || ACTION_SWITCH_CAMERA.equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.DEBUG) Util.dump(TAG, intent);
        if (intent == null || !isMediaAction(intent.getAction())) {
            return;
        }
        if (CameraApp.getInstance().isCameraActivityRunning()) {
            // The copy gives the notification its own intent, separate from the one the system
            // delivered.
            Notifier.getInstance().postNotify(Notifier.TYPE.MEDIA_CONTROL, new Intent(intent));
        } else {
            // Only the action and extras are carried over; the data, type, categories and flags of
            // the incoming intent are not.
            Intent launch = new Intent(intent.getAction());
            launch.setClass(context, Camera.class);
            if (intent.getExtras() != null) {
                launch.putExtras(intent.getExtras());
            }
            launch.addCategory(CATEGORY_QUICK_LAUNCH);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A launch that cannot resolve or is refused, such as one that throws
            // ActivityNotFoundException, is logged instead of crashing the receiver.
            try {
                context.startActivity(launch);
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot launch camera", e);
            }
        }
    }
}
