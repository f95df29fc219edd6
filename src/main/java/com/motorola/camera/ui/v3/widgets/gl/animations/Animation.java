/*
 * Base for frame-driven texture animations. A subclass records its start state in startAnimation,
 * and the renderer then calls animationUpdate once per frame until it returns false. Shared state
 * is the callback, the target textures, the interpolator and a cancel flag. cancelAnimation only
 * raises the flag, and the subclass reacts to it on its next update.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import android.view.animation.Interpolator;

import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Animation<T extends Texture> {

    /**
     * FadeAnimation treats a repeat count of -1 as repeating without end.
     */
    public static final int INFINITE = -1;

    protected enum Type {
        DURATION, VELOCITY
    }

    public enum RepeatMode {
        REVERSE, RESTART
    }

    public interface AnimationCallback {
        public void onAnimationStart(Animation animation);

        public void onAnimationEnd(Animation animation);

        public void onAnimationRepeat(Animation animation);

        public void onAnimationStep(Animation animation, int step);

        public void onAnimationCancel(Animation animation);
    }

    protected AnimationCallback mAnimationCallback;

    protected List<T> mTextures = new ArrayList<T>();

    protected Interpolator mInterpolator;

    protected boolean mCanceled;

    public Animation(AnimationCallback callback) {
        mAnimationCallback = callback;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public abstract void startAnimation(T[] textures, int offsetDegree);

    public abstract void startAnimation(T texture, int offsetDegree);

    public abstract boolean animationUpdate(float[] vpMatrix);

    public List<T> getTextures() {
        return mTextures;
    }

    /**
     * Nothing stops here; the next animationUpdate call sees the flag and finishes.
     */
    public void cancelAnimation() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    @SuppressWarnings("unchecked")
    protected void setTextures(T[] textures) {
        // Appends to the existing list instead of replacing it.
        Collections.addAll(mTextures, textures);
    }
}
