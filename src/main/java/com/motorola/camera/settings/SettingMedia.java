/*
 * Immutable holder of three int references for one setting value. The final fields are set once in
 * the constructor and read directly, with no getters. WhiteBalanceSetting keeps instances in a
 * static map.
 */
package com.motorola.camera.settings;

/**
 * The images and label that show one value of a setting on the pro setting wheel.
 */
public class SettingMedia {

    /**
     * Drawable resource of the mark drawn on the big wheel.
     */
    public final int mDrawable;

    /**
     * Drawable resource of the flag shown beside the wheel.
     */
    public final int mFlagDrawable;

    /**
     * Texture atlas index of the side bar icon.
     */
    public final int mString;

    public SettingMedia(int drawable, int flagDrawable, int string) {
        mDrawable = drawable;
        mFlagDrawable = flagDrawable;
        mString = string;
    }
}
