/*
 * Draws an atlas sprite with padding around it. When setVerticesData receives the plain quad, it
 * swaps in a TexturePadding mesh built from the resource, the scaled size and the padding.
 * getLayoutSize adds the padding, converted with the surface density, to the sprite size.
 * setPadding triggers the rebuild by calling setResource again.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * An atlas sprite surrounded by padding (in dp), which {@link TexturePadding} fills by stretching
 * the sprite's edges. The mesh is in pixels, so the pre-scale and pre-translation stay neutral.
 */
public class PaddedResourceTexture extends ResourceTexture {
    private static final String TAG = PaddedResourceTexture.class.getSimpleName();

    /** Floats of the plain sprite quad: 4 vertices of x, y, z, u, v. */
    private static final int QUAD_LENGTH = 20;

    private Region mPadding;

    public PaddedResourceTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * @param padding left, top, right and bottom padding in dp
     */
    public synchronized void setPadding(Region padding) {
        mPadding = padding;
        // Builds the mesh again if the sprite is known.
        setResource(getResource(), true);
    }

    /**
     * Replaces the plain sprite quad with the padded mesh.
     */
    @Override
    public synchronized void setVerticesData(float[] data) {
        // Only a 20-float plain quad is replaced, and only once padding, a valid resource and an
        // atlas all exist; any other data, including a mesh already built, passes through
        // unchanged.
        if (mPadding != null && data != null && data.length == QUAD_LENGTH
                && getResource() != INVALID_RES && mRenderer.getTextureAtlas() != null) {
            super.setVerticesData(TexturePadding.createVerticesTexCoord(getResource(),
                    new PointF(mScaledSize.x, mScaledSize.y), mPadding, 0, mRenderer));
            setPreScale(1f, 1f, 1f);
            setPreTranslation(0f, 0f, 0f);
        } else {
            super.setVerticesData(data);
        }
    }

    /**
     * @return the sprite with its padding, in pixels
     */
    @Override
    public synchronized PointF getLayoutSize() {
        final PointF size = getScaledSize();
        if (mPadding != null) {
            // Padding is stored in dp and converted on every call; e.g. if it comes to 16 pixels
            // left and 16 right, the width grows by 32.
            final Region padding = mPadding.adjustForDensity(mRenderer.getSurfaceDensity());
            size.x += padding.mLeft + padding.mRight;
            size.y += padding.mTop + padding.mBottom;
        }
        return size;
    }
}
