/*
 * A ViewGroup that rotates its first child as a whole. setOrientation normalises the angle and
 * requests layout. When the layout is sideways, onMeasure swaps the measure specs and reports the
 * child's size swapped back. onLayout lays the child out at its unturned size, rotates it about
 * its top-left corner and translates it so the turned child covers the layout's bounds. Children
 * after the first are ignored.
 */
package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child and shows it turned by the orientation, counter-clockwise. At 90 and 270 the
 * child is measured with width and height swapped, so it fills the layout once turned.
 */
public class RotateLayout extends ViewGroup {

    private int mOrientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the orientation in degrees; any multiple of 90 is accepted and taken modulo 360.
     */
    public void setOrientation(int orientation) {
        // Example: -90 becomes 270 and 450 becomes 90. The value is not rounded to a multiple of
        // 90; any other angle is rotated with no translation in onLayout.
        orientation = (orientation >= 0) ? (orientation % 360) : (orientation % 360 + 360);
        if (mOrientation == orientation) {
            return;
        }
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    private View getChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean isSideways() {
        return mOrientation == 90 || mOrientation == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChild();
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w;
        int h;
        if (isSideways()) {
            // Example: a sideways layout given a 1080x1920 spec measures the child against 1920
            // wide by 1080 tall, and its 1920x1080 result is reported as 1080x1920.
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            w = child.getMeasuredHeight();
            h = child.getMeasuredWidth();
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            w = child.getMeasuredWidth();
            h = child.getMeasuredHeight();
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChild();
        if (child == null) {
            return;
        }
        int width = r - l;
        int height = b - t;
        // The child is laid out unturned at the origin, then turned about its top-left corner and
        // moved back into the layout's bounds.
        int cw = isSideways() ? height : width;
        int ch = isSideways() ? width : height;
        child.layout(0, 0, cw, ch);
        child.setPivotX(0);
        child.setPivotY(0);
        child.setRotation(-mOrientation);
        switch (mOrientation) {
            case 90:
                child.setTranslationX(0);
                // At 90 the child, turned counter-clockwise about (0, 0), lies above the top edge.
                // Moving it down by its width, which equals the layout height, brings it back into
                // the bounds.
                child.setTranslationY(cw);
                break;
            case 180:
                child.setTranslationX(cw);
                child.setTranslationY(ch);
                break;
            case 270:
                child.setTranslationX(ch);
                child.setTranslationY(0);
                break;
            default:
                child.setTranslationX(0);
                child.setTranslationY(0);
                break;
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // The layout does not scroll, so a press on the child is shown at once rather than after a
        // delay.
        return false;
    }
}
