/*
 * Starts a session, reaches IDLE, then for each angle shows a toast through the Notifier and feeds
 * the angle straight to the controller's orientation listener. After a few frames it compares the
 * frame's size with the child's and maps the child's bounds through its view matrix, so both the
 * layout and the drawn result are checked.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;

import com.motorola.camera.Controller;
import com.motorola.camera.Notifier;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.RotateLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A RotateLayout (here the toast's frame) lays its child out turned with the device, for
 * each orientation the sensor reports, so the turned child fills the layout exactly.
 */
@RunWith(RobolectricTestRunner.class)
public class RotateLayoutTest {

    @Test
    public void toastFrameTurnsItsChildForEachOrientation() {
        PhoneSession phone = PhoneSession.start();
        UserInput.runUntil(phone, States.IDLE);
        Controller controller = ReflectionHelpers.getField(phone.activity, "mController");
        OrientationEvent sensor = ReflectionHelpers.getField(controller, "mOrientationEventListener");
        RotateLayout frame = (RotateLayout) phone.activity.findViewById(R.id.toast_frame);
        View text = frame.getChildAt(0);

        // 0 comes last, so turning back from 270 to upright is covered too.
        for (int degrees : new int[] {90, 180, 270, 0}) {
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, "Picture saved to the gallery");
            sensor.onOrientationChanged(degrees);
            phone.run(5);

            assertEquals(View.VISIBLE, ((View) frame.getParent()).getVisibility());
            assertEquals(degrees, frame.getOrientation());
            boolean sideways = degrees == 90 || degrees == 270;
            // The message is wider than tall, so the width and height swap between upright and
            // sideways can be seen.
            assertTrue(text.getWidth() > text.getHeight());
            // Sideways, the frame takes the child's size turned: a 300×60 child at 90° gives a
            // 60×300 frame.
            assertEquals(sideways ? text.getHeight() : text.getWidth(), frame.getWidth());
            assertEquals(sideways ? text.getWidth() : text.getHeight(), frame.getHeight());
            // The child as drawn: its bounds through its turn, in the frame's coordinates.
            RectF drawn = new RectF(0, 0, text.getWidth(), text.getHeight());
            // getMatrix holds the child's rotation about its pivot but not its position, so the
            // child's left and top are added after mapping.
            text.getMatrix().mapRect(drawn);
            drawn.offset(text.getLeft(), text.getTop());
            String at = degrees + "°: " + drawn;
            // Half a pixel of tolerance allows for float rounding in the turned bounds.
            assertEquals(at, 0f, drawn.left, 0.5f);
            assertEquals(at, 0f, drawn.top, 0.5f);
            assertEquals(at, frame.getWidth(), drawn.right, 0.5f);
            assertEquals(at, frame.getHeight(), drawn.bottom, 0.5f);
            // The child turns opposite to the orientation the sensor reported.
            assertEquals(-degrees, text.getRotation(), 0f);
        }
    }
}
