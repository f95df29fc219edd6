/*
 * Fakes messages from a watch by calling, on the test thread, the listeners held in
 * GoogleServicesClient's mMsgListeners, using a hand-made MessageEvent. A capture message must
 * start CAPTURE_TIMER, and a cancel must return to IDLE with no .jpg saved. A second capture
 * request during the countdown must still leave exactly one picture. photos counts .jpg files in
 * Storage.DIRECTORY.
 */
package com.motorola.camera.wear;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Set;

/**
 * Phone side of the watch remote shutter: the watch asks the open camera for a picture; the camera counts
 * down and takes it. No Play services here: the message is handed to the listeners the app gave the Wearable API,
 * as Play services would.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCaptureTest {

    @Test
    public void captureMessageFromWatchTakesPictureAfterCountdown() {
        PhoneSession phone = PhoneSession.start();
        assertEquals(States.IDLE, phone.state());

        fromWatch("/camera/capture");
        // One run is enough for the countdown state to be reached.
        phone.run(1);
        assertEquals("countdown", States.CAPTURE_TIMER, phone.state());
        // The user cancels on the watch: no picture.
        fromWatch("/camera/timer/cancel");
        phone.run(5);
        assertEquals(States.IDLE, phone.state());
        assertEquals(0, photos());

        fromWatch("/camera/capture");
        phone.run(1);
        assertEquals(States.CAPTURE_TIMER, phone.state());
        fromWatch("/camera/capture"); // asked again while counting down: denied, no second picture
        phone.run(130); // the 3 s countdown of a watch capture, then the shot is saved
        assertEquals(States.IDLE, phone.state());
        assertEquals(1, photos());
    }

    private static void fromWatch(final String path) {
        // The listeners are whatever the app registered. If there are none, nothing is delivered
        // and the state checks fail.
        Set<MessageApi.MessageListener> listeners = ReflectionHelpers.getField(
                GoogleServicesClient.getInstance(RuntimeEnvironment.getApplication()), "mMsgListeners");
        // Only the path changes between messages. The request id, source node and null data stay
        // the same for every call.
        MessageEvent message = new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return null; }
            @Override public String getSourceNodeId() { return "watch"; }
        };
        // Each listener is called directly and synchronously, so the message is handled before
        // phone.run.
        for (MessageApi.MessageListener listener : listeners) listener.onMessageReceived(message);
    }

    private static int photos() {
        File[] files = new File(Storage.DIRECTORY).listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null when the folder does not exist, and that counts as no photos.
        return files == null ? 0 : files.length;
    }
}
