/*
 * Base for limit sources: subclasses watch a source and report to FeatureLimiter, while the
 * limited flag they report is kept here for FeatureLimiter to set and read.
 */
package com.motorola.camera.limitfunctionality;

import java.util.EnumSet;

/**
 * One source of feature limits (power save, thermal). FeatureLimiter starts and stops it; the
 * handler reports its state through FeatureLimiter.limitFeatures, which sets it here.
 */
public abstract class LimiterHandler {

    /**
     * volatile makes a write on one thread visible to reads on others; it starts false.
     */
    private volatile boolean mLimited;

    /** Begins watching the source and reports its current state. */
    abstract void start();

    /** Stops watching the source. */
    abstract void stop();

    /** Reads the source's state and reports it to FeatureLimiter. */
    abstract void processEvent();

    /** Unique name, the key of this handler in FeatureLimiter. */
    abstract String getName();

    /** Features this handler limits while limited. */
    abstract EnumSet<FeatureLimiter.FeatureType> getFeatures();

    boolean isLimited() {
        return mLimited;
    }

    void setLimited(boolean limited) {
        mLimited = limited;
    }
}
