/*
 * Draws a vertical zoom-level bar by painting it with a Canvas into a bitmap held by an inner
 * texture. That bitmap is rebuilt whenever the zoom level, the split between optical and digital
 * zoom, or the display orientation changes. The outer texture owns the shared Paint, colours,
 * shadow settings and density-scaled sizes, and forwards layout size, alpha and drawing to the
 * inner bar texture. setRatio turns a zoom ratio into a fill fraction and chooses whether the bar
 * shows digital, optical or both ranges. loadTexture resets the bar to an empty digital-only
 * state, and unloadTexture sets the type to UNDEFINDED.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class ZoomSlideTexture extends Texture
{
    private static final String TAG = "ZoomSlideTexture";

    /**
     * Corner radius in pixels, used without density scaling, unlike the dp sizes below.
     */
    private static final float BAR_RECT_RADIUS = 5f;

    private static final int SLIDER_POS_RADIUS = 7;

    /**
     * These lengths are in dp and are multiplied by the surface density in the constructor. At
     * density 2 the bar is 510 px tall at display orientation 0 or 180, 420 px at 90 or 270, and
     * the line is 6 px wide.
     */
    private static final int SLIDE_LINE_HEIGHT_VERTICAL = 255;

    private static final int SLIDE_LINE_HEIGHT_HORIZONTAL = 210;

    private static final int SLIDE_LINE_WIDTH = 3;

    private static final int BAR_RECT_PADDING = 2;

    /**
     * Share of the bar height given to the optical range when both ranges are shown: the bottom
     * 75%.
     */
    private static final float OPTICAL_BAR_PER = .75f;

    private float mSlideLineWidth;

    private float mSlideLineHeight_vertical;

    private float mSlideLineHeight_horizontal;

    private float mSliderPosRadius;

    private float mBarPadding;

    private Paint mPaint;

    private ZoomBarTexture mZoomBarTex;

    /**
     * Current zoom as a fraction from 0 to 1 of the range between the minimum and maximum ratio.
     */
    private float mPercent;

    /**
     * Fraction of that range covered by optical zoom; 1 when there is no separate digital range.
     */
    private float mOpticalPercent;

    private ShadowHolder mShadowHolder;

    private ColorsHolder mColors;

    public enum ZoomType
    {
        DIGITAL_ONLY, OPTICAL_DIGITAL, OPTICAL_ONLY, UNDEFINDED
    }

    private ZoomType mZoomType;

    public ZoomSlideTexture(iRenderer renderer)
    {
        super(renderer);
        mPaint = new Paint();
        mPercent = 0f;
        mOpticalPercent = 1f;

        // Black shadow with a 0.5 blur radius, offset 1 px right and 1 px down, applied while
        // drawing the bar outlines and fills.
        mShadowHolder = new ShadowHolder(true,
                .5f, /*radius*/
                1f, /*x*/
                1f, /*y*/
                0xFF000000 /*color*/);
        // ARGB colours: default and optical are white, and digital has its own colour.
        mColors = new ColorsHolder(
                0xFFffffff, /*default*/
                0xFFffffff, /*optical*/
                0xFFCBDB2D, /*digital*/
                0xFFffffff, /*slideBall fill*/
                0xFF000000 /*slideBall border*/);

        mZoomType = ZoomType.UNDEFINDED;

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Sizes are fixed here from the surface density at construction time.
        mSlideLineWidth = SLIDE_LINE_WIDTH * mRenderer.getSurfaceDensity();
        mSlideLineHeight_vertical = SLIDE_LINE_HEIGHT_VERTICAL * mRenderer.getSurfaceDensity();
        mSlideLineHeight_horizontal = SLIDE_LINE_HEIGHT_HORIZONTAL * mRenderer.getSurfaceDensity();
        mSliderPosRadius = SLIDER_POS_RADIUS * mRenderer.getSurfaceDensity();
        mBarPadding = BAR_RECT_PADDING * mRenderer.getSurfaceDensity();
        mZoomBarTex = new ZoomBarTexture(renderer);
    }

    @Override
    public synchronized void loadTexture()
    {
        mZoomBarTex.loadTexture();

        // Forces an empty digital-only bar. updateBar is called explicitly because setZoomType
        // redraws only when the type actually changes.
        mPercent = 0f;
        setZoomType(ZoomType.DIGITAL_ONLY);
        mZoomBarTex.updateBar(mPercent);
    }

    @Override
    public synchronized void unloadTexture()
    {
        mZoomBarTex.unloadTexture();
        setZoomType(ZoomType.UNDEFINDED);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix)
    {

        Matrix.setIdentityM(mMvpMatrix, 0);
        // The outer model and view matrices are combined and passed to the inner bar as its view
        // matrix, so the bar's own transform applies inside the outer one.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mZoomBarTex.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public PointF getLayoutSize()
    {
        return mZoomBarTex.getLayoutSize();
    }

    @Override
    public synchronized void setAlpha(float alpha)
    {
        super.setAlpha(alpha);
        mZoomBarTex.setAlpha(alpha);
    }

    public void setRatio(int ratio, int minRatio, int maxRatio, int maxOpticalRatio)
    {
        // Linear position of ratio between minRatio and maxRatio, clamped to 0..1; maxRatio must
        // differ from minRatio. For min 100, max 800 and ratio 500, percent is 400/700, about
        // 0.571.
        float percent = Math.min(1f, (ratio - (float) minRatio) / (maxRatio - (float) minRatio));
        percent = Math.max(percent, 0f);
        // Nothing is recomputed or redrawn while the fraction stays the same, even if
        // maxOpticalRatio has changed.
        if (percent != mPercent)
        {
            if (Util.DEBUG)
            {
                Log.d(TAG, "ratio:" + ratio + " minRatio:" + minRatio + " maxRatio:" + maxRatio + " maxOpticalRatio:" + maxOpticalRatio);
            }
            //just update optical percent here
            mPercent = percent;
            // A value of -1 means no optical zoom, and a value equal to maxRatio means all zoom is
            // optical; both leave mOpticalPercent at 1. Otherwise it is the clamped position of
            // maxOpticalRatio, for example 100/700, about 0.143, for maxOpticalRatio 200.
            if ((maxOpticalRatio != -1) && (maxOpticalRatio != maxRatio))
            {
                percent = Math.min(1f, (maxOpticalRatio - (float) minRatio) / (maxRatio - (float) minRatio));
                percent = Math.max(percent, 0f);
                mOpticalPercent = percent;
            }
            else
            {
                mOpticalPercent = 1f;
            }
            setZoomType((maxOpticalRatio == -1) ? ZoomType.DIGITAL_ONLY
                    : (maxOpticalRatio == maxRatio) ? ZoomType.OPTICAL_ONLY
                    : ZoomType.OPTICAL_DIGITAL);
            mZoomBarTex.updateBar(percent);
        }
    }

    @Override
    public void setDisplayOrientation(int orientation)
    {
        // Bar height depends on orientation, so the bitmap is rebuilt only when the orientation
        // actually changes.
        if(mDisplayOrientation != orientation)
        {
            super.setDisplayOrientation(orientation);
            mZoomBarTex.updateBar(mPercent);
        }
    }

    public void setZoomType(ZoomType zoomType)
    {
        // No redraw when the type is unchanged.
        if (mZoomType == zoomType)
        {
            return;
        }
        if (Util.DEBUG)
        {
            Log.d(TAG, "setZoomType " + zoomType);
        }
        mZoomType = zoomType;
        mZoomBarTex.updateBar(zoomType);
    }

    private final class ZoomBarTexture extends BitmapTexture
    {
        /**
         * Last type drawn, kept separate from the outer mZoomType so that updateBar(float) can
         * redraw with it.
         */
        ZoomType mZoomType;

        public ZoomBarTexture(iRenderer renderer)
        {
            super(renderer);
            mZoomType = ZoomType.OPTICAL_ONLY;
        }

        @Override
        public PointF getLayoutSize()
        {
            // Width is twice the padding, so at density 2 a 6 px line sits in an 8 px bitmap with
            // a 1 px margin on each side.
            return new PointF(mBarPadding * 2,
                    (mDisplayOrientation == 0 || mDisplayOrientation == 180) ? mSlideLineHeight_vertical : mSlideLineHeight_horizontal);
        }

        private void updateBar(float percent)
        {
            updateBar(mZoomType, percent);
        }

        private void updateBar(ZoomType zoomType)
        {
            updateBar(zoomType, mPercent);
        }

        private void updateBar(ZoomType zoomType, float percent)
        {
            mZoomType = zoomType;
            PointF size = getLayoutSize();
            // A new bitmap is created for every update and handed to setBitmap.
            Bitmap bitmap = Bitmap.createBitmap((int) size.x, (int) size.y,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float left = (size.x - mSlideLineWidth) / 2;
            RectF barRect = new RectF(0f, 0f, mSlideLineWidth, size.y);
            barRect.offset(left, 0f);
            RectF optical = new RectF(barRect);
            RectF digital = new RectF(barRect);

            // Single-range types draw a rounded outline filled from the bottom. Every other type,
            // UNDEFINDED included, takes the split drawing below.
            if (ZoomType.DIGITAL_ONLY == zoomType || ZoomType.OPTICAL_ONLY == zoomType)
            {
                //<editor-fold desc="Draw a round bar when only one ZoomType exists">
                RectF filledRect = new RectF(barRect);
                // The fill rises from the bottom: with a 510 px bar and percent 0.4, its top edge
                // is at 306.
                filledRect.top = barRect.height() * (1f - percent);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(mColors.mDefault);
                if (mShadowHolder.mEnable)
                {
                    mPaint.setShadowLayer(mShadowHolder.mRadius,
                            mShadowHolder.mX, mShadowHolder.mY, mShadowHolder.mColor);
                }
                canvas.drawRoundRect(barRect, BAR_RECT_RADIUS, BAR_RECT_RADIUS, mPaint);

                // At zero only the outline is drawn.
                if (percent != 0f)
                {
                    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(filledRect, BAR_RECT_RADIUS, BAR_RECT_RADIUS, mPaint);
                }
                // mPaint is shared with ZoomPositionTexture, so the shadow is removed before any
                // later drawing.
                mPaint.clearShadowLayer();
                //</editor-fold>
            }
            else
            {
                //<editor-fold desc="Draw a rect bar with gap when Optical and Digital exist">
                //split with OPTICAL_BAR_PER: optical at the bottom, digital at the top
                optical.top = size.y * (1f - OPTICAL_BAR_PER);
                // Both rects meet at 25% of the height from the top. On a 510 px bar, optical
                // covers 127.5 to 510 and digital covers 0 to 127.5.
                digital.bottom = size.y * (1f - OPTICAL_BAR_PER);
                mPaint.setStyle(Paint.Style.STROKE);
                //draw optical and digital at first and mark it as split line
                if (mShadowHolder.mEnable)
                {
                    mPaint.setShadowLayer(mShadowHolder.mRadius,
                            mShadowHolder.mX, mShadowHolder.mY, mShadowHolder.mColor);
                }
                mPaint.setColor(mColors.mDigital);
                canvas.drawRect(digital, mPaint);
                mPaint.setColor(mColors.mOptical);
                canvas.drawRect(optical, mPaint);

                if (percent != 0f)
                {
                    // Maps mPercent onto the bar height so that the optical range fills the bottom
                    // 75% and the digital range the top 25%. With mOpticalPercent 0.143, mPercent
                    // 0.0714 gives 0.0714/0.143*0.75 = 0.375, and mPercent 0.571 gives
                    // (0.571-0.143)/(1-0.143)*0.25+0.75 = 0.875. Values within one ulp of
                    // mOpticalPercent take the first formula, which gives 0.75 there, so the
                    // second formula's division by 1 - mOpticalPercent is used only above the
                    // optical limit.
                    float val = (mPercent < mOpticalPercent ||
                            Math.abs(mOpticalPercent - mPercent) < Math.ulp(1f)) ?
                            (mPercent / mOpticalPercent * OPTICAL_BAR_PER)
                            : ((mPercent - mOpticalPercent) / (1f - mOpticalPercent) * (1f - OPTICAL_BAR_PER) + OPTICAL_BAR_PER);
                    RectF filledRect = new RectF(barRect);
                    filledRect.top = barRect.height() * (1f - val);

                    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // A top edge at or below the split line means the level lies within the
                    // optical part.
                    if (filledRect.top >= optical.top)
                    {
                        //in optical range, fill up to the current level
                        mPaint.setColor(mColors.mOptical);
                        canvas.drawRect(filledRect, mPaint);
                    }
                    else
                    {
                        //in digital range, draw full optical then fill digital
                        mPaint.setColor(mColors.mOptical);
                        canvas.drawRect(optical, mPaint);
                        mPaint.setColor(mColors.mDigital);
                        canvas.drawRect(digital.left,
                                filledRect.top,
                                digital.right,
                                digital.bottom, mPaint);
                    }
                }
                mPaint.clearShadowLayer();
                //</editor-fold>
            }
            setBitmap(bitmap);
        }
    }

    private final class ZoomPositionTexture extends BitmapTexture
    {

        public ZoomPositionTexture(iRenderer renderer)
        {
            super(renderer);
        }

        @Override
        public synchronized void loadTexture()
        {
            super.loadTexture();
            updateBitmap();
        }

        @Override
        public PointF getLayoutSize()
        {
            // Square bitmap just large enough for a circle of radius mSliderPosRadius centred in
            // it.
            return new PointF(mSliderPosRadius * 2, mSliderPosRadius * 2);
        }

        private void updateBitmap()
        {
            PointF size = getLayoutSize();
            Bitmap bitmap = Bitmap.createBitmap((int) size.x, (int) size.y,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mPaint.setColor(mColors.mSlideFill);
            // The circle is drawn twice: first in the fill colour, then as a STROKE outline in the
            // border colour.
            canvas.drawCircle(mSliderPosRadius, mSliderPosRadius, mSliderPosRadius, mPaint);
            mPaint.setColor(mColors.mSlideStroke);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mSliderPosRadius, mSliderPosRadius, mSliderPosRadius, mPaint);
            setBitmap(bitmap);
        }
    }

    /**
     * Immutable shadow parameters passed to Paint.setShadowLayer.
     */
    private final class ShadowHolder
    {
        public final boolean mEnable;
        public final float mRadius;
        public final float mX;
        public final float mY;
        public final int mColor;

        private ShadowHolder(boolean enable, float radius, float x, float y, int color)
        {
            mEnable = enable;
            mRadius = radius;
            mX = x;
            mY = y;
            mColor = color;
        }
    }

    /**
     * Immutable set of ARGB colours read by both bitmap textures.
     */
    public final class ColorsHolder
    {
        public final int mDefault;
        public final int mOptical;
        public final int mDigital;
        public final int mSlideFill;
        public final int mSlideStroke;

        public ColorsHolder(int normal, int optical, int digital, int slideBall, int slideBorder)
        {
            mDefault = normal;
            mOptical = optical;
            mDigital = digital;
            mSlideFill = slideBall;
            mSlideStroke = slideBorder;
        }
    }
}
