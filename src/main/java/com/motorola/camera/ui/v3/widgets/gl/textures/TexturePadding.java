package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * Builds a nine-patch quad as a 4x4 grid of vertices, each holding position {x, y, z} and texture
 * coord {u, v}.
 */
public class TexturePadding {
    private static final String TAG = TexturePadding.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    private static final int ELEMENTS_PER_SIDE = 4;
    private static final int VERTEX_SIZE_IN_ELEMENTS = 3;
    private static final int NORMAL_SIZE_IN_ELEMENTS = 2;
    /**
     * Each vertex is 5 floats, so the grid map holds 16 * 5 = 80 floats.
     */
    private static final int POSITION_SIZE_IN_ELEMENTS = VERTEX_SIZE_IN_ELEMENTS + NORMAL_SIZE_IN_ELEMENTS;

    // Nine patch draw order over the 4x4 vertex grid
    // 0 1 2 3
    // 4 5 6 7
    // 8 9 10 11
    // 12 13 14 15
    private static final int[] VERTEX_ORDER = { 0, ELEMENTS_PER_SIDE, 1,
    ELEMENTS_PER_SIDE + 1, 2, ELEMENTS_PER_SIDE + 2, 3, ELEMENTS_PER_SIDE + 3,
            ELEMENTS_PER_SIDE + 3, ELEMENTS_PER_SIDE, ELEMENTS_PER_SIDE, ELEMENTS_PER_SIDE * 2, ELEMENTS_PER_SIDE + 1,
            ELEMENTS_PER_SIDE * 2 + 1,
            ELEMENTS_PER_SIDE + 2, ELEMENTS_PER_SIDE * 2 + 2, ELEMENTS_PER_SIDE + 3,
            ELEMENTS_PER_SIDE * 2 + 3, ELEMENTS_PER_SIDE * 2 + 3, ELEMENTS_PER_SIDE * 2, ELEMENTS_PER_SIDE * 2,
            ELEMENTS_PER_SIDE * 3, ELEMENTS_PER_SIDE * 2 + 1, ELEMENTS_PER_SIDE * 3 + 1, ELEMENTS_PER_SIDE * 2 + 2,
            ELEMENTS_PER_SIDE * 3 + 2, ELEMENTS_PER_SIDE * 2 + 3, ELEMENTS_PER_SIDE * 3 + 3 };

    /**
     * Gets the list of vertices.
     * 
     * @param pRegion the padding to apply to the dimension.
     * 
     * @return list of vertices.
     */
    protected static float[] createVerticesTexCoord(int id, PointF pAtlas, Region pRegion, float pTexturePadding,
            iRenderer pRenderer) {
        // Create uv vertices
        float[] uvVertices = createVerticesTexCoordMap(id, pAtlas, pRegion, pTexturePadding,
                pRenderer);

        // Construct TexUV data from order
        float[] orderedVertices = new float[VERTEX_ORDER.length * POSITION_SIZE_IN_ELEMENTS];

        // For all Order vertices
        for (int i = 0; i < VERTEX_ORDER.length; ++i) {
            // Copy position and uv coord
            System.arraycopy(uvVertices, VERTEX_ORDER[i] * POSITION_SIZE_IN_ELEMENTS, orderedVertices,
                    i * POSITION_SIZE_IN_ELEMENTS, POSITION_SIZE_IN_ELEMENTS);
        }

        // Holds VERTEX_ORDER.length (28) vertices * 5 floats = 140 floats, in draw order rather
        // than grid order.
        return orderedVertices;
    }

    /**
     * Gets the list of vertices tex coords.
     * 
     * @param pRegion the padding to apply to the dimension.
     * 
     * @return list of vertices.
     */
    protected static float[] createVerticesTexCoordMap(int id, PointF pAtlas, Region pRegion, float pTexturePadding,
            iRenderer pRenderer) {
        // Create array to place vertices and uv coord into.
        float[] mVerticesTexCoordMap = new float[ELEMENTS_PER_SIDE * ELEMENTS_PER_SIDE * POSITION_SIZE_IN_ELEMENTS];

        // Scale Padding to density
        Region padding = pRegion.adjustForDensity(pRenderer.getSurfaceDensity());

        // Determine center using scaled padding.
        float centerX = (padding.mLeft + padding.mRight + pAtlas.x) / 2;
        float centerY = (padding.mTop + padding.mBottom + pAtlas.y) / 2;

        // The grid is centered on the origin. With atlas width 100 and left and right padding of
        // 10, centerX is 60 and the columns sit at -60, -50, 50, 60.
        float[] x = new float[] { 0, 0, 0, 0 };
        float[] y = new float[] { 0, 0, 0, 0 };

        // Set x position
        x[0] = -centerX;
        x[1] = x[0] + padding.mLeft;
        x[2] = centerX - padding.mRight;
        x[3] = centerX;

        // Set y Position
        y[0] = centerY;
        // Rows run top to bottom, so y falls from +centerY down to -centerY.
        y[1] = centerY - padding.mTop;
        y[2] = -centerY + padding.mBottom;
        y[3] = -centerY;

        // Create rect of uv coord from atlas
        RectF rect = new RectF(pRenderer.getTextureAtlas().getNormalizedAltasRect(id));

        // Inset uv coord by texturePadding normalized to the atlas size
        if (0 != pTexturePadding) {
            Point size = pRenderer.getTextureAtlas().getAtlasSize();
            // Converts pixel padding to normalized units. A padding of 1 on a 1024 wide atlas
            // trims 1/1024 from each side.
            rect.inset(pTexturePadding / size.x, pTexturePadding / size.y);
        }

        // Set Texture coord
        float u[] = new float[] { rect.left, rect.left, rect.right, rect.right };
        // Outer and inner columns (and rows) share the same coord. The padding strips therefore
        // stretch the rect's edge, and only the center cell maps the whole rect.
        float v[] = new float[] { rect.top, rect.top, rect.bottom, rect.bottom };

        int vertexOffset = 0;

        // For Each Row
        for (int iy = 0; iy < ELEMENTS_PER_SIDE; ++iy) {
            // For Each Column
            for (int ix = 0; ix < ELEMENTS_PER_SIDE; ++ix) {
                // Position { x, y , z}
                mVerticesTexCoordMap[vertexOffset++] = x[ix];
                // The write order is row-major, so vertex index = iy * 4 + ix, which matches the
                // grid numbering used by VERTEX_ORDER.
                mVerticesTexCoordMap[vertexOffset++] = y[iy];
                mVerticesTexCoordMap[vertexOffset++] = 0.0f;

                // Texture Coord { u, v }
                mVerticesTexCoordMap[vertexOffset++] = u[ix];
                mVerticesTexCoordMap[vertexOffset++] = v[iy];
            }
        }
        return mVerticesTexCoordMap;
    }

}
