/*
 * An ImageView that draws its drawable itself, rotated about the centre of the content area.
 * setDegree records a start angle, a target angle, a direction and an end time. onDraw derives the
 * current angle from the elapsed animation time and invalidates itself until the end time passes.
 * Subclasses can reuse the protected state when they draw the image themselves.
 */
package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * ImageView whose image turns with the device orientation, animating the shorter way round.
 */
public class RotateImageView extends ImageView {

    /**
     * Animation speed for rotation, in degrees per second
     */
    private static final int ANIMATION_SPEED = 270;

    /**
     * Rotation animation state, shared with subclasses that draw the image themselves
     */
    protected int mCurrentDegree = 0;
    protected int mStartDegree = 0;
    protected int mTargetDegree = 0;
    protected boolean mClockwise = false;
    protected long mAnimationStartTime = 0;
    protected long mAnimationEndTime = 0;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the target degree of the image. This starts the animation to rotate it.
     */
    public void setOrientation(int degree) {
        setDegree(degree);
    }

    /**
     * Sets the intended degree of the image, normalised to [0, 360), and animates towards it.
     */
    public void setDegree(int degree) {
        // Example: -90 becomes -90 % 360 + 360 = 270, and 450 becomes 90.
        degree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
        if (degree == mTargetDegree) return;

        mTargetDegree = degree;
        // The animation starts from the angle currently shown, so a change during a rotation
        // continues smoothly instead of jumping.
        mStartDegree = mCurrentDegree;
        mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

        // Shortest way round, in [-179, 180].
        int diff = mTargetDegree - mCurrentDegree;
        // Example: with current 270 and target 0, the diff of -270 becomes 90, so the image turns
        // 90 degrees clockwise over 90 * 1000 / 270 = 333 ms.
        diff = (diff < 0) ? diff + 360 : diff;
        diff = (diff > 180) ? diff - 360 : diff;

        // mClockwise means the degree value increases; onDraw rotates the canvas by minus that
        // degree.
        mClockwise = (diff >= 0);
        mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;

        invalidate();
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

        if (mCurrentDegree != mTargetDegree) {
            // Uses the same clock as setDegree, so the elapsed time and the end time compare
            // directly.
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // Degrees moved equal elapsed milliseconds times ANIMATION_SPEED / 1000; for
                // example, 200 ms clockwise from 0 gives 54.
                int degree = mStartDegree + (mClockwise ? deltaTime : -deltaTime)
                        * ANIMATION_SPEED / 1000;
                mCurrentDegree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
                // Requests another frame until the end time is reached.
                invalidate();
            } else {
                // Snaps exactly to the target, so rounding in the integer steps cannot leave the
                // image short of it.
                mCurrentDegree = mTargetDegree;
            }
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int vw = getWidth() - paddingLeft - getPaddingRight();
        int vh = getHeight() - paddingTop - getPaddingBottom();

        int saveCount = canvas.save();
        // Draw at less than or equal to the native resolution.
        if (getScaleType() == ImageView.ScaleType.FIT_CENTER && (vw < w || vh < h)) {
            // Example: a 100x100 content area showing a 200x200 drawable scales by 0.5 about the
            // content centre.
            float scale = Math.min((float) vw / w, (float) vh / h);
            canvas.scale(scale, scale, paddingLeft + vw / 2f, paddingTop + vh / 2f);
        }
        // Moves the origin to the content centre and rotates there, then shifts by half the
        // drawable size so the drawable is centred on that point.
        canvas.translate(paddingLeft + vw / 2, paddingTop + vh / 2);
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-w / 2f, -h / 2f);
        d.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
