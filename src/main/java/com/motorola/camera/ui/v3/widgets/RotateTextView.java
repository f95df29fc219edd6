package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Class that represents rotatable text on a canvas.
 */
public class RotateTextView extends TextView {

    private static final String TAG = "RotateTextView";

    /**
     * Animation speed for rotation, in degrees per second
     */
    private static final int ANIMATION_SPEED = 270;

    /**
     * Text sizes in dps, upright and rotated
     */
    private static final float TEXT_SIZE = 15;
    private static final float TEXT_SIZE_ROTATED = 12;

    /**
     * Rotation animation state
     */
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private int mCurrentDegree = 0;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    /**
     * Boundaries of the text
     */
    private Rect mBounds = new Rect();

    /**
     * Constructor
     * @param context
     */
    public RotateTextView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Retrieves the intended degree of indicator display
     * @return
     */
    protected int getDegree() {
        // Returns the target, so during an animation this is the final angle, not the one on
        // screen.
        return mTargetDegree;
    }

    /**
     * Sets the target degree of indicator display. This will start the animation to rotate the
     * indicator.
     */
    public void setOrientation(int degree) {
        setDegree(degree);
    }

    /**
     * Sets the intended degree of indicator display. This also incorporates animation into
     * the drawing routine to show the rotation
     * @param degree
     */
    public void setDegree(int degree) {
        // Normalizes to [0, 360), e.g. -90 becomes 270 and 450 becomes 90. An unchanged target
        // returns early so a running animation is not restarted.
        degree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
        if (degree == mTargetDegree) return;

        mTargetDegree = degree;
        // Starts from the angle currently shown, which may be partway through an earlier
        // animation.
        mStartDegree = mCurrentDegree;
        mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

        // Takes the shorter way round. Current 270 to target 0 gives -270, then 90, so the degree
        // increases by 90 over 90 * 1000 / 270 = 333 ms. A difference of exactly 180 counts as
        // increasing.
        int diff = mTargetDegree - mCurrentDegree;
        diff = (diff < 0) ? diff + 360 : diff; // make it in range [0, 360).

        // Make it in range [-179, 180]. That's the shortest distance between the
        // two angles
        diff = (diff > 180) ? diff - 360 : diff;

        mClockwise = (diff >= 0);
        mAnimationEndTime = mAnimationStartTime +
                Math.abs(diff) * 1000 / ANIMATION_SPEED;

        invalidate();
    }

    /**
     * Draw override to apply the rotation to the text
     */
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();

        // Get display density
        Resources r = getContext().getResources();
        float density = r.getDisplayMetrics().density;

        // Determine text boundaries
        String inputText = getText().toString();
        getPaint().getTextBounds(inputText, 0, getText().length(), mBounds);
        int w = mBounds.right - mBounds.left;
        int h = mBounds.bottom - mBounds.top;

        // Input errors, return without drawing
        if (w == 0 || h == 0) {
            return;
        }

        // If the indicator is rotating, update the current degree.
        if (mCurrentDegree != mTargetDegree) {
            // Same stepping as the image view: elapsed ms * ANIMATION_SPEED / 1000 degrees,
            // wrapped into [0, 360), redrawing until the end time.
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                int degree = mStartDegree + (mClockwise ? deltaTime : -deltaTime)
                        * ANIMATION_SPEED / 1000;
                mCurrentDegree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
                invalidate();
            } else {
                mCurrentDegree = mTargetDegree;
            }
        }

        // Get padding
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingR = getPaddingRight();
        int paddingB = getPaddingBottom();

        // Adjusted height and width of canvas
        int vw = getWidth() - paddingLeft - paddingR;
        int vh = getHeight() - paddingTop - paddingB;

        int saveCount = canvas.getSaveCount();
        paint.drawableState = getDrawableState();
        // Chosen by the target angle, not the current one, so the smaller size at 90 or 270
        // applies from the start of the rotation.
        float textSize = (mTargetDegree % 180 == 0) ? TEXT_SIZE : TEXT_SIZE_ROTATED;
        paint.setTextSize(textSize * density);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(0xffffffff);
        // Move the origin to the centre of the padded area, rotate there, then shift back by half
        // the text box so the text stays centred.
        canvas.translate(paddingLeft + vw / 2, paddingTop + vh / 2);
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-w / 2f, -h / 2f);
        // The y argument is the baseline, so passing h lowers the glyphs into the w by h box
        // centred above.
        canvas.drawText(getText().toString(), 0, h, paint);
        canvas.restoreToCount(saveCount);
    }
}
