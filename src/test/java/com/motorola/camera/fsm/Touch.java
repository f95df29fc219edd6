/*
 * Builds MotionEvents for one- and two-finger gestures and delivers them to the activity's main
 * view. It calls phone.run between events so the app's frame loop sees each stage. Every event of
 * a gesture shares the down time taken at its first event. hold finds its target by scanning the
 * surface's loaded GL components and converting the first match's position to touch coordinates.
 */
package com.motorola.camera.fsm;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.PhoneSession;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;

import org.robolectric.util.ReflectionHelpers;

/** The user's fingers on the screen, as the app's main view receives them (beside PhoneSession.tap). */
final class Touch {
    private Touch() {
    }

    /** A finger holds the GL component of the given class for the given number of frames, then lifts. */
    static void hold(PhoneSession phone, Class<? extends iGlComponent> componentClass, int frames) {
        hold(phone, componentClass, frames, MotionEvent.ACTION_UP);
    }

    /** As hold, the gesture ending with the given action (ACTION_CANCEL: the system takes the finger). */
    static void hold(PhoneSession phone, Class<? extends iGlComponent> componentClass, int frames, int endAction) {
        PointF p = centreOf(phone, componentClass);
        long down = SystemClock.uptimeMillis();
        send(phone, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        phone.run(frames);
        // Down and end share one down time and one point; the end event's time is read after run,
        // so it falls after the held frames.
        send(phone, MotionEvent.obtain(down, SystemClock.uptimeMillis(), endAction, p.x, p.y, 0));
    }

    /** Two fingers at (x, y +- span / 2) spread from span 'from' to span 'to' in the given steps. */
    static void pinch(PhoneSession phone, float x, float y, float from, float to, int steps) {
        long down = SystemClock.uptimeMillis();
        send(phone, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y - from / 2, 0));
        // The second finger goes down as pointer index 1, encoded in the action's pointer index
        // bits. Finger 0 in the two-finger event sits where the first down was sent, y - from / 2.
        send(phone, twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x, y, from));
        // Span grows linearly and reaches 'to' at the last step: for from 200, to 800 and 10
        // steps, step 1 has span 260 and step 10 has 800. One frame runs before each move.
        for (int i = 1; i <= steps; i++) {
            phone.run(1);
            send(phone, twoFingers(down, MotionEvent.ACTION_MOVE, x, y, from + (to - from) * i / steps));
        }
        phone.run(1);
        // The gesture unwinds in reverse: pointer 1 lifts first, then the last finger lifts at
        // finger 0's final place, y - to / 2.
        send(phone, twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x, y, to));
        send(phone, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - to / 2, 0));
    }

    private static PointF centreOf(PhoneSession phone, Class<? extends iGlComponent> componentClass) {
        // mComponents is read by reflection from the texture manager; the first component that is
        // an instance of the class wins, subclasses included.
        iGlComponent[] components = ReflectionHelpers.getField(phone.surface.getTextureManager(), "mComponents");
        for (iGlComponent component : components) {
            if (componentClass.isInstance(component)) {
                // The component's GL position is turned into touch pixels for the session's fixed
                // surface size.
                return GlToolBox.convertToTouchCoords(component.getPosition(),
                        new PreviewSize(PhoneSession.SURFACE_WIDTH, PhoneSession.SURFACE_HEIGHT));
            }
        }
        throw new AssertionError(componentClass.getSimpleName() + " is not loaded");
    }

    private static MotionEvent twoFingers(long down, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            // Finger 0 sits span / 2 above the centre and finger 1 span / 2 below, so the distance
            // between them is exactly span.
            coords[i].y = y + (i == 0 ? -span / 2 : span / 2);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0,
                0, 0);
    }

    private static void send(PhoneSession phone, MotionEvent event) {
        View main = phone.activity.findViewById(R.id.main);
        main.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so nothing may keep a reference to it once
        // dispatchTouchEvent returns.
        event.recycle();
    }
}
