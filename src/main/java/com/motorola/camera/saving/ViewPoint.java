/*
 * Serializable pair of heading and pitch integers, plus a key name for passing an initial
 * viewpoint.
 */
package com.motorola.camera.saving;

import java.io.Serializable;

public class ViewPoint implements Serializable {
    public int mHeading;
    public int mPitch;
    public static final String INITIAL_VIEWPOINT = "initial_viewpoint";

    public ViewPoint(int heading, int pitch) {
        mHeading = heading;
        mPitch = pitch;
    }

}
