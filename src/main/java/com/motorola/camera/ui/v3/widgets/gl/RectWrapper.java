/*
 * Wraps an android RectF in a y-up convention, where top is greater than bottom. Containment,
 * intersection, height and inset all follow that convention instead of RectF's y-down one.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.graphics.RectF;

public class RectWrapper {
    public RectF mRectF;

    public RectWrapper(RectF aSrc) {
        mRectF = aSrc;
    }

    public RectWrapper(float left, float top, float right, float bottom) {
        mRectF = new RectF(left, top, right, bottom);
    }

    public boolean contains(PointF point) {
        return contains(point.x, point.y);
    }

    public boolean contains(float aX, float aY) {
        // A rectangle counts only when left < right and top > bottom. Edges are inclusive, so for
        // (-10, 10, 10, -10) both (0, 0) and (10, -10) are inside.
        return mRectF.left < mRectF.right && mRectF.top > mRectF.bottom
                && aX >= mRectF.left && aX <= mRectF.right && aY <= mRectF.top && aY >= mRectF.bottom;
    }

    public void offset(float aX, float aY) {
        mRectF.offset(aX, aY);
    }

    public void offsetTo(float newLeft, float newTop) {
        mRectF.offsetTo(newLeft, newTop);
    }

    public float centerX() {
        return mRectF.centerX();
    }

    public float centerY() {
        return mRectF.centerY();
    }

    public float width() {
        return mRectF.width();
    }

    public float height() {
        // Measured as top minus bottom, so the height is positive in this y-up layout, unlike
        // RectF.height().
        return mRectF.top - mRectF.bottom;
    }

    /**
     * Moves each edge inward: with top above bottom, top falls by aDy and bottom rises by it.
     */
    public void inset(float aDx, float aDy) {
        mRectF.left += aDx;
        mRectF.right -= aDx;
        mRectF.top -= aDy;
        mRectF.bottom += aDy;
    }

    public static boolean intersects(RectWrapper aRect1, RectWrapper rect2) {
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return ((aRect1.mRectF.left < rect2.mRectF.right) && (rect2.mRectF.left < aRect1.mRectF.right) && (aRect1.mRectF.top > rect2.mRectF.bottom) && (rect2.mRectF.top > aRect1.mRectF.bottom));
    }

    public boolean intersect(RectWrapper aRect) {
        boolean intersect = false;
        // On overlap, this rectangle is clipped to the shared area and true is returned; otherwise
        // it is left unchanged and false is returned.
        if ((mRectF.left < aRect.mRectF.right) && (aRect.mRectF.left < mRectF.right) && (mRectF.top > aRect.mRectF.bottom) && (aRect.mRectF.top > mRectF.bottom)) {
            intersect = true;
            if (mRectF.left < aRect.mRectF.left)
                mRectF.left = aRect.mRectF.left;
            if (mRectF.top > aRect.mRectF.top)
                mRectF.top = aRect.mRectF.top;
            if (mRectF.right > aRect.mRectF.right)
                mRectF.right = aRect.mRectF.right;
            if (mRectF.bottom < aRect.mRectF.bottom)
                mRectF.bottom = aRect.mRectF.bottom;
        }
        return intersect;
    }

    @Override
    public String toString() {
        return mRectF.toString();
    }
}
