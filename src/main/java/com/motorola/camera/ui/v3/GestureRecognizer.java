package com.motorola.camera.ui.v3;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.motorola.camera.Event;
import com.motorola.camera.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Recognizes {@link MotionEvent}s and converts them into scroll, zoom and fling gestures.
 */
public class GestureRecognizer {
    private static final String TAG = "GestureRecognizer";

    /**
     * Every callback runs synchronously inside onTouchEvent except onLongPress. GestureDetector
     * posts onLongPress later through its handler.
     */
    public interface Listener {

        /**
         * Called when move action is detected. It gives listener a chance to do some work.
         * If the method returns true, event dispatching stops.
         * The listener should not recycle the object.
         *
         * @param ev see {@link android.view.View#onTouchEvent}
         */
        boolean onMove(MotionEvent ev);

        /**
         * Called when a finger really comes into touch screen to indicate a down action.
         *
         * <p>Note: this is called in any event before {@link #onSingleTapUp} or
         * {@link #onScroll} or {@link #onScaleBegin}
         *
         * <p> Only called when a finger comes into touch screen - while another finger is
         * down, the recognizer ignores it and won't call this.
         *
         * @param ev the down motion event that initiated the gesture
         * @param x the x coordinate of the input event
         * @param y the y coordinate of the input event
         * @param downTime the eventTime of the event returned by
         *            {@link MotionEvent#getDownTime()} to identify the event
         */
        void onDown(MotionEvent ev, float x, float y, long downTime);

        /**
         * Called when a fling gesture could begin. The invoker must validate that velocityX and
         * velocityY parameters are non-zero.
         * Calls to this method are not paired with {@link #onDown} or {@link #onSingleTapUp}.
         *
         * @param velocityX the velocity in pixels per second along the X direction
         * @param velocityY the velocity in pixels per second along the Y direction
         * @return true if the gesture is handled
         */
        boolean onFling(float velocityX, float velocityY);

        /**
         * Invoked when a long press occurs. This is only called on the down motion event.
         *
         * <p> Only called when a finger comes into touch screen - while another finger is
         * down, the recognizer ignores it and won't call this.
         *
         * @param x the x coordinate of the input event
         * @param y the y coordinate of the input event
         * @param downTime the eventTime of the event returned by
         *            {@link MotionEvent#getDownTime()} to identify the event
         * @param eventTime the eventTime returned by {@link MotionEvent#getEventTime()}
         *            of the long press event
         */
        void onLongPress(float x, float y, long downTime, long eventTime);

        /**
         * Called when a scale gesture may be initiated. The time after this call some events may
         * be missed, e.g. after this call returns, a move event processed and found enough span to
         * trigger a scale; or all finger(s) are released soon - some move events could be skipped.
         * Calls to this method are not paired with {@link #onScaleEnd}.
         *
         * <p> Only called when the gesture already initiated - another finger already comes into
         * touch screen.
         *
         * @return true if the gesture is handled and subsequent calls to this method will be made,
         *         such as {@link #onScale}, {@link #onScroll}
         */
        boolean onScaleBegin(float focusX, float focusY);

        /**
         * Called when a scale event is received.
         *
         * <p> Will be called only if {@link #onScaleBegin} returned true. If the scale action ended
         * during processing a MOVE event, {@link #onScaleEnd} will be called. The event processing
         * still continues until all fingers are released. This can be observed via
         * {@link #isDown}.
         */
        boolean onScale(float span, float focusX, float focusY, float scaleFactor);

        /**
         * Called after a recent {@link #onScale} call if the subsequent move events do not ever
         * produce another scale action.
         *
         * <p> Will be called only if {@link #onScaleBegin} returned true.
         */
        void onScaleEnd();

