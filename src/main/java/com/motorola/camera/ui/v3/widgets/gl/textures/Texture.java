/*
 * Base class for everything the GL widgets draw. It holds the renderer, alpha, visibility, display
 * orientation and three slots each of scale, rotation and translation, and rebuilds the model
 * matrix under the object's lock whenever a slot changes. Subclasses implement loadTexture,
 * unloadTexture and onDraw, and combine mMMatrix with view and projection through multiplyMatrix;
 * draw and drawFbo forward only while visible. Sizes derive from the scale slots, and the hit rect
 * from the post translation and those sizes. startFade ties an alpha animation to an
 * AnimationTracker and switches the renderer between continuous and dirty-only rendering.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Rotation;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;

/**
 * Base of every drawable element. A texture draws a unit quad (-1..1) transformed by three slots
 * of scale, rotation and translation (pre, main and post), which give the model matrix
 * M = T_post * R_post * S_post * T * R * S * R_pre * T_pre * S_pre.
 * The pre slots place the content in its own frame (a pre-scale of half the size in pixels, a
 * pre-translation of a trimmed sprite, the orientation as pre-rotation); the post translation is
 * the position in the parent. mMMatrix is rebuilt whenever a slot changes.
 * <p>
 * Touch: {@link #onUiEvent} hands the event to a {@link TouchBehavior}, which hit-tests it against
 * {@link #getRect()} and calls the protected callbacks (onTouchDown, onSingleTap, ...).
 */
public abstract class Texture {
    private static final String TAG = Texture.class.getSimpleName();

    /**
     * Indices into the three slot arrays; updateModelMatrix applies POST first, so it ends up
     * outermost.
     */
    private static final int PRE = 0;
    private static final int MAIN = 1;
    private static final int POST = 2;

    protected iRenderer mRenderer;

    /** Read by components to decide whether to draw. */
    public boolean mVisible = true;

    /**
     * Opacity handed to the shaders by subclasses; startFade animates it.
     */
    protected float mAlpha = 1.0f;

    /** The model matrix, see the class comment. */
    protected float[] mMMatrix = new float[16];

    /** Scratch matrix for the model-view-projection product of a draw. */
    protected float[] mMvpMatrix = new float[16];

    /**
     * Only stored here; startFade hands it to the fade animation.
     */
    protected int mDisplayOrientation;

    /** Size of the content in pixels, before the scale slots. */
    protected PointF mScaledSize = new PointF();

    /** The pre, main and post scales; null means not set (1). */
    protected Vector3F[] mScales = new Vector3F[3];

    /**
     * A null slot means no rotation; setters store copies, so a caller changing its Rotation
     * afterwards does not move the texture.
     */
    private final Rotation[] mRotations = new Rotation[3];

    /**
     * A null slot means no translation.
     */
    private final Vector3F[] mTranslations = new Vector3F[3];

    /**
     * Created per texture in the constructor; every touch setter below forwards to it.
     */
    protected TouchBehavior mTouchBehavior;

    public Texture(iRenderer renderer) {
        mRenderer = renderer;
        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.setIdentityM(mMvpMatrix, 0);
        mTouchBehavior = new TouchBehavior(this);
    }

