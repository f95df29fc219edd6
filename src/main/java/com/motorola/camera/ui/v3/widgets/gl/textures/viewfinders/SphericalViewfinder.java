/*
 * Renders the camera preview textured onto a sphere and lets touch gestures orbit, tilt and zoom
 * the view. loadTexture uploads sphere vertices into a VBO, and onDraw draws it strip by strip.
 * Gestures and animations all feed into setRotationAndTilt and setZoom, which rebuild the model,
 * view and projection matrices that onDraw multiplies into a sphere MVP. Animations are registered
 * with an AnimationTracker under fixed ids, so a new touch stream or a tooltip hide can cancel
 * them, and onPreDraw advances them each frame. get360ViewPointBundle turns the current rotation
 * and tilt into a saved viewpoint.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.saving.ViewPoint;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.v3.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Sphere;

/**
 * Viewfinder texture that renders a sphere and supports 360 picture viewing.
 */
public class SphericalViewfinder extends Base360Viewfinder {
    /**
     * Mesh parameters passed to Sphere; the vertex layout they yield is read back through its
     * strip count and vertices per strip.
     */
    private static final int DEPTH = 5;
    private static final float RADIUS = 1f;

    /**
     * Tolerance used when comparing the zoom to a target level in onDoubleTap and
     * onViewfinderTooltipShow.
     */
    private static final float EPSILON = 0.1f;
    /**
     * Tilt limits in degrees about the X axis, enforced by the clamp in setRotationAndTilt.
     */
    private static final float TILT_MIN = -60f;
    private static final float TILT_MAX = 60f;
    private static final float TILT_DEFAULT = 0f;
    private static final float ROTATION_DEFAULT = 90f;
    /**
     * Zoom is a unitless level clamped to [1, 4]. At or below ZOOM_CENTER the fov stays at
     * ZOOM_MIN_FOV (100) and the eye moves back. Above it the fov narrows linearly to ZOOM_MAX_FOV
     * (50) at zoom 4.
     */
    private static final float ZOOM_MIN = 1f; // high fov
    private static final float ZOOM_MAX = 4f; // low fov
    private static final float ZOOM_CENTER = 2.5f;
    private static final float ZOOM_DEFAULT = 1.55f;
    private static final float ZOOM_MAX_FOV = 50f;
    private static final float ZOOM_MIN_FOV = 100f;
    private static final float ZOOM_MIN_Z = 1.9f;

    /**
     * Ids under which each animation is registered with the tracker, so each one can be cancelled
     * on its own.
     */
    private static final int FLING_ANIM = 1010;
    private static final long FLING_ANIM_DURATION = 500;
    /**
     * Scales fling velocity into degrees over the fling animation's 0..1 value.
     */
    private static final float FLING_FACTOR = 0.025f;

    private static final int TOOLTIP_ANIM = 1020;
    private static final long TOOLTIP_ANIM_DURATION = 5000;
    /**
     * Degrees swept by each of the tooltip's two rotation stages, 180 in total.
     */
    private static final float TOOLTIP_ROTATION = 90f;

    private static final int ZOOM_ANIM = 1000;
    private static final long ZOOM_ANIM_DURATION = 300;

    /**
     * Degrees of rotation or tilt per unit of scroll at zoom 1; onScroll divides by the zoom, so
     * panning slows as you zoom in.
     */
    private static final float SCROLL_FACTOR = 0.25f;

    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 20f;

    /**
     * The VBO holds mStripCount consecutive triangle strips of mVerticesPerStrip vertices each,
     * which is how onDraw finds each strip's start.
     */
    private int mStripCount;
    private int mVerticesPerStrip;
    private int mVbo;

    /**
     * Rotation (about Y) and tilt (about X) combine into mModelMatrix. View and projection come
     * from setZoom, and onDraw multiplies all three into mSphereMvpMatrix.
     */
    private final float[] mRotationMatrix = new float[16];
    private final float[] mTiltMatrix = new float[16];
    private final float[] mModelMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mSphereMvpMatrix = new float[16];

    /**
     * Changed only through setRotationAndTilt and setZoom, which clamp the values and rebuild the
     * matrices that depend on them.
     */
    private float mZoom = ZOOM_DEFAULT;
    private float mRotation = ROTATION_DEFAULT;
    private float mTilt = TILT_DEFAULT;

