/*
 * Lets a listener extend this class and override only the Animation.AnimationCallback events it
 * needs. Every other event, including the per-frame onAnimationStep, falls through to an empty
 * body.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

/**
 * An {@link Animation.AnimationCallback} whose methods do nothing; override the ones needed.
 */
public class AnimationCallbackAdapter implements Animation.AnimationCallback {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * TimedAnimation calls this on every drawn step with the offset degree the animation was
     * started with.
     */
    @Override
    public void onAnimationStep(Animation animation, int step) {
    }

    @Override
    public void onAnimationCancel(Animation animation) {
    }
}
