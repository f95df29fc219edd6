/*
 * Each zoom step arrives as a ZoomData with final fields: the zoom value and whether zooming has
 * stopped.
 */
package com.motorola.camera.device.listeners;

/**
 * Smooth zoom steps; mStopped is true on the last one.
 */
public interface SmoothZoomListener extends CallableEventListener<SmoothZoomListener.ZoomData> {

    class ZoomData {
        public final int mValue;
        public final boolean mStopped;

        public ZoomData(int value, boolean stopped) {
            mValue = value;
            mStopped = stopped;
        }
    }
}
