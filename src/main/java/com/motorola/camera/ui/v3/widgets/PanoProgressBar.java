/*
 * A custom ImageView that paints its own bar in onDraw, using three paints together with the
 * current progress, direction and maximum. Callers set the colours, indicator width and maximum,
 * then feed signed progress through setProgress. The first value past the threshold fixes the
 * direction, and reset clears it for the next sweep. Every setter invalidates, so each change is
 * redrawn.
 */
package com.motorola.camera.ui.v3.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Horizontal panorama progress bar. The first progress beyond DIRECTION_THRESHOLD fixes the
 * sweep direction by its sign; the bar then fills from that end, with an indicator at the front
 * of the filled part. Progress of the opposite sign is refused until reset().
 */
public class PanoProgressBar extends ImageView {

    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_RIGHT = 1;
    private static final int DIRECTION_LEFT = -1;

    /**
     * Progress, in the caller's units, needed before the direction is fixed.
     */
    private static final int DIRECTION_THRESHOLD = 10;

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mDonePaint = new Paint();
    private final Paint mIndicatorPaint = new Paint();
    private final RectF mRect = new RectF();

    private float mIndicatorWidth = 0;
    private int mMaxProgress = 100;
    /**
     * Absolute progress, capped at mMaxProgress; the sign is held in mDirection.
     */
    private int mProgress = 0;
    private int mDirection = DIRECTION_NONE;

    public PanoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mDonePaint.setStyle(Paint.Style.FILL);
        mIndicatorPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Colour of the part not yet covered. The view background itself is left alone.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setDoneColor(int color) {
        mDonePaint.setColor(color);
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorWidth(float width) {
        mIndicatorWidth = width;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void reset() {
        mProgress = 0;
        mDirection = DIRECTION_NONE;
        invalidate();
    }

    /**
     * @return false when the progress goes against the direction already fixed; the bar then
     *         keeps its previous progress.
     */
    public boolean setProgress(int progress) {
        if (mDirection == DIRECTION_NONE) {
            if (Math.abs(progress) > DIRECTION_THRESHOLD) {
                // Example: -15 fixes LEFT. A value of 8 leaves the direction unset but still
                // stores progress 8, which onDraw does not show until a direction is fixed.
                mDirection = (progress > 0) ? DIRECTION_RIGHT : DIRECTION_LEFT;
            }
        } else if (progress * mDirection < 0) {
            return false;
        }
        // Example: with a maximum of 100, progress -130 under LEFT stores 100.
        mProgress = Math.min(Math.abs(progress), mMaxProgress);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, height, mBackgroundPaint);
        // Before a direction is fixed only the background is drawn. A maximum of zero or less also
        // skips the fill, which avoids dividing by zero below.
        if (mDirection == DIRECTION_NONE || mMaxProgress <= 0) {
            return;
        }

        // Example: width 400 and progress 25 of 100 give 100 px filled; under LEFT the fill spans
        // 300 to 400.
        float done = width * mProgress / mMaxProgress;
        if (mDirection == DIRECTION_RIGHT) {
            mRect.set(0, 0, done, height);
        } else {
            mRect.set(width - done, 0, width, height);
        }
        canvas.drawRect(mRect, mDonePaint);

        // The indicator sits on the front edge of the filled part, inside the bar.
        float front = (mDirection == DIRECTION_RIGHT) ? mRect.right : mRect.left;
        // Example: width 400, indicator width 20 and front edge 400 give left = min(380, 390) =
        // 380, so the indicator stays inside the bar.
        float left = Math.max(0, Math.min(width - mIndicatorWidth,
                front - mIndicatorWidth / 2f));
        mRect.set(left, 0, left + mIndicatorWidth, height);
        canvas.drawRect(mRect, mIndicatorPaint);
    }
}
