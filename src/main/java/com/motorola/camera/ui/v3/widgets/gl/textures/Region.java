package com.motorola.camera.ui.v3.widgets.gl.textures;

/**
 * All fields are final, so a Region never changes; adjustForDensity returns a new one.
 */
public class Region {

    final float mLeft;
    final float mTop;
    final float mRight;
    final float mBottom;

    public Region() {
        this(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Create a new Region from another
     *
     * @param region
     */
    public Region(Region region) {
        this(region.mLeft, region.mTop, region.mRight, region.mBottom);
    }

    public Region(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /**
     * Returns true if another object is a Region equal to this one, false otherwise.
     *
     * @param o the object to be compared for equality with this Region
     * @return true if another object is a Region equal to this one, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used, so an instance of a subclass is never equal to a plain Region.
        if (o == null || getClass() != o.getClass()) return false;

        Region region = (Region) o;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(region.mLeft, mLeft) != 0) return false;
        if (Float.compare(region.mRight, mRight) != 0) return false;
        if (Float.compare(region.mTop, mTop) != 0) return false;
        return Float.compare(region.mBottom, mBottom) == 0;

    }

    /**
     * <p>Returns a string representation of the Region.</p>
     *
     * @return A string representation of the Region
     */
    @Override
    public String toString() {
        return "Region{" +
                "left:"     + mLeft +
                " top:"     + mTop +
                " right:"   + mRight +
                " bottom:"  + mBottom;
    }

    /**
     * <p>Returns a region that is this one adjusted to the density factor given. The left,
     * top, right, and bottom values are multiplied by the factor, and the result is
     * returned.</p>
     *
     * @param density the density factor to adjust the Region by
     * @return the adjusted Region
     */
    public Region adjustForDensity(float density) {
        // For example, (1, 2, 3, 4) at density 1.5 gives (1.5, 3, 4.5, 6).
        return new Region(mLeft * density, mTop * density, mRight * density, mBottom * density);
    }
}
