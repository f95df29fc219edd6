package com.motorola.camera.ui.v3.widgets.gl.trig;

import android.graphics.PointF;

public class TrigHelper {

    /**
     * Calculates position based on a point, degree and distance
     *
     * @param origin   Origin to track from
     * @param distance Distance away from the point
     * @param degree   Degree of the position to set: follows Sine/Cosine rules
     * (0 degrees is East, 90 North, 180 West, etc.)
     * @return PointF
     */
    public static PointF getPosition(PointF origin, float distance, float degree) {
        double theta = Math.toRadians(degree);
        PointF position = new PointF();
        // Y is subtracted so 90 degrees points up on a y-down screen: distance 10 from (0,0) at 90
        // gives (0,-10).
        position.set(origin.x + (float) (distance * Math.cos(theta)),
                origin.y - (float) (distance * Math.sin(theta)));
        return position;
    }

    /**
     * Calculates position based on a point and degree after rotating about the z axis
     *
     * @param pos   Point to track from
     * @param degree   Degree to rotate
     * @return PointF
     */
    public static PointF getPositionAfterRotation(PointF pos, float degree) {
        double theta = Math.toRadians(degree);
        // Standard 2D rotation about the origin: (1,0) rotated 90 degrees gives (0,1).
        return new PointF((float) (pos.x * Math.cos(theta) - pos.y * Math.sin(theta)),
                (float) (pos.x * Math.sin(theta) + pos.y * Math.cos(theta)));
    }
}
