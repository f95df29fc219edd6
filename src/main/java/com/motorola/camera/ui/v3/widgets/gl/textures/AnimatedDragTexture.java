/*
 * Moves one or two finger sprites by the clock. startAnimation records the start, places the
 * fingers and asks the renderer for continuous frames. Each onPreDraw calls update to find the
 * cycle, the phase and the dragged distance, and onDraw then draws the fingers under the lock. The
 * callback is read under the lock but called outside it. The drag end is reported once per cycle
 * by remembering the last reported cycle number. stopAnimation, which unloadTexture also calls,
 * switches the component back to render-when-dirty.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * The help animation of a finger dragging: the finger fades in at the origin, drags the
 * translation distance along the direction given in degrees, holds, fades out and pauses, and the
 * cycle repeats. Without the mode list it shows a pinch instead: two fingers, the gap apart, move
 * away from each other. A callback hears the distance covered and the end of each drag.
 */
public class AnimatedDragTexture extends Texture {
    private static final String TAG = AnimatedDragTexture.class.getSimpleName();

    /**
     * Hears the progress of the drag.
     */
    public interface AnimationCallback {
        /**
         * @param distance the distance dragged so far in this cycle, in pixels
         */
        public void onUpdateDistance(float distance);

        public void onAnimationDragEnd();
    }

    private static final int PHASE_FADE_IN = 0;
    private static final int PHASE_DRAG = 1;
    private static final int PHASE_HOLD = 2;
    private static final int PHASE_FADE_OUT = 3;

    /**
     * The leading finger, and the only one drawn for a one-finger drag.
     */
    private final ResourceTexture mFinger;

    /**
     * Drawn only for a pinch, mirrored through the origin from mFinger.
     */
    private final ResourceTexture mSecondFinger;

    private final Vector3F mOrigin;

    private int mDegree;

    private float mGap;

    private float mDistance;

    /** Durations of the phases: fade in, drag, hold, fade out, pause. */
    private long[] mDurations = {250, 833, 250, 333, 333};

    private AnimationCallback mCallback;

    private iGlComponent mComponent;

    /**
     * Set by startAnimation; it decides both where the fingers go and whether the second one is
     * drawn.
     */
    private boolean mPinch;

    /**
     * onPreDraw and onDraw do nothing while this is false.
     */
    private boolean mAnimating;

    private long mStartTime;

    /** The cycle whose drag end was reported. */
    private long mReportedCycle = -1;

    /** The current phase, see PHASE_*. */
    private int mPhase;

    /** Distance dragged in the current cycle. */
    private float mDraggedDistance;

    /**
     * @param origin where the drag starts
     * @param fingerRes the atlas key of the finger sprite
     */
    public AnimatedDragTexture(iRenderer renderer, Vector3F origin, int fingerRes) {
        super(renderer);
        mOrigin = new Vector3F(origin);
        mFinger = new ResourceTexture(renderer, fingerRes);
        mSecondFinger = new ResourceTexture(renderer, fingerRes);
        mVisible = false;
    }

    /**
     * @param degree direction of the drag, counter-clockwise from +x
     */
    public synchronized void setDegree(int degree) {
        mDegree = degree;
    }

    /**
     * @param gap distance between the two fingers of a pinch, in pixels
     */
    public synchronized void setGap(float gap) {
        mGap = gap;
    }

    /**
     * @param distance length of the drag, in pixels
     */
    public synchronized void setTranslationDistance(float distance) {
        mDistance = distance;
    }

    public synchronized void setAnimationDurations(long[] durations) {
        if (durations != null) {
            // Null keeps the current durations; the array is copied, so later changes by the
            // caller have no effect.
            mDurations = durations.clone();
        }
    }

    public synchronized void setAnimationCallback(AnimationCallback callback) {
        mCallback = callback;
    }

    /**
     * @param component rendered continuously while the animation runs
     * @param showModeList true for a one finger drag to the mode list, false for a pinch
     */
    public synchronized void startAnimation(iGlComponent component, boolean showModeList) {
        mComponent = component;
        mPinch = !showModeList;
        mStartTime = SystemClock.uptimeMillis();
        // Reset so that the first drag end of the new run is reported even when its cycle number
        // repeats an earlier run.
        mReportedCycle = -1;
        mAnimating = true;
        // Places the fingers before the first frame, so they do not show at positions from an
        // earlier run.
        update();
        mRenderer.requestRenderContinuesly(component);
    }

    public synchronized void stopAnimation() {
        // Repeat calls return here, so the renderer is switched back only once.
        if (!mAnimating) {
            return;
        }
        mAnimating = false;
        if (mComponent != null) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    }

