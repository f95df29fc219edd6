/*
 * Builds the whole mesh once, in the constructor. The two counts let a caller draw strip i as a
 * triangle strip starting at vertex i times getVerticesPerStrip.
 */
package com.motorola.camera.utility;

/**
 * Sphere mesh for drawing an equirectangular (360) picture: horizontal bands of triangle strips,
 * laid out one strip after another, each vertex X, Y, Z, U, V (5 floats). U runs with the
 * longitude, V from 0 at the south pole to 1 at the north pole (+Y). The depth sets the
 * resolution: 2^depth bands of 2^(depth + 1) segments.
 */
public class Sphere {
    private static final int FLOATS_PER_VERTEX = 5;

    private final int mStripCount;
    private final int mVerticesPerStrip;
    private final float[] mVertices;

    /**
     * @param depth resolution, 2^depth bands
     * @param radius sphere radius
     * @param flipU texture U runs against the longitude
     * @param flipV texture V runs from 0 at the north pole to 1 at the south pole
     * @param outside faces are counter-clockwise seen from outside; by default they are
     *        counter-clockwise seen from the centre, where a 360 picture is viewed
     */
    public Sphere(int depth, float radius, boolean flipU, boolean flipV, boolean outside) {
        // Depth 3 gives 8 bands and 16 segments, so 34 vertices per strip and 8 × 34 × 5 = 1360
        // floats.
        int bands = 1 << depth;
        int segments = bands * 2;
        mStripCount = bands;
        mVerticesPerStrip = (segments + 1) * 2;
        mVertices = new float[mStripCount * mVerticesPerStrip * FLOATS_PER_VERTEX];

        int pos = 0;
        for (int band = 0; band < bands; band++) {
            // The seam column is emitted twice (seg 0 and seg == segments), at the same position
            // but with U 0 and U 1, so the texture closes without wrapping back.
            for (int seg = 0; seg <= segments; seg++) {
                // Upper then lower vertex is counter-clockwise seen from inside.
                int first = outside ? band + 1 : band;
                int second = outside ? band : band + 1;
                pos = putVertex(pos, first, bands, seg, segments, radius, flipU, flipV);
                pos = putVertex(pos, second, bands, seg, segments, radius, flipU, flipV);
            }
        }
    }

    private int putVertex(int pos, int ring, int bands, int seg, int segments, float radius,
            boolean flipU, boolean flipV) {
        // phi: 0 at the north pole, pi at the south pole; theta: longitude. The longitude turns so
        // that, seen from the centre, U grows to the right.
        double phi = Math.PI * ring / bands;
        double theta = 2 * Math.PI * seg / segments;
        float u = (float) seg / segments;
        float v = 1f - (float) ring / bands;
        // At theta 0 the point lies on +Z. At theta pi/2 it lies on −X, scaled by sin(phi).
        mVertices[pos++] = (float) (-radius * Math.sin(phi) * Math.sin(theta));
        mVertices[pos++] = (float) (radius * Math.cos(phi));
        mVertices[pos++] = (float) (radius * Math.sin(phi) * Math.cos(theta));
        mVertices[pos++] = flipU ? 1f - u : u;
        mVertices[pos++] = flipV ? 1f - v : v;
        // Returns the write position five floats further on.
        return pos;
    }

    public int getStripCount() {
        return mStripCount;
    }

    public int getVerticesPerStrip() {
        return mVerticesPerStrip;
    }

    /**
     * @return the interleaved X, Y, Z, U, V vertex data of all strips
     */
    public float[] getVertices() {
        // Returns the mesh's own array, so writes to it change this mesh.
        return mVertices;
    }
}
