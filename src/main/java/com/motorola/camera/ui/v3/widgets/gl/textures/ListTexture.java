/*
 * Renders a vertical list of adapter items into an off-screen buffer and draws that buffer as a
 * single texture. Changes arrive through setDirty, which lays out again, compares sizes and tells
 * the listener, or through onDirty, which only marks a new render. onDrawFbo renders again only
 * when the buffer is dirty, needs resizing, or an item asked for continuous rendering. The buffer
 * is sized by getOnScreenSize and the items are shifted by getViewMatrixOffset. Subclasses
 * override both to show a window onto the items, and the same offset is used for touch routing and
 * hit testing. Most state is guarded by the list's lock; the continuous-item set has its own lock.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Lays the textures of a {@link ListAdapter} out from top to bottom, centred on this texture's
 * origin, and renders them into an {@link OffScreenTexture}, which is then drawn like any other
 * texture. The items' post translations are set by {@link #layout()}; the list is laid out again
 * whenever the adapter changes or {@link #setDirty()} is called. Taps on items are reported to the
 * {@link OnItemClickListener}; the items get the touch events too, in list coordinates.
 * <p>
 * The owner loads and unloads the items; the list loads its own buffer.
 */
public class ListTexture extends Texture implements ListAdapter.DataSetObserver {
    private static final String TAG = ListTexture.class.getSimpleName();

    /** Depth of the off screen projection. */
    private static final float FBO_DEPTH = 100f;

    public interface OnItemClickListener {
        public void onItemClick(ListTexture list, Texture item, int index);

        public void onItemTouchDown(ListTexture list, Texture item, int index);

        public void onItemTouchUp(ListTexture list, Texture item, int index);

        public void onEmptySpaceTouched(ListTexture list);
    }

    public interface ListSizeChanged {
        public void onListSizeChange();
    }

    protected ListAdapter mAdapter;

    protected LayoutSpec mLayoutSpec = new LayoutSpec.Builder().build();

    protected OffScreenTexture mOffScreenTexture;

    /** The off screen buffer has to be resized before the next render into it. */
    protected boolean mResizeFbo = true;

    /** Size of the laid out items. */
    protected PointF mSize = new PointF();

    protected iTextureManager mTextureManager;

    /** The component that owns the list; render requests are made for it. */
    protected final iGlComponent mComponent;

    private ListSizeChanged mListSizeChangeListener;

    private OnItemClickListener mOnItemClickListener;

    /** The items have to be rendered into the buffer again. */
    private volatile boolean mFboDirty = true;

    /**
     * RGBA floats; all zero until set, which clears the buffer to transparent.
     */
    private final float[] mBackgroundColor = new float[4];

    /**
     * Identity until resizeFbo sets a pixel projection matching the buffer.
     */
    private final float[] mFboProjection = new float[16];

    /**
     * Rebuilt in each render from getViewMatrixOffset. Items also get it in onPreDraw.
     */
    private final float[] mFboView = new float[16];

    /**
     * While this is not empty, onDrawFbo renders the items on every frame.
     */
    private final Set<Texture> mContinuousItems = new HashSet<Texture>();

    /**
     * The item under the last touch down, reported again on touch up; -1 when the touch missed
     * every item.
     */
    private int mTouchedIndex = -1;

