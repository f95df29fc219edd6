/*
 * Draws a horizontal slider from a background bar, a foreground bar stretched to the current
 * progress, a draggable button and an optional icon to the left of the bar. Progress is a fraction
 * from 0 to 1: setLevels builds evenly spaced stops, and setProgress snaps a value down to a stop,
 * then moves the foreground bar and the button. Button drags and single taps on either bar turn a
 * local x position into progress through getProgressFromPos and report a level count to the weakly
 * held SliderCallback. An orientation change rotates the icon the short way round with an
 * animation registered on the AnimationTracker.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SliderTexture extends Texture {
    private static final String TAG = SliderTexture.class.getSimpleName();
    public static interface SliderCallback {
        public void onSlide(float levelValue, boolean active);
        public void onSingleTap(float levelValue);
    }

    /**
     * The callback is held weakly, and every notification is skipped once its referent is gone.
     */
    private WeakReference<SliderCallback> mCallback = new WeakReference<>(null);
    private RoundedRectangleTexture mForegroundSlider;
    private RoundedRectangleTexture mBackgroundSlider;
    private ResourceTexture mButtonTex;
    private AnimationTracker mAnimationTracker;
    private iGlComponent mGLComponent;
    /**
     * This is the level reported to the callback. Both setProgress and getProgressFromPos update
     * it.
     */
    private int mTextCount = 4;
    
    private final int MIN_LEVEL;
    /**
     * Not final: setMaxLevel replaces it and rebuilds the stops.
     */
    private int MAX_LEVEL;
    
    public SliderTexture(iGlComponent componentToRefresh, iRenderer renderer,
            int buttonRes,float sliderHeight, int fgcolor, int fgcolor2, int bgcolor, int icon, float rotate,
            AnimationTracker animationTracker, SliderCallback callback, int levelMin, int levelMax) {
        super(renderer);
        mGLComponent = componentToRefresh;
        mAnimationTracker = animationTracker;
        
        MIN_LEVEL = levelMin;
        MAX_LEVEL = levelMax;
        
        // Both bars send single taps to progressSingleTap, so a tap anywhere on the bar jumps the
        // progress there.
        mForegroundSlider = new RoundedRectangleTexture(mRenderer, fgcolor, fgcolor2, false, sliderHeight) {
            @Override
            protected void onSingleTap(PointF initialDownPos, long startTime, long duration) {
                progressSingleTap(initialDownPos);
            }
        };

        mBackgroundSlider = new RoundedRectangleTexture(mRenderer, bgcolor, false, sliderHeight) {
            @Override
            protected void onSingleTap(PointF initialDownPos, long startTime, long duration) {
                progressSingleTap(initialDownPos);
            }
        };

        mButtonTex = new ResourceTexture(mRenderer, buttonRes) {
            // This flag lets the final drag call, with inProgress false, still send onSlide(...,
            // false) once before the flag clears.
            boolean mActiveDrag;

            @Override
            protected void onDrag(boolean inProgress, PointF initialDownPos,
                    PointF currentPos, Vector3F translation, long startTime, long duration) {
                if (inProgress) {
                    if (Util.VERBOSE) {
                        Log.v(TAG, "onDrag loc:" + translation);
                    }
                    setProgress(getProgressFromPos(translation));
                    mActiveDrag = true;
                }
                if (inProgress || mActiveDrag) {
                    SliderCallback callback = mCallback.get();
                    if(callback != null) {
                        callback.onSlide(mTextCount, inProgress);
                    }
                    mActiveDrag = inProgress;
                }
            }
        };

        mForegroundSlider.setPreRotation(rotate, 0, 0, 1);
        mBackgroundSlider.setPreRotation(rotate, 0, 0, 1);

        mCallback = new WeakReference<SliderCallback>(callback);
        // An icon value of -1 means no icon, and every use of mIconTexture checks for null.
        if (icon != -1) {
            mIconTexture = new ResourceTexture(mRenderer, icon);
        }
    }
    
    /**
     * The stops are rebuilt, but the current progress is not re-snapped until the next
     * setProgress.
     */
    public void setMaxLevel(int maxLevel) {
        MAX_LEVEL = maxLevel;
        setLevels(MAX_LEVEL - MIN_LEVEL);
    }

    private ResourceTexture mIconTexture;

    private int mLevels = 0;

    private float mProgress = 0.5f;

    private ArrayList<Float> mLevelList = new ArrayList<Float>();


    /**
     * Duration of the icon rotation animation in millis.
     */
    private static final long ROTATE_ANIM_DURATION = 300;

    private static float ICON_LEFT_MARGIN = 24.0f; // left margin (in DP).

    @Override
    public void loadTexture() {
        // The margin is converted from dp to pixels, for example 24 * 3 = 72 px at density 3.
        float margin = mRenderer.getSurfaceDensity() * ICON_LEFT_MARGIN;

        mBackgroundSlider.loadTexture();
        mBackgroundSlider.setDisplayOrientation(mDisplayOrientation);
        mForegroundSlider.loadTexture();
        mForegroundSlider.setDisplayOrientation(mDisplayOrientation);

        // Every load resets progress to the middle, unless alpha is below 1, in which case
        // setProgress ignores the call.
        setProgress(0.5f);

        mButtonTex.loadTexture();
        mButtonTex.setDisplayOrientation(mDisplayOrientation);
        mButtonTex.setDraggable(true);

        if (mIconTexture != null) {
            mIconTexture.loadTexture();
            // Positioned from the layout size here; setIconLayout later repositions the icon from
            // the scaled width.
            mIconTexture.setPostTranslation(-mBackgroundSlider.getLayoutSize().x / 2 - margin, 0, 0);
            mIconTexture.setVisibility(true);
            mIconTexture.setDisplayOrientation(mDisplayOrientation);
        }
        setTouchable(true);
    }

    @Override
    public void unloadTexture() {
        mBackgroundSlider.unloadTexture();
        mForegroundSlider.unloadTexture();
        mButtonTex.unloadTexture();
        if (mIconTexture != null) {
            mIconTexture.unloadTexture();
        }
    }

    @Override
    protected void onDraw(float[] mvpMatrix, float[] vMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, mvpMatrix);
        // Drawn back to front, so the button sits on top of both bars.
        mBackgroundSlider.draw(mMvpMatrix, vMatrix);
        mForegroundSlider.draw(mMvpMatrix, vMatrix);
        mButtonTex.draw(mMvpMatrix, vMatrix);

        if (mIconTexture != null) {
            mIconTexture.draw(mMvpMatrix, vMatrix);
        }
    }

    @Override
    public void setDisplayOrientation(int orienation) {
        super.setDisplayOrientation(orienation);
        applyRotationAnimation();
    }

    /**
     * Width and height are given in dp. Each bar is pre-scaled by half its pixel size, for example
     * 264 dp at density 3 gives 792 px and a scale of 396.
     */
    public synchronized void setProgressAttr(float width, float height) {
        float density = mRenderer.getSurfaceDensity();

        float progressWidth = width * density;
        float progressHeight = height * density;
        mForegroundSlider.setPreScale(progressWidth / 2, progressHeight / 2, 1);
        mBackgroundSlider.setPreScale(progressWidth / 2, progressHeight / 2, 1);
    }
    
    public synchronized void setResources(int buttonRes) {
        if (mButtonTex == null) {
            return;
        }
        mButtonTex.setResource(buttonRes);
    }
    
    public synchronized void setButtonTouchSlop(float touchSlop) {
        // The slop is given in dp and converted to pixels.
        mButtonTex.setTouchSlop(touchSlop * mRenderer.getSurfaceDensity());
    }
    
    public synchronized void setSliderBarTouchSlop(float touchSlop) {
        mForegroundSlider.setTouchSlop(touchSlop * mRenderer.getSurfaceDensity());
        mBackgroundSlider.setTouchSlop(touchSlop * mRenderer.getSurfaceDensity());
    }
    
    public float getProgress() {
        return mProgress;
    }

    public void setProgressWithLevel(int levelValue) {
        // The level is turned into an index into mLevelList. For example, with MIN_LEVEL 0 and 8
        // steps, level 3 gives 3/8 = 0.375. An index outside 0..mLevels makes ArrayList.get throw.
        int tick = levelValue - MIN_LEVEL;
        setProgress(mLevelList.get(tick));
    }

    public void setProgress(float value) {
        // Only the alpha set through setAlpha counts here; setTranslucent changes child alphas
        // only, so progress still updates then.
        if (getAlpha() < 1.0f) {
             return;
        }
        // The value snaps down to the stop below it. With 4 levels the stops are 0, .25, .5, .75
        // and 1, so 0.6 becomes 0.5. 1.0, and any value outside 0..1, matches no half-open range
        // and is kept as is.
        for (int i = 0; i < mLevelList.size() - 1; i++) {
            if (value >= mLevelList.get(i) && value < mLevelList.get(i + 1)) {
                value = mLevelList.get(i);
                break;
            }
        }

        // The foreground is scaled to the value and shifted by (value-1)/2 of the width, so its
        // left edge stays on the bar's left end. For example, with value 0.25 and width 800, it
        // spans -400..-200 and the button sits at -200.
        mForegroundSlider.setPostScale(value, 1, 1);
        mForegroundSlider.setPostTranslation((value - 1) / 2 * mBackgroundSlider.getScaledWidth(), 0, 0);
        mButtonTex.setPostTranslation((value - 0.5f) * mBackgroundSlider.getScaledWidth(), 0, 0);
        
        mProgress = value;
        // Uses MAX_LEVEL only. For example, with MAX 8, value 0.5 gives (int) 3.5 + 1 = 4, and
        // value 1 gives 8.
        mTextCount = (int)((value * (MAX_LEVEL - 1))) + 1; // counts from 1 to MAX_LEVEL
    }

    public synchronized boolean onTouch(MotionEvent event) {
        // undo motion event transforms, then hit test the children
        MotionEvent localEvent = undoMotionEventTransforms(event);
        // Hit tests run on the button first, then the foreground, then the background, and the
        // first child that consumes the event stops the chain.
        boolean result = mButtonTex.onUiEvent(localEvent);
        if (!result) {
            result = mForegroundSlider.onUiEvent(localEvent);
        }
        if (!result) {
            result = mBackgroundSlider.onUiEvent(localEvent);
        }
        localEvent.recycle();
        return result;
    }

    private float getProgressFromPos(PointF pos) {
        return getProgressFromPos(new Vector3F(pos.x, pos.y, 0));
    }

    private float getProgressFromPos(Vector3F pos) {
        float slider_width = mBackgroundSlider.getScaledWidth();
        float leftMargin = pos.x;
        // x is clamped to ±width/2 and then shifted into 0..width.
        leftMargin = Math.max(leftMargin, -slider_width / 2);
        leftMargin = Math.min(leftMargin, slider_width / 2);
        leftMargin += slider_width / 2;

        float newPos = leftMargin;

        if (Util.VERBOSE) {
            Log.v(TAG, "getProgressFromPos "+pos+" progress="+ (newPos / slider_width));
        }

        // With levels set, the position snaps down to a step and mTextCount becomes step + 1. For
        // example, with width 800 and 8 levels, x = 130 gives 530, which is step 5, giving 0.625
        // and a count of 6. Zero levels skip snapping.
        if (mLevels != 0) {
            int level = (int) (leftMargin / (slider_width / mLevels));
            newPos = (slider_width / mLevels) * level;
            mTextCount = level + 1;
        }

        return newPos / slider_width;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // The background bar keeps its own alpha and is not faded here.
        mAlpha = alpha;
        mForegroundSlider.setAlpha(mAlpha);
        mButtonTex.setAlpha(mAlpha);
        if (mIconTexture != null) {
            mIconTexture.setAlpha(mAlpha);
        }
    }

    /**
     * Halves the alpha of the foreground and button and hides the icon. mAlpha is unchanged, so
     * setProgress keeps working.
     */
    public synchronized void setTranslucent() {
        mForegroundSlider.setAlpha(0.5f);
        mButtonTex.setAlpha(0.5f);
        if (mIconTexture != null) {
            mIconTexture.setAlpha(0f);
        }
    }

    /**
     * Builds levels + 1 stops from 0 to 1. Zero levels leave only [1.0].
     */
    public void setLevels(int levels) {

        mLevelList.clear();
        for (int i = 0; i < levels; i++) {
            mLevelList.add(i / (float) levels);
        }
        mLevelList.add(1.0f);
        mLevels = levels;
    }
    
    public void setTouchable(boolean touchable) {
        mButtonTex.setDraggable(touchable);
        mForegroundSlider.setClickable(touchable);
        mBackgroundSlider.setClickable(touchable);
    }

    @Override
    public void cancelTouch() {
        mButtonTex.cancelTouch();
        mForegroundSlider.cancelTouch();
        mBackgroundSlider.cancelTouch();
    }
    
    public void setIconVisibility(boolean visible) {
        if (mIconTexture != null) {
            mIconTexture.setVisibility(visible);
        }
    }

    /**
     * setProgress runs after getProgressFromPos, so its mTextCount is the one reported. If alpha
     * is below 1, setProgress returns early and the count from getProgressFromPos is reported
     * instead.
     */
    private void progressSingleTap(PointF translation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onSingleTap loc:" + translation);
        }
        setProgress(getProgressFromPos(translation));
        SliderCallback callback = mCallback.get();
        if(callback != null) {
            callback.onSingleTap(mTextCount);
        }
    }

    public void setIconLayout() {
        float margin = mRenderer.getSurfaceDensity() * ICON_LEFT_MARGIN;

        if (mIconTexture != null) {
            // This reads the scaled width, so it must follow setProgressAttr.
            mIconTexture.setPostTranslation(-mBackgroundSlider.getScaledWidth() / 2 - margin, 0, 0);
        }
    }

    private void applyRotationAnimation() {
        if (mIconTexture == null) return;

        float fromRot = mIconTexture.getPreRotation().mRot;
        // The delta is normalised to -180..180 so the icon takes the short way round. For example,
        // from 270 to 0 gives -270, then 90, so toRot is 360; from 0 to 270 gives -90.
        float delta = mDisplayOrientation - fromRot;

        delta = (delta >= 0) ? delta : 360f + delta;
        delta = (delta <= 180) ? delta : delta - 360f;

        float toRot = fromRot + delta;

        // Rendering is continuous while the icon turns and returns to dirty-only at the end. The
        // end callback also sets the exact orientation, so a value such as 360 becomes 0.
        AnimationCallbackAdapter callback = new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(mGLComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIconTexture.setPreRotation(mDisplayOrientation, 0, 0, 1);
                mRenderer.requestRenderWhenDirty(mGLComponent);
            }
        };
        RotateAnimation animation =
                new RotateAnimation(callback, ROTATE_ANIM_DURATION, fromRot, toRot,
                                    Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(new Texture[] { mIconTexture }, mDisplayOrientation);
        // The animation is keyed by the icon's hashCode.
        mAnimationTracker.addAnimation(animation, mIconTexture.hashCode());
    }
}