    /**
     * Copies the renderer, the transforms, alpha, visibility and orientation of src.
     */
    public Texture(Texture src) {
        // Chaining sets identity matrices and a fresh TouchBehavior, so touch settings of src are
        // not copied.
        this(src.mRenderer);
        // Holding src's lock gives a consistent snapshot, since src's setters change the slots
        // under that lock; each slot is copied, so the two textures never share a Vector3F or
        // Rotation.
        synchronized (src) {
            for (int i = 0; i < 3; i++) {
                mScales[i] = src.mScales[i] == null ? null : new Vector3F(src.mScales[i]);
                mRotations[i] = src.mRotations[i] == null ? null : new Rotation(src.mRotations[i]);
                mTranslations[i] = src.mTranslations[i] == null ? null
                        : new Vector3F(src.mTranslations[i]);
            }
            mAlpha = src.mAlpha;
            mVisible = src.mVisible;
            mDisplayOrientation = src.mDisplayOrientation;
            mScaledSize.set(src.mScaledSize);
        }
        // The matrix is rebuilt from the copied slots, giving the same result as src's.
        updateModelMatrix();
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Matrix helpers, in place like android.opengl.Matrix (operations are post-multiplied).
     * ---------------------------------------------------------------------------------------
     */

    /**
     * out = vp * model
     */
    public static void multiplyMatrix(float[] out, float[] model, float[] vp) {
        // The product goes through a temporary because multiplyMM leaves the result undefined when
        // it overlaps an input; this lets out be the same array as model or vp.
        final float[] result = new float[16];
        Matrix.multiplyMM(result, 0, vp, 0, model, 0);
        System.arraycopy(result, 0, out, 0, 16);
    }

    /**
     * out = proj * view * model
     */
    public static void multiplyMatrix(float[] out, float[] model, float[] view, float[] proj) {
        final float[] mv = new float[16];
        final float[] result = new float[16];
        // view * model first, then proj times that, each into its own array for the same overlap
        // reason.
        Matrix.multiplyMM(mv, 0, view, 0, model, 0);
        Matrix.multiplyMM(result, 0, proj, 0, mv, 0);
        System.arraycopy(result, 0, out, 0, 16);
    }

    public static void translate(float[] m, float x, float y, float z) {
        Matrix.translateM(m, 0, x, y, z);
    }

    public static void rotate(float[] m, float deg, float x, float y, float z) {
        Matrix.rotateM(m, 0, deg, x, y, z);
    }

    public static void scale(float[] m, float x, float y, float z) {
        Matrix.scaleM(m, 0, x, y, z);
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Life cycle and drawing
     * ---------------------------------------------------------------------------------------
     */

    public abstract void loadTexture();

    public abstract void unloadTexture();

    protected abstract void onDraw(float[] view, float[] proj);

    /**
     * Draws the texture if it is visible.
     */
    public void draw(float[] view, float[] proj) {
        // onDraw is skipped entirely while hidden, so subclasses need no visibility check of their
        // own.
        if (mVisible) {
            onDraw(view, proj);
        }
    }

    /**
     * Draws into an off screen buffer if the texture is visible.
     */
    public void drawFbo(float[] view, float[] proj) {
        if (mVisible) {
            onDrawFbo(view, proj);
        }
    }

    /**
     * Draws nothing by default; only textures that render off screen override it.
     */
    protected void onDrawFbo(float[] view, float[] proj) {
    }

    /**
     * Called once per frame before drawing; animations are advanced here.
     */
    public void onPreDraw(float[] view, float[] proj) {
    }

    public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Transforms
     * ---------------------------------------------------------------------------------------
     */

    public void setPreScale(float x, float y, float z) {
        setScaleSlot(PRE, x, y, z);
    }

    public void setScale(float x, float y, float z) {
        setScaleSlot(MAIN, x, y, z);
    }

    public void setScale(Vector3F scale) {
        setScaleSlot(MAIN, scale.x, scale.y, scale.z);
    }

    public void setPostScale(float x, float y, float z) {
        setScaleSlot(POST, x, y, z);
    }

    public void setPostScale(Vector3F scale) {
        setScaleSlot(POST, scale.x, scale.y, scale.z);
    }

    public void setPreRotation(float deg, float x, float y, float z) {
        setRotationSlot(PRE, new Rotation(deg, x, y, z));
    }

    /**
     * @param rotation the rotation, copied; null clears the pre-rotation
     */
    public void setPreRotation(Rotation rotation) {
        setRotationSlot(PRE, rotation);
    }

    public void setRotation(float deg, float x, float y, float z) {
        setRotationSlot(MAIN, new Rotation(deg, x, y, z));
    }

    public void setPostRotation(float deg, float x, float y, float z) {
        setRotationSlot(POST, new Rotation(deg, x, y, z));
    }

    public void setPostRotation(Rotation rotation) {
        setRotationSlot(POST, rotation);
    }

    public void setPreTranslation(float x, float y, float z) {
        setTranslationSlot(PRE, x, y, z);
    }

    public void setTranslation(float x, float y, float z) {
        setTranslationSlot(MAIN, x, y, z);
    }

    public void setPostTranslation(float x, float y, float z) {
        setTranslationSlot(POST, x, y, z);
    }

    public void setPostTranslation(Vector3F translation) {
        setTranslationSlot(POST, translation.x, translation.y, translation.z);
    }

    /** @return a copy of the pre-rotation, angle 0 if not set */
    public synchronized Rotation getPreRotation() {
        // copyOf turns an empty slot into a zero-degree rotation about z, so callers never get
        // null.
        return copyOf(mRotations[PRE]);
    }

    /** @return a copy of the main rotation, angle 0 if not set */
    public synchronized Rotation getRotation() {
        return copyOf(mRotations[MAIN]);
    }

    /** @return a copy of the post translation */
    public synchronized Vector3F getPostTranslation() {
        return mTranslations[POST] == null ? new Vector3F() : new Vector3F(mTranslations[POST]);
    }

    /** @return a copy of the post scale, (1, 1, 1) if not set */
    public synchronized Vector3F getPostScale() {
        return mScales[POST] == null ? new Vector3F(1, 1, 1) : new Vector3F(mScales[POST]);
    }

    /** @return a copy of the pre-scale, (1, 1, 1) if not set */
    public synchronized Vector3F getPreScale() {
        return mScales[PRE] == null ? new Vector3F(1, 1, 1) : new Vector3F(mScales[PRE]);
    }

    /**
     * All three slots are cleared, the pre-rotation included.
     */
    public synchronized void clearRotation() {
        for (int i = 0; i < 3; i++) {
            mRotations[i] = null;
        }
        updateModelMatrix();
    }

    public synchronized void clearTranslation() {
        for (int i = 0; i < 3; i++) {
            mTranslations[i] = null;
        }
        updateModelMatrix();
    }

    public synchronized void clearScale() {
        for (int i = 0; i < 3; i++) {
            mScales[i] = null;
        }
        updateModelMatrix();
    }

    private synchronized void setScaleSlot(int slot, float x, float y, float z) {
        // A fresh Vector3F per call, so no caller holds a reference into the slots.
        mScales[slot] = new Vector3F(x, y, z);
        updateModelMatrix();
    }

    private synchronized void setRotationSlot(int slot, Rotation rotation) {
        // Null clears the slot; otherwise the rotation is copied.
        mRotations[slot] = rotation == null ? null : new Rotation(rotation);
        updateModelMatrix();
    }

    private synchronized void setTranslationSlot(int slot, float x, float y, float z) {
        mTranslations[slot] = new Vector3F(x, y, z);
        updateModelMatrix();
    }

    private static Rotation copyOf(Rotation rotation) {
        return rotation == null ? new Rotation(0, 0, 0, 1) : new Rotation(rotation);
    }

    /**
     * Rebuilds mMMatrix from the slots.
     */
    private synchronized void updateModelMatrix() {
        // Built in a local array and copied into mMMatrix in one step at the end.
        final float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        // Each call post-multiplies, so what is applied first acts last on a vertex; pre-rotation
        // is applied before pre-translation here, so the pre-translation gets rotated: a
        // pre-translation of (10, 0) under a 90 degree pre-rotation about z moves the content to
        // (0, 10).
        applyTranslation(m, mTranslations[POST]);
        applyRotation(m, mRotations[POST]);
        applyScale(m, mScales[POST], false);
        applyTranslation(m, mTranslations[MAIN]);
        applyRotation(m, mRotations[MAIN]);
        applyScale(m, mScales[MAIN], false);
        applyRotation(m, mRotations[PRE]);
        applyTranslation(m, mTranslations[PRE]);
        applyScale(m, mScales[PRE], false);
        System.arraycopy(m, 0, mMMatrix, 0, 16);
    }

    private static void applyTranslation(float[] m, Vector3F t) {
        if (t != null) {
            Matrix.translateM(m, 0, t.x, t.y, t.z);
        }
    }

    private static void applyRotation(float[] m, Rotation r) {
        // A zero axis cannot be normalized, so such a rotation is skipped.
        if (r != null && r.mRot != 0 && (r.mX != 0 || r.mY != 0 || r.mZ != 0)) {
            Matrix.rotateM(m, 0, r.mRot, r.mX, r.mY, r.mZ);
        }
    }

    /**
     * @param invertible replace zero components by 1, so the result can be inverted
     */
    private static void applyScale(float[] m, Vector3F s, boolean invertible) {
        if (s != null) {
            if (invertible) {
                // A zero component would make the matrix singular and invertM fail; with 1 in its
                // place the other transforms can still be undone.
                Matrix.scaleM(m, 0, s.x == 0 ? 1 : s.x, s.y == 0 ? 1 : s.y, s.z == 0 ? 1 : s.z);
            } else {
                Matrix.scaleM(m, 0, s.x, s.y, s.z);
            }
        }
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Sizes
     * ---------------------------------------------------------------------------------------
     */

    /**
     * @return the drawn width in pixels: the unit quad is 2 wide, times the x scales
     */
    public synchronized float getScaledWidth() {
        // The x scales of all slots multiply; e.g. pre 50, main 2 and post unset give 2 * 50 * 2 =
        // 200 pixels, and abs keeps a mirrored, negative scale positive.
        float v = 2;
        for (Vector3F s : mScales) {
            if (s != null) {
                v *= s.x;
            }
        }
        return Math.abs(v);
    }

    /**
     * @return the drawn height in pixels: the unit quad is 2 high, times the y scales
     */
    public synchronized float getScaledHeight() {
        // Same as the width, using the y scales.
        float v = 2;
        for (Vector3F s : mScales) {
            if (s != null) {
                v *= s.y;
            }
        }
        return Math.abs(v);
    }

    /**
     * @return the size this texture takes in a layout: the content size where a texture sets it
     *         without a pre-scale (a bar that places its own children), else the drawn size
     */
    public PointF getLayoutSize() {
        synchronized (this) {
            // The content size is used only without a pre-scale and when at least one side is
            // non-zero; otherwise, e.g. with pre-scale (40, 20) and no other scales, the drawn
            // size 80x40 is returned.
            if (mScales[PRE] == null && (mScaledSize.x != 0 || mScaledSize.y != 0)) {
                return new PointF(mScaledSize.x, mScaledSize.y);
            }
        }
        return new PointF(getScaledWidth(), getScaledHeight());
    }

    /**
     * @return the size of the content, in whole pixels
     */
    public Point getSourceSize() {
        PointF size = getLayoutSize();
        // Math.round rounds halves up, e.g. 79.5 becomes 80.
        return new Point(Math.round(size.x), Math.round(size.y));
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Alpha, visibility and orientation
     * ---------------------------------------------------------------------------------------
     */

    public synchronized void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public synchronized void setVisibility(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /*
     * ---------------------------------------------------------------------------------------
     * Touch
     * ---------------------------------------------------------------------------------------
     */

    /**
     * Hands the event, in the coordinates of {@link #getRect()}, to the touch behavior. A hidden
     * texture takes no touches.
     *
     * @return true if consumed
     */
    public boolean onUiEvent(MotionEvent event) {
        // Short-circuits, so a hidden texture never reaches the behavior and no callback fires
        // while it is invisible.
        return isVisible() && mTouchBehavior.onTouch(event);
    }

    /**
     * @return a new event in this texture's own frame: the post and main transforms and the
     *         pre-rotation are undone, the pre-translation and pre-scale are kept. The caller
     *         recycles it.
     */
    public MotionEvent undoMotionEventTransforms(MotionEvent event) {
        // Same order as updateModelMatrix, stopping before the pre-translation and pre-scale; the
        // invertible scaling keeps a zero scale from making the whole inversion fail.
        final float[] m = new float[16];
        synchronized (this) {
            Matrix.setIdentityM(m, 0);
            applyTranslation(m, mTranslations[POST]);
            applyRotation(m, mRotations[POST]);
            applyScale(m, mScales[POST], true);
            applyTranslation(m, mTranslations[MAIN]);
            applyRotation(m, mRotations[MAIN]);
            applyScale(m, mScales[MAIN], true);
            applyRotation(m, mRotations[PRE]);
        }
        // The copy is made before inverting, so the caller always gets a new event to recycle.
        final MotionEvent local = MotionEvent.obtain(event);
        final float[] inverse = new float[16];
        // invertM returns false for a singular matrix, and then the copy keeps the original
        // coordinates.
        if (Matrix.invertM(inverse, 0, m, 0)) {
            // The point carries w = 1 so translations apply; only x and y of the result are used,
            // as these affine matrices keep w at 1.
            final float[] in = {event.getX(), event.getY(), 0, 1};
            final float[] out = new float[4];
            Matrix.multiplyMV(out, 0, inverse, 0, in, 0);
            local.setLocation(out[0], out[1]);
        }
        return local;
    }

    /**
     * @return the hit rect, in the coordinates of the parent: the drawn area around the post
     *         translation. Subclasses inset it by their size or return their own.
     */
    public synchronized RectWrapper getRect() {
        // Only the post translation and the scales count; main translation and every rotation
        // leave the rect where it is.
        final Vector3F pos = getPostTranslation();
        final float halfWidth = getScaledWidth() / 2f;
        final float halfHeight = getScaledHeight() / 2f;
        // Arguments are x-min, y-max, x-max, y-min with +y up: at post translation (100, 50) and a
        // drawn size of 80x40 they are 60, 70, 140, 30.
        return new RectWrapper(pos.x - halfWidth, pos.y + halfHeight, pos.x + halfWidth,
                pos.y - halfHeight);
    }

    public void setClickable(boolean clickable) {
        mTouchBehavior.setClickable(clickable);
    }

    public void setLongClickable(boolean longClickable) {
        mTouchBehavior.setLongClickable(longClickable);
    }

    public void setDraggable(boolean draggable) {
        mTouchBehavior.setDraggable(draggable);
    }

    /**
     * @param touchSlop how far in pixels a touch may move and still be a tap
     */
    public void setTouchSlop(float touchSlop) {
        mTouchBehavior.setTouchSlop(touchSlop);
    }

    /**
     * Ends the current gesture without a tap.
     */
    public void cancelTouch() {
        mTouchBehavior.cancel();
    }

    public boolean isPressed() {
        return mTouchBehavior.isPressed();
    }

    protected void onTouchDown(PointF position, long downTime) {
    }

    protected void onTouchUp(PointF position, long downTime, long eventTime) {
    }

    protected void onSingleTap(PointF position, long downTime, long eventTime) {
    }

    /**
     * @param started true when the long press begins, false when the touch ends after it
     */
    protected void onLongPress(boolean started, PointF position, long downTime, long eventTime) {
    }

    /**
     * @param started true while dragging, false once when the drag ends
     * @param origin the down position
     * @param delta the movement since the previous call, +y down as on the screen
     * @param position the current position
     */
    protected void onDrag(boolean started, PointF origin, PointF delta, Vector3F position,
            long downTime, long eventTime) {
    }

    protected void onChangePosition(PointF position) {
    }

    /**
     * Called when the pressed state changes.
     */
    protected void updateDrawableState() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())
                + " visible:" + mVisible + " alpha:" + mAlpha;
    }

    /**
     * Fades the alpha to the value as the tracker's animation of the given id, replacing a fade
     * already running there. The component renders continuously while it runs; hideAtEnd hides the
     * texture once it has faded.
     */
    protected void startFade(AnimationTracker tracker, int animationId, final iGlComponent component,
            long duration, float toAlpha, final boolean hideAtEnd) {
        // Cancelling first keeps two fades on the same id from both setting alpha.
        tracker.cancelAnimation(animationId);
        GeneralAnimation fade = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void applyValue(Animation animation, float value) {
                        setAlpha(value);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Continuous rendering keeps frames coming while alpha changes; both end
                        // and cancel switch back to rendering only when dirty.
                        mRenderer.requestRenderContinuesly(component);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding happens only on a normal end; a cancelled fade leaves the texture
                        // visible at whatever alpha it reached.
                        if (hideAtEnd) {
                            setVisibility(false);
                        }
                        mRenderer.requestRenderWhenDirty(component);
                    }

                    @Override
                    public void onAnimationCancel(Animation animation) {
                        mRenderer.requestRenderWhenDirty(component);
                    }
                }, duration, getAlpha(), toAlpha, Animation.RepeatMode.RESTART, 0);
        fade.startAnimation(this, mDisplayOrientation);
        tracker.addAnimation(fade, animationId);
    }
}
