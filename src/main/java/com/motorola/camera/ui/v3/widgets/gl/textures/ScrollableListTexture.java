/*
 * Wraps ListTexture so its items scroll inside a window. getOnScreenSize gives the window: the
 * fixed bounds, or for wrap-content the items' own size, in which case nothing scrolls. mScroll
 * holds the distance from the top, and getViewMatrixOffset turns it into the shift applied to the
 * items. Drags reach scrollBy through a DragBehavior, and scrollTo sets a fraction; both clamp to
 * 0..getMaxScroll before marking the view dirty. layout clamps again when the items change, and
 * onDraw adds a FrameTexture bar sized and placed from the same values.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.DragBehavior;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

/**
 * A vertical list shown through a window of the size of its {@link LayoutBounds}. The items start
 * at the top of the window; when they are taller than the window the list scrolls, clamped so the
 * window never leaves the items.
 */
public class ScrollableListTexture extends ListTexture {
    private static final String TAG = ScrollableListTexture.class.getSimpleName();

    /** Scroll bar width in dp. */
    private static final float SCROLL_BAR_WIDTH = 4f;

    private static final int SCROLL_BAR_COLOR = 0x80FFFFFF;

    /**
     * Starts as wrap-content, where the window equals the items and getMaxScroll is 0.
     */
    private LayoutBounds mLayoutBounds = new LayoutBounds(LayoutBounds.Type.WRAP_CONTENT);

    /** Distance scrolled from the top, 0 to {@link #getMaxScroll()}. */
    private float mScroll;

    private boolean mShowScrollBar;

    /**
     * Loaded, unloaded and drawn together with the list.
     */
    private final FrameTexture mScrollBar;

    private final DragBehavior mDragBehavior = new DragBehavior() {
        @Override
        public void onDragApplyValue(float value) {
            // The value is in GL coordinates (+y up): moving the finger up shows the items below.
            scrollBy(value);
        }
    };

    public ScrollableListTexture(iGlComponent component, iTextureManager textureManager,
            iRenderer renderer) {
        super(textureManager, renderer, component);
        mScrollBar = new FrameTexture(renderer, SCROLL_BAR_COLOR, false);
    }

    public synchronized void setLayoutBounds(LayoutBounds bounds) {
        mLayoutBounds = bounds;
        // Set together with setDirty so the next render picks up the new window size.
        mResizeFbo = true;
        setDirty();
    }

    public synchronized LayoutBounds getLayoutBounds() {
        return mLayoutBounds;
    }

    /**
     * @param color ARGB colour behind the items
     * @param redraw render the items again now
     */
    public void setBackgroundColor(int color, boolean redraw) {
        setBackgroundColor(color);
        if (redraw) {
            setDirty();
        }
    }

    public void showScrollBar(boolean show) {
        mShowScrollBar = show;
        onDirty();
    }

    /**
     * @param ratio 0 shows the top of the items, 1 the bottom
     */
    public void scrollTo(float ratio) {
        synchronized (this) {
            // The ratio is clamped to 0..1 first; e.g. items 1000 high in a 400-high window give
            // maxScroll 600, so 0.5 scrolls to 300 and 2 to 600.
            mScroll = Math.max(0f, Math.min(1f, ratio)) * getMaxScroll();
        }
        onDirty();
    }

    /**
     * Scrolls by a drag.
     *
     * @param origin where the drag started, in screen coordinates
     * @param delta the finger's movement along the list since the last call, in GL coordinates
     *        (+y up)
     * @param enable true while dragging, false to end the drag
     */
    public void doDrag(PointF origin, float delta, boolean enable) {
        mDragBehavior.drag(origin, delta, enable, mComponent);
    }

    private void scrollBy(float distance) {
        synchronized (this) {
            // Clamped to 0..maxScroll; e.g. at 550 of 600, a delta of 100 stops at 600.
            mScroll = Math.max(0f, Math.min(getMaxScroll(), mScroll + distance));
        }
        onDirty();
    }

    private synchronized float getMaxScroll() {
        // How far the items overrun the window; 0 when they fit or when the window follows the
        // items.
        return Math.max(0f, mSize.y - getOnScreenSize().y);
    }

    @Override
    protected synchronized void layout() {
        super.layout();
        // The items may have become shorter.
        mScroll = Math.min(mScroll, getMaxScroll());
    }

    /**
     * @return the window: the fixed bounds, or the items' size
     */
    @Override
    public synchronized PointF getOnScreenSize() {
        if (mLayoutBounds.getType() == LayoutBounds.Type.FIXED) {
            return new PointF(mLayoutBounds.getWidth(), mLayoutBounds.getHeight());
        }
        return new PointF(mSize.x, mSize.y);
    }

    /**
     * @return where the items' origin is in the window: an item at y is shown at y + offset.y
     */
    @Override
    public synchronized Vector3F getViewMatrixOffset() {
        // Window centre minus items' centre, plus the scroll: for items 1000 high in a 400 window
        // the offset is 200 - 500 + mScroll, so at 0 the items' top (500) lands on the window top
        // (200), and at 600 their bottom (-500) lands on -200.
        return new Vector3F(0f, getOnScreenSize().y / 2f - mSize.y / 2f + mScroll, 0f);
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mScrollBar.loadTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        super.unloadTexture();
        mScrollBar.unloadTexture();
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        super.onDraw(view, proj);
        final float maxScroll = getMaxScroll();
        // No bar when hidden or when the items fit, which also keeps the division by maxScroll
        // below from being a division by zero.
        if (!mShowScrollBar || maxScroll <= 0) {
            return;
        }
        // The bar is as long, relative to the window, as the window is to the items.
        final PointF window = getOnScreenSize();
        final float width = SCROLL_BAR_WIDTH * mRenderer.getSurfaceDensity();
        // Bar length scales with the window's share of the items; e.g. a 400 window over 1000 of
        // items gives a bar 160 high.
        final float height = window.y * window.y / mSize.y;
        // The top moves from the window top at scroll 0 down by the free track, window.y - height,
        // at maxScroll: with 400 and 160 it goes from 200 to -40, putting the bar's bottom at
        // -200.
        final float top = window.y / 2f - (mScroll / maxScroll) * (window.y - height);
        mScrollBar.setPreScale(width / 2f, height / 2f, 1f);
        // The quad is -1..1 scaled by half the bar's size, so centring it at top - height / 2 and
        // window.x / 2 - width / 2 puts it flush with the top of its track and the right edge.
        mScrollBar.setPostTranslation(window.x / 2f - width / 2f, top - height / 2f, 0f);
        mScrollBar.setAlpha(mAlpha);
        mScrollBar.draw(mMvpMatrix, proj);
    }
}
