/*
 * Keeps up to the ten most recent velocity samples and returns their mean, so that one noisy
 * sample has less effect.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import java.util.LinkedList;

/**
 * Simple VelocityTracker
 */
public class VelocityTracker {
    private LinkedList<Float> mVelocityQueue = new LinkedList<Float>();

    public VelocityTracker() {
    }

    public void addVelocity(float distance, long time) {
        addVelocity(distance / time);
    }

    public void addVelocity(float velocity) {
        mVelocityQueue.add(velocity);
        // Once the queue holds more than ten samples, the oldest is dropped.
        if (mVelocityQueue.size() > 10) {
            mVelocityQueue.poll();
        }
    }

    public void clearVelocityQueue() {
        mVelocityQueue.clear();
    }

    public float getAveragedVelocity() {
        int len = mVelocityQueue.size();
        float v = 0;
        for (Float f : mVelocityQueue) {
            v += f;
        }
        v /= len;
        // With no samples the division is 0/0 and gives NaN, so 0 is returned instead.
        return (Float.isNaN(v)) ? 0 : v;
    }
}
