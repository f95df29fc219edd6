/*
 * Adds timed fades to a ButtonTexture. animateShow and animateHide change clickability and
 * visibility at once, then hand a fade to one slot of an AnimationTracker, which onPreDraw
 * advances every frame after the base pre-draw. The instant show and hide cancel that slot before
 * switching state. Both fade methods do nothing until the button is loaded.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A button that can fade in and out. The fades run in {@link #onPreDraw}; the owning component is
 * rendered continuously while one runs.
 */
public abstract class AnimatedButtonTexture extends ButtonTexture {
    private static final String TAG = AnimatedButtonTexture.class.getSimpleName();

    private static final long FADE_DURATION = 200L;

    /**
     * The single tracker slot both fades use; show and hide cancel this slot.
     */
    private static final int FADE_ANIMATION = 0;

    /**
     * The component this button belongs to.
     */
    protected iGlComponent mComponent;

    private final AnimationTracker mAnimationTracker = new AnimationTracker();

    public AnimatedButtonTexture(iRenderer renderer, iGlComponent component) {
        this(renderer, component, false);
    }

    public AnimatedButtonTexture(iRenderer renderer, iGlComponent component, boolean forceLoad) {
        super(renderer, forceLoad);
        mComponent = component;
    }

    /**
     * Fades the button in to its maximum alpha; it is visible and clickable from the start.
     */
    public synchronized void animateShow() {
        if (!mLoaded) {
            return;
        }
        // Clickable and visible before the fade begins, so the button can be used during the fade.
        setClickable(true);
        setVisibility(true);
        startFade(mAnimationTracker, FADE_ANIMATION, mComponent, FADE_DURATION, mMaxAlpha, false);
    }

    /**
     * Fades the button out to the alpha; it stops being clickable at once and, at alpha 0, is
     * hidden at the end.
     */
    public synchronized void animateHide(float alpha) {
        if (!mLoaded) {
            return;
        }
        setClickable(false);
        // Hiding at the end is requested only for a full fade out. A partial fade, say to 0.3,
        // leaves the button drawn but not clickable.
        startFade(mAnimationTracker, FADE_ANIMATION, mComponent, FADE_DURATION, alpha, alpha <= 0f);
    }

    @Override
    public synchronized void show() {
        mAnimationTracker.cancelAnimation(FADE_ANIMATION);
        super.show();
    }

    @Override
    public synchronized void hide() {
        mAnimationTracker.cancelAnimation(FADE_ANIMATION);
        super.hide();
    }

    @Override
    public void onPreDraw(float[] view, float[] proj) {
        super.onPreDraw(view, proj);
        // The tracker step comes after the base pre-draw each frame.
        mAnimationTracker.animationUpdate(view);
    }
}