    public ListTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent component) {
        super(renderer);
        mTextureManager = textureManager;
        mComponent = component;
        mOffScreenTexture = new OffScreenTexture(renderer);
        Matrix.setIdentityM(mFboProjection, 0);
        Matrix.setIdentityM(mFboView, 0);
        setClickable(true);
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Shows the adapter's textures; the list observes the adapter.
     */
    public void setAdapter(ListAdapter adapter) {
        // Switching adapters stops the old one from calling back into this list.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(this);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(this);
        }
        // setDirty returns early without an adapter, so clearing the adapter leaves mSize as it
        // was.
        setDirty();
    }

    public void setLayoutSpec(LayoutSpec layoutSpec) {
        mLayoutSpec = layoutSpec;
        setDirty();
    }

    public void setListSizeChangeListener(ListSizeChanged listener) {
        mListSizeChangeListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * @param color ARGB colour behind the items
     */
    public void setBackgroundColor(int color) {
        // Used at the next render into the buffer; no frame is requested here.
        System.arraycopy(BitmapTexture.toRgba(color), 0, mBackgroundColor, 0, 4);
        mFboDirty = true;
    }

    public void onSurfaceChanged(PreviewSize size) {
        setDirty();
    }

    /**
     * Lays the items out again and renders them again on the next frame. Listeners hear of a new
     * size at once. The owner requests the frame.
     */
    public void setDirty() {
        // layout iterates the adapter, so it cannot run without one.
        if (getAdapter() == null) {
            return;
        }
        final boolean sizeChanged;
        // The old size is read and layout runs under one lock, so the comparison sees a single
        // consistent layout.
        synchronized (this) {
            final float width = mSize.x;
            final float height = mSize.y;
            layout();
            // Any change counts. For example, adding a 40 px item with 8 px padding grows the
            // height by 48, which forces a buffer resize and notifies the listener.
            sizeChanged = width != mSize.x || height != mSize.y;
            if (sizeChanged) {
                mResizeFbo = true;
            }
            mFboDirty = true;
        }
        if (Util.VERBOSE) Log.v(TAG, "setDirty size:" + mSize + " changed:" + sizeChanged);
        // The listener is called outside the lock.
        if (sizeChanged && mListSizeChangeListener != null) {
            mListSizeChangeListener.onListSizeChange();
        }
    }

    /*
     * ListAdapter.DataSetObserver
     */

    @Override
    public void onChanged() {
        setDirty();
    }

    /**
     * An item looks different: renders the items again and requests a frame.
     */
    @Override
    public void onDirty() {
        // Skips layout: the item's look changed but not its size.
        mFboDirty = true;
        mRenderer.requestRenderSurface();
    }

    @Override
    public void requestRenderContinuously(Texture item) {
        // Guarded by its own lock, so items can register without holding the list's lock.
        synchronized (mContinuousItems) {
            mContinuousItems.add(item);
        }
        if (mComponent != null) {
            // The owning component renders every frame from now on; without a component, only the
            // set changes.
            mRenderer.requestRenderContinuesly(mComponent);
        }
    }

    @Override
    public void requestRenderWhenDirty(Texture item) {
        final boolean empty;
        synchronized (mContinuousItems) {
            mContinuousItems.remove(item);
            empty = mContinuousItems.isEmpty();
        }
        // One more render shows the item's final look.
        mFboDirty = true;
        // The component returns to rendering on demand only when no other item is still animating.
        if (empty && mComponent != null) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    }

    /**
     * Places the items from top to bottom, justified by the layout spec, and sets mSize.
     */
    protected synchronized void layout() {
        final ListAdapter adapter = getAdapter();
        float width = 0;
        float height = 0;
        // First pass: width is the widest item, and padding is added only once height is above 0.
        // Items 100x40 and 80x30 with padding 10 give 100x80.
        for (Texture item : adapter) {
            final PointF size = item.getLayoutSize();
            // Items without a size are skipped in both passes and keep their old translation.
            if (size != null) {
                width = Math.max(width, size.x);
                height += (height > 0 ? mLayoutSpec.getItemPadding() : 0) + size.y;
            }
        }

        // Second pass, from the top edge down, placing each item's centre. For the 80 px example:
        // the first centre is at 40 - 20 = 20 and top becomes -10; the second centre is at -25, so
        // the last item ends at -40.
        float top = height / 2;
        for (Texture item : adapter) {
            final PointF size = item.getLayoutSize();
            if (size == null) {
                continue;
            }
            float x = 0;
            if (mLayoutSpec.getJustify() == LayoutSpec.Justify.LEFT) {
                // An 80 px item in a 100 px column gets x = -10, so its left edge is at -50 like
                // the widest item's.
                x = size.x / 2 - width / 2;
            } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.RIGHT) {
                x = width / 2 - size.x / 2;
            }
            item.setPostTranslation(x, top - size.y / 2, 0);
            top -= size.y + mLayoutSpec.getItemPadding();
        }
        mSize.set(width, height);
    }

    /**
     * Resizes the off screen buffer to the on screen size, if needed. GL thread only.
     */
    protected void resizeFbo() {
        if (!mResizeFbo) {
            return;
        }
        final PointF size = getOnScreenSize();
        // Rounded up, so a fractional size still gets whole pixels covering it.
        mOffScreenTexture.setSize((int) Math.ceil(size.x), (int) Math.ceil(size.y));
        mOffScreenTexture.setViewScale();
        mOffScreenTexture.resizeTexture();
        setupFboProjection();
        // Cleared only after the buffer and its projection both match the new size.
        mResizeFbo = false;
    }

    /**
     * Sets the projection used to render the items into the buffer: pixels, origin at the centre.
     */
    public void setupFboProjection() {
        final PointF size = mOffScreenTexture.getSize();
        // One unit per pixel with the origin at the centre, matching the centred coordinates from
        // layout.
        Matrix.orthoM(mFboProjection, 0, -size.x / 2f, size.x / 2f, -size.y / 2f, size.y / 2f,
                -FBO_DEPTH, FBO_DEPTH);
    }

    /**
     * @return the size of the list on screen
     */
    protected PointF getOnScreenSize() {
        // The base list shows every item; subclasses may return a smaller window.
        return new PointF(mSize.x, mSize.y);
    }

    /**
     * @return where the items' origin is in the on screen area (the scroll position)
     */
    protected Vector3F getViewMatrixOffset() {
        // Zero: the items' origin stays at the buffer's centre.
        return new Vector3F();
    }

    @Override
    public PointF getLayoutSize() {
        // The items' size from layout, even when a subclass shows a smaller window.
        return new PointF(mSize.x, mSize.y);
    }

    /**
     * @return the on screen area, centred on the origin, in the list's own frame
     */
    @Override
    public synchronized RectWrapper getRect() {
        final PointF size = getOnScreenSize();
        // Half the size on each side of the origin: a 600x200 window spans -300..300 by -100..100.
        return new RectWrapper(-size.x / 2f, size.y / 2f, size.x / 2f, -size.y / 2f);
    }

    @Override
    public synchronized void loadTexture() {
        mOffScreenTexture.loadTexture();
        // A freshly loaded buffer has no size or content yet, so both a resize and a render are
        // forced.
        mResizeFbo = true;
        mFboDirty = true;
    }

    @Override
    public synchronized void unloadTexture() {
        mOffScreenTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] view, float[] proj) {
        final ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        for (Texture item : adapter) {
            // Items get the buffer's view and projection rather than the caller's, because they
            // are drawn into the buffer.
            item.onPreDraw(mFboView, mFboProjection);
        }
    }

    /**
     * Renders the items into the buffer when something changed or an item animates.
     */
    @Override
    protected synchronized void onDrawFbo(float[] view, float[] proj) {
        final ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        final boolean continuous;
        synchronized (mContinuousItems) {
            continuous = !mContinuousItems.isEmpty();
        }
        // Nothing changed: the buffer keeps its last content, which onDraw reuses.
        if (!mFboDirty && !continuous && !mResizeFbo) {
            return;
        }
        // Cleared before rendering, so an onDirty that arrives during this render causes another
        // one.
        mFboDirty = false;
        // Resizing first makes the projection match the buffer before any item is drawn.
        resizeFbo();

        final Vector3F offset = getViewMatrixOffset();
        Matrix.setIdentityM(mFboView, 0);
        // The offset becomes a translation of the whole view, so every item moves together.
        Matrix.translateM(mFboView, 0, offset.x, offset.y, offset.z);

        // Items with buffers of their own render into them before this buffer is bound.
        for (Texture item : adapter) {
            item.drawFbo(mFboView, mFboProjection);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenTexture.getFb());
        // The viewport is limited to the buffer's size while it is bound.
        mOffScreenTexture.setViewPort();
        // The buffer is drawn premultiplied.
        final float alpha = mBackgroundColor[3];
        // For example, red with alpha 0.5 clears to (0.5, 0, 0, 0.5).
        GLES20.glClearColor(mBackgroundColor[0] * alpha, mBackgroundColor[1] * alpha,
                mBackgroundColor[2] * alpha, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (Texture item : adapter) {
            item.draw(mFboView, mFboProjection);
        }
        // Binding framebuffer 0 again sends later drawing back to the default target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view);
        // The list's alpha is applied to the buffer as a whole, so all items fade together.
        mOffScreenTexture.setAlpha(mAlpha);
        mOffScreenTexture.draw(mMvpMatrix, proj);
    }

    /*
     * Touch
     */

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // A hidden list, or one without an adapter, takes no events.
        if (!mVisible || getAdapter() == null) {
            return false;
        }
        // Works on a copy in the list's frame; the copy is recycled at the end and the caller's
        // event is left as it was.
        final MotionEvent local = undoMotionEventTransforms(event);
        // The list's own tap and touch callbacks see the event first, in window coordinates
        // without the scroll offset.
        boolean handled = mTouchBehavior.onTouch(local);

        // The items get the event where they are laid out.
        final Vector3F offset = getViewMatrixOffset();
        // Undoes the scroll offset: with offset.x 150, an event at x 100 moves to -50 in the
        // items' layout coordinates.
        local.offsetLocation(-offset.x, -offset.y);
        // The last item is drawn on top, so it is offered the event first.
        final boolean down = local.getActionMasked() == MotionEvent.ACTION_DOWN;
        final ListAdapter adapter = getAdapter();
        for (int i = adapter.size() - 1; i >= 0; i--) {
            if (adapter.get(i).onUiEvent(local)) {
                handled = true;
                // Only the first item that accepts a down gets it; every other action is offered
                // to all items.
                if (down) {
                    break;
                }
            }
        }
        local.recycle();
        return handled;
    }

    /**
     * Items' rects are in their own frame, around their post translation.
     *
     * @param position in the list's own frame
     * @return the index of the topmost item under the position, or -1
     */
    protected int findItem(PointF position) {
        final ListAdapter adapter = getAdapter();
        final Vector3F offset = getViewMatrixOffset();
        // The same conversion into layout coordinates as in onUiEvent.
        final float x = position.x - offset.x;
        final float y = position.y - offset.y;
        for (int i = adapter.size() - 1; i >= 0; i--) {
            final Texture item = adapter.get(i);
            if (!item.isVisible()) {
                continue;
            }
            final Vector3F pos = item.getPostTranslation();
            final RectWrapper rect = item.getRect();
            // The item's post translation is subtracted to reach its own frame. An item at (0, 20)
            // whose rect spans ±20 vertically catches y from 0 to 40.
            if (rect != null && rect.contains(x - pos.x, y - pos.y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onTouchDown(PointF position, long downTime) {
        // Stored even without a listener; a miss stores -1.
        mTouchedIndex = findItem(position);
        if (mOnItemClickListener != null && mTouchedIndex >= 0) {
            mOnItemClickListener.onItemTouchDown(this, getAdapter().get(mTouchedIndex),
                    mTouchedIndex);
        }
    }

    @Override
    protected void onTouchUp(PointF position, long downTime, long eventTime) {
        final int index = mTouchedIndex;
        // The index is checked against the current size, because the adapter can shrink between
        // down and up.
        if (mOnItemClickListener != null && index >= 0 && index < getAdapter().size()) {
            mOnItemClickListener.onItemTouchUp(this, getAdapter().get(index), index);
        }
    }

    @Override
    protected void onSingleTap(PointF position, long downTime, long eventTime) {
        if (mOnItemClickListener == null) {
            return;
        }
        // The tap is looked up again at its own position rather than reusing the index from touch
        // down.
        final int index = findItem(position);
        if (index >= 0) {
            mOnItemClickListener.onItemClick(this, getAdapter().get(index), index);
        } else {
            mOnItemClickListener.onEmptySpaceTouched(this);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", size:" + mSize + ", items:"
                + (getAdapter() == null ? 0 : getAdapter().size());
    }
}
