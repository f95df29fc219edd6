/*
 * Drives a small gesture state machine for one texture. onTouch sends each action to onDown,
 * onMove, onUp or cancel, and these read and change the shared flags (mTracking, mTapValid,
 * mDragging, mLongPressed) only while holding this object's lock. The texture's callbacks are
 * always made after the lock is released, using values copied inside it. A down arms a long-press
 * timer on a main-looper Handler. A move can cancel that timer or turn the gesture into a drag,
 * and an up or cancel reports whichever gesture was in progress. The setters choose which gestures
 * a down may start, and the new values take effect on the next event.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;

/**
 * Turns the motion events a {@link Texture} receives into its touch callbacks: a down inside
 * {@link Texture#getRect()} starts a gesture, which ends as a single tap, a long press or a drag.
 */
public class TouchBehavior {
    private static final String TAG = TouchBehavior.class.getSimpleName();

    /** Default touch slop in dp. */
    private static final float DEFAULT_TOUCH_SLOP_DP = 8f;

    /**
     * Receives every callback; setTexture can swap it between gestures.
     */
    private Texture mTexture;

    /**
     * A down is tracked only when at least one of these three is set. mClickable also decides
     * whether an up can be a single tap.
     */
    private boolean mClickable;
    /**
     * When set, each accepted down arms the long-press timer.
     */
    private boolean mLongClickable;
    /**
     * When set, a move past the initial slop starts a drag.
     */
    private boolean mDraggable;

    /** Movement in pixels that still counts as a tap; negative means the default. */
    private float mTouchSlop = -1;

    /** Movement in pixels before a drag starts; negative means the touch slop. */
    private float mInitialTouchSlop = -1;

    /**
     * Read once, at construction, from the system setting. A new value from setLongPressTimeout is
     * used from the next down.
     */
    private int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * True from an accepted down until the up or cancel. While it is clear, move and up return
     * false.
     */
    private boolean mTracking;
    private boolean mPressed;
    /**
     * Whether the gesture can still end as a tap or long press. Passing the slop, starting a drag
     * or the long press firing clears it.
     */
    private boolean mTapValid;
    private boolean mDragging;
    /**
     * Set when the timer fires, so that the end of the gesture reports onLongPress(false).
     */
    private boolean mLongPressed;
    /**
     * The down point is the origin for slop distances. The last point is the origin for each drag
     * delta.
     */
    private final PointF mDownPoint = new PointF();
    private final PointF mLastPoint = new PointF();
    private long mDownTime;

    /** Times the long press; made on first use. */
    private Handler mHandler;

