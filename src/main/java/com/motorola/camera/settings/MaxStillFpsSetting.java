/*
 * Holds a frame rate cap in memory, with a fixed default of 30. It has no camera or persist
 * behavior, so it changes only when other code sets it.
 */
package com.motorola.camera.settings;

/**
 * Highest preview frame rate, in frames per second, allowed for still capture. Preview fps
 * ranges whose upper bound is above it are not used.
 */
public class MaxStillFpsSetting extends Setting<Integer> {

    private static final int DEFAULT_MAX_FPS = 30;

    public MaxStillFpsSetting() {
        super(AppSettings.SETTING.MAX_STILL_FPS);
    }

    @Override
    public Integer getDefaultValue() {
        return DEFAULT_MAX_FPS;
    }
}
