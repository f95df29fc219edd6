/*
 * Turns one atlas sprite quad into a mesh stretched like a nine-patch. The atlas passes the plain
 * quad to setVerticesData. It is kept as the source of texture coordinates and replaced by a 4x4
 * vertex grid: the outer columns and rows keep the sprite's border size, and the inner ones
 * stretch to the layout size. The layout size is the content size plus padding scaled by density.
 * Callers set the content, padding and region, then call relayoutTexture to rebuild. Vertex data
 * of any other length passes through unchanged.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * An atlas sprite stretched around a content size like a nine-patch: the expandable region (in
 * fractions of the sprite) stretches, the borders around it keep their size. The texture is as
 * large as the content plus the layout padding (in dp), and never smaller than its borders.
 */
public class NinePatchTexture extends ResourceTexture {
    private static final String TAG = NinePatchTexture.class.getSimpleName();

    /** Floats of the plain sprite quad: 4 vertices of x, y, z, u, v. */
    private static final int QUAD_LENGTH = 20;

    private static final int FLOATS_PER_VERTEX = 5;

    /**
     * Vertices per side of the grid; VERTEX_ORDER indexes it as row * SIDE + column, and its
     * repeated pairs 7,4 and 11,8 form degenerate triangles that carry the strip to the next row
     * without drawing.
     */
    private static final int SIDE = 4;

    /** The 4x4 grid, row by row from the top, as one triangle strip. */
    private static final int[] VERTEX_ORDER = {
            0, 4, 1, 5, 2, 6, 3, 7, 7, 4,
            4, 8, 5, 9, 6, 10, 7, 11, 11, 8,
            8, 12, 9, 13, 10, 14, 11, 15
    };

    /** The stretching part of the sprite: left, top, right, bottom as fractions. */
    private Region mExpandableRegion = new Region(0f, 0f, 1f, 1f);

    /**
     * In dp; converted with the surface density every time the layout size is computed.
     */
    private Region mLayoutPadding = new Region();

    private PointF mContentSize = new PointF();

    /** The sprite quad from the atlas, the source of the texture coordinates. */
    private float[] mSpriteQuad;

    private final PointF mLayoutSize = new PointF();

    public NinePatchTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * @param region the stretching part of the sprite, as fractions of its size
     */
    public synchronized void setExpandableRegion(Region region) {
        mExpandableRegion = region;
    }

    /**
     * @param padding space around the content in dp
     */
    public synchronized void setLayoutPadding(Region padding) {
        mLayoutPadding = padding;
    }

    /**
     * @param size the content in pixels
     */
    public synchronized void setContentSize(PointF size) {
        // Copied, so later changes to the caller's point have no effect here.
        mContentSize = new PointF(size.x, size.y);
    }

    /**
     * Builds the mesh for the current content size, padding and region.
     */
    public synchronized void relayoutTexture() {
        updateLayoutSize();
        // Without a stored quad no mesh can be built, so the current resource is set again
        // instead.
        if (mSpriteQuad != null) {
            buildMesh();
        } else {
            setResource(getResource(), true);
        }
    }

    /**
     * The content plus the padding, but never smaller than the sprite's fixed borders.
     */
    private void updateLayoutSize() {
        // For example, 8 dp of padding at density 2 gives 16 px on each side.
        final Region padding = mLayoutPadding.adjustForDensity(mRenderer.getSurfaceDensity());
        // For a 60 px sprite with region left 0.25 and right 0.75, the borders are 15 + 15 = 30.
        // Content of 10 with 16 + 16 padding gives 42; empty content without padding gives 30.
        mLayoutSize.set(
                Math.max(mContentSize.x + padding.mLeft + padding.mRight,
                        (mExpandableRegion.mLeft + 1f - mExpandableRegion.mRight) * mScaledSize.x),
                Math.max(mContentSize.y + padding.mTop + padding.mBottom,
                        (mExpandableRegion.mTop + 1f - mExpandableRegion.mBottom) * mScaledSize.y));
    }

