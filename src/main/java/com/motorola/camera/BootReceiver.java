package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that starts the SIM state receiver and, when the package
 * is replaced, notifies the audio monitor of a voice command update.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    private static final String ACTION_AM =
            "com.motorola.audiomonitor.action.VOICE_COMMAND_UPDATE";
    private static final String PERM_AM =
            "com.motorola.audiomonitor.permission.BROADCAST_RECEIVER";

    /**
     * The broadcast intent receiver.
     *
     * @param context The context.
     * @param intent The intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.DEBUG) {
            Util.dump(TAG, intent);
        }

        // Runs for every broadcast delivered here, whatever its action.
        SimStateReceiver.start(context);

        // The audio monitor is told only when this app's package has been replaced.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Intent audIntent = new Intent(ACTION_AM);
            // Delivered only to receivers holding PERM_AM.
            context.sendBroadcast(audIntent, PERM_AM);
        }
    }
}
