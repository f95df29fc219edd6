/*
 * Holds one sprite's placement in final, package-private fields. The constructor derives the
 * normalized texture rect by dividing the pixel frame by the atlas size. scale builds a copy for
 * an atlas of another density: it rounds every pixel value times the factor and recomputes the
 * normalized rect against the new atlas size.
 */
package com.motorola.camera.ui.v3.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One sprite of a texture atlas, as a packer describes it: its rect in the atlas and, when the
 * transparent border was trimmed, where that rect sits within the original image.
 */
public class AtlasData {

    /** the image name */
    final String mName;

    /** the sprite's rect in the atlas, in pixels */
    final Rect mFrame;

    /** whether the transparent border of the image was trimmed */
    final boolean mTrimmed;

    /** the sprite's rect in the atlas, normalized to 0..1 */
    final RectF mFrameRel;

    /** where the trimmed sprite sits within the original image */
    final Rect mSpriteSourceSize;

    /** size of the original image */
    final Point mSourceSize;

    /**
     * @param name the image name
     * @param frame the sprite's rect in the atlas
     * @param trimmed whether the transparent border was trimmed
     * @param spriteSourceSize the trimmed sprite within the original image
     * @param sourceSize size of the original image
     * @param atlasSize size of the atlas
     */
    AtlasData(String name, Rect frame, boolean trimmed, Rect spriteSourceSize, Point sourceSize,
            Point atlasSize) {
        mName = name;
        mFrame = frame;
        mTrimmed = trimmed;
        mSpriteSourceSize = spriteSourceSize;
        mSourceSize = sourceSize;
        // For example, a frame left of 256 in a 1024-wide atlas gives 0.25. The float cast avoids
        // integer division, which would give 0.
        mFrameRel = new RectF((float) frame.left / atlasSize.x, (float) frame.top / atlasSize.y,
                (float) frame.right / atlasSize.x, (float) frame.bottom / atlasSize.y);
    }

    /**
     * @return this sprite with every size multiplied by the scale, in an atlas of the given size
     */
    AtlasData scale(float scale, Point atlasSize) {
        // For example, scale 1.5 turns the frame (10, 20, 50, 60) into (15, 30, 75, 90).
        return new AtlasData(mName, scale(mFrame, scale), mTrimmed,
                scale(mSpriteSourceSize, scale), new Point(Math.round(mSourceSize.x * scale),
                        Math.round(mSourceSize.y * scale)), atlasSize);
    }

    private static Rect scale(Rect rect, float scale) {
        // Each edge is rounded on its own, so a scaled width can lose a pixel; for example, edges
        // 1 and 2 at scale 0.5 both round to 1, leaving a width of 0.
        return new Rect(Math.round(rect.left * scale), Math.round(rect.top * scale),
                Math.round(rect.right * scale), Math.round(rect.bottom * scale));
    }

    @Override
    public String toString() {
        return "AtlasData(" + mName + " " + mFrame + ")";
    }
}
