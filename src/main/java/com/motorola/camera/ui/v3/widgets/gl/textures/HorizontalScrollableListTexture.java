/*
 * Shows a fixed-size window onto the list's items and scrolls that window sideways. A drag changes
 * mScroll, kept between 0 and getMaxScroll(). getViewMatrixOffset turns mScroll into the
 * translation the base list uses both to render items into its buffer and to route touches, so
 * drawing and hit testing follow the same scroll. With FIXED bounds the buffer is sized to the
 * window; otherwise the window equals the items and nothing scrolls. onDraw draws the buffer
 * first, then the glow and scroll bar on top of it, in the list's own frame.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

/**
 * A list shown through a window of the size of its {@link LayoutBounds} that scrolls sideways
 * when its items are wider than the window, clamped so the window never leaves the items. The
 * items start at the left of the window. A scroll bar along the top or bottom edge shows the
 * position while scrolling, and a glow marks the edges with more items beyond.
 */
public class HorizontalScrollableListTexture extends ListTexture {
    private static final String TAG = HorizontalScrollableListTexture.class.getSimpleName();

    /** Scroll bar height in dp. */
    private static final float SCROLL_BAR_HEIGHT = 4f;

    /** Glow width in dp. */
    private static final float GLOW_WIDTH = 16f;

    private static final int SCROLL_BAR_COLOR = 0x80FFFFFF;

    private static final int GLOW_COLOR = 0x60FFFFFF;

    /**
     * WRAP_CONTENT makes getOnScreenSize equal the items' size, so getMaxScroll is 0 and no
     * scrolling, glow or bar happens until FIXED bounds are set.
     */
    private LayoutBounds mLayoutBounds = new LayoutBounds(LayoutBounds.Type.WRAP_CONTENT);

    /** Distance scrolled from the left, 0 to {@link #getMaxScroll()}. */
    private float mScroll;

    /** The bar may be shown at all. */
    private boolean mScrollBarEnabled = true;

    /** The bar is shown now: from a scroll until it is cleared. */
    private boolean mScrollBarShown;

    /**
     * False by default, which puts the bar along the bottom edge; it is read only in onDraw.
     */
    private boolean mScrollBarTop;

    /**
     * Read only in onDraw; changing it requests no frame.
     */
    private boolean mShowGlow = true;

    /**
     * Resized and placed in every onDraw, from the window and the current scroll.
     */
    private final FrameTexture mScrollBar;

    /**
     * A single quad drawn once for each edge that has items beyond it, turned 180 degrees for the
     * right edge.
     */
    private final FrameTexture mGlow;

    public HorizontalScrollableListTexture(iGlComponent component, iTextureManager textureManager,
            iRenderer renderer) {
        super(textureManager, renderer, component);
        mScrollBar = new FrameTexture(renderer, SCROLL_BAR_COLOR, false);
        // Opaque at the edge of the window, fading inwards.
        mGlow = new FrameTexture(renderer, new int[] {GLOW_COLOR, GLOW_COLOR, 0, 0}, false);
    }

    public synchronized void setLayoutBounds(LayoutBounds bounds) {
        mLayoutBounds = bounds;
        // The buffer is sized from getOnScreenSize, which depends on these bounds; onDrawFbo
        // treats a pending resize as a reason to render. The scroll is clamped again only when
        // layout runs, for example through doLayout.
        mResizeFbo = true;
    }

    public synchronized LayoutBounds getLayoutBounds() {
        return mLayoutBounds;
    }

    /**
     * Lays the items out again for the current bounds.
     */
    public void doLayout() {
        // setDirty runs layout(), which also clamps mScroll to the new maximum. It does nothing
        // while there is no adapter.
        setDirty();
    }

    public void showScrollBar(boolean show) {
        mScrollBarEnabled = show;
        // The bar is drawn in onDraw, so a frame has to be requested for the change to show.
        onDirty();
    }

    /**
     * Hides the scroll bar until the list scrolls again.
     */
    public void clearScrollBar() {
        mScrollBarShown = false;
        onDirty();
    }

    /**
     * @param top true for a bar along the top edge, false for the bottom edge
     */
    public void setScrollBarTop(boolean top) {
        // Takes effect on the next draw; no frame is requested here.
        mScrollBarTop = top;
    }

    public void showGlowTex(boolean show) {
        mShowGlow = show;
    }

