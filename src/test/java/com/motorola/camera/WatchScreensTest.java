/*
 * Exercises the watch screens by calling their message entry points directly with fake
 * MessageEvents. In the first test, a show message posts notification 1, whose wearable action
 * opens CaptureActivity, and a cancel message removes it and finishes an open CaptureActivity. In
 * the second test, the shutter button starts TimerActivity, whose capture request waits in
 * GoogleServicesClient's callback queue. Timer update, complete and denied messages then change
 * its views, or close it with a result code.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.motorola.camera.wear.GoogleServicesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The watch side of the remote shutter. No watch and no Play services here: their entry points are called as
 * Play services would call them, with the phone's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {

    @Test
    public void phoneCameraOpenPostsNotificationThatOpensShutterScreen() {
        WearMsgService service = Robolectric.buildService(WearMsgService.class).create().get();
        service.onMessageReceived(message("/notification/show", null));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1; under any other id getNotification would give
        // null and the checks would fail.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(service.getString(R.string.notif_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(service.getString(R.string.notif_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The action is read through WearableExtender, so it is the first action attached for the
        // wearable.
        NotificationCompat.Action open = new NotificationCompat.WearableExtender(notification).getActions().get(0);
        // The shadow of the PendingIntent gives back the Intent it was built with. That Intent
        // then starts CaptureActivity below, as the watch would.
        Intent opens = shadowOf(open.getActionIntent()).getSavedIntent();
        assertEquals(CaptureActivity.class.getName(), opens.getComponent().getClassName());

        // The phone's camera closes: the notification goes and an open shutter screen closes.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, opens).setup();
        service.onMessageReceived(message("/notification/cancel", null));
        // Idling the main looper runs anything the cancel handling queued there, so the checks see
        // its effects.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(manager).getNotification(1));
        assertTrue(capture.get().isFinishing());
    }

    @Test
    public void shutterTapAsksPhoneForCaptureAndShowsCountdown() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        capture.findViewById(R.id.button).performClick();
        // The click's effect is read as the next started activity. The same intent then builds
        // TimerActivity, so that activity gets whatever extras the shutter screen set.
        Intent timerIntent = shadowOf(capture).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timerIntent.getComponent().getClassName());

        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, timerIntent).setup().get();
        // The capture request waits for the connection to the phone (there is none here).
        List<?> queued = ReflectionHelpers.getField(GoogleServicesClient.getInstance(timer), "mConnectionCallbacks");
        assertEquals(1, queued.size());
        TextView countdown = (TextView) timer.findViewById(R.id.timer);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.shutter).getVisibility());

        // The phone counts down.
        DataMap map = new DataMap();
        // The DataMap is serialised with toByteArray as the message payload. Its "timer" key
        // carries the remaining count, 3 here, which the countdown shows as the text "3".
        map.putInt("timer", 3);
        timer.onMessageReceived(message("/camera/timer/update", map.toByteArray()));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", countdown.getText().toString());
        assertEquals(View.GONE, timer.findViewById(R.id.shutter).getVisibility());

        timer.onMessageReceived(message("/camera/timer/complete", null));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, countdown.getVisibility());
        // After completion the shutter background is left dimmed at alpha 0.3, checked within
        // 0.001.
        assertEquals(0.3f, timer.findViewById(R.id.shutter_bg).getAlpha(), 0.001f);

        // Next time the phone is busy and refuses: the screen closes and tells the shutter screen why.
        TimerActivity refused = Robolectric.buildActivity(TimerActivity.class, timerIntent).setup().get();
        refused.onMessageReceived(message("/camera/capture/denied", null));
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());
        assertEquals(CaptureActivity.RESULT_CAPTURE_NOT_ALLOWED, shadowOf(refused).getResultCode());
    }

    /**
     * Each fake event has the fixed request id 1 and source node "phone". Only the path and the
     * data differ between calls.
     */
    private static MessageEvent message(final String path, final byte[] data) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return data; }
            @Override public String getSourceNodeId() { return "phone"; }
        };
    }
}
