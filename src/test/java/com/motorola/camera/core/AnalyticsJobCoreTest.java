/*
 * Starts the camera with no check-in provider and waits for IDLE. It then registers
 * CheckinRecorder and takes a photo. The CAMERA_READY event from the start is refused before the
 * provider exists and must not be sent later, while the capture must produce exactly one
 * POST_CAPTURE row.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Analytics check-ins. On a phone without the check-in service the start's event is refused and
 * dropped; the camera works on, and once the service is there the next capture is checked in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobCoreTest {

    @Test
    public void startCheckinIsRefusedWithoutServiceAndCaptureIsCheckedInWithIt() {
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(), States.IDLE);
        assertEquals(States.IDLE, phone.state());

        Robolectric.setupContentProvider(CheckinRecorder.class, CheckinRecorder.AUTHORITY);
        phone.tap(ShutterButton.class);
        phone.run(40);

        assertEquals(States.IDLE, phone.state());
        assertTrue("the refused start event is not kept", CheckinRecorder.values("CAMERA_READY").isEmpty());
        // The assertion message is the full row list, so a failure shows everything that was
        // checked in.
        assertEquals(CheckinRecorder.ROWS.toString(), 1, CheckinRecorder.values("POST_CAPTURE").size());
    }
}
