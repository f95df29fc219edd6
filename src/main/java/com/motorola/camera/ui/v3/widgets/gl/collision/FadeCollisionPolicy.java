/*
 * Keeps one overlap flag and acts only when it flips. The incoming rect is tested against the
 * owner's texture rect, and on a change the subclass receives the new alpha and click state. Both
 * public methods synchronize on the policy, so a check on one thread and isClickEnabled on another
 * see the same flag.
 */
package com.motorola.camera.ui.v3.widgets.gl.collision;

import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Fades the owner's texture and disables its clicks while another component's rect overlaps it;
 * restores both once the overlap ends.
 */
public abstract class FadeCollisionPolicy extends CollisionPolicy {

    /** alpha of the texture while it is overlapped */
    private static final float FADED_ALPHA = 0.3f;

    /**
     * The alpha restored once the overlap ends.
     */
    private static final float FULL_ALPHA = 1.0f;

    /**
     * Starts false, which matches a texture at full alpha with clicks on, so a first check that
     * finds no overlap changes nothing.
     */
    private boolean mColliding;

    @Override
    public synchronized boolean onCollisionCheck(iGlComponent other, RectWrapper rect) {
        final boolean colliding = RectWrapper.intersects(rect, getTexture().getRect());
        // Only a change of state touches the texture, so a hidden texture is not faded in.
        if (colliding != mColliding) {
            mColliding = colliding;
            applyAlpha(colliding ? FADED_ALPHA : FULL_ALPHA);
            setClickEnable(!colliding);
        }
        // The current result is returned even when the state did not change.
        return colliding;
    }

    @Override
    public synchronized boolean isClickEnabled() {
        return !mColliding;
    }

    /**
     * Applies the alpha to the owner's texture.
     */
    protected abstract void applyAlpha(float alpha);

    /**
     * @return the texture whose rect (in GL world coordinates) is tested
     */
    protected abstract Texture getTexture();

    protected abstract void setClickEnable(boolean enabled);
}