    /**
     * Width over height of the view, set in setSizes and used as the perspective aspect in
     * setZoom.
     */
    private float mAspectRatio;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    public SphericalViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        // Sphere vertices interleave three position floats and two texture floats, which is the
        // 20-byte stride onDraw uses to read them.
        Sphere sphere = new Sphere(DEPTH, RADIUS, false, false, false);
        mStripCount = sphere.getStripCount();
        mVerticesPerStrip = sphere.getVerticesPerStrip();
        mVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVbo, sphere.getVertices());
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();

        // The VBO is gone after this, so loadTexture must run again before the next onDraw.
        GlToolBox.deleteVbo(mVbo);
    }

    @Override
    public void resetPosition() {
        setRotationAndTilt(ROTATION_DEFAULT, TILT_DEFAULT);
        setZoom(ZOOM_DEFAULT);
    }

    @Override
    public boolean canTakeUiEvent() {
        return true;
    }

    /**
     * A new touch stream cancels any running zoom, fling or tooltip animation so the gesture takes
     * over the view; touches that start on the view edge are refused.
     */
    @Override
    public boolean shouldProcessUiEventStream(float x, float y) {
        if (mComponent != null) {
            mAnimationTracker.cancelAnimation(ZOOM_ANIM);
            mAnimationTracker.cancelAnimation(FLING_ANIM);
            mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
        }

        return !isUiEventOnViewEdge(x, y);
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        //apply the scroll values to rotation and tilt, scaled down by the current zoom
        setRotationAndTilt(mRotation + (SCROLL_FACTOR * dx / mZoom),
                mTilt + (SCROLL_FACTOR * dy / mZoom));
        // Scrolling is not animated, so a single redraw is requested for the new matrices.
        mRenderer.requestRenderSurface();
        return true;
    }

    @Override
    public boolean onFling(float vx, float vy) {
        animateFling(vx, vy);
        return true;
    }

    @Override
    public boolean onDoubleTap() {
        // Double tap toggles between two levels: a zoom within 0.1 of 1.55 (e.g. 1.6) animates to
        // 2.5, and any other zoom animates back to 1.55.
        animateZoom(Math.abs(mZoom - ZOOM_DEFAULT) <= EPSILON ? ZOOM_CENTER : ZOOM_DEFAULT);
        return true;
    }

    @Override
    public boolean onScale(float factor) {
        // Pinch scales the current zoom, and setZoom clamps the result, e.g. 3.5 × 1.5 = 5.25
        // becomes 4.
        setZoom(factor * mZoom);
        mRenderer.requestRenderSurface();
        return true;
    }

    @Override
    public void onInitStartPreviewEnter() {
        // Preview start snaps to the widest level, then onInitStartPreviewExit animates in to the
        // default.
        setZoom(ZOOM_MIN);
    }

    @Override
    public void onInitStartPreviewExit() {
        animateZoom(ZOOM_DEFAULT);
    }

    @Override
    public void setSizes(PreviewSize previewSize, PreviewSize viewSize) {
        super.setSizes(previewSize, viewSize);
        // The aspect must be stored before setZoom(mZoom) re-applies the current zoom, so the
        // projection picks up the new view shape.
        mAspectRatio = (float) mViewSize.width / mViewSize.height;
        setZoom(mZoom);

        float modeSliderTopYpx = ModesSliderTexture.getModesSliderTopYPosition(
                mRenderer.getSurfaceDensity(), mViewSize.height);
        // Averages the slider top and the view's half height, e.g. a slider top of 1600 in a
        // 2000-px view gives (1600 + 1000) / 2 = 1300, then divides by the vertical preview scale
        // for the post-translation.
        float modeSliderTopY = (modeSliderTopYpx + (mViewSize.height / 2f)) / 2f;
        setPostTranslation(0, modeSliderTopY / mPreviewScale.y, 0);
    }

    @Override
    public void onPreDraw(float[] view, float[] projection) {
        // Advancing animations here lets their applyValue calls update the matrices before onDraw
        // reads them in the same frame.
        mAnimationTracker.animationUpdate(view);
    }

    @Override
    public void onDraw(float[] view, float[] projection) {
        //enable backface culling to avoid drawing the back of the sphere, only draw whats drawn
        // counter clockwise
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW_SPHERE);
        shader.use();
        // Each vertex is 20 bytes: three position floats at offset 0 and two texture floats at
        // offset 12.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false, 20, 0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2, GLES20.GL_FLOAT, false, 20, 12,
                mVbo);
        shader.pushAttributes();

        // Two MVPs are built. mMvpMatrix places the texture in the scene with the renderer's view
        // and projection, and mSphereMvpMatrix is the sphere's own camera.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view, projection);
        Texture.multiplyMatrix(mSphereMvpMatrix, mModelMatrix, mViewMatrix, mProjectionMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.SPHERE_MVP_MATRIX, mSphereMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // Strip i starts at vertex i × mVerticesPerStrip and is drawn as its own call.
        for (int i = 0; i < mStripCount; i++) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, mVerticesPerStrip * i, mVerticesPerStrip);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // The GL error check is skipped on user builds.
        if(!Util.USER_BUILD) GlToolBox.checkGlError("glDrawArrays");
    }

    /**
     * Rotation is stored without wrapping and may grow past 360; get360ViewPointBundle normalizes
     * it. Tilt is clamped to ±60 before the matrices are rebuilt.
     */
    private void setRotationAndTilt(float rotation, float tilt) {
        this.mRotation = rotation;
        this.mTilt = Math.max(Math.min(TILT_MAX, tilt), TILT_MIN);

        Matrix.setRotateM(mRotationMatrix, 0, mRotation, 0, 1, 0);
        Matrix.setRotateM(mTiltMatrix, 0, mTilt, 1, 0, 0);

        Texture.multiplyMatrix(mModelMatrix, mRotationMatrix, mTiltMatrix);

    }

    /**
     * Lets animateZoom run follow-up work when it ends; onViewfinderTooltipShow uses it to start
     * the tooltip after zooming out.
     */
    private static interface AnimationEndListener {
        public void onAnimationEnd();
    }

    /**
     * Worked values: zoom 1 puts the eye at z = -1.9; 1.55 gives z = 1.9 - 0.55 × 1.9 / 1.5 ≈
     * 1.20; 2.5 puts the eye at the centre. Above that, zoom 3.25 gives fov 75 and zoom 4 gives
     * fov 50.
     */
    private void setZoom(float zoom) {
        this.mZoom = Math.max(ZOOM_MIN, Math.min(zoom, ZOOM_MAX));

        //above the center zoom narrow the fov, below it move the camera back
        float fov;
        float z = 0;
        if (mZoom > ZOOM_CENTER) {
            fov = ZOOM_MIN_FOV - ((mZoom - ZOOM_CENTER) * (ZOOM_MIN_FOV - ZOOM_MAX_FOV)
                    / (ZOOM_MAX - ZOOM_CENTER));
        } else {
            fov = ZOOM_MIN_FOV;
            z += ZOOM_MIN_Z - ((mZoom - ZOOM_MIN) * ZOOM_MIN_Z / (ZOOM_CENTER - ZOOM_MIN));
        }

        // The eye sits on the z axis, looks toward +z with Y up, and is offset back by z.
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, -z, 0f, 0f, 1.0f, 0.0f, 1f, 0f);
        // The perspective projection uses the zoom-derived fov, the view aspect, and a near/far
        // range of 0.1 to 20.
        Matrix.perspectiveM(mProjectionMatrix, 0, fov, mAspectRatio, Z_NEAR, Z_FAR);
    }

    @Override
    public void onViewfinderTooltipShow() {
        // The tooltip runs from minimum zoom: it starts at once when the zoom is within 0.1 of 1,
        // otherwise the zoom animates to 1 first and the tooltip is chained to its end.
        if (Math.abs(mZoom - ZOOM_MIN) < EPSILON) {
            animateTooltip();
        } else {
            animateZoom(ZOOM_MIN, this::animateTooltip);
        }
    }

    @Override
    public void onViewfinderTooltipHide() {
        mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
    }

    /**
     * Fling value eases from 0 to 1, so rotation ends vx × 0.025 / zoom degrees from its start,
     * against the velocity's sign. For example, vx = 2000 at zoom 1 turns the view 50 degrees.
     * Tilt moves the same way and is clamped.
     */
    private void animateFling(final float vx, final float vy) {
        final float startRotation = mRotation;
        final float startTilt = mTilt;

        final GeneralAnimation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // Render continuously while animating, then go back to drawing only when
                        // dirty once the animation ends.
                        mRenderer.requestRenderContinuesly(mComponent);
                    }

                    @Override
                    public void applyValue(final Animation animation, float value) {
                        // A cancelled animation stops writing, so the gesture that cancelled it
                        // owns rotation and tilt.
                        if (animation.isCanceled()) {
                            return;
                        }
                        float rotation = startRotation - (vx * (value * FLING_FACTOR)) / mZoom;
                        float tilt = startTilt - ((value * FLING_FACTOR) * vy) / mZoom;
                        setRotationAndTilt(rotation, tilt);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        mRenderer.requestRenderSurface();
                        mRenderer.requestRenderWhenDirty(mComponent);
                    }
                },
                FLING_ANIM_DURATION, 0, 1, Animation.RepeatMode.RESTART, 0);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, FLING_ANIM);
    }

    private void animateZoom(final float finalValue) {
        animateZoom(finalValue, null);
    }

    private void animateZoom(final float finalValue, final AnimationEndListener listener) {
        // Starting from the current zoom keeps the motion continuous when a new zoom interrupts
        // one in progress.
        float initialValue = mZoom;

        final GeneralAnimation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        mRenderer.requestRenderContinuesly(mComponent);
                    }

                    @Override
                    public void applyValue(final Animation animation, float value) {
                        if (animation.isCanceled()) {
                            return;
                        }
                        setZoom(value);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        mRenderer.requestRenderSurface();
                        mRenderer.requestRenderWhenDirty(mComponent);
                        if (listener != null) {
                            listener.onAnimationEnd();
                        }
                    }
                },
                ZOOM_ANIM_DURATION, initialValue, finalValue, Animation.RepeatMode.RESTART, 0);

        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ZOOM_ANIM);
    }

    /**
     * Value runs linearly from 0 to 1 over 5 seconds and repeats in REVERSE. Each third drives one
     * eased stage: the first two rotate 90 degrees each, and the last zooms in by 1 from the
     * starting zoom. At value 0.5, stage 1 is complete and stage 2 is at 0.5, so rotation is start
     * + 135 and zoom is unchanged.
     */
    private void animateTooltip() {
        final float startRotation = mRotation;
        final float startZoom = mZoom;

        final GeneralAnimation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    // Easing is applied per stage here because the overall animation uses a linear
                    // interpolator.
                    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

                    @Override
                    public void onAnimationStart(final Animation animation) {
                        mRenderer.requestRenderContinuesly(mComponent);
                    }

                    @Override
                    public void applyValue(final Animation animation, float value) {
                        if (animation.isCanceled()) {
                            return;
                        }

                        float percentage1 = mInterpolator.getInterpolation(
                                normalizedClamp(value, 0f, 1f / 3));
                        float percentage2 = mInterpolator.getInterpolation(
                                normalizedClamp(value, 1f / 3, 2f / 3));
                        float percentage3 = mInterpolator.getInterpolation(
                                normalizedClamp(value, 2f / 3, 1f));

                        float rotation = startRotation +
                                (percentage1 + percentage2) * TOOLTIP_ROTATION;
                        setRotationAndTilt(rotation, mTilt);
                        setZoom(startZoom + percentage3);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        mRenderer.requestRenderSurface();
                        mRenderer.requestRenderWhenDirty(mComponent);
                    }
                },
                TOOLTIP_ANIM_DURATION, 0, 1, Animation.RepeatMode.REVERSE, -1);

        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, TOOLTIP_ANIM);
    }

    /**
     * Maps v from [min, max] onto [0, 1] and clamps it, e.g. v = 0.5 in [1/3, 2/3] gives 0.5, and
     * v = 0.2 gives 0.
     */
    private static float normalizedClamp(float v, float min, float max) {
        return Math.min(Math.max((v - min) / (max - min), 0), 1);
    }

    @Override
    public Bundle get360ViewPointBundle() {
        Bundle b = super.get360ViewPointBundle();

        // Rotation is made relative to the default 90 and wrapped into [0, 360): -100 becomes -190
        // + 360 = 170, and 500 becomes 410 % 360 = 50.
        int vpr = Math.round(mRotation - ROTATION_DEFAULT);
        while (vpr < 0) {
            vpr += 360;
        }
        vpr = vpr % 360;

        // Tilt is already clamped to ±60, so it is only rounded.
        int vpt = Math.round(mTilt);
        b.putSerializable("initial_viewpoint", new ViewPoint(vpr, vpt));

        return b;
    }
}
