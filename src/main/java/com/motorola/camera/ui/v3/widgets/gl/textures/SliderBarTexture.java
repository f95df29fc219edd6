/*
 * Wraps a SliderTexture and sizes it for the screen: the constructor scales a 360-unit layout to
 * the surface width, and loadTexture pushes the bar size, button resource, start progress, icon
 * position and touch slops into the inner slider. Drawing, visibility, alpha, orientation and
 * touch events are forwarded to the inner slider, with touches first mapped into this texture's
 * local space. Slide and tap callbacks come back here and are relayed, truncated to int, to the
 * refresh component. That component is cast to SliderTexture.SliderCallback, so it must implement
 * it.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

public class SliderBarTexture extends Texture implements SliderTexture.SliderCallback {
    private static final String TAG = SliderBarTexture.class.getSimpleName();

    private static final float STANDARD_LAYOUT_WIDTH = 360f;

    private static final float TOUCH_SLOP = 24;
    private static final float BAR_TOUCH_SLOP = 46;

    private SliderTexture mSliderTexture;

    private static final float PROGRESS_START_VALUE = 0.5f;

    private int PROGRESS_BG_COLOR = CameraApp.getInstance()
            .getResources().getColor(R.color.progress_bg_color);

    private int PROGRESS_FG_COLOR_PRIMARY = CameraApp.getInstance()
            .getResources().getColor(R.color.app_theme);

    private int PROGRESS_FG_COLOR_SECONDARY = CameraApp.getInstance()
            .getResources().getColor(R.color.app_accent);

    private int PROGRESS_WIDTH = 264;
    private int PROGRESS_WIDTH_360 = 160;
    private int PROGRESS_HEIGHT = 4;

    private float mProgressWidth;
    private float mProgressHeight;

    private int mBtnRes = 18;

    private float mScale = 1.0f;

    private iGlComponent mGLComponent;

    public SliderBarTexture(iRenderer renderer, iGlComponent componentToRefresh,
            AnimationTracker animTracker, int iconRes, int levelMin, int levelMax) {
        super(renderer);
        mGLComponent = componentToRefresh;
        // The surface width in density units divided by 360 gives the scale. For example, 1080 px
        // at density 3 is 360 units, so the scale is 1.0; 1440 px at density 3 gives about 1.33.
        mScale = mRenderer.getSurfaceSize().x / mRenderer.getSurfaceDensity()
                / STANDARD_LAYOUT_WIDTH;
        // The slider height passed in is half the scaled bar height, for example 4 * 1.0 / 2 = 2.
        mSliderTexture = new SliderTexture(mGLComponent, renderer, mBtnRes,
                PROGRESS_HEIGHT * mScale / 2, PROGRESS_FG_COLOR_PRIMARY, PROGRESS_FG_COLOR_SECONDARY,
                PROGRESS_BG_COLOR, iconRes, 0, animTracker, this, levelMin, levelMax);
        mProgressWidth = PROGRESS_WIDTH * mScale;
        mProgressHeight = PROGRESS_HEIGHT * mScale;

        // The step count is levelMax - levelMin. For example, levels 0..8 give 8 steps and 9
        // stops.
        mSliderTexture.setLevels(levelMax - levelMin);
    }

    public void setMaxLevel(int maxLevel) {
        mSliderTexture.setMaxLevel(maxLevel);
    }

    /**
     * defaultLevel - levelMin indexes the stop list, so it must lie in 0..levelMax - levelMin.
     * Call this after loadTexture, which resets progress to 0.5.
     */
    public void setDefaultLevel(int defaultLevel) {
        mSliderTexture.setProgressWithLevel(defaultLevel);
    }

    public float getProgress() {
        if(mSliderTexture == null) {
            return 0;
        } else {
            return mSliderTexture.getProgress();
        }
    }
    
    /**
     * mProgressWidth is only read in loadTexture, so a change here takes effect on the next load.
     */
    public void setProgressWidth(boolean is360) {
        mProgressWidth = (is360 ? PROGRESS_WIDTH_360 : PROGRESS_WIDTH) * mScale;
    }
    
    @Override
    public void loadTexture() {
        mSliderTexture.loadTexture();
        mSliderTexture.setResources(mBtnRes);
        mSliderTexture.setProgressAttr(mProgressWidth, mProgressHeight);
        mSliderTexture.setProgress(PROGRESS_START_VALUE);
        mSliderTexture.setIconLayout();
        mSliderTexture.setButtonTouchSlop(TOUCH_SLOP);
        mSliderTexture.setSliderBarTouchSlop(BAR_TOUCH_SLOP);

        mSliderTexture.setPostTranslation(0, 0, 0);
    }

    @Override
    public synchronized void unloadTexture() {
        if (mSliderTexture != null) {
            mSliderTexture.unloadTexture();
        }
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        if (mSliderTexture != null) {
            mSliderTexture.setDisplayOrientation(orientation);
        }
    }

    @Override
    public synchronized void onDraw(float[] vpMatrix, float[] vMatrix) {
        // This texture's model matrix is combined with the view-projection, and the inner slider
        // then applies its own.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

        mSliderTexture.draw(mMvpMatrix, vMatrix);
    }

    public synchronized boolean getVisibility() {
        return mVisible;
    }

    @Override
    public synchronized void setVisibility(boolean visible) {
        mVisible = visible;
        if (mSliderTexture != null) {
            mSliderTexture.setVisibility(mVisible);
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        mAlpha = alpha;
        if (mSliderTexture != null) {
            mSliderTexture.setAlpha(mAlpha);
        }
    }

    public synchronized void setTranslucent() {
        if (mSliderTexture != null) {
            mSliderTexture.setTranslucent();
        }
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent event) {
        // A hidden bar consumes no touches, so they fall through to other components.
        if (!isVisible()) {
            return false;
        }
        // apply local transformations before testing for hits...
        MotionEvent localEvent = undoMotionEventTransforms(event);


        boolean result = mSliderTexture.onTouch(localEvent);
        // The event returned by undoMotionEventTransforms is recycled once the slider has used it;
        // the caller's event is left untouched.
        localEvent.recycle();
        return result;

    }
    
    public void setTouchable(boolean touchable) {
        mSliderTexture.setTouchable(touchable);
    }

    @Override
    public void cancelTouch() {
        mSliderTexture.cancelTouch();
    }

    /**
     * The float level is truncated to int before it is passed on. The same cast is applied in
     * onSingleTap.
     */
    @Override
    public void onSlide(float levelValue, boolean active) {
        ((SliderTexture.SliderCallback) mGLComponent).onSlide((int) levelValue, active);
    }

    @Override
    public void onSingleTap(float levelValue) {
        ((SliderTexture.SliderCallback) mGLComponent).onSingleTap((int) levelValue);
    }

    public void setIconVisiblity(boolean visible) {
        mSliderTexture.setIconVisibility(visible);
    }
}
