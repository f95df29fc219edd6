/*
 * Lays out one cell of a table of GL textures. The owning table sets the cell size and origin,
 * then updateContentBox places the content rectangle inside the cell from the alignment flags, the
 * four paddings and the right-to-left flag, and getRect reports that rectangle. Subclasses supply
 * the content size through getContentSize. The chainable setters (tag, left, top, right, bottom,
 * fixed, align) return the cell so they can be strung together. Those that take sizes convert dp
 * to surface units with the renderer density at call time.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;

public abstract class TableCell extends FrameTexture {

    /**
     * Alignment bit flags are combined with OR for align(). CENTER is never tested on its own:
     * centering is what remains when no LEFT, RIGHT, TOP or BOTTOM bit is set.
     */
    public static final int LEFT    = 1<<3;
    public static final int RIGHT   = 1<<4;
    public static final int TOP     = 1<<1;
    public static final int BOTTOM  = 1<<2;
    public static final int CENTER  = 1<<0;
    public static final float BG_ALPHA =  0.6f;

    private int mAlign = CENTER;
    private float mPaddingLeft   = 0f;
    private float mPaddingRight  = 0f;
    private float mPaddingTop    = 0f;
    private float mPaddingBottom = 0f;
    /**
     * Fixed content size in surface units, set by fixed(). While it is null, a subclass measures
     * its own content.
     */
    protected PointF     mContentFixed  ;
    protected float      mCellWidth     = 0f;
    protected float      mCellHeight    = 0f;
    protected float      mCellOriginX   = 0f;
    protected float      mCellOriginY   = 0f;
    /**
     * This shift is added to the origin in updateContentBox and starts at zero.
     */
    protected float      mCellOffsetX   = 0f;
    protected float      mCellOffsetY   = 0f;
    protected RectF      mContentBox    = new RectF();
    protected boolean    mSelected      = false;
    private boolean      mRtl           = false;
    private int          mTag;

    /**
     * The tag identifies the cell to its owner. The shorter constructor passes -1.
     */
    public TableCell(iRenderer renderer, int tag) {
        super(renderer, GlToolBox.Color.GREEN, false);
        mTag = tag;
        setAlpha(BG_ALPHA);
    }

    public TableCell(iRenderer renderer) {
        this(renderer, -1);
    }
    
    abstract public PointF getContentSize();
    
    public void setRtl(boolean rtl) {
        mRtl = rtl;
    }
    
    @Override
    public synchronized RectWrapper getRect() {
        return new RectWrapper(mContentBox);
    }
    
    /**
     * Update the box covering the content of the table cell (taking into account align and padding)
     * Coordinates are in surface.
     */
    public void updateContentBox(float x, float y) {
        mCellOriginX = x;
        mCellOriginY = y;
        
        float x0 = mCellOriginX + mCellOffsetX;
        float y0 = mCellOriginY + mCellOffsetY;
        PointF size = getContentSize();
        float w = size.x;
        float h = size.y;
        // The centered position is the starting point. With a 100x40 cell at x0=0, y0=0 and 20x10
        // content, cx=40 and cy=15.
        float cx = x0 + (mCellWidth  - w) / 2;
        float cy = y0 + (mCellHeight - h) / 2;
        
        // Later assignments win. An alignment bit overrides centering, RIGHT overrides LEFT and
        // BOTTOM overrides TOP. In the example, LEFT gives cx=0 and TOP gives cy=30.
        cx = ((mAlign & LEFT) != 0)   ? x0 : cx;
        cx = ((mAlign & RIGHT) != 0)  ? x0 + mCellWidth - w : cx;
        cy = ((mAlign & TOP) != 0)    ? y0 + mCellHeight - h : cy;
        cy = ((mAlign & BOTTOM) != 0) ? y0 : cy;
        
        // Any non-zero padding replaces the alignment result entirely. Right padding overrides
        // left padding and bottom overrides top. In RTL a left padding is measured from the right
        // edge: padding 8 gives cx=100-20-8=72 instead of 8. A right padding is measured from the
        // left edge.
        cx = (mPaddingLeft != 0)   ? x0 + mPaddingLeft : cx;
        cx = mRtl && (mPaddingLeft != 0) ? x0 + mCellWidth - w - mPaddingLeft : cx;
        cx = (mPaddingRight != 0)  ? x0 + mCellWidth - w - mPaddingRight : cx;
        cx = mRtl && (mPaddingRight != 0)  ? x0 + mPaddingRight : cx;
        cy = (mPaddingTop != 0)    ? y0 + mCellHeight - h - mPaddingTop : cy;
        cy = (mPaddingBottom != 0) ? y0 + mPaddingBottom : cy;
        
        // The y axis grows upward here: bottom is the smaller value and top is bottom plus the
        // content height.
        mContentBox.left   = cx;
        mContentBox.bottom = cy;
        mContentBox.top    = mContentBox.bottom + h;
        mContentBox.right  = mContentBox.left   + w;
    }

    /**
     * Converts dp to surface units with the renderer density, the same conversion the padding and
     * fixed setters use.
     */
    public float DP(float dp) {
        return mRenderer.getSurfaceDensity()*dp;
    }

    public TableCell tag(int tag) {
        mTag = tag;
        return this;
    }

    /**
     * Sets only the origin and does not recompute the content box, so getRect changes only after
     * updateContentBox runs.
     */
    public void setCellOriginPos(float x, float y) {
        mCellOriginX = x;
        mCellOriginY = y;
    }

    
    public int getTag() {
        return mTag;
    }

    public TableCell left(float l) {
        mPaddingLeft = l * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell top(float t) {
        mPaddingTop = t * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell right(float r) {
        mPaddingRight = r * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell bottom(float b) {
        mPaddingBottom = b * mRenderer.getSurfaceDensity();
        return this;
    }

    public TableCell fixed(float sq) {
        // Gives square content, sq dp on each side.
        mContentFixed = new PointF(mRenderer.getSurfaceDensity() * sq, sq * mRenderer.getSurfaceDensity());
        return this;
    }

    public TableCell fixed(float w, float h) {
        mContentFixed = new PointF(w * mRenderer.getSurfaceDensity(), h * mRenderer.getSurfaceDensity());
        return this;
    }
    
    public TableCell align(int a) {
        mAlign = a;
        return this;
    }
    
    public float getPaddingLeft() {
        return mPaddingLeft;
    }

    public float getPaddingTop() {
        return mPaddingTop;
    }

    public float getPaddingRight() {
        return mPaddingRight;
    }

    public float getPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * Draws nothing itself. TextureCell calls it before drawing its texture.
     */
    @Override
    public void onDraw(float[] mvpMatrix, float[] matrix) {
        
    }

    public void setCellWidth(float w) {
        mCellWidth = w;
    }
    
    public float getCellWidth() {
        return mCellWidth;
    }
    
    public void setCellHeight(float h) {
        mCellHeight = h;
    }
    
    public void setSelected(boolean selected) {
        mSelected = selected;
    }
    
    public boolean isSelected() {
        return mSelected;
    }
}