    /**
     * One instance is kept so that removeCallbacks can find and remove the posted timer.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            onLongPressTimeout();
        }
    };

    public TouchBehavior(Texture texture) {
        mTexture = texture;
    }

    public synchronized void setTexture(Texture texture) {
        mTexture = texture;
    }

    public synchronized void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public synchronized void setLongClickable(boolean longClickable) {
        mLongClickable = longClickable;
    }

    public synchronized void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public synchronized void setTouchSlop(float touchSlop) {
        mTouchSlop = touchSlop;
    }

    public synchronized void setInitialTouchSlop(float touchSlop) {
        mInitialTouchSlop = touchSlop;
    }

    public synchronized void setLongPressTimeout(int timeoutMs) {
        mLongPressTimeout = timeoutMs;
    }

    public synchronized boolean isPressed() {
        return mPressed;
    }

    /**
     * @param event in the coordinates of the texture's rect
     * @return true if the event belongs to a gesture of this texture
     */
    public boolean onTouch(MotionEvent event) {
        final PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(point, event.getDownTime());
            case MotionEvent.ACTION_MOVE:
                return onMove(point, event.getEventTime());
            case MotionEvent.ACTION_UP:
                return onUp(point, event.getEventTime());
            case MotionEvent.ACTION_CANCEL:
                // Read before cancel clears it, so the caller learns whether this cancel ended a
                // gesture of ours.
                final boolean tracking = mTracking;
                cancel();
                return tracking;
            default:
                // Other actions, such as extra pointers, are claimed only while a gesture is being
                // tracked.
                return mTracking;
        }
    }

    /**
     * Ends the gesture without a tap.
     */
    public void cancel() {
        final boolean dragging;
        final boolean longPressed;
        // The flags are copied and cleared under the lock, and the callbacks below run after it is
        // released.
        synchronized (this) {
            if (!mTracking) {
                return;
            }
            removeLongPress();
            dragging = mDragging;
            longPressed = mLongPressed;
            mTracking = false;
            mDragging = false;
            mLongPressed = false;
            mTapValid = false;
        }
        if (dragging) {
            // A cancelled drag ends with a zero delta at the last point seen.
            mTexture.onDrag(false, new PointF(mDownPoint.x, mDownPoint.y), new PointF(),
                    new Vector3F(mLastPoint.x, mLastPoint.y, 0), mDownTime,
                    SystemClock.uptimeMillis());
        }
        // The order is drag end, then unpress, then long-press end; onUp keeps the same order.
        setPressed(false);
        if (longPressed) {
            mTexture.onLongPress(false, new PointF(mLastPoint.x, mLastPoint.y), mDownTime,
                    SystemClock.uptimeMillis());
        }
    }

    /**
     * Moves the texture's touch position without a gesture, as a tap would.
     */
    public void tapFocusInPreviewArea(PointF position) {
        mTexture.onChangePosition(position);
    }

    private boolean onDown(PointF point, long downTime) {
        // A new down always ends what was left of an earlier gesture.
        cancel();
        synchronized (this) {
            // No gesture is enabled, so the texture does not claim the touch.
            if (!(mClickable || mLongClickable || mDraggable)) {
                return false;
            }
        }
        // The texture is asked outside this lock: it may hold its own lock when it calls in here.
        final RectWrapper rect = mTexture.getRect();
        // A texture without a rect never claims a down.
        if (rect == null || !rect.contains(point)) {
            return false;
        }
        synchronized (this) {
            mTracking = true;
            mTapValid = true;
            mDragging = false;
            mLongPressed = false;
            mDownPoint.set(point);
            mLastPoint.set(point);
            mDownTime = downTime;
            if (mLongClickable) {
                // Created on the main looper, so the long press always runs on the main thread,
                // whatever thread delivers the events.
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
                mHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
            }
        }
        if (Util.VERBOSE) Log.v(TAG, "down " + point + " on " + mTexture);
        setPressed(true);
        mTexture.onTouchDown(new PointF(point.x, point.y), downTime);
        return true;
    }

    private boolean onMove(PointF point, long eventTime) {
        final PointF delta;
        final boolean startDrag;
        synchronized (this) {
            if (!mTracking) {
                return false;
            }
            // Measured from the down point, not the last point, so slow drift adds up. With a 24
            // px slop, a move from (0,0) to (20,10) is about 22.4 px and still a tap; a move to
            // (20,15) is 25 px and ends it.
            final float distance = PointF.length(point.x - mDownPoint.x, point.y - mDownPoint.y);
            if (mTapValid && distance > getTouchSlop()) {
                // Too far for a tap: the press and a pending long press end.
                mTapValid = false;
                removeLongPress();
            }
            // Starts only once per gesture. With the initial slop unset it equals the tap slop, so
            // leaving the tap and starting a drag happen on the same move.
            startDrag = !mDragging && mDraggable && distance > getInitialTouchSlop();
            if (startDrag) {
                mDragging = true;
                mTapValid = false;
                removeLongPress();
            }
            // The drag's delta has +y down, as on the screen; the points have +y up.
            delta = new PointF(point.x - mLastPoint.x, mLastPoint.y - point.y);
            mLastPoint.set(point);
        }
        // A fired long press keeps the texture pressed until the up or cancel.
        if (!mTapValid && !mLongPressed) {
            setPressed(false);
        }
        // The move that starts a drag also sends its first onDrag(true).
        if (mDragging) {
            mTexture.onDrag(true, new PointF(mDownPoint.x, mDownPoint.y), delta,
                    new Vector3F(point.x, point.y, 0), mDownTime, eventTime);
        }
        return true;
    }

    private boolean onUp(PointF point, long eventTime) {
        final boolean dragging;
        final boolean longPressed;
        final boolean tap;
        synchronized (this) {
            if (!mTracking) {
                return false;
            }
            removeLongPress();
            mTracking = false;
            dragging = mDragging;
            longPressed = mLongPressed;
            // A tap needs the down to stay within the slop, no long press or drag, and clicks
            // enabled.
            tap = mTapValid && !longPressed && !dragging && mClickable;
            mDragging = false;
            mLongPressed = false;
            mTapValid = false;
        }
        if (dragging) {
            mTexture.onDrag(false, new PointF(mDownPoint.x, mDownPoint.y),
                    new PointF(point.x - mLastPoint.x, mLastPoint.y - point.y),
                    new Vector3F(point.x, point.y, 0), mDownTime, eventTime);
        }
        setPressed(false);
        // Sent for every tracked up, before the long-press end and the tap.
        mTexture.onTouchUp(new PointF(point.x, point.y), mDownTime, eventTime);
        if (longPressed) {
            mTexture.onLongPress(false, new PointF(point.x, point.y), mDownTime, eventTime);
        }
        if (tap) {
            if (Util.VERBOSE) Log.v(TAG, "tap " + point + " on " + mTexture);
            mTexture.onSingleTap(new PointF(point.x, point.y), mDownTime, eventTime);
        }
        return true;
    }

    /**
     * Nothing is pending if no long-clickable down ever created the handler.
     */
    private void removeLongPress() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mLongPressRunnable);
        }
    }

    private void onLongPressTimeout() {
        synchronized (this) {
            // The timer may fire after a move has passed the slop or a drag has begun; in those
            // cases it does nothing.
            if (!mTracking || !mTapValid || mDragging) {
                return;
            }
            mLongPressed = true;
            mTapValid = false;
        }
        // Reported at the down point, not the current finger position.
        mTexture.onLongPress(true, new PointF(mDownPoint.x, mDownPoint.y), mDownTime,
                SystemClock.uptimeMillis());
    }

    private void setPressed(boolean pressed) {
        synchronized (this) {
            // Only real changes reach updateDrawableState.
            if (mPressed == pressed) {
                return;
            }
            mPressed = pressed;
        }
        mTexture.updateDrawableState();
    }

    private float getTouchSlop() {
        if (mTouchSlop >= 0) {
            return mTouchSlop;
        }
        // The slop in dp scales with the surface density, or with 1 when there is no renderer. At
        // density 3, 8 dp gives 24 px.
        final float density = mTexture.mRenderer != null
                ? mTexture.mRenderer.getSurfaceDensity() : 1f;
        return DEFAULT_TOUCH_SLOP_DP * density;
    }

    private float getInitialTouchSlop() {
        return mInitialTouchSlop >= 0 ? mInitialTouchSlop : getTouchSlop();
    }
}
