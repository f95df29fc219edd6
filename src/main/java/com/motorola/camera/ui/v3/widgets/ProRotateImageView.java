/*
 * Draws the view's drawable rotated about the centre of its padded area, stepping a rotation
 * animation kept in fields inherited from RotateImageView on each draw. When the target angle is
 * not a multiple of 180, the area shrinks by a density-scaled inset. FIT_CENTER and CENTER_INSIDE
 * scaling is applied before the rotation.
 */
package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * ProRotateImageView clamps rotated images exceeding the View's bounds on
 * landscape orientations.
 */
public class ProRotateImageView extends RotateImageView {

    /** Image inset in landscape orientations in dps **/
    private static final float LANDSCAPE_PADDING = 2.5f;

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public ProRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context
     */
    public ProRotateImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        Rect bounds = d.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        if (w == 0 || h == 0) {
            return; // nothing to draw
        }

        // If the indicator is rotating, update the current degree.
        // Rotation speed is 270 degrees per second.
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // The signed elapsed time is multiplied before dividing, so 500 ms clockwise from
                // 90 gives 90 + 500 * 270 / 1000 = 225.
                int degree = mStartDegree + (mClockwise ? deltaTime : -deltaTime)
                        * 270 / 1000;
                // Java's % keeps the sign, so -45 becomes -45 + 360 = 315, keeping the angle in
                // [0, 360).
                mCurrentDegree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
                // Requests another frame so the animation keeps advancing until its end time.
                invalidate();
            } else {
                // Past the end time, snaps to the target so later draws skip the animation step.
                mCurrentDegree = mTargetDegree;
            }
        }

        Resources r = getContext().getResources();
        float density = r.getDisplayMetrics().density;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingR = getPaddingRight();
        int paddingB = getPaddingBottom();

        Rect available = new Rect(paddingLeft, paddingTop, getWidth() - paddingR, getHeight()
                - paddingB);

        // Clamp bounds in landscape orientations
        if (mTargetDegree % 180 != 0) {
            // At density 2 this is round(5.0) = 5 px on every side.
            int inset = Math.round(LANDSCAPE_PADDING * density);
            available.inset(inset, inset);
        }

        int vw = available.width();
        int vh = available.height();

        // Draw at less than or equal to our "native" resolution.
        int saveCount = canvas.getSaveCount();
        // Only shrinks the image, e.g. vw 40, vh 60 with an 80x60 drawable gives min(0.5, 1.0) =
        // 0.5.
        if (getScaleType() == ImageView.ScaleType.FIT_CENTER && (vw < w || vh < h)) {
            float scale = Math.min((float) vw / w, (float) vh / h);
            canvas.scale(scale, scale, vw / 2f, vh / 2f);
        } else if (getScaleType() == ImageView.ScaleType.CENTER_INSIDE) {
            float scale = Math.min((float) vw / w, (float) vh / h);
            canvas.scale(scale, scale, paddingLeft + vw / 2f, paddingTop + vh / 2f);
        }
        // Moves the origin to the area's centre, turns against mCurrentDegree, then shifts back by
        // half the drawable size.
        canvas.translate(paddingLeft + vw / 2, paddingTop + vh / 2);
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-w / 2f, -h / 2f);

        d.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
