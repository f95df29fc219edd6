/*
 * Interpolates a rectangle between two fixed rects and turns it into a GL scissor box around the
 * owner's draw. The update in TimedAnimation writes the current rect through apply. onPreCut reads
 * the live viewport and enables the scissor test, and onPostCut must follow the draw, or every
 * later draw stays clipped. A repeat count of 0 means it always runs a single pass.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import android.graphics.Rect;
import android.opengl.GLES20;

/**
 * Animates a scissor rect, in view pixels with the origin at the top left. The owner ticks it and
 * draws the texture to cut between {@link #onPreCut()} and {@link #onPostCut()}.
 */
public class ScissorAnimation extends TimedAnimation {

    private final Rect mFrom;

    private final Rect mTo;

    private final Rect mCurrent = new Rect();

    public ScissorAnimation(AnimationCallback callback, long duration, Rect from, Rect to) {
        super(callback, duration, RepeatMode.RESTART, 0);
        // The caller's rects are copied, so changing them later does not move the animation.
        // mCurrent starts at from, so a cut made before the first update uses the start rect.
        mFrom = new Rect(from);
        mTo = new Rect(to);
        mCurrent.set(from);
    }

    @Override
    protected void apply(float progress, float[] viewMatrix) {
        // Each edge is rounded to a whole pixel; for example, left going from 0 to 100 at progress
        // 0.25 gives 25.
        mCurrent.set(Math.round(lerp(mFrom.left, mTo.left, progress)),
                Math.round(lerp(mFrom.top, mTo.top, progress)),
                Math.round(lerp(mFrom.right, mTo.right, progress)),
                Math.round(lerp(mFrom.bottom, mTo.bottom, progress)));
    }

    /**
     * Clips the following draws to the current rect.
     */
    public void onPreCut() {
        // GL counts window y from the bottom of the viewport.
        final int[] viewport = new int[4];
        // The viewport is read at cut time, so the box follows whatever viewport the owner has
        // set.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // For example, with viewport (0, 0, 1080, 1920) and a rect bottom of 600, the scissor's
        // lower edge is at GL y 1320.
        GLES20.glScissor(viewport[0] + mCurrent.left,
                viewport[1] + viewport[3] - mCurrent.bottom, mCurrent.width(), mCurrent.height());
    }

    /**
     * Ends the clipping.
     */
    public void onPostCut() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
