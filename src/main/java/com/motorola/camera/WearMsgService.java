/*
 * Turns two message paths from the handheld into watch UI. PATH_NOTIF_SHOW posts a
 * maximum-priority, device-local notification whose action and content tap open CaptureActivity.
 * PATH_NOTIF_CANCEL removes that notification and sends the local ACTION_CAMERA_CLOSE broadcast,
 * which makes open CaptureActivity and TimerActivity screens finish. It also holds the message
 * paths, data path and DataMap keys that TimerActivity and GoogleServicesClient use to talk to the
 * handheld. Both branches use one notification id, so a repeated show replaces the earlier
 * notification and cancel removes it.
 */
package com.motorola.camera;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Calendar;

public class WearMsgService extends WearableListenerService {
    private static final String TAG = "WearMsgService";

    public static final String PATH_CAPTURE = "/camera/capture";
    public static final String PATH_CAPTURE_ACCEPT = "/camera/capture/accept";
    public static final String PATH_CAPTURE_DENIED = "/camera/capture/denied";
    public static final String PATH_TIMER_UPDATE = "/camera/timer/update";
    public static final String PATH_TIMER_COMPLETE = "/camera/timer/complete";
    /**
     * Data item path for the captured image, compared with the item URI's path in
     * TimerActivity.onDataChanged; EXTRA_IMAGE names the Asset inside that item.
     */
    public static final String PATH_POST_VIEW = "/image";

    // Cancel a running timer
    public static final String PATH_TIMER_CANCEL = "/camera/timer/cancel";

    public static final String EXTRA_IMAGE = "profileImage";
    /**
     * DataMap key for the int timer value inside PATH_TIMER_UPDATE payloads.
     */
    public static final String EXTRA_TIMER = "timer";

    // Local broadcast telling open activities to close
    public static final String ACTION_CAMERA_CLOSE = "com.motorola.camera.CAMERA_CLOSE";

    /**
     * Request code for the PendingIntent that opens CaptureActivity.
     */
    private static final int ACT_REQ_CODE_CAPTURE = 0;

    /**
     * One id shared by show and cancel, so at most one such notification exists at a time.
     */
    private static final int REMOTE_NOTIFICATION_ID = 1;
    private static final String PATH_NOTIF_SHOW = "/notification/show";
    public static final String PATH_NOTIF_CANCEL = "/notification/cancel";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // The path alone selects the branch; every other path is passed to the superclass and
        // otherwise ignored.
        String action = messageEvent.getPath();
        if (PATH_NOTIF_SHOW.equals(action)) {
            Resources resources = getResources();
            Intent intent = new Intent(this, CaptureActivity.class);
            // With flags 0 and the same request code and intent, a repeated show gets back the
            // matching existing PendingIntent rather than a distinct one.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, ACT_REQ_CODE_CAPTURE, intent, 0);

            // The action has an icon but a null title; its wearable extender marks it as not
            // available offline.
            NotificationCompat.Action notifAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.empty_icon,
                            null,
                            pendingIntent)
                    .extend(new NotificationCompat.Action.WearableExtender()
                            .setAvailableOffline(false))
                    .build();

            // setContentAction(0) makes the first added action, the only one here, the card's
            // content action, so tapping the card itself launches CaptureActivity.
            NotificationCompat.WearableExtender notifExtension =
                    new NotificationCompat.WearableExtender()
                    .addAction(notifAction)
                    .setBackground(BitmapFactory.decodeResource(
                            getResources(), R.drawable.bg_texture))
                    .setContentAction(0)
                    .setContentIntentAvailableOffline(false);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            Notification notification =
                    builder
                    .setContentTitle(resources.getString(R.string.notif_title))
                    .setContentText(resources.getString(R.string.notif_text))
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setLocalOnly(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_launcher_camera)
                    .setWhen(Calendar.getInstance().getTime().getTime())
                    .extend(notifExtension)
                    .build();

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);
            notificationManager.notify(REMOTE_NOTIFICATION_ID, notification);
        } else if (PATH_NOTIF_CANCEL.equals(action)) {
            // Cancel the notification
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);
            notificationManager.cancel(REMOTE_NOTIFICATION_ID);

            // A LocalBroadcastManager broadcast reaches only receivers registered in this app's
            // process, here the two activities' close receivers.
            Intent intent = new Intent(ACTION_CAMERA_CLOSE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
