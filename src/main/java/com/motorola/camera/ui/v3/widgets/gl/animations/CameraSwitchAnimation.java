/*
 * Flips textures edge-on and back as a camera switch transition, using two 150 ms steps. CLOSING
 * rotates from 0 to 90 degrees while pushing the view back along z, and OPENING rotates from 270
 * to 360 while bringing it forward again. animationUpdate must be called each frame after
 * startAnimation: it reports each finished step through onAnimationStep, so the caller can swap
 * content while edge-on, and it clears the rotation when it ends or is canceled.
 */
package com.motorola.camera.ui.v3.widgets.gl.animations;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

/**
 * Camera Switch Animation
 *
 */
public class CameraSwitchAnimation extends Animation<Texture> {
    private static final String TAG = CameraSwitchAnimation.class.getSimpleName();

    public enum ANIM_STEP {
        // the rotation is separated into 2 animation steps:
        // the first is the swing out from 0 to 90 degrees and the
        // second is the swing in from 270 degrees to 360 degrees,
        // about the x or y axis depending on orientation.
        CLOSING(0f, 90f, 150),
        OPENING(270f, 360f, 150);

        long mDuration;

        private float mStart;

        private float mEnd;

        private float mDelta;

        ANIM_STEP(float start, float end, long duration) {
            mStart = start;
            mEnd = end;
            // Both steps sweep 90 degrees over their duration.
            mDelta = mEnd - mStart;
            mDuration = duration;
        }
    }

    private long mStartTime;

    private int mOrientation;

    private ANIM_STEP mCurrentStep;

    public CameraSwitchAnimation(AnimationCallback callback) {
        super(callback);
    }

    /**
     * The second argument is the screen orientation, which chooses the rotation axis; the sequence
     * always starts with CLOSING and a linear interpolator.
     */
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }
        mStartTime = SystemClock.uptimeMillis();
        setTextures(textures);
        mOrientation = orientation;
        setInterpolator(new LinearInterpolator());
        mCurrentStep = ANIM_STEP.CLOSING;
    }

    @Override
    public boolean animationUpdate(float[] vpMatrix) {
        // A canceled animation reports end before clearing rotation and stops, skipping any
        // remaining step.
        if (mCanceled) {
            // callback to end animation and clean up rotation on textures
            mAnimationCallback.onAnimationEnd(this);
            for (Texture texture : getTextures()) {
                texture.clearRotation();
            }

            return false;
        }

        long currentTime = SystemClock.uptimeMillis();
        long passedTime = currentTime - mStartTime;
        // A step ends on the first frame past its duration. After CLOSING, timing restarts and
        // this frame returns true without updating the rotation, so the previous angle stays for
        // one frame.
        if (passedTime > mCurrentStep.mDuration) {
            if (ANIM_STEP.OPENING == mCurrentStep) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "OPENING completed");
                }
                for (Texture texture : getTextures()) {
                    texture.clearRotation();
                }
                mAnimationCallback.onAnimationStep(this, ANIM_STEP.OPENING.ordinal());
                mAnimationCallback.onAnimationEnd(this);
                return false;
            } else if (ANIM_STEP.CLOSING == mCurrentStep) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "CLOSING completed");
                }
                mAnimationCallback.onAnimationStep(this, ANIM_STEP.CLOSING.ordinal());

                // change animation steps from closing to opening
                // update time and step to open
                mStartTime = SystemClock.uptimeMillis();
                mCurrentStep = ANIM_STEP.OPENING;
                return true;
            }
        }

        // Example: 75 ms into a 150 ms step gives fraction 0.5, so the angle is 0 + 90 * 0.5 = 45
        // in CLOSING and 270 + 45 = 315 in OPENING.
        float fraction = passedTime / (float)mCurrentStep.mDuration;
        if (Util.VERBOSE) {
            Log.v(TAG, "fraction update: " + fraction);
        }
        float angle = mCurrentStep.mStart
                + (mCurrentStep.mDelta * mInterpolator.getInterpolation(fraction));
        for (Texture texture : getTextures()) {
            // Orientation 0 or 180 rotates about the y axis (0, 1, 0); any other value rotates
            // about the x axis (1, 0, 0).
            texture.setPreRotation(angle, mOrientation == 0 || mOrientation == 180 ? 0f : 1f,
                    mOrientation == 0 || mOrientation == 180 ? 1f : 0f, 0f);
        }

        // Overwrites the passed matrix with a look-at view from z = 20 toward the origin,
        // discarding what the caller put in it.
        setViewMatrixOrigin(vpMatrix);
        if (ANIM_STEP.CLOSING == mCurrentStep) {
            // At fraction 0.5 both branches give z = -1: closing moves from 0 to -2, and opening
            // returns from -2 to 0.
            Texture.translate(vpMatrix, 0f, 0f, -2f * fraction);
        } else {
            Texture.translate(vpMatrix, 0f, 0f, -2f + (2 * fraction));
        }

        return true;
    }

    @Override
    public void startAnimation(Texture texture, int offsetDegree) {
        startAnimation(new Texture[] {
            texture
        }, offsetDegree);
    }

    private void setViewMatrixOrigin(float[] vpMatrix) {
        // camera location is looking at texture from +z direction
        Matrix.setLookAtM(vpMatrix, 0, 0.0f, 0.0f, 20.0f, 0.0f, 0f, 0f, 0.0f, 1.0f, 0.0f);
    }
}