    /**
     * Scrolls by the drag's movement: its x, or its y when the caller reports the movement along
     * the list there.
     */
    @Override
    public void onDrag(boolean started, PointF origin, PointF delta, Vector3F position,
            long downTime, long eventTime) {
        if (delta == null) {
            return;
        }
        // A drag with no x movement scrolls by its y. For example, delta (0, -12) adds 12 to
        // mScroll. With mScroll 30 and delta.x 50, the result is -20, which is clamped to 0.
        final float distance = delta.x != 0 ? delta.x : delta.y;
        // The scroll and the bar flag change together under the list's lock, which layout and
        // drawing also hold.
        synchronized (this) {
            // Moving the finger left shows the items on the right.
            mScroll = Math.max(0f, Math.min(getMaxScroll(), mScroll - distance));
            mScrollBarShown = true;
        }
        // The items' view offset changed, so the buffer has to be rendered again and a frame
        // requested.
        onDirty();
    }

    private synchronized float getMaxScroll() {
        // Items 900 px wide in a 600 px window give 300. Items narrower than the window give 0.
        return Math.max(0f, mSize.x - getOnScreenSize().x);
    }

    @Override
    protected synchronized void layout() {
        super.layout();
        // super.layout() has already set mSize, so the maximum reflects the new items. For
        // example, a scroll of 300 becomes 100 when the maximum drops to 100.
        mScroll = Math.min(mScroll, getMaxScroll());
    }

    @Override
    protected synchronized PointF getOnScreenSize() {
        if (mLayoutBounds.getType() == LayoutBounds.Type.FIXED) {
            // Both sides come from the bounds, whatever the items' size; items outside this area
            // fall outside the buffer.
            return new PointF(mLayoutBounds.getWidth(), mLayoutBounds.getHeight());
        }
        return new PointF(mSize.x, mSize.y);
    }

    @Override
    protected synchronized Vector3F getViewMatrixOffset() {
        // Items are laid out centred on the origin, and so is the window. This shift brings the
        // items' left edge to the window's left edge, then moves them left by mScroll. With items
        // 900 px and window 600 px: 450 - 300 - 0 = 150, so the items span -300..600. At mScroll
        // 300 the offset is -150, so the items span -600..300 and the right edges meet.
        return new Vector3F(mSize.x / 2f - getOnScreenSize().x / 2f - mScroll, 0f, 0f);
    }

    @Override
    public synchronized void loadTexture() {
        // The overlays have GL resources of their own, loaded and unloaded together with the
        // buffer.
        super.loadTexture();
        mScrollBar.loadTexture();
        mGlow.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        mScrollBar.unloadTexture();
        mGlow.unloadTexture();
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        super.onDraw(view, proj);
        final float maxScroll = getMaxScroll();
        // With nothing to scroll, neither glow nor bar is drawn; this also keeps the division by
        // maxScroll below away from zero.
        if (maxScroll <= 0) {
            return;
        }
        final PointF window = getOnScreenSize();
        final float density = mRenderer.getSurfaceDensity();
        if (mShowGlow) {
            final float width = GLOW_WIDTH * density;
            // Full window height and GLOW_WIDTH dp wide; at density 2 that is 32 px.
            mGlow.setPreScale(width / 2f, window.y / 2f, 1f);
            mGlow.setAlpha(mAlpha);
            // The left glow appears only when items are hidden past the left edge.
            if (mScroll > 0) {
                mGlow.setPostRotation(0, 0, 0, 1);
                // Centre at -window.x/2 + width/2 puts the glow flush against the window's left
                // edge.
                mGlow.setPostTranslation(-window.x / 2f + width / 2f, 0, 0);
                // mMvpMatrix was just set by super.onDraw from the list's model and view, so the
                // overlays share the window's frame.
                mGlow.draw(mMvpMatrix, proj);
            }
            if (mScroll < maxScroll) {
                // Turned so the glow's opaque side faces the right edge.
                mGlow.setPostRotation(180, 0, 0, 1);
                mGlow.setPostTranslation(window.x / 2f - width / 2f, 0, 0);
                mGlow.draw(mMvpMatrix, proj);
            }
        }
        if (mScrollBarEnabled && mScrollBarShown) {
            final float height = SCROLL_BAR_HEIGHT * density;
            // The bar's share of the window equals the window's share of the items. For a 600 px
            // window over 900 px of items, the bar is 400 px wide.
            final float width = window.x * window.x / mSize.x;
            // The left end moves from the window's left edge to its right edge minus the bar
            // width. At mScroll 150 of 300: -300 + 0.5 * 200 = -200.
            final float left = -window.x / 2f + (mScroll / maxScroll) * (window.x - width);
            // Centred just inside the top or bottom edge.
            final float y = (mScrollBarTop ? 1 : -1) * (window.y / 2f - height / 2f);
            mScrollBar.setPreScale(width / 2f, height / 2f, 1f);
            mScrollBar.setPostTranslation(left + width / 2f, y, 0f);
            mScrollBar.setAlpha(mAlpha);
            mScrollBar.draw(mMvpMatrix, proj);
        }
    }
}
