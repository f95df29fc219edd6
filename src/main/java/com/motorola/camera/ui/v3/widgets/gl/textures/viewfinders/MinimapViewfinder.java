/*
 * Draws two regions of the 360 preview from one eight-vertex VBO. The first is a full-width
 * highlight band running down from the top of the screen; below it, after one padding, is a padded
 * strip that shows the whole texture width. The layout is computed once at class load in screen dp
 * and converted to [-1,1] units. A single scroll offset in [0, 1) centres both regions' U ranges:
 * setScroll rewrites those U values and flags the VBO, and onDraw re-uploads it. Drags that begin
 * on the strip and a looping tooltip animation both move the offset, and get360ViewPointBundle
 * turns it into a yaw.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.motorola.camera.CameraApp;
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

/**
 * 360 viewfinder showing a scrollable minimap strip of the preview
 * plus a highlighted region at the top of the screen.
 */
public class MinimapViewfinder extends Base360Viewfinder {

    private static final int TOOLTIP_ANIM = 1000;
    private static final float PADDING = 6; // dp

    private static final float MINIMAP_TEXTURE_WIDTH = 1.f;
    /**
     * Equals MINIMAP_V_TOP - MINIMAP_V_BOTTOM, so the strip samples a V band this tall centred on
     * 0.5.
     */
    private static final float MINIMAP_TEXTURE_HEIGHT = 0.62315f;
    private static final float HIGHLIGHT_TEXTURE_WIDTH = .25f;

    private static final float MINIMAP_U_LEFT = 0.f;
    private static final float MINIMAP_U_RIGHT = 1.f;
    private static final float HIGHLIGHT_U_LEFT = (1 - HIGHLIGHT_TEXTURE_WIDTH) / 2;
    private static final float HIGHLIGHT_U_RIGHT = 1 - HIGHLIGHT_U_LEFT;

    private static final float MINIMAP_V_TOP = 0.811575f;
    private static final float MINIMAP_V_BOTTOM = 0.188425f;

    /**
     * One unit of drag moves the offset by 0.001, so 1000 units of dx wrap the strip once.
     */
    private static final float SCROLL_FACTOR = 1.f * 1e-3f;
    private static final float SCROLL_DEFAULT = 0.5f;
    private static final float TOOLTIP_ANIM_OFFSET = 1.f;
    private static final long TOOLTIP_ANIM_DURATION = 5000;

    private static final float SCREEN_LEFT = -1;
    private static final float SCREEN_RIGHT = 1;
    private static final float SCREEN_TOP = 1;
    private static final float SCREEN_WIDTH;
    private static final float SCREEN_HEIGHT;
    private static final float MINIMAP_WIDTH;
    private static final float MINIMAP_HEIGHT;
    private static final float HIGHLIGHT_HEIGHT;
    private static final float HIGHLIGHT_TEXTURE_HEIGHT;

    private static final float DP_X;
    private static final float DP_Y;
    private static final float HIGHTLIGHT_BOT;
    private static final float MINIMAP_TOP;
    private static final float MINIMAP_BOT;
    private static final float MINIMAP_LEFT;
    private static final float MINIMAP_RIGHT;
    private static final float HIGHLIGHT_V_BOTTOM;
    private static final float HIGHLIGHT_V_TOP;

    /**
     * Vertices 0-3 are the strip and 4-7 the highlight, each in bottom-left, bottom-right,
     * top-left, top-right order. The static block has already set the layout constants when this
     * initializer runs.
     */
    private float[] mVerticesData = {
            // X, Y, Z, U, V
            MINIMAP_LEFT, MINIMAP_BOT, 0, MINIMAP_U_LEFT, MINIMAP_V_BOTTOM,
            MINIMAP_RIGHT, MINIMAP_BOT, 0, MINIMAP_U_RIGHT, MINIMAP_V_BOTTOM,
            MINIMAP_LEFT, MINIMAP_TOP, 0, MINIMAP_U_LEFT, MINIMAP_V_TOP,
            MINIMAP_RIGHT, MINIMAP_TOP, 0, MINIMAP_U_RIGHT, MINIMAP_V_TOP,

            SCREEN_LEFT, HIGHTLIGHT_BOT, 0, HIGHLIGHT_U_LEFT, HIGHLIGHT_V_BOTTOM,
            SCREEN_RIGHT, HIGHTLIGHT_BOT, 0, HIGHLIGHT_U_RIGHT, HIGHLIGHT_V_BOTTOM,
            SCREEN_LEFT, SCREEN_TOP, 0, HIGHLIGHT_U_LEFT, HIGHLIGHT_V_TOP,
            SCREEN_RIGHT, SCREEN_TOP, 0, HIGHLIGHT_U_RIGHT, HIGHLIGHT_V_TOP,
    };

