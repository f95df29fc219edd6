/*
 * Tests the inactivity timeout. The main looper's clock is moved 110 s ahead, short of the 120 s
 * timeout, and the app must stay IDLE and open. Ten more seconds reach 120 s, after which the
 * activity finishes and the state becomes CLOSE.
 */
package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.camera.PhoneSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Inactivity: a viewfinder left unused for the timeout (120 s) closes the app. */
@RunWith(RobolectricTestRunner.class)
public class InactivityTimeoutTest {

    @Test
    public void unusedViewfinderClosesAppAfterTimeout() {
        PhoneSession phone = PhoneSession.start();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        // phone.run lets any work posted by the time jump be carried out before the checks.
        phone.run(5);
        assertEquals(States.IDLE, phone.state());
        assertFalse(phone.activity.isFinishing());

        // Together with the earlier jump, 120 s have now passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        phone.run(30);
        assertTrue(phone.activity.isFinishing());
        assertEquals(States.CLOSE, phone.state());
    }
}
