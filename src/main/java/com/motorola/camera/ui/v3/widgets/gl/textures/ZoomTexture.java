package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A texture that controls the display of a zoom slider {@link ZoomSlideTexture} and the label
 * that displays the zoom value format as 00.0X {@link TextTexture}. Encapsulates the transitions
 * between displaying the two textures.
 */
public class ZoomTexture extends Texture {
    /**
     * Length of one fade of the slider and label, passed to GeneralAnimation as its duration.
     */
    private static final long ZOOM_ANIM_DURATION = 200;
    /**
     * Tracker slot shared by every zoom fade, so starting a new fade can find and cancel the one
     * still running.
     */
    private static final int ZOOM_ANIM_IDX = 1;
    /**
     * Sample text used to measure the label once, so its fixed boundary does not change size as
     * the zoom value changes.
     */
    private static final String ZOOM_LABEL_EXAMPLE = "00.0X";
    private static final float ZOOM_SLIDE_PADDING_LEFT = 10;
    private static final String TAG = ZoomTexture.class.getSimpleName();
    private iGlComponent mGlComponent;

    private Point mTextSize;
    private TextTexture mLabelTex;
    private ZoomSlideTexture mSlideTex;
    private AnimationTracker mAnimationTracker;
    private float mLabelPadding;
    private final String mZoomPattern;
    private final float mTopBarHeight;

    public ZoomTexture(iRenderer renderer, iGlComponent glComponent) {
        super(renderer);

        mGlComponent = glComponent;
        mAnimationTracker = new AnimationTracker();

        mZoomPattern = CameraApp.getInstance().getResources().getString(R.string.zoom_pattern);
        mLabelPadding = CameraApp.getInstance().getResources().
                getDimensionPixelSize(R.dimen.zoom_rect_padding_left);
        // Height kept clear at the top edge of the surface, as 48 scaled by surface density; at
        // density 3 this is 144 px.
        mTopBarHeight = mRenderer.getSurfaceDensity() * 48;
        mLabelTex = new TextTexture(mRenderer, ZOOM_LABEL_EXAMPLE, 15f, Color.WHITE, 0);
        mSlideTex = new ZoomSlideTexture(mRenderer);
        // Measured before loading; loadTexture applies it with setFixedBoundarySize.
        mTextSize = mLabelTex.getLayoutSize(ZOOM_LABEL_EXAMPLE);
    }

    @Override
    public void loadTexture() {
        mLabelTex.loadTexture();
        mLabelTex.setShadowLayer(1, 1, 1, Color.BLACK);
        mLabelTex.setFixedBoundarySize(mTextSize);
        mLabelTex.setVisibility(true);

        mSlideTex.loadTexture();
        mSlideTex.setVisibility(true);

        positionSubTextures();
        updatePosition();
        setRectVisibility(true);
    }

    /**
     * Set where we want our animatable/updateable zoom slider to be drawn given our
     * display orientation and current WxH.
     */
    public void updatePosition() {
        PointF layoutSize = getLayoutSize();
        PointF surfaceSize = new PointF(mRenderer.getSurfaceSize());
        Vector3F translation = new Vector3F();

        // In 90 and 270 the texture is rotated, so layout width and height swap roles. Example at
        // 0 with layout 100x60, padding 10, surface 1080x1920 and top height 144: (60, 1736), then
        // after recentring (-480, 776).
        if (mDisplayOrientation == 0) {
            //orientation right-side up
            translation.set(layoutSize.x / 2 + mLabelPadding,
                                surfaceSize.y - mTopBarHeight - mLabelPadding - layoutSize.y / 2,
                                    0);
        } else if (mDisplayOrientation == 90) {
            //orientation counter-clockwise
            translation.set(mLabelPadding + layoutSize.y / 2,
                                surfaceSize.y - mTopBarHeight - mLabelPadding -
                                    layoutSize.x / 2, 0);
        } else if (mDisplayOrientation == 180) {
            //orientation down
            translation.set(layoutSize.x / 2 + mLabelPadding,
                                surfaceSize.y - mTopBarHeight - mLabelPadding -
                                    layoutSize.y / 2, 0);
        } else {
            //orientation clockwise
            translation.set(surfaceSize.x - mLabelPadding - layoutSize.y / 2,
                                surfaceSize.y - mTopBarHeight - mLabelPadding -
                                    layoutSize.x / 2, 0);
        }

        // get translate vector relative to the 0,0 rendered coord system
        translation.subtract(surfaceSize.x / 2, surfaceSize.y / 2, 0);
        setPostTranslation(translation);
    }

