/*
 * Turns the raw touch stream into one onDown and one onUp callback per gesture. onTouchEvent looks
 * only at the masked action: a down reports onDown, an up or cancel reports onUp, and pointer and
 * move events in between are ignored. setState drops repeated states, so each callback comes once
 * per gesture.
 */
package com.motorola.camera.ui.v3;

import android.view.MotionEvent;

/**
 * Reports when a touch goes down and when it ends: the up comes once every finger is lifted, so a
 * pinch is one touch.
 */
public class DownUpDetector {

    public interface DownUpListener {
        void onDown(MotionEvent ev);

        void onUp(MotionEvent ev);
    }

    private final DownUpListener mListener;
    /**
     * True between a reported down and the matching up; isDown returns it.
     */
    private boolean mStillDown;

    public DownUpDetector(DownUpListener listener) {
        mListener = listener;
    }

    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setState(true, ev);
                break;

            case MotionEvent.ACTION_UP:
            // A cancel is treated as an up, so the listener still gets onUp when the system aborts
            // the gesture.
            case MotionEvent.ACTION_CANCEL:
                setState(false, ev);
                break;

            default:
                break;
        }
    }

    public boolean isDown() {
        return mStillDown;
    }

    private void setState(boolean down, MotionEvent ev) {
        // Only changes are reported.
        if (down == mStillDown) {
            return;
        }
        mStillDown = down;
        if (down) {
            mListener.onDown(ev);
        } else {
            mListener.onUp(ev);
        }
    }
}
