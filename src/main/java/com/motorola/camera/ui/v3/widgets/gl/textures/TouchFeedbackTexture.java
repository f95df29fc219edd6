/*
 * Draws press feedback as a white shape made of a center frame between a left and a right circle.
 * The shape widens from the center while a press is held and then fades out. onDown starts a grow
 * animation and onUp clears the pressed flag. The fade starts only after both the grow has
 * finished and the press has ended: whichever of the two comes last starts it, found through
 * mPressed and the tracker's ANIM_GROW entry. mAnimationTracker advances the animations in
 * onPreDraw, and the observer renders continuously while one runs and on demand afterwards.
 * setViewSize must run before loadTexture, which resets the geometry from the view height.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class TouchFeedbackTexture extends Texture {
    /**
     * Keys for mAnimationTracker; other paths check and cancel these keys to see whether an
     * animation has finished.
     */
    private static final int ANIM_GROW = 0;
    private static final int ANIM_FADE = 1;
    public static final long ANIM_GROW_TIME = 200l;
    private static final long ANIM_FADE_TIME = 500l;
    private static final float MIN_ALPHA = 0.0f;
    private static final float INITIAL_ALPHA = 0.5f;
    /**
     * Delay between the simulated down and up in onClick.
     */
    private static final long CLICK_TIME = 50l;

    private final iRenderer mRenderer;
    private CircleTexture mCircleTextureLeft;
    private CircleTexture mCircleTextureRight;
    private FrameTexture mFrameTexture;

    private PreviewSize mViewSize;
    /**
     * Starting alpha for both the grow and the fade, changed through setInitialAlpha.
     */
    private float mInitialAlpha = INITIAL_ALPHA;

    private AnimationTracker mAnimationTracker;
    /**
     * Runs onClick's delayed onUp on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ListAdapter.DataSetObserver mObserver;

    /**
     * True between onDown and onUp; the grow's end callback reads it to choose between fading and
     * holding.
     */
    private boolean mPressed = false;

    public TouchFeedbackTexture(iRenderer renderer) {
        super(renderer);
        mRenderer = renderer;

        mCircleTextureLeft = new CircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mCircleTextureLeft.setVisibility(false);

        mFrameTexture = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mFrameTexture.setVisibility(false);

        mCircleTextureRight = new CircleTexture(mRenderer, GlToolBox.Color.WHITE, false);
        mCircleTextureRight.setVisibility(false);
        mAnimationTracker = new AnimationTracker();
    }

    public void setViewSize(PreviewSize size) {
        mViewSize = size;

        // The circles are pre-scaled by half the view height, the same value r used by the grow
        // and reset code.
        float scale = mViewSize.height / 2.0f;
        mCircleTextureLeft.setPreScale(scale, scale, 1);
        mCircleTextureRight.setPreScale(scale, scale, 1);
    }

    public void setInitialAlpha(float alpha) {
        mInitialAlpha = alpha;
    }

    @Override
    public void loadTexture() {
        mCircleTextureLeft.loadTexture();
        mCircleTextureRight.loadTexture();
        mFrameTexture.loadTexture();
        // The circles get swapped angle ranges so each draws a different side; resetTextures then
        // reads mViewSize, which must be set first.
        mCircleTextureLeft.setAngles(90, 270);
        mCircleTextureRight.setAngles(270, 90);
        resetTextures();

    }

    @Override
    public void unloadTexture() {
        mCircleTextureLeft.unloadTexture();
        mCircleTextureRight.unloadTexture();
        mFrameTexture.unloadTexture();
    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width, mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float x = getLayoutSize().x / 2.0f;
        float y = getLayoutSize().y / 2.0f;
        return new RectWrapper(-x, y, x, -y);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Only down and up are consumed; other actions return false and leave the feedback as it
        // is.
        MotionEvent ev = undoMotionEventTransforms(event);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                return true;

            case MotionEvent.ACTION_UP:
                onUp();
                return true;

            default:
                return false;
        }
    }

    public synchronized void onDown() {
        // Set before the grow starts, so a quick onUp is seen by the grow's end callback.
        mPressed = true;
        GeneralAnimation feedback = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void applyValue(Animation animation, float value) {
                        // The value runs from 0 to -(w/2 + h/2), and x = floor(max(0, |value| -
                        // r)) stays 0 until the value passes r. With w 400 and h 100: r = 50, end
                        // value -250, final x = 200; at value -125, x = 75. The frame's x scale
                        // and the circles' offsets follow x, so both ends move outward together.
                        float r = mViewSize.height / 2.0f;
                        float x = (float) Math.floor(Math.max(MIN_ALPHA, Math.abs(MIN_ALPHA - value)
                                - r));
                        mFrameTexture.setPostScale(x, r, 1);

                        mCircleTextureLeft.setPostTranslation(-x, 0, 0);
                        mCircleTextureRight.setPostTranslation(x, 0, 0);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);
                        // The parts appear at the initial alpha only when the grow starts, since
                        // loadTexture leaves all three hidden.
                        mCircleTextureLeft.setAlpha(mInitialAlpha);
                        mCircleTextureRight.setAlpha(mInitialAlpha);
                        mFrameTexture.setAlpha(mInitialAlpha);
                        mCircleTextureLeft.setVisibility(true);
                        mFrameTexture.setVisibility(true);
                        mCircleTextureRight.setVisibility(true);
                        if (mObserver != null) {
                            mObserver.requestRenderContinuously(mFrameTexture);
                        }

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        // Removing ANIM_GROW lets a later onUp see that the grow is over and fade
                        // at once. If the press has already ended the fade starts here; otherwise
                        // the shape holds at full width and rendering returns to on demand.
                        mAnimationTracker.cancelAnimation(ANIM_GROW);
                        if (!mPressed) {
                            fadeOut();
                        } else if (mObserver != null) {
                            mObserver.requestRenderWhenDirty(mFrameTexture);
                        }
                    }
                }, ANIM_GROW_TIME, 0.0f, -mViewSize.width / 2.0f - mViewSize.height / 2.0f,
                Animation.RepeatMode.RESTART, ANIM_GROW);
        feedback.setInterpolator(new DecelerateInterpolator(1.5f));
        feedback.startAnimation(new Texture[] { mFrameTexture, mCircleTextureLeft,
                mCircleTextureRight}, mDisplayOrientation);
        mAnimationTracker.addAnimation(feedback, ANIM_GROW);

        if (mObserver != null) {
            // Asks for a redraw so the first animation frame is drawn.
            mObserver.onDirty();
        }
    }

    public synchronized void onUp() {
        mPressed = false;
        // While the grow is still running, the fade is left to its end callback, which will see
        // mPressed false.
        if (!mAnimationTracker.hasAnimation(ANIM_GROW)) {
            fadeOut();
        }
        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    private void resetTextures() {
        final Vector3F center = new Vector3F();
        final float r = mViewSize.height / 2.0f;
        mCircleTextureLeft.setPostTranslation(center);
        mCircleTextureRight.setPostTranslation(center);
        mFrameTexture.setPostTranslation(center);
        // A zero x scale collapses the frame, so the shape starts again from the center on the
        // next onDown.
        mFrameTexture.setPostScale(0.0f, r, 0.0f);
        mCircleTextureLeft.setPreScale(r, r, 1);
        mCircleTextureRight.setPreScale(r, r, 1);
    }

    /**
     * Fades all three parts from the initial alpha to 0 over ANIM_FADE_TIME with acceleration. It
     * then cancels both tracker keys and restores the collapsed geometry. Visibility stays on, so
     * the parts remain at zero alpha until the next press.
     */
    private void fadeOut() {
        final GeneralAnimation fadeAnim = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);
                        mCircleTextureLeft.setAlpha(mInitialAlpha);
                        mFrameTexture.setAlpha(mInitialAlpha);
                        mCircleTextureRight.setAlpha(mInitialAlpha);
                        if (mObserver != null) {
                            mObserver.requestRenderContinuously(mFrameTexture);
                        }
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        mFrameTexture.setAlpha(value);
                        mCircleTextureLeft.setAlpha(value);
                        mCircleTextureRight.setAlpha(value);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        mAnimationTracker.cancelAnimation(ANIM_GROW);
                        mAnimationTracker.cancelAnimation(ANIM_FADE);
                        resetTextures();
                        if (mObserver != null) {
                            mObserver.requestRenderWhenDirty(mFrameTexture);
                        }
                    }
                }, ANIM_FADE_TIME, mInitialAlpha, 0.0f, Animation.RepeatMode.RESTART, ANIM_FADE);
        fadeAnim.setInterpolator(new AccelerateInterpolator());
        fadeAnim.startAnimation(new Texture[] { mFrameTexture, mCircleTextureLeft,
                mCircleTextureRight}, mDisplayOrientation);
        mAnimationTracker.addAnimation(fadeAnim, ANIM_FADE);
    }

    /**
     * Simulates a tap with a press and a release CLICK_TIME (50 ms) later on the main thread.
     * Because 50 ms is shorter than the 200 ms grow, the fade normally starts from the grow's end
     * callback.
     */
    public void onClick() {
        onDown();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onUp();
            }
        }, CLICK_TIME);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        // The circles are drawn before the frame, all with this texture's combined matrix.
        mCircleTextureLeft.draw(mMvpMatrix, proj);
        mCircleTextureRight.draw(mMvpMatrix, proj);
        mFrameTexture.draw(mMvpMatrix, proj);
    }

    @Override
    public void onPreDraw(float[] vpMatrix, float[] proj) {
        super.onPreDraw(vpMatrix, proj);
        // Advances the tracked animations before drawing so applyValue changes appear in this
        // frame.
        mAnimationTracker.animationUpdate(vpMatrix);
    }

    /**
     * Hides the feedback at once by zeroing alpha and collapsing the geometry; running animations
     * are not cancelled here.
     */
    public void resetFeedback() {
        mFrameTexture.setAlpha(0);
        mCircleTextureLeft.setAlpha(0);
        mCircleTextureRight.setAlpha(0);
        resetTextures();
    }

    /**
     * Optional; every use of the observer checks for null.
     */
    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;

    }
}
