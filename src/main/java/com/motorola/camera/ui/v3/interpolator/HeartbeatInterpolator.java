package com.motorola.camera.ui.v3.interpolator;

import android.view.animation.Interpolator;

/**
 * Heartbeat tween interpolation functions.
 */
public class HeartbeatInterpolator implements Interpolator
{
    private float mCycles;

    /**
     * Constructor
     *
     * @param beats The total number of beats
     */
    public HeartbeatInterpolator(float beats)
    {
        // Only the fractional part counts: beats 3.5 gives 2.5, and any whole number gives 2.
        mCycles = (beats % 1) + 2;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.animation.Interpolator#getInterpolation(float)
     */
    @Override
    public float getInterpolation(float input)
    {
        final float x = 1.0f / (mCycles * 2.0f);

        // One wave, from 0 up to 1 and back to 0, spans input 0 to 2/mCycles; later input gives 0.
        if (input > (2.0f / mCycles)) {
            return 0;
        }

        return (float) Math.sin(mCycles * Math.PI * (input - x)) * 0.5f + 0.5f;
    }
}