    @Override
    public synchronized void setVerticesData(float[] data) {
        // Only a 20-float quad is taken as the sprite; the 140-float mesh from buildMesh goes
        // straight to super and is never mistaken for a quad.
        if (data != null && data.length == QUAD_LENGTH) {
            mSpriteQuad = data;
            buildMesh();
        } else {
            super.setVerticesData(data);
        }
    }

    private void buildMesh() {
        updateLayoutSize();
        // Border sizes in pixels: the region's fractions of the scaled sprite size.
        final float fixedLeft = mExpandableRegion.mLeft * mScaledSize.x;
        final float fixedRight = (1f - mExpandableRegion.mRight) * mScaledSize.x;
        final float fixedTop = mExpandableRegion.mTop * mScaledSize.y;
        final float fixedBottom = (1f - mExpandableRegion.mBottom) * mScaledSize.y;
        final float width = mLayoutSize.x;
        final float height = mLayoutSize.y;

        // Columns at the outer edges and the two inner border lines; rows run from the top down.
        final float[] x = {-width / 2f, -width / 2f + fixedLeft, width / 2f - fixedRight,
                width / 2f};
        final float[] y = {height / 2f, height / 2f - fixedTop, -height / 2f + fixedBottom,
                -height / 2f};

        // The texture coordinates of the quad's edges, whatever the order of its corners.
        float uLeft = 0, uRight = 0, vTop = 0, vBottom = 0;
        // Corners are sorted by the sign of x and y, so the quad's vertex order does not matter.
        for (int i = 0; i < QUAD_LENGTH; i += FLOATS_PER_VERTEX) {
            if (mSpriteQuad[i] < 0) {
                uLeft = mSpriteQuad[i + 3];
            } else {
                uRight = mSpriteQuad[i + 3];
            }
            if (mSpriteQuad[i + 1] > 0) {
                vTop = mSpriteQuad[i + 4];
            } else {
                vBottom = mSpriteQuad[i + 4];
            }
        }
        // Inner u values sit at the region's fractions between the edges: with uLeft 0.5, uRight
        // 0.75 and region left 0.25, the value is 0.5625.
        final float[] u = {uLeft, uLeft + mExpandableRegion.mLeft * (uRight - uLeft),
                uLeft + mExpandableRegion.mRight * (uRight - uLeft), uRight};
        final float[] v = {vTop, vTop + mExpandableRegion.mTop * (vBottom - vTop),
                vTop + mExpandableRegion.mBottom * (vBottom - vTop), vBottom};

        final float[] vertices = new float[VERTEX_ORDER.length * FLOATS_PER_VERTEX];
        for (int i = 0; i < VERTEX_ORDER.length; i++) {
            // Index 6, for example, is column 2, row 1.
            final int column = VERTEX_ORDER[i] % SIDE;
            final int row = VERTEX_ORDER[i] / SIDE;
            final int offset = i * FLOATS_PER_VERTEX;
            // z, at offset + 2, keeps the 0 it was allocated with.
            vertices[offset] = x[column];
            vertices[offset + 1] = y[row];
            vertices[offset + 3] = u[column];
            vertices[offset + 4] = v[row];
        }
        super.setVerticesData(vertices);
        // The mesh is in pixels, centred on the origin.
        setPreScale(1f, 1f, 1f);
        setPreTranslation(0f, 0f, 0f);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        // A copy, so callers cannot change the stored size.
        return new PointF(mLayoutSize.x, mLayoutSize.y);
    }

    /**
     * @return the texture's area around its post translation
     */
    @Override
    public synchronized RectWrapper getRect() {
        // Centred on the post translation: at (100, 0) with size 80x40, the rect spans 60..140 by
        // -20..20.
        final Vector3F pos = getPostTranslation();
        return new RectWrapper(pos.x - mLayoutSize.x / 2f, pos.y + mLayoutSize.y / 2f,
                pos.x + mLayoutSize.x / 2f, pos.y - mLayoutSize.y / 2f);
    }
}
