/*
 * Test helpers that the gl-package job tests use to drive the app: they wait on the camera FSM,
 * fetch GL components and their private fields by name, and send touch sequences. component and
 * field cast their result to whatever type the caller asks for. A wrong type therefore shows up as
 * a ClassCastException at the caller.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import org.robolectric.util.ReflectionHelpers;

/**
 * The user's finger on the GL screen: points in GL world coordinates (origin at the view centre, +y up) are turned
 * into screen events and handed to the activity, as the window would.
 */
final class GlTouch {
    private GlTouch() {
    }

    /**
     * Lets the phone run until the camera is in the given state. The texture atlas decodes on a thread of its own,
     * so the GL buttons load after a wall-clock delay.
     */
    static void runUntil(PhoneSession phone, States state) {
        // 1000 frames with 5 ms sleeps give about 5 s of wall time, and the assert below fails the
        // test if the state is never reached.
        for (int i = 0; i < 1000 && phone.state() != state; i++) {
            phone.run(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertEquals(state, phone.state());
    }

    @SuppressWarnings("unchecked")
    static <T> T component(PhoneSession phone, TextureManager.DrawOrder order) {
        // The cast is unchecked; T is inferred from the caller's variable or type argument.
        return (T) phone.surface.getTextureManager().getComponent(order);
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** A tap at a point of the GL world, then the phone runs on. */
    static void tap(PhoneSession phone, float x, float y) {
        // With zero steps no moves are sent, so a tap is just a down and an up at the same point.
        drag(phone, x, y, x, y, 0);
    }

    /** A finger put down, moved in the given number of steps to the end point, and lifted. */
    static void drag(PhoneSession phone, float x0, float y0, float x1, float y1, int steps) {
        long down = SystemClock.uptimeMillis();
        send(phone, down, MotionEvent.ACTION_DOWN, x0, y0);
        phone.run(2);
        for (int i = 1; i <= steps; i++) {
            // Step i lies i/steps of the way along; from y 0 to 300 in 12 steps the moves go to
            // 25, 50, up to 300.
            send(phone, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            phone.run(1);
        }
        send(phone, down, MotionEvent.ACTION_UP, x1, y1);
        // Thirty frames after the lift let the app act on the gesture before the caller checks
        // anything.
        phone.run(30);
    }

    /** An event at a point of the window, as the screen reports it. */
    static void sendScreen(PhoneSession phone, long downTime, int action, float x, float y) {
        // The event time is the current time, while downTime ties all the events of one gesture
        // together.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        phone.activity.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void send(PhoneSession phone, long downTime, int action, float x, float y) {
        // Uses the surface's current size: GL (x, y) maps to (width/2 + x, height/2 - y), so (10,
        // 20) on a 1000 by 2000 surface goes to (510, 980).
        sendScreen(phone, downTime, action, phone.surface.getWidth() / 2f + x, phone.surface.getHeight() / 2f - y);
    }
}
