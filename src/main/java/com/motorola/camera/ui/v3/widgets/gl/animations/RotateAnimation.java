/*
 * Sets the pre-rotation of every started texture to an angle between the from and to degrees,
 * about the z axis. TimedAnimation supplies the progress and handles repeats.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Turns textures about the z axis by their pre-rotation.
 */
public class RotateAnimation extends TimedAnimation {

    private final float mFromDegrees;

    private final float mToDegrees;

    public RotateAnimation(AnimationCallback callback, long duration, float fromDegrees,
            float toDegrees, RepeatMode repeatMode, int repeatCount) {
        super(callback, duration, repeatMode, repeatCount);
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
    }

    @Override
    protected void apply(float progress, float[] viewMatrix) {
        // For example, 0 to 90 degrees at progress 0.5 gives 45.
        final float angle = lerp(mFromDegrees, mToDegrees, progress);
        for (Texture texture : getTextures()) {
            // Null entries in the array the animation was started with are skipped.
            if (texture != null) {
                texture.setPreRotation(angle, 0f, 0f, 1f);
            }
        }
    }
}
