package com.motorola.camera.ui.v3.uicomponents.panorama;

/**
 * Size, rotation, RelativeLayout rules and bottom margin to apply to a view.
 */
public class CustomLayoutParams {
    public final int mWidth;
    public final int mHeight;
    /**
     * Pairs of {RelativeLayout verb, value}: 1 enables the verb, 0 clears it, anything else is an
     * anchor id.
     */
    public final int[][] mRules;
    public final int mOrientation;
    public final float mMargin;

    CustomLayoutParams(int width, int height, int orientation, int[][] rules, float margin) {
        mWidth = width;
        mHeight = height;
        mRules = rules;
        mOrientation = orientation;
        mMargin = margin;
    }
}