        /**
         * Called when a finger is scrolling on the screen.
         *
         * @param distanceX delta movements along the X axis. The value is positive if it
         *        is to the left comparing with previous event; otherwise it is negative.
         * @param distanceY delta movements along the Y axis. The value is positive if it
         *        is to the upper comparing with previous event; otherwise it is negative.
         * @param deltaX delta movements along the X axis comparing with down event.
         *        The value is positive if it is to the right; otherwise it is negative.
         * @param deltaY delta movements along the Y axis comparing with down event.
         *        The value is positive if it is to the lower; otherwise it is negative.
         * @param downPoint the down point that initiated the gesture. Not valid when
         *        the down event comes from mouse button or stylus.
         * @param downTime the eventTime of the event returned by
         *            {@link MotionEvent#getDownTime()} to identify the event
         * @param eventTime the eventTime returned by {@link MotionEvent#getEventTime()}
         *            of the move event
         * @return true if the gesture is handled
         */
        boolean onScroll(float distanceX, float distanceY, float deltaX, float deltaY,
                PointF downPoint, long downTime, long eventTime);

        /**
         * Called when an up event could be generated from a touch screen.
         *
         * @param ev the MotionEvent that causes the action. It may be null if
         *        there is no associated MotionEvent.
         * @param downTime the eventTime of the event returned by
         *            {@link MotionEvent#getDownTime()} to identify the event
         * @param upTime the eventTime returned by {@link MotionEvent#getEventTime()}
         *            of the up event
         * @param triggerType The source of up is a touch screen always.
         * @param downPoint The location of the corresponding down event
         * @param keyEvent the KeyEvent that causes the action. null for touch screen.
         *
         * @see #onSingleTapUp
         */
        void onUp(MotionEvent ev, long downTime, long upTime, Event.TriggerType triggerType,
                PointF downPoint, KeyEvent keyEvent);

        /**
         * Invoked when a mouse/stylus/finger is released, and it is not part of a scroll gesture.
         * Calls to this method are not paired with {@link #onDown} or {@link #onFling}.
         *
         * @param x the x coordinate of the input event
         * @param y the y coordinate of the input event
         * @param downTime the eventTime of the event returned by
         *            {@link MotionEvent#getDownTime()} to identify the event
         * @param upTime the eventTime returned by {@link MotionEvent#getEventTime()}
         *            of the up event
         */
        boolean onSingleTapUp(float x, float y, long downTime, long upTime);
    }

    /**
     * Adapts GestureDetector callbacks to Listener. A null event is logged and reported as handled
     * without reaching mListener.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Util.VERBOSE) Log.v(TAG, "onScroll");

            // Multi-pointer scrolls are dropped, so two-finger movement reaches the listener only
            // through the scale callbacks. deltaX and deltaY are measured from e1, the down event,
            // not from the previous move.
            if (null == e1 || null == e2 || e2.getPointerCount() > 1) {
                Log.w(TAG, "Rx invalid scroll event. Throwing it away!");
                return true;
            }

            return mListener.onScroll(distanceX, distanceY,
                    e2.getX() - e1.getX(), e2.getY() - e1.getY(),
                    new PointF(e1.getX(), e1.getY()), e1.getDownTime(), e2.getEventTime());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Util.VERBOSE) Log.v(TAG, "onFling");

            if (null == e1 || null == e2) {
                Log.w(TAG, "Rx invalid fling event. Throwing it away!");
                return true;
            }

            return mListener.onFling(velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (Util.VERBOSE) Log.v(TAG, "onLongPress");

            if (null == e) {
                Log.w(TAG, "Rx invalid long press event. Throwing it away!");
                return;
            }

            mListener.onLongPress(e.getX(), e.getY(), e.getDownTime(), e.getEventTime());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (Util.VERBOSE) Log.v(TAG, "onSingleTapUp: " + e);

            if (null == e) {
                Log.w(TAG, "Rx invalid single tap  event. Throwing it away!");
                return true;
            }

            return mListener.onSingleTapUp(e.getX(), e.getY(), e.getDownTime(), e.getEventTime());
        }
    }

    /**
     * Forwards ScaleGestureDetector values unchanged. Its return values steer the detector: if
     * onScaleBegin returns false, the rest of that gesture is ignored.
     */
    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (Util.VERBOSE) Log.v(TAG, "onScale");

