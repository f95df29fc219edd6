/*
 * Gives the drawing code the placement of each sprite, keyed by an int resource id. getSpriteData
 * returns the source size, the trimmed rect, the density and ready-made quad vertices, while
 * getNormalizedAltasRect gives the texture coordinate range. The two differ on a miss: the first
 * throws, the second returns an empty rect.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;

import java.util.NoSuchElementException;

/**
 * An atlas texture holding many sprites, looked up by resource key.
 */
public interface iTextureAtlas {

    /**
     * Where a sprite sits in the atlas and how to draw it.
     */
    public class SpriteData {
        /** size of the original image, before trimming */
        public Point mSourceSize;
        /** the trimmed sprite within the original image */
        public Rect mSpriteSize;
        /** density of the loaded atlas */
        public ResourceTexture.DPI mAtlasDpi;
        /** quad vertices: x, y, z, u, v for 4 triangle strip vertices */
        public float[] mVerticeData;
    }

    /**
     * @throws NoSuchElementException if the atlas has no such sprite
     */
    public SpriteData getSpriteData(int resource) throws NoSuchElementException;

    /**
     * @return the sprite's rect in normalized (0..1) atlas coordinates, empty if not found
     */
    public RectF getNormalizedAltasRect(int resource);

    public Point getAtlasSize();
}