    @Override
    public void onPreDraw(float[] view, float[] proj) {
        final float distance;
        final AnimationCallback callback;
        final boolean dragEnded;
        final int phase;
        // State is snapshotted under the lock and the callback runs after the lock is released, so
        // a listener may call back into this object.
        synchronized (this) {
            if (!mAnimating) {
                return;
            }
            final long cycle = update();
            phase = mPhase;
            distance = mDraggedDistance;
            callback = mCallback;
            // Any phase past the drag (hold, fade out or pause) counts as ended. The cycle check
            // fires it once per cycle: after cycle 0 reaches the hold, the later frames of cycle 0
            // skip it, and cycle 1 fires again.
            dragEnded = mPhase > PHASE_DRAG && mReportedCycle != cycle;
            if (dragEnded) {
                mReportedCycle = cycle;
            }
        }
        if (callback != null) {
            if (phase == PHASE_DRAG) {
                callback.onUpdateDistance(distance);
            } else if (dragEnded) {
                // The full distance goes out before the end event, so the listener sees the final
                // value even when no drag frame fell at the very end.
                callback.onUpdateDistance(distance);
                callback.onAnimationDragEnd();
            }
        }
    }

    /**
     * Places the fingers for the current time.
     *
     * @return the number of the current cycle
     */
    private long update() {
        long total = 0;
        for (long duration : mDurations) {
            total += duration;
        }
        final long elapsed = SystemClock.uptimeMillis() - mStartTime;
        // Example with the default durations, total 1999: an elapsed 2500 gives cycle 1 and time
        // 501. A zero total leaves both at 0.
        final long cycle = total > 0 ? elapsed / total : 0;
        long time = total > 0 ? elapsed % total : 0;

        mPhase = 0;
        // Continuing the example: 501 ≥ 250 leaves 251 in the drag phase; 251 < 833 stops the
        // loop. The loop never passes the last slot, so leftover time stays in the final phase.
        while (mPhase < mDurations.length - 1 && time >= mDurations[mPhase]) {
            time -= mDurations[mPhase];
            mPhase++;
        }
        // A zero-length phase, or an empty durations array, counts as finished. In the example,
        // 251 / 833 ≈ 0.30 of the distance has been dragged.
        final float fraction = mDurations.length > 0 && mDurations[mPhase] > 0
                ? Math.min(1f, time / (float) mDurations[mPhase]) : 1f;

        float alpha;
        switch (mPhase) {
            case PHASE_FADE_IN:
                alpha = fraction;
                mDraggedDistance = 0;
                break;
            case PHASE_DRAG:
                alpha = 1f;
                mDraggedDistance = fraction * mDistance;
                break;
            case PHASE_HOLD:
                alpha = 1f;
                mDraggedDistance = mDistance;
                break;
            case PHASE_FADE_OUT:
                alpha = 1f - fraction;
                mDraggedDistance = mDistance;
                break;
            // The pause, and any extra phases from a longer durations array: the fingers are
            // hidden at the end position.
            default:
                alpha = 0f;
                mDraggedDistance = mDistance;
                break;
        }

        // Unit direction vector, counter-clockwise from +x; 90 degrees gives (0, 1).
        final double radians = Math.toRadians(mDegree);
        final float dx = (float) Math.cos(radians);
        final float dy = (float) Math.sin(radians);
        if (mPinch) {
            // The fingers start the gap apart around the origin and each covers half the distance.
            final float offset = mGap / 2f + mDraggedDistance / 2f;
            mFinger.setPostTranslation(mOrigin.x + dx * offset, mOrigin.y + dy * offset, 0f);
            mSecondFinger.setPostTranslation(mOrigin.x - dx * offset, mOrigin.y - dy * offset, 0f);
        } else {
            mFinger.setPostTranslation(mOrigin.x + dx * mDraggedDistance,
                    mOrigin.y + dy * mDraggedDistance, 0f);
        }
        // The fade is scaled by this texture's own alpha, so fading the whole widget also fades
        // the fingers.
        mFinger.setAlpha(alpha * mAlpha);
        mSecondFinger.setAlpha(alpha * mAlpha);
        return cycle;
    }

    @Override
    public void loadTexture() {
        mFinger.loadTexture();
        mSecondFinger.loadTexture();
    }

    @Override
    public void unloadTexture() {
        // Stops first, so the renderer is not left asking for continuous frames while the sprites
        // are unloaded.
        stopAnimation();
        mFinger.unloadTexture();
        mSecondFinger.unloadTexture();
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] proj) {
        if (!mAnimating) {
            return;
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Each finger gets this texture's model matrix folded into the view it is drawn with; the
        // projection passes through unchanged.
        multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mFinger.draw(mMvpMatrix, proj);
        if (mPinch) {
            mSecondFinger.draw(mMvpMatrix, proj);
        }
    }
}