    private boolean mEnableScroll;

    private int mVbo;

    private float mScrollOffset = SCROLL_DEFAULT;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private boolean mUpdateVbo;

    static {
        CameraApp cameraApp = CameraApp.getInstance();
        DisplayMetrics displayMetrics = cameraApp.getResources().getDisplayMetrics();
        // the nav bar height only counts towards the screen height with a soft TSB
        float navBarOffset = cameraApp.hasSoftTSB() ? cameraApp.getNavBarSize().y : 0;
        // Sizes are in dp; for example, 1080 px at density 3 gives a SCREEN_WIDTH of 360.
        SCREEN_WIDTH = displayMetrics.widthPixels / displayMetrics.density;
        SCREEN_HEIGHT = (displayMetrics.heightPixels + navBarOffset) / displayMetrics.density;

        MINIMAP_WIDTH = SCREEN_WIDTH - 2 * PADDING;
        // For example, a 360 dp screen gives a 348 dp wide strip, 348 / 2 * 0.62315 ≈ 108.4 dp
        // high.
        MINIMAP_HEIGHT = MINIMAP_WIDTH / 2 * MINIMAP_TEXTURE_HEIGHT;
        // The highlight takes the upper half of the screen, less the modes slider position, the
        // strip height and its two paddings.
        HIGHLIGHT_HEIGHT =
                SCREEN_HEIGHT / 2
                - (ModesSliderTexture.getModesSliderTopYPosition(1.0f, SCREEN_HEIGHT)
                    + MINIMAP_HEIGHT + 2 * PADDING);
        // Keeps the same ratio as the strip, where V per dp is twice U per dp. Here 0.25 of U
        // covers SCREEN_WIDTH dp. For example, 200 dp of height on a 360 dp screen gives 0.278, so
        // V runs from 0.361 to 0.639.
        HIGHLIGHT_TEXTURE_HEIGHT = HIGHLIGHT_HEIGHT * 2 * HIGHLIGHT_TEXTURE_WIDTH / SCREEN_WIDTH;

        // Derived values
        DP_X = 2.f / SCREEN_WIDTH;
        // The [-1,1] range spans 2 units across the whole screen, so 1 dp is 2/SCREEN_WIDTH
        // horizontally and 2/SCREEN_HEIGHT vertically.
        DP_Y = 2.f / SCREEN_HEIGHT;

        // The layout stacks downward: the highlight starts at SCREEN_TOP, then comes one PADDING
        // gap, then the strip.
        HIGHTLIGHT_BOT = SCREEN_TOP - DP_Y * HIGHLIGHT_HEIGHT;
        MINIMAP_TOP = HIGHTLIGHT_BOT - PADDING * DP_Y;
        MINIMAP_BOT = MINIMAP_TOP - DP_Y * MINIMAP_HEIGHT;

        MINIMAP_LEFT = SCREEN_LEFT + PADDING * DP_X;
        MINIMAP_RIGHT = SCREEN_LEFT + (PADDING + MINIMAP_WIDTH) * DP_X;

        HIGHLIGHT_V_BOTTOM = (1 - HIGHLIGHT_TEXTURE_HEIGHT) / 2;
        HIGHLIGHT_V_TOP = HIGHLIGHT_V_BOTTOM + HIGHLIGHT_TEXTURE_HEIGHT;
    }

    public MinimapViewfinder(iRenderer renderer, iGlComponent parent) {
        super(renderer, parent);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mVbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(mVbo, mVerticesData);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        GlToolBox.deleteVbo(mVbo);
    }

    @Override
    public void resetPosition() {
        setScroll(SCROLL_DEFAULT);
    }

    @Override
    public boolean shouldProcessUiEventStream(float x, float y) {
        // Any new touch stops the tooltip animation.
        mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
        // Dividing by half the view height puts y in the same units as MINIMAP_TOP and
        // MINIMAP_BOT, so scrolling is armed only for gestures that begin inside the strip's band.
        float y_normalized = y / (mViewSize.height / 2);
        mEnableScroll = (y_normalized < MINIMAP_TOP && y_normalized > MINIMAP_BOT);
        // Returns false for events in the edge band.
        return !isUiEventOnViewEdge(x, y);
    }

