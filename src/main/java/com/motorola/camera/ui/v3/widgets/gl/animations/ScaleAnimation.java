/*
 * Sets the post scale of every started texture to a single factor between from and to. The factor
 * is applied to x and y, while z stays at 1.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Scales textures uniformly in x and y by their post scale.
 */
public class ScaleAnimation extends TimedAnimation {

    private final float mFrom;

    private final float mTo;

    public ScaleAnimation(AnimationCallback callback, long duration, float from, float to,
            RepeatMode repeatMode, int repeatCount) {
        super(callback, duration, repeatMode, repeatCount);
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void apply(float progress, float[] viewMatrix) {
        // For example, from 1 to 0.5 at progress 0.5 gives 0.75 on both axes.
        final float scale = lerp(mFrom, mTo, progress);
        for (Texture texture : getTextures()) {
            if (texture != null) {
                texture.setPostScale(scale, scale, 1f);
            }
        }
    }
}
