/*
 * Writes a new post translation to every started texture on each step, in one of two modes chosen
 * by the constructor. In from/to mode, every texture gets the same point between mFrom and mTo. In
 * offset mode, onStart records each texture's post translation, and apply adds the offset scaled
 * by progress, so the textures keep their spacing. Textures are matched to their start positions
 * by index; both lists are rebuilt at every start, so they stay aligned. The velocity constructor
 * derives the duration from the from/to distance each time the animation starts.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves textures by their post translation. The from and to vectors are read on every step, so a
 * caller may adjust them while the animation runs.
 */
public class TranslateAnimation extends TimedAnimation {

    private final Vector3F mFrom;

    private final Vector3F mTo;

    /** displacement from each texture's translation at start; null for a from/to animation */
    private final Vector3F mOffset;

    /**
     * Holds one entry per started texture, null for a null texture, and is filled only in offset
     * mode.
     */
    private final List<Vector3F> mStartPositions = new ArrayList<Vector3F>();

    /**
     * Moves the textures from one position to another.
     */
    public TranslateAnimation(AnimationCallback callback, long duration, Vector3F from, Vector3F to,
            RepeatMode repeatMode, int repeatCount) {
        super(callback, duration, repeatMode, repeatCount);
        mFrom = from;
        mTo = to;
        mOffset = null;
    }

    /**
     * Moves every texture by the offset from where it is when the animation starts.
     */
    public TranslateAnimation(AnimationCallback callback, long duration, Vector3F offset,
            RepeatMode repeatMode, int repeatCount) {
        super(callback, duration, repeatMode, repeatCount);
        mFrom = null;
        mTo = null;
        mOffset = offset;
    }

    /**
     * Moves the textures from one position to another at the velocity, in units per millisecond.
     */
    public TranslateAnimation(AnimationCallback callback, float velocity, Vector3F from,
            Vector3F to) {
        super(callback, velocity);
        mFrom = from;
        mTo = to;
        mOffset = null;
    }

    @Override
    protected void onStart() {
        mStartPositions.clear();
        if (mOffset != null) {
            for (Texture texture : getTextures()) {
                // The start is kept in a new vector, so it stays fixed whatever later happens to
                // the vector getPostTranslation returned.
                mStartPositions.add(texture != null ? new Vector3F(texture.getPostTranslation())
                        : null);
            }
        }
    }

    @Override
    protected float getDistance() {
        // This runs only for velocity animations, which always have from and to set.
        return mFrom.distance(mTo);
    }

    @Override
    protected void apply(float progress, float[] viewMatrix) {
        final List<Texture> textures = getTextures();
        for (int i = 0; i < textures.size(); i++) {
            final Texture texture = textures.get(i);
            if (texture == null) {
                continue;
            }
            final Vector3F position;
            if (mOffset != null) {
                final Vector3F start = mStartPositions.get(i);
                // For example, a start of (10, 0, 0) with offset (100, 0, 0) at progress 0.5 gives
                // (60, 0, 0).
                position = new Vector3F(start.x + mOffset.x * progress,
                        start.y + mOffset.y * progress, start.z + mOffset.z * progress);
            } else {
                // For example, from (0, 0, 0) to (0, 200, 0) at progress 0.25 gives (0, 50, 0).
                position = new Vector3F(lerp(mFrom.x, mTo.x, progress),
                        lerp(mFrom.y, mTo.y, progress), lerp(mFrom.z, mTo.z, progress));
            }
            // A fresh vector is made every step, so the texture never holds mFrom, mTo or a stored
            // start.
            texture.setPostTranslation(position);
        }
    }
}