    /**
     * @param alpha The new alpha to set for this texture that includes the zoom label
     * @param labelAlpha only applies if we hide or show the label text so we know whether to
     * show or hide it.
     */
    public synchronized void setAlpha(float alpha, float labelAlpha) {
        // The slider always follows alpha. The label takes its own value so it can stay at 1 while
        // the slider fades.
        this.setAlpha(alpha);
        mSlideTex.setAlpha(alpha);
        mLabelTex.setAlpha(labelAlpha);
    }

    /**
     * Unloads all resources used for drawing this texture
     */
    @Override
    public void unloadTexture() {
        // Running fades are dropped before the sub-textures are unloaded.
        mAnimationTracker.clearAnimations();
        mLabelTex.unloadTexture();
        mSlideTex.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] vpMatrix, float[] cameraPosition) {
        mAnimationTracker.animationUpdate(vpMatrix);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] cameraPosition) {
        // Children draw with this texture's full matrix in place of the view-projection. Their
        // offsets from positionSubTextures are therefore relative to this texture's centre, and
        // they rotate with it.
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mLabelTex.draw(mMvpMatrix, cameraPosition);

        mSlideTex.draw(mMvpMatrix, cameraPosition);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        // Rotation about z by the orientation angle. Both layout passes run again because their
        // offsets depend on mDisplayOrientation.
        setRotation(orientation, 0, 0, 1);
        positionSubTextures();
        updatePosition();
    }

    @Override
    public PointF getLayoutSize() {
        PointF labelSize = mLabelTex.getLayoutSize();
        PointF slideSize = mSlideTex.getLayoutSize();

        // Width is the wider of the two; height stacks both with the padding between them. A
        // 120x40 label and a 200x30 slide with padding 10 give 200x80.
        return new PointF(labelSize.x > slideSize.x ? labelSize.x : slideSize.x,
                            labelSize.y + slideSize.y + mLabelPadding);
    }

    /**
     * Sets the text and indicator positions depending on the orientation.
     */
    private void positionSubTextures() {
        PointF labelSize = mLabelTex.getLayoutSize();
        PointF slideSize = mSlideTex.getLayoutSize();
        // Same total height as getLayoutSize. With 40 + 30 + 10 = 80, the label centre sits at +20
        // and the slide centre at -25 in the default case.
        float totalHeight = labelSize.y + slideSize.y + mLabelPadding;
        // Horizontal inset of the slide, scaled by density (10 at density 1, 30 at density 3).
        float slidePad = ZOOM_SLIDE_PADDING_LEFT * mRenderer.getSurfaceDensity();

        if (mDisplayOrientation == 90) {
            //orientation counter-clockwise
            mLabelTex.setPostTranslation(0, totalHeight / 2 - labelSize.y / 2, 0);
            mLabelTex.setTextAlign(Paint.Align.RIGHT);
            mSlideTex.setPostTranslation((labelSize.x / 2 - slideSize.x / 2 - slidePad),
                                         (totalHeight / -2 + slideSize.y / 2), 0);
        } else if (mDisplayOrientation == 180) {
            //orientation down
            mLabelTex.setPostTranslation(0, totalHeight / -2 + labelSize.y / 2, 0);
            mLabelTex.setTextAlign(Paint.Align.RIGHT);
            mSlideTex.setPostTranslation((labelSize.x / 2 - slideSize.x / 2 - slidePad),
                                         (totalHeight / 2 - slideSize.y / 2), 0);
        } else {
            //all other orientations
            mLabelTex.setPostTranslation(0, totalHeight / 2 - labelSize.y / 2, 0);
            mLabelTex.setTextAlign(Paint.Align.LEFT);
            mSlideTex.setPostTranslation((labelSize.x / -2 + slideSize.x / 2 + slidePad),
                                         (totalHeight / -2 + slideSize.y / 2), 0);
        }
    }

    /**
     * @return A {@link PointF} that contains the size of the label
     */
    public PointF getLabelSize() {
        // Width follows the current text. Height stays at the sample measurement so the label row
        // does not change height.
        return new PointF(mLabelTex.getTextSize(mLabelTex.getText()).x, mTextSize.y);
    }

    public void updateLabelText(int zoomRatios, int minRatio, int maxRatio, int stepSize) {
        if (Util.DEBUG) {
            Log.d(TAG, "zoom ratio:  " + zoomRatios);
        }
        // Two integer divisions split the ratio into whole and tenths. 235 gives zoomTenths 23,
        // then arguments 2 and 3. Truncation means 239 shows the same.
        int zoomTenths = zoomRatios / 10;
        String zoomText = String.format(mZoomPattern, zoomTenths / 10, zoomTenths % 10);
        mLabelTex.setText(zoomText);
        mSlideTex.setRatio(zoomRatios, minRatio, maxRatio, stepSize);
    }

    /**
     * Sets whether the mode rectangle should be visible.
     */
    public void setRectVisibility(boolean visible) {
        mSlideTex.setVisibility(visible);
    }

    /**
     * Animate the zoom slider and label fading in or out.
     * <br>
     * You can show the slider and hide the label, you cannot hide the slider and show the label.
     * @param show Whether or not we want to show the slider
     * @param showLabel Whether or not we want to show the label
     */
    public void enableZoomAnimate(final boolean show, final boolean showLabel) {
        if (Util.DEBUG) {
            Log.d(TAG, "enableZoomAnimate enable : " + show + " showLabel:" + showLabel);
        }

        // Only one fade may drive the alpha at a time, so any fade still running is cancelled
        // first.
        if (mAnimationTracker.hasAnimation(ZOOM_ANIM_IDX)) {
            mAnimationTracker.cancelAnimation(ZOOM_ANIM_IDX);
        }

        GeneralAnimation.GeneralAnimationCallback callback =
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                        setVisibility(true);
                        // Render continuously while the fade runs, and fall back to dirty-only
                        // rendering at the end.
                        mRenderer.requestRenderContinuesly(mGlComponent);
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        // Hide the whole texture only when both slider and label faded out; a kept
                        // label at alpha 1 must still draw.
                        if (!show && !showLabel) {
                            setVisibility(false);
                        }
                        mRenderer.requestRenderWhenDirty(mGlComponent);
                    }

                    @Override
                    public void applyValue(Animation anim, float value) {
                        // A kept label stays fully opaque; otherwise it fades with the slider.
                        setAlpha(value, showLabel ? 1f : value);
                    }
                };

        // Always runs 0→1 on show and 1→0 on hide, starting from the end value, not from the
        // current alpha.
        GeneralAnimation zoomAnim = new GeneralAnimation(callback, ZOOM_ANIM_DURATION,
                                        show ? 0 : 1, show ? 1 : 0,
                                        Animation.RepeatMode.REVERSE, 0);
        zoomAnim.setInterpolator(new DecelerateInterpolator());
        zoomAnim.startAnimation(mSlideTex, mDisplayOrientation);
        mAnimationTracker.addAnimation(zoomAnim, ZOOM_ANIM_IDX);
    }

    public synchronized void hideZoom(boolean showLabel) {
        this.setAlpha(0, showLabel ? 1f : 0);
        this.setVisibility(false);
    }
}
