/*
 * Shows a capture thumbnail scaled to fit a square, with fade and move animations kept in separate
 * slots of an AnimationTracker so both can run at once. The tracker advances only from onPreDraw,
 * so animations move only while frames are drawn. The move switches the parent to continuous
 * rendering and back when it ends or is cancelled. While the thumbnail is moving, setPhotoScale
 * uses the parent class's view fit instead of the square.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.v3.widgets.gl.photoroll.ThumbnailType;

/**
 * The thumbnail of the last capture beside the shutter button: a {@link ThumbnailTexture} fitted
 * into a square, which fades in and out and can grow to fill the view. Its animations run in
 * {@link #onPreDraw(float[], float[])}; the parent component is rendered continuously meanwhile.
 */
public class GalleryThumbnailTexture extends ThumbnailTexture {
    private static final String TAG = GalleryThumbnailTexture.class.getSimpleName();

    private static final long FADE_DURATION = 200L;

    private static final long MOVE_DURATION = 300L;

    /**
     * These are slot ids in the tracker; starting a new animation in a slot cancels only the one
     * already in that slot.
     */
    private static final int FADE_ANIMATION = 0;

    private static final int MOVE_ANIMATION = 1;

    private final iGlComponent mParent;

    private final AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * This is the alpha that show and animateShow fade to.
     */
    private float mMaxAlpha = 1f;

    /** Side of the square the thumbnail fits in, in pixels; 0 fits it to the view. */
    private float mSquareSize;

    /** The thumbnail is growing to fill the view. */
    private boolean mMoving;

    public GalleryThumbnailTexture(iRenderer renderer, iGlComponent parent, int seqId,
            ThumbnailType type, PhotoRollInterface photoRollInterface) {
        super(renderer, seqId, type, photoRollInterface);
        mParent = parent;
    }

    public void setMaxAlpha(float maxAlpha) {
        mMaxAlpha = maxAlpha;
    }

    /**
     * @param size side of the square the thumbnail fits in, in pixels
     */
    public void setSquareSize(float size) {
        mSquareSize = size;
    }

    /**
     * Scales the image to fit the square, or the view while it grows or without a square.
     */
    @Override
    public void setPhotoScale(boolean relayout) {
        // Without a square, or while the move is running, the parent class's fit is used instead,
        // so the move's own scaling is not pulled back to the square.
        if (mSquareSize <= 0 || mMoving) {
            super.setPhotoScale(relayout);
            return;
        }
        final PointF image = getImageSize();
        final float longest = Math.max(image.x, image.y);
        // An image with no size yet leaves the scale unchanged rather than dividing by zero.
        if (longest <= 0) {
            return;
        }
        // For a 400 x 300 image and a 120-pixel square, the factor is 120 / 400 = 0.3, giving 120
        // x 90.
        final float factor = mSquareSize / longest;
        // The old scale is read before it is replaced, so that a relayout is requested only when
        // the factor actually changed.
        final Vector3F scale = getPostScale();
        setPostScale(factor, factor, 0);
        final PhotoRollInterface photoRoll = mPhotoRollInterface.get();
        if (relayout && photoRoll != null && scale.x != factor) {
            photoRoll.requestRelayout();
        }
    }

    public synchronized void show() {
        // A running fade is cancelled first so it cannot overwrite the alpha set here on a later
        // frame.
        mAnimationTracker.cancelAnimation(FADE_ANIMATION);
        setAlpha(mMaxAlpha);
        setVisibility(true);
        setClickable(true);
    }

    public synchronized void hide() {
        mAnimationTracker.cancelAnimation(FADE_ANIMATION);
        setClickable(false);
        setVisibility(false);
        setAlpha(0f);
    }

    /**
     * Fades in to the maximum alpha; visible and clickable from the start.
     */
    public synchronized void animateShow() {
        setVisibility(true);
        setClickable(true);
        startFade(mAnimationTracker, FADE_ANIMATION, mParent, FADE_DURATION, mMaxAlpha, false);
    }

    /**
     * Fades out; not clickable from the start, hidden at the end.
     */
    public synchronized void animateHide() {
        setClickable(false);
        startFade(mAnimationTracker, FADE_ANIMATION, mParent, FADE_DURATION, 0f, true);
    }

    /**
     * Moves the thumbnail to the position while it grows to fit the size.
     *
     * @param onEnd run when the thumbnail arrived
     */
    public synchronized void animateMove(PreviewSize toSize, Vector3F toPos, final Runnable onEnd) {
        // Any earlier move is cancelled; its cancel callback clears mMoving, which is set again
        // below.
        mAnimationTracker.cancelAnimation(MOVE_ANIMATION);
        final Vector3F fromPos = getPostTranslation();
        final float fromScale = getPostScale().x;
        final PointF image = getImageSize();
        // At 90 or 270 degrees the target's sides are swapped. For a target of 1080 x 1920 at 90,
        // width is 1920 and height is 1080. A 400 x 300 image then scales by min(4.8, 3.6) = 3.6.
        final boolean upright = mDisplayOrientation == 0 || mDisplayOrientation == 180;
        final float width = upright ? toSize.width : toSize.height;
        final float height = upright ? toSize.height : toSize.width;
        final float toScale = image.x > 0 && image.y > 0
                ? Math.min(width / image.x, height / image.y) : fromScale;
        // The target is copied, so later changes to the caller's vector do not move it.
        final Vector3F to = new Vector3F(toPos);

        mMoving = true;
        GeneralAnimation move = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void applyValue(Animation animation, float value) {
                        // Scale and position are interpolated linearly from the start values by
                        // the animation value, which runs from 0 to 1.
                        final float scale = fromScale + (toScale - fromScale) * value;
                        setPostScale(scale, scale, 0);
                        setPostTranslation(fromPos.x + (to.x - fromPos.x) * value,
                                fromPos.y + (to.y - fromPos.y) * value,
                                fromPos.z + (to.z - fromPos.z) * value);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Continuous rendering is needed because the tracker only advances when a
                        // frame is drawn.
                        mRenderer.requestRenderContinuesly(mParent);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The flag is cleared before onEnd runs, so a setPhotoScale triggered from
                        // onEnd already uses the square.
                        mMoving = false;
                        mRenderer.requestRenderWhenDirty(mParent);
                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animation animation) {
                        mMoving = false;
                        mRenderer.requestRenderWhenDirty(mParent);
                    }
                }, MOVE_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);
        move.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(move, MOVE_ANIMATION);
    }

    @Override
    public void onPreDraw(float[] view, float[] proj) {
        // This is the only place animations advance, and it happens once per drawn frame.
        mAnimationTracker.animationUpdate(view);
    }

    /**
     * @return the thumbnail's area around its post translation
     */
    @Override
    public synchronized RectWrapper getRect() {
        // The rect is built around the post translation from the scaled size, with top above
        // bottom.
        final Vector3F pos = getPostTranslation();
        final float halfWidth = getScaledWidth() / 2f;
        final float halfHeight = getScaledHeight() / 2f;
        return new RectWrapper(pos.x - halfWidth, pos.y + halfHeight, pos.x + halfWidth,
                pos.y - halfHeight);
    }
}
