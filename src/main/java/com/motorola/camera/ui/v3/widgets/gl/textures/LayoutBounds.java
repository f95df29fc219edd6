/*
 * Holds a width, a height and a layout type. The public constructors create a FIXED size, a type
 * with zero sizes, or a copy of another bound. Fields are set only in the private constructor.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

public class LayoutBounds {
    enum Type {FIXED, MATCH_VIEW, WRAP_CONTENT}
    private int mHeight;
    private int mWidth;
    private Type mLayoutType;

    public LayoutBounds(int width, int height) {
        this(Type.FIXED, width, height);
    }

    public LayoutBounds(Type layoutType) {
        // A bound built from a type alone has width and height 0.
        this(layoutType, 0, 0);
    }

    public LayoutBounds(LayoutBounds layoutBounds) {
        this(layoutBounds.mLayoutType, layoutBounds.mWidth, layoutBounds.mHeight);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Type getType() {
        return mLayoutType;
    }

    @Override
    public String toString() {
        return "LayoutBounds{" +
                "mHeight=" + mHeight +
                ", mWidth=" + mWidth +
                ", mLayoutType=" + mLayoutType +
                '}';
    }

    private LayoutBounds(Type layoutType, int width, int height) {
        mLayoutType = layoutType;
        mWidth = width;
        mHeight = height;
    }
}
