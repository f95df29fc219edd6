package com.motorola.camera;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

public class TouchBorder {
    
    private static final String TAG = TouchBorder.class.getSimpleName();
    
    private static final int DEAD_ZONE_PADDING = 10; // in dip
    
    private TouchBorder() {
        // disable instances of this class
    }
    
    /**
     * Gets surface size and generates rect for viewport.
     * Touches that fall within the dead zone padding are 
     * rejected.
     * 
     * @param xPos touch x position
     * @param yPos touch y position
     * @return true if the touch lies inside the padded viewport
     */
    public static boolean isTouchAllowed(float xPos, float yPos) {
        Point size = CameraApp.getInstance().getSettings().getSurfaceSizeSetting().getValue();
        RectF viewPort = new RectF(0, 0, size.x, size.y);
        float density = CameraApp.getInstance().getResources().getDisplayMetrics().density;
        // The padding is given in dip and scaled to pixels. At density 3.0, 10 dip becomes 30 px
        // trimmed from each edge, so a 1080x1920 surface accepts x in 30..1050 and y in 30..1890.
        // If the surface is no larger than twice the padding, the rect is empty and every touch is
        // rejected.
        float padding = DEAD_ZONE_PADDING * density;
        viewPort.inset(padding, padding);
        if (Util.VERBOSE) {
            Log.v(TAG, "allowed: " + viewPort + ", padding: " + DEAD_ZONE_PADDING + ", touch: "
                    + xPos + "x" + yPos);
        }
        return viewPort.contains(xPos, yPos);
    }
}
