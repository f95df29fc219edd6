/*
 * Moves the camera view at a fixed speed. On each step it copies the view origin from
 * CameraPreview into the caller's view matrix and translates it by an offset between from and to.
 * Because the matrix is rebuilt from the origin every frame, the translations never add up, and
 * the last frame leaves exactly the to offset applied.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import com.motorola.camera.ui.v3.widgets.gl.CameraPreview;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Moves the view: on every step the view matrix passed to {@link #animationUpdate(float[])} is
 * rewritten to the view origin translated by the current offset, as
 * TextureManager.setViewMatrixOffsetFromOrigin does. It is started with no texture.
 */
public class ViewMatrixAnimation extends TimedAnimation {

    private final Vector3F mFrom;

    private final Vector3F mTo;

    /**
     * @param velocity units per millisecond
     * @param from the view offset at start
     * @param to the view offset at the end
     */
    public ViewMatrixAnimation(AnimationCallback callback, float velocity, Vector3F from,
            Vector3F to) {
        super(callback, velocity);
        // The vectors are copied, so the caller may reuse from and to without changing the motion.
        mFrom = new Vector3F(from);
        mTo = new Vector3F(to);
    }

    @Override
    protected float getDistance() {
        return mFrom.distance(mTo);
    }

    @Override
    protected void apply(float progress, float[] viewMatrix) {
        final float[] origin = CameraPreview.getViewMatrixOrigin();
        // This overwrites the caller's matrix from the origin, so any earlier translation is
        // discarded; viewMatrix must be at least as long as the origin.
        System.arraycopy(origin, 0, viewMatrix, 0, origin.length);
        Texture.translate(viewMatrix, lerp(mFrom.x, mTo.x, progress),
                lerp(mFrom.y, mTo.y, progress), lerp(mFrom.z, mTo.z, progress));
    }
}