    @Override
    public boolean canTakeUiEvent() {
        return true;
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        if (mEnableScroll) {
            moveMinimap(SCROLL_FACTOR * dx);
            mRenderer.requestRenderSurface();
        }
        // Reports the scroll as consumed only when the gesture began on the strip.
        return mEnableScroll;
    }

    @Override
    public boolean hasHighlight() {
        return true;
    }

    @Override
    public void onViewfinderTooltipShow() {
        float startOffset = mScrollOffset;
        // The target is one full turn: setScroll wraps the offset, so each 5000 ms run cycles the
        // view once and restarts where it began.
        float stopOffset = mScrollOffset + TOOLTIP_ANIM_OFFSET;
        GeneralAnimation generalAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Keeps frames coming while the animation runs; onAnimationEnd returns the
                // component to rendering only when dirty.
                mRenderer.requestRenderContinuesly(mComponent);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                // Once the animation is cancelled it stops writing the offset, so it doesn't
                // override a drag.
                if (animation.isCanceled()) {
                    return;
                }
                setScroll(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, TOOLTIP_ANIM_DURATION, startOffset, stopOffset, Animation.RepeatMode.RESTART,
                -1);
        generalAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        generalAnimation.startAnimation(this, mDisplayOrientation);
        // Registered under TOOLTIP_ANIM so that touches and onViewfinderTooltipHide can cancel it.
        mAnimationTracker.addAnimation(generalAnimation, TOOLTIP_ANIM);
    }

    @Override
    public void onViewfinderTooltipHide() {
        mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Advances the tooltip animation before each draw. Its setScroll calls flag the VBO for
        // upload in onDraw.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    /**
     * Do the actual draw of the texture
     *
     * @param viewMatrix View matrix transformation
     * @param projectionMatrix Projection matrix transformation
     */
    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        if (mUpdateVbo) {
            GlToolBox.setVboFloats(mVbo, mVerticesData);
            mUpdateVbo = false;
        }
        Shader shader = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW_WRAP);
        shader.use();
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3, GLES20.GL_FLOAT, false,
                20, 0, mVbo);
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2, GLES20.GL_FLOAT, false,
                20, 12, mVbo);
        shader.pushAttributes();
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);
        // Both draws share the shader, matrices and VBO; the second one starts at vertex 4.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // highlighted region
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        if (!Util.USER_BUILD) {
            GlToolBox.checkGlError("glDrawArrays");
        }
    }

    // =============================================================================================
    // Internals
    // =============================================================================================
    private void setScroll(float absoluteScroll) {
        // fract wraps any offset into [0, 1); for example, 1.3 becomes 0.3 and -0.2 becomes 0.8.
        mScrollOffset = fract(absoluteScroll);
        // minimap region
        mVerticesData[3] = mScrollOffset - 0.5f;
        // Indices 3, 8, 13 and 18 are the U values of vertices 0-3. The strip always covers one
        // full texture width centred on the offset: the default 0.5 gives U 0 to 1, and 0.75 gives
        // 0.25 to 1.25.
        mVerticesData[8] = mVerticesData[3] + 1.f;
        mVerticesData[13] = mVerticesData[3];
        mVerticesData[18] = mVerticesData[8];

        // highlight region, centred on the scroll offset
        mVerticesData[23] = mScrollOffset - 0.125f;
        // Indices 23, 28, 33 and 38 are the U values of vertices 4-7. The 0.125 is half of
        // HIGHLIGHT_TEXTURE_WIDTH, so offset 0.5 gives U 0.375 to 0.625.
        mVerticesData[28] = mVerticesData[23] + HIGHLIGHT_TEXTURE_WIDTH;
        mVerticesData[33] = mScrollOffset - 0.125f;
        mVerticesData[38] = mVerticesData[28];

        mUpdateVbo = true;
    }

    private void moveMinimap(float scroll_delta) {
        setScroll(mScrollOffset + scroll_delta);
    }

    private static float fract(float f) {
        return f - (float) Math.floor(f);
    }

    @Override
    public Bundle get360ViewPointBundle() {
        Bundle b = super.get360ViewPointBundle();
        int pitch = 0;
        // The loop below maps offset 0.5 to yaw 0 and raises negative results into [0, 360). For
        // example, 0.25 gives round(-90) = -90, which becomes 270, while 0.75 gives 90.
        int yaw;
        // bring the yaw into [0, 360)
        for (yaw = Math.round((mScrollOffset - 0.5f) * 360); yaw < 0; yaw += 360) {}
        yaw = yaw % 360;
        b.putSerializable("initial_viewpoint", new ViewPoint(yaw, pitch));
        return b;
    }
}
