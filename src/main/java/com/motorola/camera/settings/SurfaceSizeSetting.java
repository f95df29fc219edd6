/*
 * In-memory Point with no behaviors, replaced whenever the surface size is set. Each default call
 * builds a new Point, so changing one returned default never affects another.
 */
package com.motorola.camera.settings;

import android.graphics.Point;

/**
 * Size of the preview surface, set when the GL surface changes.
 */
public class SurfaceSizeSetting extends Setting<Point> {

    public SurfaceSizeSetting() {
        super(AppSettings.SETTING.SURFACE_SIZE);
    }

    /**
     * An empty size (0, 0) until the surface is created, so readers never get null.
     */
    @Override
    public Point getDefaultValue() {
        return new Point();
    }
}