            return mListener.onScale(detector.getCurrentSpan(), detector.getFocusX(),
                    detector.getFocusY(), detector.getScaleFactor());
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (Util.VERBOSE) Log.v(TAG, "onScaleBegin");

            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (Util.VERBOSE) Log.v(TAG, "onScaleEnd");

            mListener.onScaleEnd();
        }
    }

    /**
     * Forwards DownUpDetector callbacks. An up is always reported as a touch, with no KeyEvent.
     */
    private class MyDownUpListener implements DownUpDetector.DownUpListener {
        private final PointF mDownPoint = new PointF();

        @Override
        public void onDown(MotionEvent ev) {
            if (Util.VERBOSE) Log.v(TAG, "onDown:" + ev);

            mDownPoint.set(ev.getX(), ev.getY());
            mListener.onDown(ev, ev.getX(), ev.getY(), ev.getDownTime());
        }

        @Override
        public void onUp(MotionEvent ev) {
            if (Util.VERBOSE) Log.v(TAG, "onUp:" + ev);

            PointF downPoint = new PointF(mDownPoint.x, mDownPoint.y);
            mListener.onUp(ev, ev.getDownTime(), ev.getEventTime(), Event.TriggerType.TOUCH,
                    downPoint, null);
        }
    }

    private final Listener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final DownUpDetector mDownUpDetector;
    /**
     * 1 means no scaling, and onTouchEvent then skips the reflective call.
     */
    private float mScaleFactor = 1f;

    public GestureRecognizer(Context context, Listener listener) {
        mListener = listener;
        // A null handler makes the detector use the current thread's Looper for long-press timing,
        // so construct this on the thread that delivers touch events.
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
        mDownUpDetector = new DownUpDetector(new MyDownUpListener());
    }

    /**
     * Sets the scale factor of the MotionEvent before dispatching the MotionEvent to listeners.
     */
    public void setScaleFactor(float factor) {
        // Takes effect from the next onTouchEvent.
        mScaleFactor = factor;
    }

    /**
     * Should be immediately invoked on the target view's
     * {@link android.view.View#onTouchEvent} is called.
     * The results of touch event are delivered to the listener given in the constructor.
     */
    public void onTouchEvent(MotionEvent ev) {
        // MotionEvent.scale is not exposed to app so only calls if not 1.0
        if (Math.abs(mScaleFactor - 1.0f) > Math.ulp(1.0f)) {
            // The one-ulp tolerance skips the reflective call for factors equal to 1 up to
            // rounding. scale mutates ev in place, so the caller and all three detectors see the
            // scaled coordinates. On failure the error is logged and the event continues unscaled.
            try {
                Method m = MotionEvent.class.getMethod("scale", float.class);
                m.invoke(ev, mScaleFactor);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                Log.e(TAG, "MotionEvent.scale failed", e);
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // The listener gets a copy that is recycled right after onMove returns, so it must not
            // keep a reference to it.
            MotionEvent clone = MotionEvent.obtain(ev);
            boolean consumed = mListener.onMove(clone);
            clone.recycle();
            // A consumed move bypasses all three detectors, so none of them sees that move.
            if (consumed) return;
        }

        // Every event that is not consumed goes to all three detectors in this order. For a single
        // event, gesture callbacks therefore run before scale callbacks, and scale callbacks
        // before down/up callbacks.
        mGestureDetector.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        mDownUpDetector.onTouchEvent(ev);
    }

    /**
     * Exposes the down/up detector's state; the Listener contract relies on this to tell whether
     * fingers are still down after a scale ends.
     */
    public boolean isDown() {
        return mDownUpDetector.isDown();
    }
}
