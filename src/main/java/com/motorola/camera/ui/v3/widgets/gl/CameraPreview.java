/*
 * Renders the full-screen camera preview in the GL scene and drives its animations: the capture
 * flash, the post-capture slide of a copied frame, the front/back camera switch fade and flip, and
 * cross fades or scissor wipes when the preview size changes. Camera state entry and exit
 * callbacks set Flag bits and call the animation helpers. onSurfaceChanged then rebuilds the
 * projection matrices and texture sizes. The per-frame onPreDraw, onDrawFbo and onDraw calls
 * advance animations, fill the offscreen framebuffer when mCopyFrame or mClearFrame is set, and
 * draw the preview, the offscreen copy and the 360 minimap. Touch input is rescaled and passed
 * through gesture detectors to the preview texture, and many methods synchronize on the instance
 * because GL callbacks, state callbacks and handler runnables share this state.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.PostCaptureReviewSetting;
import com.motorola.camera.settings.ViewfinderSetting;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.CameraSwitchAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.ScissorAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.CameraPreviewTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.RectangleTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.YuvTexture;
import com.motorola.camera.utility.Flags;

/**
 * Uses mRenderer, mTextureManager, mHandler and mViewSize, which are inherited from iGlComponent
 * rather than set here.
 */
public class CameraPreview extends iGlComponent {

    /**
     * Post-capture slide duration used while the first-capture setting is still true; it is also
     * the delay before the standalone first-capture hint starts.
     */
    public static final long POST_CAPTURE_DURATION_FIRST = 300;
    private static final long IMAGE_RATIO_ANIM_DURATION = 200;
    /**
     * Ids under which animations are kept in mAnimationTracker; an id lets one running animation
     * be cancelled on its own, as cameraSwitchLockTexture does with CAMERA_SWITCH_FADE_ANIM.
     */
    private static final int CAMERA_SWITCH_ANIM = 10;
    private static final int CAMERA_SWITCH_FADE_ANIM = 30;
    private static final int CAPTURE_BLACK_ANIM = 40;
    private static final int GALLERY_FADE_ANIM = 50;
    private static final int IMAGE_RATIO_ANIM = 25;
    private static final int POST_CAPTURE_TRANSLATE_ANIM = 20;
    private static final int POST_CAPTURE_SCALE_ANIM = 21;
    private static final int FIRST_CAPTURE_TRANSLATE_ANIM_SHOW = 23;
    private static final int FIRST_CAPTURE_TRANSLATE_ANIM_HIDE = 24;
    /**
     * Fraction of the fitted preview size used for the framebuffer built by setupFbo; a 1080x1920
     * fit gives a 486x864 texture.
     */
    private static final float FBO_SCALING = 0.45f;

    /**
     * Length of the capture flash, in which the preview alpha ramps linearly from NO_ALPHA
     * (MULTISHOT_ALPHA for multi shot) back to full.
     */
    private static final long CAPTURE_ANIM_DURATION = 200;
    private static final float MULTISHOT_ALPHA = 0.75f;
    private static final long CAMERA_SWITCH_FADE_DURATION = 750;
    private static final long GALLERY_ANIM_DURATION = 300;
    /**
     * Alpha set by darkenPreview(true), which dims the preview behind help, first-use, debug and
     * review screens.
     */
    private static final float CAMERA_DARKEN_PREVIEW_ALPHA = 0.37f;
    private static final float NO_ALPHA = 0;
    /**
     * Alpha the preview fades to during a camera switch; cameraSwitchLockTexture holds it there
     * until the flip's closing step restores FULL_ALPHA.
     */
    private static final float CAMERA_SWITCH_FADE_ALPHA = 0.33f;
    private static final float FULL_ALPHA = 1f;

    /**
     * Width of the highlight box in the minimap.
     */
    private static final float HIGHLIGHT_WIDTH = 84; // Dp;

    /**
     * Padding added to MODES Bar location to position the 360 minimap.
     */
    private static final float HIGHLIGHT_PADDING = 6; // Dp;

    /**
     * Total height of the highlight box including bottom padding container in the minimap.
     */
    private static final float HIGHLIGHT_HEIGHT = 120; // Dp;

    /**
     * Height of just the highlight box in the minimap (excludes bottom padding container).
     */
    private static final float HIGHLIGHT_HEIGHT_BOX = 108; // Dp;

    /**
     * Post capture animation translate effect duration.
     */
    public static final long POST_CAPTURE_DURATION = 200; // ms;

    /**
     * Minimap background color
     */
    public static final int COLOR_DARK_BG = CameraApp.getInstance().getColor(R.color.minimap_bg_color);

    /**
     * Color array handed to the minimap background FrameTexture; all four entries are
     * COLOR_DARK_BG.
     */
    public static final int[] COLOR_MINIMAP_BG = { COLOR_DARK_BG, COLOR_DARK_BG,
            COLOR_DARK_BG, COLOR_DARK_BG };

    private static final boolean SHOW_WHITE_FRAMES = true;

    /**
     * Multipliers of view width (orientation 0/180) or view height (90/270) for the slide end
     * points. With width 1080, 1.07 ends the copy at x 1155.6, off the screen edge at 540, and
     * 0.65 ends it at x 702, where part of it stays visible for the first-capture hint.
     */
    private static final float POST_CAPTURE_TRANSLATE_MULT = 1.07f;
    private static final float POST_CAPTURE_TRANSLATE_FIRST_TIME_MULT = 0.65f;
    /**
     * Extra y shift in dp, multiplied by the surface density in getFirstCaptureOffset; applied
     * only before the gallery swipe and only for HD widescreen previews.
     */
    private static final float FIRST_CAPTURE_Y_OFFSET = 35f;
    private static final float PRINT_ASPECT_RATIO = 2f / 3f;
    /**
     * Final scale of the offscreen copy at the end of the post-capture animation, chosen by
     * orientation 0/180 versus 90/270.
     */
    private static final float PORTRAIT_POST_ZOOM = 0.7f;
    private static final float LANDSCAPE_POST_ZOOM = 0.8f;

    private static final String TAG = "CameraPreview";
    /**
     * The offscreen copy framebuffer is half the padded surface size; copyFrame scales its view
     * matrix by the same factor so the content fits.
     */
    private static final float OFF_SCREEN_SCALE = 0.5f;

    /**
     * Shared output array of getViewMatrixOrigin; every call rewrites and returns this same array.
     */
    private static final float[] VIEW_MATRIX = new float[16];

    /**
     * The eye sits at z 20 looking at the origin. The perspective near plane of 19.99 with
     * half-screen extents maps the z 0 plane almost one unit per pixel: at distance 20 a half
     * width of 540 becomes 540 × 20 / 19.99 ≈ 540.3. Orthographic projections use near 10 with far
     * 36, or VIEW_EYE_Z for offscreen drawing.
     */
    public static final float VIEW_EYE_Z = 20;
    public static final float PROJ_FAR_CLIP = 36;
    public static final float PROJ_PERSP_NEAR_CLIP = 19.99f;
    public static final float PROJ_ORTHO_NEAR_CLIP = 10;

    // If the camera preview ratio is changing within this tolerance range,
    // we'll use cross fade, otherwise we'll use image ratio change animation.
    private static final float PREVIEW_SIZE_ANIM_TOLERANCE = 0.1f;

    /**
     * Count of frames stacked behind the post-capture copy; index 2 is the untilted frame shown
     * for single and multi shot, while indices 0 and 1 are tilted and shown only for multi shot.
     */
    private static final int NUM_POST_CAPTURE_FRAMES = 3;

    /**
     * Frame textures drawn around the post capture frame.
     */
    private FrameTexture[] mFrameTextures = new FrameTexture[NUM_POST_CAPTURE_FRAMES];

    /**
     * Full screen camera preview texture.
     */
    private CameraPreviewTexture mCameraPreviewTex;

    /**
     * Framebuffer texture that holds a snapshot of the preview, or the post-capture frames, and is
     * drawn over the live preview during post-capture and preview-change animations.
     */
    private OffScreenTexture mOffscreenTex;

    /**
     * Play button drawn into the post-capture copy for video captures.
     */
    private ResourceTexture mPlayTex;

    /**
     * Postview image drawn centered into the copy in place of the live preview when POSTVIEW_RX is
     * set.
     */
    private YuvTexture mYuvTex;

    /**
     * Dark strip behind the 360 minimap highlight; updateMinimapVisibility shows and hides it
     * together with m360HighlightTex.
     */
    private FrameTexture mMinimapBgTex;

    /**
     * Tracks the running animations by id.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Serializes animatePostCapture apart from the instance monitor; the animation callbacks still
     * lock CameraPreview.this for their flag and texture changes.
     */
    private final Object mPostCaptureLock = new Object();

    private RectangleTexture m360HighlightTex;

    /**
     * Set by the precapture setup states and reset to NONE by cleanup; it picks the flash start
     * alpha, and onSurfaceChanged ignores layout changes while it is SINGLE or MULTI.
     */
    private CaptureType mCaptureType = CaptureType.NONE;

    /**
     * Bit set shared by state callbacks, animation callbacks and draw code; both loadTextures and
     * unloadTextures clear it.
     */
    private Flags<Flag> mFlags = new Flags<Flag>(Flag.class);

    /**
     * Flag to start/stop processing of user input events. This flag is set based on system states.
     */
    private boolean mEnableUiEvent = false;

    /**
     * Last view and preview sizes, re-applied when the preview is set up again.
     */
    private PreviewHolder mStoredPreviewHolder = new PreviewHolder();

    /**
     * Clip animation for image ratio changes. mScissor becomes OFFSCREEN or CAMERA_PREVIEW only
     * right after this is created, so onDraw can advance it in those cases.
     */
    private ScissorAnimation mScissorAnimation;

    /**
     * Preview size before a change, taken by storePreviewSize; checkPreviewSizeForAnim compares it
     * with mEndPreviewSize to choose a cross fade or a ratio wipe.
     */
    private PreviewSize mStartPreviewSize = new PreviewSize();

    private PreviewSize mEndPreviewSize;

    /**
     * Which texture, if any, mScissorAnimation clips in onDraw; it goes back to NONE when the
     * viewfinder change animation ends or the textures unload.
     */
    private Scissor mScissor;

    /**
     * Offset of the preview texture accounted for TSB.
     */
    private float mPreviewOffset;

    /**
     * Whether the current touch stream is handled by the preview.
     */
    private boolean mProcessUiEvent;

    /**
     * Display density divided by surface density. Touch events are multiplied by it before gesture
     * detection, and scroll, fling and scale results are divided back; density 3 over surface
     * density 2 gives 1.5.
     */
    private float mUiEventScale;

    /**
     * Written from state and animation callbacks and read in onDrawFbo, which resets the flag
     * after doing the work; volatile makes the writes visible across threads.
     */
    private volatile boolean mCopyFrame;

    private volatile boolean mClearFrame;

    /**
     * Orthographic projection for drawing into mOffscreenTex, built in loadTextures from the
     * half-scale framebuffer extents.
     */
    private float[] mOffScreenProj;

    /**
     * Last display rotation from onRotate, handled as 0, 90, 180 or 270 in the switches; it drives
     * slide directions, scale choice and view matrix rotation.
     */
    private int mOrientation;

    private GestureDetector mGestureDetector;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Temporary discrete flag to distinguish multi finger actions. Not to process gestures triggered by multi finger
     * actions.
     */
    private boolean mSkipGestureDetector;

    /**
     * CameraPreview class constructor.
     *
     * @param aTextureManager TextureManager
     */
    public CameraPreview(iTextureManager aTextureManager, iRenderer renderer) {
        super(aTextureManager, renderer);

        // initialise frame textures
        for (int i = 0; i < NUM_POST_CAPTURE_FRAMES; i++) {
            // Each frame fits the preview inside the view the same way the preview is fitted, then
            // grows by BORDER_SIZE on every side so a border shows around the copy.
            final FrameTexture fr = new FrameTexture(mRenderer, GlToolBox.Color.WHITE, SHOW_WHITE_FRAMES) {
                private static final int BORDER_SIZE = 8;

                @Override
                public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
                    // Calculate scale to fit preview within view and add borders
                    boolean isLandscape = CameraApp.getInstance().getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE;
                    // Only one axis is stretched: portrait scales y and landscape scales x by the
                    // preview aspect ratio over the view aspect ratio, and equal ratios keep 1.
                    // For example 0.75 over 0.5625 gives 1.333, so a view 1920 high gets a half
                    // height of 960 × 1.333 + 8 = 1288.
                    float yScale = viewSize.isSameAspectRatio(previewSize) || isLandscape ? 1f : previewSize.getAspectRatio()
                            / viewSize.getAspectRatio();
                    float xScale = viewSize.isSameAspectRatio(previewSize) || !isLandscape ? 1f : previewSize
                            .getAspectRatio() / viewSize.getAspectRatio();

                    // In 360 mode y is scaled by (view width / preview width) × (preview height /
                    // view height) instead: a 1080x1920 view and a 1920x960 preview give 0.5625 ×
                    // 0.5 = 0.28125, so the half height is 960 × 0.28125 + 8 = 278.
                    if (ModSettings.is360()) {
                        yScale = viewSize.width / (float) previewSize.width
                                * (previewSize.height / (float) viewSize.height);
                        xScale = 1f;
                    }
                    setPreScale(viewSize.width / 2f * xScale + BORDER_SIZE, viewSize.height / 2f * yScale + BORDER_SIZE,
                            1.0f);
                }
            };
            // Frame i is tilted by -i around z and stored in reverse, so index 2 has no tilt and
            // index 0 the most; createPostCaptureFrame relies on this order.
            fr.setPreRotation(i * -1.0f, 0, 0, 1);
            fr.setVisibility(false);
            mFrameTextures[(mFrameTextures.length - i) - 1] = fr;
        }
        mCameraPreviewTex = new CameraPreviewTexture(mRenderer, this);
        mPlayTex = new ResourceTexture(mRenderer);
        mYuvTex = new YuvTexture(mRenderer);

        m360HighlightTex = new RectangleTexture(mRenderer, GlToolBox.Color.WHITE);
        m360HighlightTex.setLineWidth(mRenderer.getSurfaceDensity() * 1.0f);
        mMinimapBgTex = new FrameTexture(mRenderer, COLOR_MINIMAP_BG, false);
        mOffscreenTex = new OffScreenTexture(mRenderer);

        final DisplayMetrics dm = CameraApp.getInstance().getResources().getDisplayMetrics();
        // Ratio used by restoreUiEventScale and both gesture listeners to convert between touch
        // and surface coordinates.
        mUiEventScale = dm.density / mRenderer.getSurfaceDensity();
        mGestureDetector = new GestureDetector(CameraApp.getInstance(), new MyGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(CameraApp.getInstance(), new MyScaleGestureListener());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // Runs on each texture load, so it resets everything a previous session may have left: the
        // shared view matrix, preview alpha and rotation, the offscreen copy size, every texture,
        // the minimap layout, the flags and the preview sizes.
        setViewMatrixOrigin();

        // set everything to default values
        mCameraPreviewTex.setAlpha(FULL_ALPHA);
        mCameraPreviewTex.setEnabled(true);
        mCameraPreviewTex.setPreRotation(null);
        enableFpsReporting();

        // The offscreen area is the largest surface padded by 15% and kept at half resolution:
        // 1080x1920 gives 1242x2208 units in a 621x1104 framebuffer. The pre-scale divides the
        // half-extents 310.5x552 by OFF_SCREEN_SCALE so the quad covers the full padded area.
        final Point maxSurfaceSize = mRenderer.getMaxSurfaceSize();
        final int maxWidth = (int) (maxSurfaceSize.x * 1.15f);
        final int maxHeight = (int) (maxSurfaceSize.y * 1.15f);
        final int fboWidth = (int) (maxWidth * OFF_SCREEN_SCALE);
        final int fboHeight = (int) (maxHeight * OFF_SCREEN_SCALE);
        final float fboXScaling = fboWidth / 2f;
        final float fboYScaling = fboHeight / 2f;

        mOffscreenTex.setSize(fboWidth, fboHeight);
        mOffscreenTex.setPreScale(fboXScaling / OFF_SCREEN_SCALE, fboYScaling / OFF_SCREEN_SCALE, 1);
        mOffscreenTex.setVisibility(false);
        mOffscreenTex.setAlpha(FULL_ALPHA);
        // Projection matching the framebuffer half-extents, so content drawn with copyFrame's
        // half-scaled view matrix lands in the texture at its on-screen proportions.
        mOffScreenProj = new float[16];
        Matrix.setIdentityM(mOffScreenProj, 0);
        Matrix.orthoM(mOffScreenProj, 0, -fboXScaling, fboXScaling, -fboYScaling, fboYScaling, PROJ_ORTHO_NEAR_CLIP,
                VIEW_EYE_Z);
        // Makes the next onDrawFbo wipe the framebuffer, so no content from an earlier load can be
        // shown.
        mClearFrame = true;

        // On first load, Post capture textures obj is not visible.
        mPlayTex.setVisibility(false);
        mYuvTex.setVisibility(false);
        for(FrameTexture tex : mFrameTextures){
            tex.loadTexture();
        }

        mCameraPreviewTex.loadTexture();
        mPlayTex.loadTexture();
        mOffscreenTex.loadTexture();
        mYuvTex.loadTexture();

        mCameraPreviewTex.setDraggable(true);

        // Minimap geometry converted from dp. At density 3 the box is 252 wide and 324 high, so
        // its rect spans -126..126 by -162..162, and it is centered at the modes slider top plus
        // 18 + 162.
        final float widthPixels = mRenderer.getSurfaceDensity() * HIGHLIGHT_WIDTH;
        final float heightPixels = mRenderer.getSurfaceDensity() * HIGHLIGHT_HEIGHT;
        final float heightBoxPixels = mRenderer.getSurfaceDensity() * HIGHLIGHT_HEIGHT_BOX;
        final float paddingPixels = mRenderer.getSurfaceDensity() * HIGHLIGHT_PADDING;
        final float yTopModeSliderPosition = ModesSliderTexture.getModesSliderTopYPosition(
                mRenderer.getSurfaceDensity(), mViewSize.height);

        m360HighlightTex.setRect(new RectWrapper((int) (-widthPixels / 2f), (int) (-heightBoxPixels / 2f),
                (int) (-widthPixels / 2f) + (int) (widthPixels), (int) (-heightBoxPixels / 2f)
                        + ((int) heightBoxPixels)));
        m360HighlightTex.setPostTranslation(0, yTopModeSliderPosition + paddingPixels + (heightBoxPixels / 2f), 0);
        // The background strip spans the full view width and HIGHLIGHT_HEIGHT, centered half that
        // height from the slider top, so it reaches past the box by the padding.
        mMinimapBgTex.setPostScale(mViewSize.width / 2f, heightPixels / 2f, 1f);
        mMinimapBgTex.setPostTranslation(0, yTopModeSliderPosition + (heightPixels / 2f), 0);
        m360HighlightTex.loadTexture();
        mMinimapBgTex.loadTexture();
        // The minimap starts hidden; idle, video and mode teardown state entries and the end of
        // the camera flip turn it on.
        updateMinimapVisibility(false);

        // Each load registers the shutter listener and unloadTextures removes it, so loads and
        // unloads must pair.
        Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER, mNotifierListener);

        mCaptureType = CaptureType.NONE;
        mFlags.clear();
        mScissor = Scissor.NONE;
        mStartPreviewSize = new PreviewSize();
        mEndPreviewSize = new PreviewSize();
        return true;
    }

    /**
     * Listens to the shutter broadcast from {@link Notifier} and animates the capture.
     */
    Notifier.Listener mNotifierListener = new Notifier.Listener() {
        @Override
        public void onUpdate(Notifier.TYPE aType, Object aData) {
            // Every shutter notification runs the capture flash; the capture type only changes its
            // starting alpha.
            animateCapture();
        }
    };

    @Override
    protected synchronized void unloadTextures() {
        // Does nothing if the textures were never loaded; otherwise it also removes the shutter
        // listener added in loadTextures and cancels a running scissor wipe.
        if (!isTexInitialized())
            return;

        Notifier.getInstance().removeListener(Notifier.TYPE.SHUTTER, mNotifierListener);

        for(FrameTexture tex : mFrameTextures)
        {
            tex.unloadTexture();
        }

        mCameraPreviewTex.unloadTexture();
        mPlayTex.unloadTexture();
        mOffscreenTex.unloadTexture();
        mYuvTex.unloadTexture();
        m360HighlightTex.unloadTexture();
        mMinimapBgTex.unloadTexture();

        // cancel any animations don't invoke listeners since we are disabling
        // animations
        mAnimationTracker.clearAnimations();
        if (mScissorAnimation != null && !mScissorAnimation.isFinished()) {
            mScissorAnimation.cancelAnimation();
        }
        mScissor = Scissor.NONE;
        mFlags.clear();
    }

    /**
     * Advances preview movement and, while the preview is visible, the tracked animations; the
     * result tells the renderer whether this component needs drawing, including pending copy or
     * clear work for the framebuffer.
     */
    @Override
    public synchronized boolean onPreDraw(float[] viewMatrix, float[] orthoMatrix, float[] perspMatrix) {
        // update viewfinder movement/zoom position
        mCameraPreviewTex.onPreDraw(viewMatrix, orthoMatrix);

        // only update and play animation if preview is visible
        if (mCameraPreviewTex.mVisible) {
            // Update any animations if they are running
            mAnimationTracker.animationUpdate(viewMatrix);
        }
        return mCameraPreviewTex.mVisible || mOffscreenTex.isVisible() || mCopyFrame || mClearFrame;
    }

    @Override
    public synchronized void onDrawFbo(float[] viewMatrix, float[] orthoMatrix, float[] perspMatrix) {
        // Pending framebuffer work runs here, before the preview texture's own FBO pass; each
        // helper resets its flag so it runs once per request.
        if (mCopyFrame) {
            copyFrame(viewMatrix);
        }
        if (mClearFrame) {
            clearFrame();
        }

        mCameraPreviewTex.drawFbo(viewMatrix, orthoMatrix);
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] orthoMatrix, float[] perspMatrix) {

        // The preview is drawn first and the offscreen copy over it. During a ratio wipe the
        // scissor animation clips either the copy (OFFSCREEN, chosen when the old rect was taller)
        // or the live preview (CAMERA_PREVIEW) between onPreCut and onPostCut, and the minimap is
        // drawn only in the unclipped case.
        switch (mScissor) {
        case OFFSCREEN:
            // offscreen texture should cut out
            mCameraPreviewTex.draw(viewMatrix, orthoMatrix);
            // The scissor animation is not in mAnimationTracker, so it is advanced here to keep
            // its clip rect current for this draw.
            mScissorAnimation.animationUpdate(viewMatrix);
            mScissorAnimation.onPreCut();
            mOffscreenTex.draw(viewMatrix, orthoMatrix);
            mScissorAnimation.onPostCut();
            break;
        case CAMERA_PREVIEW:
            // preview texture should cut out
            mScissorAnimation.animationUpdate(viewMatrix);
            mScissorAnimation.onPreCut();
            mCameraPreviewTex.draw(viewMatrix, orthoMatrix);
            mScissorAnimation.onPostCut();
            mOffscreenTex.draw(viewMatrix, orthoMatrix);
            break;
        case NONE:
        default:
            mMinimapBgTex.draw(viewMatrix, orthoMatrix);
            mCameraPreviewTex.draw(viewMatrix, orthoMatrix);
            mOffscreenTex.draw(viewMatrix, orthoMatrix);
            m360HighlightTex.draw(viewMatrix, orthoMatrix);
            break;
        }
    }

    /**
     * Renders into the offscreen framebuffer at half scale. For a preview change it snapshots only
     * the live preview and then hides it, so the old image stays in place for the cross fade;
     * otherwise it builds the post-capture card from the frames, the preview or postview, and the
     * play button, and sets COPY_COMPLETE.
     */
    private void copyFrame(float[] viewMatrix) {
        if (Util.DEBUG)
            Log.d(TAG, "copyFrame flags:" + mFlags);

        // The view matrix is copied before scaling so the caller's matrix stays unchanged.
        final float[] fboModelViewMatrix = new float[16];
        System.arraycopy(viewMatrix, 0, fboModelViewMatrix, 0, 16);
        Texture.scale(fboModelViewMatrix, OFF_SCREEN_SCALE, OFF_SCREEN_SCALE, 1);

        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenTex.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mOffscreenTex.setViewPort();

        if (mFlags.contains(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE)) {
            drawPreviewToOffscreen(fboModelViewMatrix, mOffScreenProj);

            mFlags.remove(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE);

            // Stop camera preview draw
            setCameraView(false, false /* !touchable */);

        } else {
            for(FrameTexture tex : mFrameTextures){
                tex.draw(fboModelViewMatrix, mOffScreenProj);
            }

            if (!mFlags.contains(Flag.POSTVIEW_RX)) {
                //draw preview to offscreen
                final Vector3F postTranslation = mCameraPreviewTex.getPostTranslation();
                mCameraPreviewTex.setPostTranslation(0, 0, 0);
                drawPreviewToOffscreen(fboModelViewMatrix, mOffScreenProj);
                mCameraPreviewTex.setPostTranslation(postTranslation);
            } else {
                //since postview is ready we can draw that centered
                mYuvTex.draw(fboModelViewMatrix, mOffScreenProj);
            }
            mPlayTex.draw(fboModelViewMatrix, mOffScreenProj);
            mFlags.add(Flag.COPY_COMPLETE);
        }

        mCopyFrame = false;
    }

    /**
     * Draws the preview to the offscreen texture at full alpha and visible, then restores its visibility and alpha.
     */
    private void drawPreviewToOffscreen(float[] fboModelViewMatrix, float[] fboProjMatrix) {

        final boolean oldVisible = mCameraPreviewTex.isVisible();
        final float alpha = mCameraPreviewTex.getAlpha();

        mCameraPreviewTex.setVisibility(true);
        mCameraPreviewTex.setAlpha(FULL_ALPHA);
        mCameraPreviewTex.drawToOffscreen(fboModelViewMatrix, fboProjMatrix);

        mCameraPreviewTex.setVisibility(oldVisible);
        mCameraPreviewTex.setAlpha(alpha);
    }

    /**
     * Clears the offscreen framebuffer to transparent black, leaving no visible copy content.
     */
    private void clearFrame() {
        if (Util.DEBUG)
            Log.d(TAG, "clearFrame");

        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffscreenTex.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mClearFrame = false;
    }

    @Override
    public synchronized void onRotate(int aRotation) {
        // The orientation is kept even before the textures load so later animations and matrices
        // use it; texture updates wait for initialization.
        mOrientation = aRotation;
        if (!isTexInitialized())
            return;

        for(FrameTexture frame : mFrameTextures){
            frame.setDisplayOrientation(aRotation);
        }

        mCameraPreviewTex.setDisplayOrientation(aRotation);
        mPlayTex.setDisplayOrientation(aRotation);
    }

    /**
     * Preview camera switch flip animation.
     */
    private synchronized void cameraSwitchFlip()
    {
        // Last stage of a camera switch, run from a state exit. The flip renders continuously; at
        // its CLOSING step the new preview sizing deferred by onSurfaceChanged is applied, and at
        // the end the projection returns to ortho, the minimap is shown and
        // CAMERA_SWITCH_ANIMATION_END is posted.
        if(Util.DEBUG)Log.d(TAG, "cameraSwitchFlip begin");

        final CameraSwitchAnimation anim = new CameraSwitchAnimation(new AnimationCallbackAdapter() {

            @Override
            public void onAnimationStep(Animation animation, int step)
            {
                // Nothing is restored while the preview is hidden.
                if(!mCameraPreviewTex.isVisible()){
                    return;
                }

                if(CameraSwitchAnimation.ANIM_STEP.CLOSING.ordinal() == step)
                {
                    //consider this as open phase of camera switch
                    mHandler.post(()->{
                        setDefaultViewfinder();
                        mCameraPreviewTex.setSizes(mViewSize,
                                CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue());
                        //restore the preview offset
                        mCameraPreviewTex.setPostTranslation(0, mPreviewOffset, 0);
                        applyPreviewChange(mStoredPreviewHolder);
                        mCameraPreviewTex.setEnabled(true);
                        mCameraPreviewTex.setAlpha(FULL_ALPHA);
                    });
                }
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(Util.DEBUG)Log.d(TAG, "cameraSwitchFlip end");
                mTextureManager.setProjection(iTextureManager.Projection.ORTHO);
                setViewMatrixOrigin();
                updateMinimapVisibility(true);

                // reset render state to dirty
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
                //notify that the camera switch animation has ended
                Notifier.getInstance().postNotify(Notifier.TYPE.CAMERA_SWITCH_ANIMATION_END, null);
            }
        });
        anim.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(anim, CAMERA_SWITCH_ANIM);

        // keep render in continuous mode during animation
        mRenderer.requestRenderContinuesly(this);

    }

    /**
     * Animates the capture flash on the preview.
     */
    private synchronized void animateCapture()
    {
        // The flash raises the preview alpha linearly from 0 (0.75 for multi shot) to 1 over 200
        // ms with continuous rendering; at the end one more frame is requested and rendering
        // returns to on-demand.
        final GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void onAnimationStart(Animation animation)
            {
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void applyValue(Animation animation, float value)
            {
                mCameraPreviewTex.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, CAPTURE_ANIM_DURATION,
                ((CaptureType.MULTI == mCaptureType) ? MULTISHOT_ALPHA : NO_ALPHA), 1.0f, Animation.RepeatMode.RESTART,
                0);
        anim.setInterpolator(new LinearInterpolator());
        anim.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(anim, CAPTURE_BLACK_ANIM);
    }

    /**
     * Animates post capture effect for any of the three capture types.
     */
    private void animatePostCapture()
    {
        // Starts the post-capture slide and shrink of the offscreen copy; the copy must already
        // hold the card drawn by copyFrame.
        synchronized (mPostCaptureLock)
        {
            if (Util.DEBUG)
                Log.d(TAG, "animatePostCapture begin");

            final long duration;

            // 300 ms while the first-capture setting is still true, otherwise 200 ms.
            if (CameraApp.getInstance().getSettings().getFirstCaptureSetting().getValue()) {
                 duration = POST_CAPTURE_DURATION_FIRST;
            } else {
                 duration = POST_CAPTURE_DURATION;
            }

            // Slides the offscreen copy from the preview's current offset to the off-screen end
            // point with acceleration, while ScaleAnimation shrinks it with deceleration over the
            // same duration.
            final TranslateAnimation translateAnim = new TranslateAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    synchronized (CameraPreview.this) {
                        mFlags.add(Flag.POST_CAPTURE_ACTIVE);

                        // Make sure offscreen is the right place
                        mOffscreenTex.setPostTranslation(mCameraPreviewTex.getPostTranslation());
                        mOffscreenTex.setVisibility(true);
                    }
                    // render in continuous mode during animation
                    mRenderer.requestRenderContinuesly(CameraPreview.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized (CameraPreview.this) {
                        // Clears the flags of this capture cycle so shouldAnimatePostCapture can
                        // allow the next capture's animation.
                        mFlags.remove(Flag.POST_CAPTURE_ACTIVE);
                        mFlags.remove(Flag.POST_CAPTURE_ANIMATED);
                        mFlags.remove(Flag.COPY_COMPLETE);
                        mFlags.remove(Flag.PREVIEW_STARTED);
                        mFlags.remove(Flag.PREVIEW_START_COMPLETED);

                        // In portrait before the gallery swipe the copy stays visible and scaled
                        // for the first-capture hint, and the setting is cleared so the hint shows
                        // once; otherwise the copy is hidden, moved back to the preview offset and
                        // a framebuffer clear is requested.
                        if (!hasSwipedToGallery() && (mOrientation == 0 || mOrientation == 180))
                        {
                            // Show the first capture hint once
                             CameraApp.getInstance().getSettings().getFirstCaptureSetting().setValue(false);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    animateShowFirstCapture();
                                }
                            });
                        }
                        else
                        {
                            mClearFrame = true;
                            mOffscreenTex.setVisibility(false);
                            mOffscreenTex.setPostTranslation(0, mPreviewOffset, 0);
                            if (Util.DEBUG)
                                Log.d(TAG, "animatePostCapture end");
                            mRenderer.requestRenderWhenDirty(CameraPreview.this);
                        }
                    }
                }
            }, duration,
                    mCameraPreviewTex.getPostTranslation(), getPostCaptureAnimEndPos(),
                    Animation.RepeatMode.RESTART, 0);
            translateAnim.setInterpolator(new AccelerateInterpolator());

            final ScaleAnimation scaleAnim = new ScaleAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The scale is reset only in the case where the slide end hides the copy; in
                    // the hint case animateHideFirstCapture resets it.
                    synchronized (CameraPreview.this) {
                        // Reset scale of preview texture back to original
                        if (hasSwipedToGallery()
                                || (mOrientation != 0 && mOrientation != 180)) {
                            mOffscreenTex.setPostScale(1, 1, 1);
                        }
                    }
                }
            }, duration,
                    1, (mOrientation == 0 || mOrientation == 180) ? PORTRAIT_POST_ZOOM : LANDSCAPE_POST_ZOOM,
                    Animation.RepeatMode.RESTART, 0);
            scaleAnim.setInterpolator(new DecelerateInterpolator());

            translateAnim.startAnimation(new Texture[] { mOffscreenTex }, mOrientation);
            scaleAnim.startAnimation(new Texture[] { mOffscreenTex }, mOrientation);

            mAnimationTracker.addAnimation(translateAnim, POST_CAPTURE_TRANSLATE_ANIM);
            mAnimationTracker.addAnimation(scaleAnim, POST_CAPTURE_SCALE_ANIM);

            synchronized (CameraPreview.this) {
                // Set under the instance lock after the start; shouldAnimatePostCapture returns
                // false while it is set, until the slide end removes it.
                mFlags.add(Flag.POST_CAPTURE_ANIMATED);
            }
        }
    }

    /**
     * Shows the first capture hint after a reviewed capture has been approved.
     */
    private void animateShowFirstCaptureStandalone() {

        // Used when a reviewed capture is approved: only in portrait, outside service mode and
        // before the gallery swipe, it waits POST_CAPTURE_DURATION_FIRST, places the copy at the
        // post-capture end point at portrait scale and runs the hint.
        if(isServiceMode()) {
            // Don't show first capture animation for Service Mode.
            return;
        }

        if(hasSwipedToGallery()){
            return;
        }

        if ((mOrientation == 0 || mOrientation == 180)) {
            CameraApp.getInstance().getSettings().getFirstCaptureSetting().setValue(false);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    synchronized (CameraPreview.this) {
                        // Place the offscreen texture at the post capture end position
                        mOffscreenTex.setPostScale(PORTRAIT_POST_ZOOM, PORTRAIT_POST_ZOOM, 1);
                        mOffscreenTex.setPostTranslation(getPostCaptureAnimEndPos());
                        mOffscreenTex.setVisibility(true);
                    }
                    animateShowFirstCapture();
                }
            }, POST_CAPTURE_DURATION_FIRST);
        }
    }

    /**
     * Slides the copy back in from the post-capture end to the first-capture end (width 1080: x
     * 1155.6 to 702) linearly over 200 ms, then after 400 ms animateHideFirstCapture slides it out
     * again.
     */
    private void animateShowFirstCapture() {
        if (Util.DEBUG)
            Log.d(TAG, "animateShowFirstCapture begin");

        final TranslateAnimation translateAnim = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (CameraPreview.this) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            animateHideFirstCapture();
                        }
                    }, 400);
                }
            }
        }, POST_CAPTURE_DURATION,
                getPostCaptureAnimEndPos(),
                getFirstCaptureAnimEndPos(), Animation.RepeatMode.RESTART, 0);
        translateAnim.setInterpolator(new LinearInterpolator());

        translateAnim.startAnimation(mOffscreenTex, mOrientation);
        mAnimationTracker.addAnimation(translateAnim, FIRST_CAPTURE_TRANSLATE_ANIM_SHOW);
    }

    /**
     * Animates the first capture effect when the post capture animation is done.
     * Antonym to animateShowFirstCapture.
     *
     */
    private void animateHideFirstCapture() {
        if (Util.DEBUG)
            Log.d(TAG, "animateHideFirstCapture begin");

        // When the slide back ends it undoes the hint: scale back to 1, framebuffer clear
        // requested, copy hidden and returned to the preview offset.
        final TranslateAnimation translateAnim = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (CameraPreview.this) {
                    // Reset scale back to regular
                    mOffscreenTex.setPostScale(1, 1, 1);
                    mClearFrame = true;
                    mOffscreenTex.setVisibility(false);
                    mOffscreenTex.setPostTranslation(0, mPreviewOffset, 0);
                    // reset render state to dirty
                    mRenderer.requestRenderWhenDirty(CameraPreview.this);
                }
            }
        }, POST_CAPTURE_DURATION,
                getFirstCaptureAnimEndPos(),
                getPostCaptureAnimEndPos(), Animation.RepeatMode.RESTART, 0);
        translateAnim.setInterpolator(new DecelerateInterpolator());

        translateAnim.startAnimation(mOffscreenTex, mOrientation);
        mAnimationTracker.addAnimation(translateAnim, FIRST_CAPTURE_TRANSLATE_ANIM_HIDE);
    }

    /**
     * Sets the alpha of the preview texture.
     */
    public void setPreviewAlpha(float aAlpha)
    {
        mCameraPreviewTex.setAlpha(aAlpha);
    }

    /**
     * true dims the preview to 0.37 and false restores full alpha; several state entries dim it
     * and matching state exits restore it.
     */
    public void darkenPreview(boolean aBlack)
    {
        mCameraPreviewTex.setAlpha(aBlack ? CAMERA_DARKEN_PREVIEW_ALPHA : FULL_ALPHA);
    }

    /**
     * Pushes the shared origin view matrix to the texture manager; done on each load and when the
     * camera flip ends.
     */
    private void setViewMatrixOrigin()
    {
        float[] viewMatrix = getViewMatrixOrigin();
        mTextureManager.setViewMatrix(viewMatrix);
    }

    /**
     * End point of the post-capture slide: orientations 0 and 180 move along x by ±1.07 view
     * widths plus the first-capture y offset, 90 and 270 along y by ±1.07 view heights, and the
     * preview offset is added to y in every case. Width 1080 at orientation 0 gives x 1155.6; any
     * other orientation value leaves only the y offsets.
     */
    private Vector3F getPostCaptureAnimEndPos() {
        final Vector3F xy = new Vector3F();
        float firstCaptureYOffset = getFirstCaptureOffset();

        switch (mOrientation) {
        case 0:
            xy.add(mViewSize.width * POST_CAPTURE_TRANSLATE_MULT, firstCaptureYOffset, 0);
            break;
        case 90:
            xy.add(0, mViewSize.height * POST_CAPTURE_TRANSLATE_MULT, 0);
            break;
        case 180:
            xy.add(mViewSize.width * -POST_CAPTURE_TRANSLATE_MULT, firstCaptureYOffset, 0);
            break;
        case 270:
            xy.add(0, mViewSize.height * -POST_CAPTURE_TRANSLATE_MULT, 0);
            break;
        }
        // Add postTranslation along y axis
        xy.add(0, mPreviewOffset, 0);
        return xy;
    }

    /**
     * Same layout as getPostCaptureAnimEndPos with 0.65 instead of 1.07, so part of the copy stays
     * on screen: width 1080 at orientation 0 gives x 702.
     */
    private Vector3F getFirstCaptureAnimEndPos() {
        final Vector3F xy = new Vector3F();
        float firstCaptureYOffset = getFirstCaptureOffset();

        switch (mOrientation) {
        case 0:
            xy.add(mViewSize.width * POST_CAPTURE_TRANSLATE_FIRST_TIME_MULT, firstCaptureYOffset, 0);
            break;
        case 90:
            xy.add(0, mViewSize.height * POST_CAPTURE_TRANSLATE_FIRST_TIME_MULT, 0);
            break;
        case 180:
            xy.add(mViewSize.width * -POST_CAPTURE_TRANSLATE_FIRST_TIME_MULT, firstCaptureYOffset, 0);
            break;
        case 270:
            xy.add(0, mViewSize.height * -POST_CAPTURE_TRANSLATE_FIRST_TIME_MULT, 0);
            break;
        }
        // Add postTranslation along y axis
        xy.add(0, mPreviewOffset, 0);
        return xy;
    }

    /**
     * Eye at (0, 0, 20) looking at the origin with +y up.
     */
    public static float[] getViewMatrixOrigin() {
        Matrix.setLookAtM(VIEW_MATRIX, 0, 0, 0, VIEW_EYE_Z, 0, 0, 0, 0, 1, 0);
        return VIEW_MATRIX;
    }

    /**
     * Get the view matrix including additional rotation to account for UI and FFC orientation.
     * @param matrix The matrix with model view matrix with identity origin
     * @return View matrix to be used by entities
     */
    private float[] getViewMatrix(float[] matrix)
    {
        // Works on a copy, so the shared array from getViewMatrixOrigin is never rotated. The
        // front camera with mirroring off is flipped on x for orientation 0 or 180 and on y
        // otherwise.
        float[] viewMatrix = new float[16];
        System.arraycopy(matrix, 0, viewMatrix, 0, matrix.length);
        // Affect change in orientation
        Texture.rotate(viewMatrix, mOrientation, 0, 0, -1);
        final boolean isSelfie = CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera();
        if (isSelfie && !CameraApp.getInstance().getSettings().getFrontMirrorSetting().getValue()) {
            // flip the front camera preview when mirroring is off
            if (mOrientation == 0 || mOrientation == 180) {
                Matrix.scaleM(viewMatrix, 0, -1, 1, 1);
            } else {
                Matrix.scaleM(viewMatrix, 0, 1, -1, 1);
            }
        }
        return viewMatrix;
    }

    /**
     * Sets up the post capture frame textures.
     *
     * @param aCaptureType Capture type the frame is created for.
     */
    private synchronized void createPostCaptureFrame(CaptureType aCaptureType) {
        // topmost and middle frames are only shown for multi shot
        mFrameTextures[0].setVisibility(aCaptureType == CaptureType.MULTI);
        mFrameTextures[1].setVisibility(aCaptureType == CaptureType.MULTI);
        mFrameTextures[2].setVisibility(aCaptureType == CaptureType.MULTI || aCaptureType == CaptureType.SINGLE);

        // rotate the play button to the current orientation
        mPlayTex.setPreRotation(mOrientation, 0, 0, 1);
        mPlayTex.setVisibility(aCaptureType == CaptureType.VIDEO);

        //Only play button for video can change, the rest are static postview images
        if (CaptureType.VIDEO == aCaptureType) {
            mPlayTex.setResource(106);
        }
    }

    /**
     * Update the capture type.
     *
     * @param aType Capture type to be updated.
     */
    private synchronized void setCaptureType(CaptureType aType) {
        mCaptureType = aType;
    }

    /**
     * Stores the preview size before a preview change.
     */
    private synchronized void storePreviewSize() {
        if (Util.DEBUG)
            Log.d(TAG, "storePreviewSize");

        // Snapshot taken on MODE_SETUP and SETTINGS_OPENED entry, before a new preview size takes
        // effect.
        mStartPreviewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
    }

    private synchronized void checkPreviewSizeForAnim() {
        // Runs on several state exits once the new size is set. Ratios within ±0.1 choose a cross
        // fade and larger changes a ratio wipe: 1.333 to 1.777 differs by 0.444 and wipes, 1.333
        // to 1.4 differs by 0.067 and cross fades. Invalid sizes or an active camera switch leave
        // both flags as they are.
        mEndPreviewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
        if (Util.DEBUG)
            Log.d(TAG, "checkPreviewSizeForAnim startPreview:" + mStartPreviewSize + " endPreview:"
                    + mEndPreviewSize);

        if (!PreviewSize.isValid(mStartPreviewSize) || !PreviewSize.isValid(mEndPreviewSize))
            return;
        if (mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE))
            return;

        float ratio1 = mStartPreviewSize.getAspectRatio();
        float ratio2 = mEndPreviewSize.getAspectRatio();
        if (ratio2 < ratio1 - PREVIEW_SIZE_ANIM_TOLERANCE || ratio2 > ratio1 + PREVIEW_SIZE_ANIM_TOLERANCE) {
            if (Util.DEBUG)
                Log.d(TAG, "Need to animate preview for image ratio change");
            mFlags.remove(Flag.ANIMATE_FOR_CROSS_FADE);
            mFlags.add(Flag.ANIMATE_FOR_IMAGE_RATIO);
        } else {
            if (Util.DEBUG)
                Log.d(TAG, "Need to animate preview for preview change");
            mFlags.remove(Flag.ANIMATE_FOR_IMAGE_RATIO);
            mFlags.add(Flag.ANIMATE_FOR_CROSS_FADE);
        }
    }

    /**
     * Get the camera preview texture copy.
     *
     */
    public synchronized CameraPreviewTexture getCameraPreviewTexCopy(iGlComponent aRendererComponent) {
        // Builds a new CameraPreviewTexture from the current one for another component to draw.
        return new CameraPreviewTexture(mCameraPreviewTex, aRendererComponent);
    }

    private float[] setupFbo(OffScreenTexture fboTex)
    {
        final CameraApp app = CameraApp.getInstance();
        // Fits the stored preview size, swapped when the sensor sits at 90 or 270 relative to the
        // display, into the view, sizes fboTex at 45% of the fit and returns a projection covering
        // it. The view is swapped for non-360 at 0/180 and for 360 at 90/270. For example view
        // 1080x1600 and preview 1080x1920 fit to 900x1600, a 405x720 texture and scaleRatio
        // min(1.2, 1.0) = 1, so the projection spans ±450 by ±800.
        int cameraId = app.getSettings().getCameraIdSetting().getValue();
        final PreviewSize previewSize = mStoredPreviewHolder.mPreviewSize;
        final int displayRotation = mOrientation;
        final int sensorOrientation = Util.correctOrientationRelativeToSensor(displayRotation, cameraId, app.getCameraInfo(cameraId).orientation);

        //account for camera orientation based on UI screen orientation
        int fboWidth = previewSize.width;
        int fboHeight = previewSize.height;
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            fboWidth = previewSize.height;
            fboHeight = previewSize.width;
        }

        PreviewSize previewSize1 = new PreviewSize(fboWidth, fboHeight);
        PreviewSize viewSize1 = new PreviewSize(mViewSize.width, mViewSize.height);

        if(ModSettings.is360() && (sensorOrientation == 90 || sensorOrientation == 270) ||
                !ModSettings.is360() && (sensorOrientation == 0 || sensorOrientation == 180)) {
            viewSize1 = new PreviewSize(mViewSize.height, mViewSize.width);
        }

        // Width is tested first, so when both sides exceed the view only the width sets the scale:
        // preview 1200x2400 in a 1080x1600 view becomes 1080x2160.
        if(viewSize1.width < previewSize1.width || viewSize1.height < previewSize1.height) {
            if(viewSize1.width < previewSize1.width) {
                fboWidth = viewSize1.width;
                fboHeight = (int)(previewSize1.height * ((float)viewSize1.width/previewSize1.width));
            } else {
                fboWidth = (int)(previewSize1.width * ((float)viewSize1.height/previewSize1.height));
                fboHeight = viewSize1.height;
            }
        } else {
            fboWidth = previewSize1.width;
            fboHeight = previewSize1.height;
        }

        // scaleRatio grows the projection when the fit is smaller than the view: a 720x1280
        // preview in a 1080x1920 view gives 1.5 and a projection of ±540 by ±960.
        float screenScaleX = ((float) viewSize1.width / fboWidth);
        float screenScaleY = ((float) viewSize1.height / fboHeight);
        float scaleRatio = Math.min(screenScaleX, screenScaleY);

        if(Util.DEBUG) Log.d(TAG, "viewSize:" + viewSize1 + " previewSize:" + previewSize1 + " " + fboWidth + " x " + fboHeight + " scaleRatio:" + scaleRatio);

        previewSize1 = new PreviewSize(fboWidth, fboHeight);

        fboTex.setSize((int)(previewSize1.width * FBO_SCALING), (int)(previewSize1.height * FBO_SCALING));
        fboTex.setPreScale(previewSize1.width * 0.5f * FBO_SCALING,
                           previewSize1.height * 0.5f * FBO_SCALING, 1f);
        fboTex.resizeTexture();

        final float halfWidth = previewSize1.width * scaleRatio * 0.5f;
        final float halfHeight = previewSize1.height * scaleRatio * 0.5f;
        final float[] fboProjMatrix = new float[16];
        Matrix.setIdentityM(fboProjMatrix, 0);
        Matrix.orthoM(fboProjMatrix, 0,
                -halfWidth, halfWidth,
                -halfHeight, halfHeight,
                PROJ_ORTHO_NEAR_CLIP, VIEW_EYE_Z);

        if (Util.DEBUG) {
            Log.d(TAG, "setupFbo mViewSize:" + mViewSize + " mPreviewSize:" + previewSize + " fboSize:" + fboTex.getSize() + " fboPreScale:" + fboTex.getPreScale());
        }
        return fboProjMatrix;
    }

    public static void renderToFbo(iTextureManager textureManager, OffScreenTexture fboTex, Texture texToCapture) {
        // Casts the component registered under the CAMERA_PREVIEW draw order to CameraPreview and
        // delegates to it.
        CameraPreview preview = (CameraPreview)textureManager.getComponent(TextureManager.DrawOrder.CAMERA_PREVIEW);
        preview.renderToFbo(fboTex, texToCapture);
    }

    /**
     * Binds fboTex, sets its viewport and draws the given texture centered, with the orientation
     * and mirroring from getViewMatrix.
     */
    private void renderToFbo(OffScreenTexture fboTex, Texture texToCapture)
    {
        final float[] fboProjMatrix = setupFbo(fboTex);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboTex.getFb());
        fboTex.setViewPort();

        texToCapture.setPostTranslation(0, 0, 0);
        texToCapture.draw(getViewMatrix(getViewMatrixOrigin()), fboProjMatrix);
    }

    /**
     * Copies the current preview frame to the offscreen texture so that the preview change can be cross faded.
     */
    private synchronized void copyPreviewFrame() {
        // Needs a stored start size and no camera switch. It places the offscreen copy at the
        // origin with the preview's alpha; the next onDrawFbo snapshots the preview into it and
        // hides the preview, and onSurfaceChanged then fades or wipes from that snapshot.
        if (!PreviewSize.isValid(mStartPreviewSize) || mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE)) {
            return;
        }

        mFlags.add(Flag.COPY_FRAME_FOR_PREVIEW_CHANGE);
        mCopyFrame = true;

        mOffscreenTex.setVisibility(true);
        mOffscreenTex.setPostTranslation(0, 0, 0);
        mOffscreenTex.setAlpha(mCameraPreviewTex.getAlpha());

        //Request render
        mRenderer.requestRenderSurface();
    }

    /**
     * SKIP_FIRST_PREVIEW_START is consumed by the next onSurfaceChanged, which then skips both
     * animation and setCameraView for that change.
     */
    private synchronized void handleModeSwitch() {
        AppSettings settings = CameraApp.getInstance().getSettings();

        // skip the first preview start animation in panorama mode
        mFlags.addOrRemoveIf(settings.getModeSetting().isPanoramaMode(), Flag.SKIP_FIRST_PREVIEW_START);
    }

    private void animateViewfinderChange() {
        if (Util.DEBUG)
            Log.d(TAG, "animateViewfinderChange flags" + mFlags);

        // The preview alpha goes from 0 to currentAlpha while the copy goes the other way as
        // currentAlpha - value; with currentAlpha 1 both are 0.5 halfway. The preview becomes
        // visible and touchable at the start, and at the end the copy is hidden, COPY_COMPLETE
        // cleared, a framebuffer clear requested and clipping turned off.
        final float currentAlpha = mCameraPreviewTex.getAlpha();

        final GeneralAnimation anim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void applyValue(Animation animation, float value)
            {
                mOffscreenTex.setAlpha(currentAlpha - value);
                mCameraPreviewTex.setAlpha(value);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mOffscreenTex.setVisibility(true);
                mOffscreenTex.setAlpha(currentAlpha);
                setCameraView(true, true);
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mOffscreenTex.setVisibility(false);
                mOffscreenTex.setAlpha(FULL_ALPHA);
                mFlags.remove(Flag.COPY_COMPLETE);
                // reset render state to dirty
                mRenderer.requestRenderWhenDirty(CameraPreview.this);

                // Clean up
                mClearFrame = true;
                mScissor = Scissor.NONE;
            }
        }, IMAGE_RATIO_ANIM_DURATION, NO_ALPHA, currentAlpha, Animation.RepeatMode.RESTART, 0);

        anim.startAnimation(new Texture[] { mOffscreenTex, mCameraPreviewTex }, mOrientation);
        mAnimationTracker.addAnimation(anim, IMAGE_RATIO_ANIM);

        // For a ratio change the taller texture is clipped, the copy when the old rect is taller
        // and the live preview otherwise, and the clip rect moves from the old to the new rect
        // over the same 200 ms.
        if (mFlags.contains(Flag.ANIMATE_FOR_IMAGE_RATIO)) {
            // Cut the larger texture down to the smaller one
            Rect rectFrom = getScissorRect(mStartPreviewSize);
            Rect rectTo = getScissorRect(mEndPreviewSize);

            mScissor = rectFrom.height() > rectTo.height() ? Scissor.OFFSCREEN : Scissor.CAMERA_PREVIEW;

            // The shorter rect (rectTo when the heights are equal) takes the other's bottom, so
            // the bottom edge stays fixed during the wipe.
            if (rectFrom.height() < rectTo.height()) {
                rectFrom.bottom = rectTo.bottom;
            } else {
                rectTo.bottom = rectFrom.bottom;
            }

            mScissorAnimation = new ScissorAnimation(null, IMAGE_RATIO_ANIM_DURATION, rectFrom, rectTo);
            mScissorAnimation.startAnimation((Texture) null, mOrientation);
        }

        // Both request flags are cleared, so a later surface change shows the preview without
        // animation unless a new check sets one.
        mFlags.remove(Flag.ANIMATE_FOR_IMAGE_RATIO);
        mFlags.remove(Flag.ANIMATE_FOR_CROSS_FADE);
    }

    /**
     * Screen rect the preview takes when fitted like the frames, centered in the view and shifted
     * by the TSB offset. With a 1080x1920 view and a y scale of 0.75 it is 1080 wide and 1440 high
     * at top 240, so (0, 240, 1080, 1680) before the shift.
     */
    private Rect getScissorRect(PreviewSize previewSize) {
        // Calc scale
        final boolean isLandscape = CameraApp.getInstance().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final float yScale = mViewSize.isSameAspectRatio(previewSize) || isLandscape ? 1f : previewSize
                .getAspectRatio() / mViewSize.getAspectRatio();
        final float xScale = mViewSize.isSameAspectRatio(previewSize) || !isLandscape ? 1f : previewSize
                .getAspectRatio() / mViewSize.getAspectRatio();
        // Calc size of texture when displayed if no TSB added.
        final int noTSBWidth = (int) (mViewSize.width * xScale);
        final int noTSBheight = (int) (mViewSize.height * yScale);
        // Calc top left using width and height of texture if no TSB added.
        final int noTSBleft = (mViewSize.width - noTSBWidth) / 2;
        final int noTSBtop = (mViewSize.height - noTSBheight) / 2;

        final Rect rect = new Rect(noTSBleft, noTSBtop, noTSBleft + noTSBWidth, noTSBtop + noTSBheight);
        // Shift by the TSB offset when the preview is not wide screen.
        rect.offset(0, (int) mRenderer.getTsbOffsetIfNotWideScreen(previewSize));
        if (Util.DEBUG)
            Log.d(TAG, "getScissorRect for " + previewSize + " is " + rect);
        return rect;
    }

    /**
     * Enables fps reporting based on the HUD feature setting.
     */
    private synchronized void enableFpsReporting() {
        if (null == mCameraPreviewTex)
            return;

        // The HUD feature value is read on every call, so a change takes effect at the next load
        // or state exit that calls this.
        final boolean fps = FeatureConfig.getBoolean(R.string.feature_hud_ui,
                R.bool.pref_camera_hud_ui_default);
        // set debugging visibility
        mCameraPreviewTex.reportFps(fps);
    }

    /**
     * Decides whether the post capture animation should run, based on the capture and preview flags.
     */
    private synchronized boolean shouldAnimatePostCapture() {

        // Returns false in service mode or while POST_CAPTURE_ANIMATED is set. Without review, or
        // for video, a video returns true once the copy is done; otherwise, when the start-preview
        // path applies, both PREVIEW_STARTED and COPY_COMPLETE are needed, else only
        // PREVIEW_START_COMPLETED. Photos that need review always return false.
        boolean previewStarted = mFlags.contains(Flag.PREVIEW_STARTED);
        boolean previewCompleted = mFlags.contains(Flag.PREVIEW_START_COMPLETED);
        final boolean copyCompleted = mFlags.contains(Flag.COPY_COMPLETE);
        final boolean animatePostCapture = mFlags.contains(Flag.POST_CAPTURE_ANIMATED);

        if (Util.DEBUG)
            Log.d(TAG, "shouldAnimatePostCapture flags:" + mFlags);
        if (isServiceMode() || animatePostCapture)
            return false;

        if (CaptureType.VIDEO == mCaptureType || !PostCaptureReviewSetting.captureReviewNeeded()) {
            if (CaptureType.VIDEO == mCaptureType && copyCompleted)
                return true;

            if (shouldAnimateAtStartPreview()) {
                return previewStarted && copyCompleted;
            } else {
                return previewCompleted;
            }
        }
        return false;
    }

    private boolean shouldAnimateAtStartPreview() {
        boolean isBgProc = isBgProc();
        // Reduces to: not service mode, and either background processing or ZSL is on.
        return !isServiceMode() && ((!isBgProc && isZsl()) || isBgProc);
    }

    private boolean hasSwipedToGallery() {
        // True once the first-launch gallery setting has turned false.
        return !CameraApp.getInstance().getSettings().getFirstLaunchGallerySetting().getValue();
    }

    private float getFirstCaptureOffset() {
        PreviewSize previewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();
        boolean isHdWidescreen = PreviewSize.isAspectRatio(previewSize,
                PreviewSize.AspectRatio.HD_WIDESCREEN);
        // Density 3 gives 105 pixels; after the gallery swipe, or for a preview that is not HD
        // widescreen, the offset is 0.
        return !hasSwipedToGallery() && isHdWidescreen ? mRenderer.getSurfaceDensity() * FIRST_CAPTURE_Y_OFFSET : 0;
    }

    private boolean isZsl() {
        // Any value other than "on", including null, counts as off.
        return "on".equals(CameraApp.getInstance().getSettings().getQcZslSetting().getValue());
    }

    private boolean isBgProc() {
        // Reads the framework default value, not the current user value.
        return "on".equals(CameraApp.getInstance().getSettings().getBackgroundProcessingSetting()
                .getFrameworkDefaultValue());
    }

    private boolean isServiceMode(){
        return CameraApp.getInstance().getSettings().getCaptureIntentSetting().isServiceMode();
    }

    @Override
    public void onCameraStateEntry(States aPostCaptureState) {
        // Capture states set mCaptureType and the capture flags, preview-change states snapshot
        // sizes or frames, camera switch states run the darken and lock stages, and idle states
        // enable touch input.
        switch(aPostCaptureState) {
        case MODE_SETUP:
            // Pending animations are cancelled before a mode setup, and the stored size lets
            // checkPreviewSizeForAnim compare against it later.
            mAnimationTracker.cancelAnimations();
            storePreviewSize();

            // show the preview, not yet touchable
            setCameraView(true, false);
            break;

        // Mode teardown also shows the minimap before falling through to the frame copy; no copy
        // is made in 360 mode, so no cross fade source exists there.
        case MODE_CHANGING_TEARDOWN:
            updateMinimapVisibility(true);
            // fall through
        case VID_PRE_STOP_PREVIEW:
        case VID_POST_STOP_PREVIEW:
        case SETTINGS_UPDATE_STOP_PREVIEW:
            if (!ModSettings.is360()) {
                copyPreviewFrame();
            }
            break;

        case SETTINGS_OPENED:
            storePreviewSize();
            break;

        case IDLE:
        case VID_IDLE:
        case VID_CAPTURING:
        case VID_PAUSED:
            updateMinimapVisibility(true);
            // Only these entries enable touch input; some state exits turn it off again.
            mEnableUiEvent = true;
            break;

        case INIT_START_PREVIEW:
            setDefaultViewfinder();

            //flush info
            mCameraPreviewTex.onInitStartPreviewEnter();
            // SERVICE_MODE is recorded here and checked later before a video post-capture frame is
            // built.
            mFlags.addOrRemoveIf(isServiceMode(), Flag.SERVICE_MODE);
            break;
        case PANO_STOP_PREVIEW:
            setCameraView(false, false);
            mRenderer.requestRenderSurface();
            break;
        case SWITCH_CAMERA_CLOSE:
            updateMinimapVisibility(false);
            // First camera switch stage: fade the preview and set CAMERA_SWITCH_ACTIVE so the next
            // surface change is deferred.
            cameraSwitchDarken();
            break;
        case SWITCH_START_PREVIEW:
            updateMinimapVisibility(false);
            // Second stage: pin the alpha, block touch and switch to perspective projection for
            // the flip.
            cameraSwitchLockTexture();
            break;

        case SS_PRECAPTURE_SETUP: {
            // Merges the preview's 360 view point into the state data, creating a Bundle when none
            // is attached, so later states can read it.
            Bundle state = (Bundle) aPostCaptureState.getStateData();
            if ( state == null ) {
                state = new Bundle();
            }
            //add the 360 view point of the preview to the state data
            state.putAll( mCameraPreviewTex.get360ViewPointBundle() );
            aPostCaptureState.setStateData( state );
            setCaptureType(CaptureType.SINGLE);
            break;
        }
        case MS_PRECAPTURE_SETUP:
            setCaptureType(CaptureType.MULTI);
            // CAPTURE_ACTIVE is set on multi-shot setup and single-shot capture and removed on
            // cleanup.
            mFlags.add(Flag.CAPTURE_ACTIVE);
            break;
        case VID_PRECAPTURE_SETUP:
            setCaptureType(CaptureType.VIDEO);
            break;
        case VID_POSTCAPTURE_CLEANUP:
            setCaptureType(CaptureType.NONE);
            break;

        case FIRST_USE:
        case SETTINGS_OPENED_HELP:
        case DEBUG_UI:
            darkenPreview(true);
            break;

        case SS_POSTCAPTURE_CLEANUP:
        case MS_POSTCAPTURE_CLEANUP:
            setCaptureType(CaptureType.NONE);
            mFlags.remove(Flag.SHUTTER_RX);
            mFlags.remove(Flag.POSTVIEW_RX);
            mFlags.remove(Flag.CAPTURE_ACTIVE);
            break;
        case SS_START_PREVIEW:
            // Set start flag for preview (first preview frame received)
            mFlags.add(Flag.PREVIEW_STARTED);
            break;
        case SS_REVIEW:
        case VID_REVIEW:
            // Review stops all tracked animations and dims the preview.
            mAnimationTracker.clearAnimations();
            darkenPreview(true);
            break;
        case SS_REVIEW_APPROVED:
            animateShowFirstCaptureStandalone();
            break;
        case MS_LOCK_EXPOSURE:
            //do not do post capture animation if doing background proc ZSL
            if(CaptureComponent.getAnimationType() == 2 && !(isBgProc() && isZsl())) {
                animateCapture();
            }
            break;
        case VID_SNAPSHOT:
        case VID_PAUSED_SNAPSHOT:
            if(CaptureComponent.getAnimationType() == 2) {
                animateCapture();
            }
            break;

        case SS_CAPTURE:
            mFlags.add(Flag.CAPTURE_ACTIVE);
            break;

        case GALLERY_OPENING:
            updateMinimapVisibility(false);
            // The preview fades from full to zero alpha over 300 ms, and the end callback pins the
            // final alpha.
            animateFade(GALLERY_ANIM_DURATION, FULL_ALPHA, NO_ALPHA, GALLERY_FADE_ANIM);
            break;
        case CLOSE:
            // Close hides the preview and cancels tracked animations.
            setCameraView(false, false);
            mAnimationTracker.cancelAnimations();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States aPostCaptureState) {
        // exit handling is keyed by the state ordinal
        switch(aPostCaptureState.ordinal()) {
        case 162:
           // This exit updates the panorama skip flag and resets the viewfinder before the next
           // surface change.
           handleModeSwitch();
           setDefaultViewfinder();
           break;
        case 32:
            // This exit starts the flip, the last camera switch stage, and refreshes fps
            // reporting.
            cameraSwitchFlip();
            enableFpsReporting();
            break;
        case 38:
            mFlags.remove(Flag.CAPTURE_ACTIVE);
            break;
        case 18:
        case 73:
        case 80:
        case 89:
            // Touch input is turned off on these exits, matching the idle entries that turn it on.
            mEnableUiEvent = false;
            break;
        case 7:
            mCameraPreviewTex.onInitStartPreviewExit();
            break;
        case 14:
        case 111:
        case 44:
        case 97:
            darkenPreview(false);
            break;
        case 154:
            enableFpsReporting();
            darkenPreview(false);
            break;
        case 39:
           // Shows the touchable preview and sets PREVIEW_START_COMPLETED, which
           // shouldAnimatePostCapture checks when the start-preview path does not apply.
           setCameraView(true, true);
           mFlags.add(Flag.PREVIEW_START_COMPLETED);
           break;
        case 27:
        case 105:
            setCameraView(false, false);
            break;
        case 153:
            setCameraView(true, true);
            break;

        case 94:
           // Builds a video post-capture card unless in service mode or the state data reports a
           // pause or error; the next onDrawFbo draws the copy. The state data is cleared in every
           // case.
           if (!mFlags.contains(Flag.SERVICE_MODE)) {
              Bundle state = (Bundle) aPostCaptureState.getStateData();
              if (state == null || (!state.getBoolean("pause") && !state.getBoolean("error"))) {
                  synchronized (this) {
                      createPostCaptureFrame(CaptureType.VIDEO);
                      mFlags.remove(Flag.POSTVIEW_RX);
                      mCopyFrame = true;
                  }
              }
           }

           aPostCaptureState.setStateData(null);
           break;

        case 160:
            if(ModSettings.is360())
            {
                darkenPreview(false);
            }
            // Picks the animation kind that onSurfaceChanged checks, after restoring full alpha in
            // 360 mode.
            checkPreviewSizeForAnim();
            enableFpsReporting();
            break;
        case 71:
        case 102:
        case 143:
        case 115:
            checkPreviewSizeForAnim();
            enableFpsReporting();
            break;

        case 30: {
            // Reapplies the viewfinder setting, forced to 0 in ultra wide mode, then resizes the
            // preview, reapplies the stored sizes and resets the preview position.
            AppSettings settings = CameraApp.getInstance().getSettings();
            // ultra wide mode always uses the default viewfinder
            if (!settings.getModeSetting().isUltraWideMode()) {
                mCameraPreviewTex.setViewfinderSetting(CameraApp.getInstance().getSettings().getViewfinderSetting().getValue());
            }else{
               settings.getViewfinderSetting().setValueWithoutBehavior(0);
               mCameraPreviewTex.setViewfinderSetting(0);
            }

            mCameraPreviewTex.setSizes(mViewSize, CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue());

            applyPreviewChange(mStoredPreviewHolder);
            mCameraPreviewTex.resetPosition();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Pair of view and preview sizes; the two-argument constructor writes both through
     * PreviewSize.set into its own instances.
     */
    private static final class PreviewHolder {

        private PreviewSize mViewSize = new PreviewSize();

        private PreviewSize mPreviewSize = new PreviewSize();

        public PreviewHolder() {
        }

        public PreviewHolder(PreviewSize aViewSize, PreviewSize aPreview) {
            mViewSize.set(aViewSize);
            mPreviewSize.set(aPreview);
        }

    }

    /**
     * Updates the preview when a layout change has occurred, including first time configurations.
     *
     * @param aViewSize Size of the view.
     */
    @Override
    public synchronized void onSurfaceChanged(PreviewSize aViewSize) {
        final PreviewSize previewSize = CameraApp.getInstance().getSettings().getPreviewSizeSetting().getValue();

        // Returns early when mViewSize or the preview size is null or the preview height is 0;
        // during single or multi shot the change is ignored and not stored.
        if (null == mViewSize || null == previewSize || previewSize.height == 0) {
            return;
        }

        if (mCaptureType == CaptureType.SINGLE || mCaptureType == CaptureType.MULTI) {
            // Ignore surface changes during single and multi shot capture.
            return;
        }

        if (Util.DEBUG) {
            float viewRatio = aViewSize.getAspectRatio();
            float previewRatio = previewSize.getAspectRatio();
            Log.d(TAG, "onPreviewStarted viewRatio: " + viewRatio + ", previewRatio: "
                    + previewRatio);
        }

        //determine state of preview for animation use
        mStoredPreviewHolder.mViewSize.set(aViewSize);
        mStoredPreviewHolder.mPreviewSize.set(previewSize);

        if(mFlags.contains(Flag.CAMERA_SWITCH_ACTIVE)) {
            // Surface changes are deferred until the camera switch.
            if (Util.DEBUG)
                Log.d(TAG, "surface changes deferred until camera switch");
            // The flag is cleared here, so only the first surface change of a switch is deferred.
            mFlags.remove(Flag.CAMERA_SWITCH_ACTIVE);
            return;
        }

        applyPreviewChange(new PreviewHolder(aViewSize, previewSize));

        // We have now updated for the preview size, animations can now take place
        mTextureManager.setProjection(iTextureManager.Projection.ORTHO);

        // With the new sizes applied: skip everything for panorama's first start, animate when
        // checkPreviewSizeForAnim chose a mode, or simply show the touchable preview.
        if (mFlags.contains(Flag.SKIP_FIRST_PREVIEW_START)) {
            if (Util.DEBUG) Log.d(TAG, "skip preview restart for animate view finder change");
            mFlags.remove(Flag.SKIP_FIRST_PREVIEW_START);
        } else if (mFlags.contains(Flag.ANIMATE_FOR_IMAGE_RATIO) || mFlags.contains(Flag.ANIMATE_FOR_CROSS_FADE)) {
            animateViewfinderChange();
        } else {
            setCameraView(true, true);
        }
    }

    private void applyPreviewChange(PreviewHolder dimensions) {
        // Projection extents are half the view size, so world units match pixels: a 1080x1920 view
        // gives ±540 by ±960. All four matrices share these extents, and only the camera
        // perspective uses a frustum.
        final float halfScreenWidth = dimensions.mViewSize.width / 2f;
        final float halfScreenHeight = dimensions.mViewSize.height / 2f;

        // Update the projection for the new aspect ratio.
        Matrices matricies = new Matrices();
        float[] matrix = matricies.get(Matrices.Type.CAMERA_PERSPECTIVE);
        Matrix.frustumM(matrix, 0, -halfScreenWidth, halfScreenWidth, -halfScreenHeight, halfScreenHeight,
                PROJ_PERSP_NEAR_CLIP, PROJ_FAR_CLIP);
        matrix = matricies.get(Matrices.Type.CAMERA_ORTHO);
        Matrix.orthoM(matrix, 0, -halfScreenWidth, halfScreenWidth, -halfScreenHeight, halfScreenHeight,
                PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);

        matrix = matricies.get(Matrices.Type.HUD_PERSPECTIVE);
        Matrix.orthoM(matrix, 0, -halfScreenWidth, halfScreenWidth, -halfScreenHeight, halfScreenHeight,
                PROJ_PERSP_NEAR_CLIP, PROJ_FAR_CLIP);
        matrix = matricies.get(Matrices.Type.HUD_ORTHO);
        Matrix.orthoM(matrix, 0, -halfScreenWidth, halfScreenWidth, -halfScreenHeight, halfScreenHeight,
                PROJ_ORTHO_NEAR_CLIP, PROJ_FAR_CLIP);
        mTextureManager.setProjectionMatrices(matricies);

        PreviewSize adjustedPreviewSize = dimensions.mPreviewSize;

        // On large screens with a soft TSB, HD widescreen previews get 9.5 dp more height: at
        // density 3 a height of 1080 becomes (int) 1108.5 = 1108.
        if (CameraApp.getInstance().isLargeScreen() && CameraApp.getInstance().hasSoftTSB()
                && PreviewSize.isAspectRatio(adjustedPreviewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)) {
            // On large screens with a soft TSB, extend the wide screen preview height by the TSB.
            adjustedPreviewSize = new PreviewSize();
            adjustedPreviewSize.set(dimensions.mPreviewSize);
            adjustedPreviewSize.height = (int) (adjustedPreviewSize.height + mRenderer.getSurfaceDensity() * 9.5f);
        }

        for(FrameTexture tex : mFrameTextures){
            tex.setSizes(dimensions.mViewSize, adjustedPreviewSize);
        }
        mCameraPreviewTex.setSizes( dimensions.mViewSize, adjustedPreviewSize );

        final Vector3F viewScale = mCameraPreviewTex.getPostScale();
        // The offset comes from the preview texture after setSizes and is reused for the y
        // positions in the post-capture and hint code.
        mPreviewOffset = mCameraPreviewTex.getPreviewOffset();
        mCameraPreviewTex.setPostTranslation(0, mPreviewOffset, 0);
        mYuvTex.setPostScale(viewScale.x, viewScale.y, viewScale.z);
        // The preview rect is the on-screen size from the post-scale half-extents, centered
        // vertically and raised by the offset: view height 1920, rect height 1440 and offset 100
        // give top 240 - 100 = 140.
        final Rect previewRect = new Rect(0, 0, (int) (viewScale.x * 2f), (int) (viewScale.y * 2f));
        // Set the rect to center based on matrix changes
        previewRect.offsetTo(0, (int) ((dimensions.mViewSize.height - previewRect.height()) / 2f - mPreviewOffset));
        CameraApp.getInstance().setPreviewRect(previewRect);

        if(Util.DEBUG)Log.d(TAG, "applyPreviewChange viewScale: " + mCameraPreviewTex.getPostScale() + ", translation: " + mCameraPreviewTex.getPostTranslation() + ", previewRect: " + previewRect);
    }

    public synchronized void setCameraView(boolean aVisibility, boolean aTouchable) {
        if (Util.DEBUG)
            Log.d(TAG, "setCameraView visible:" + aVisibility + " enable:" + aTouchable);
        mCameraPreviewTex.setVisibility(aVisibility);
        mCameraPreviewTex.setEnabled(aTouchable);
    }

    /**
     * Helper method to set the visual for the viewfinder.
     */
    private synchronized void setDefaultViewfinder() {
        final AppSettings settings = CameraApp.getInstance().getSettings();
        final ViewfinderSetting mode = settings.getViewfinderSetting();

        if(ModSettings.is360()
                && !settings.getModeSetting().isUltraWideMode()) {
            // restore the persisted viewfinder mode in 360 mode,
            // unless in ultrawide mode
            mode.setValue(mode.getPersistBehavior().getPersistedValue());
        }else {
            mode.setValueWithoutBehavior(0);
        }

        mCameraPreviewTex.setViewfinderSetting(mode.getValue());
        mCameraPreviewTex.resetPosition();
    }

    /**
     * Helper method to animate the alpha / fade of the surface.
     *
     * @param aDuration In milliseconds
     * @param aFrom Start alpha
     * @param aTo Finish alpha
     */
    private synchronized void animateFade(long aDuration, float aFrom, float aTo, int aAnimationId) {
        final FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end callback sets aTo directly, so the preview ends exactly at the target
                // alpha.
                mCameraPreviewTex.setAlpha(aTo);
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, aDuration, aFrom, aTo, Animation.RepeatMode.RESTART, 0);

        anim.setInterpolator(new DecelerateInterpolator());
        anim.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(anim, aAnimationId);
    }

    /**
     * Open stage of flip animation when switching between front and back camera.
     *
     */
    private synchronized void cameraSwitchDarken() {

        // CAMERA_SWITCH_ACTIVE makes checkPreviewSizeForAnim and copyPreviewFrame return early and
        // makes onSurfaceChanged defer one change; that deferred change, or a flag reset, removes
        // it.
        mFlags.add(Flag.CAMERA_SWITCH_ACTIVE);

        // Fades the preview from 1 to 0.33 over 750 ms with deceleration.
        final FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {

            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(CameraPreview.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCameraPreviewTex.setAlpha(CAMERA_SWITCH_FADE_ALPHA);
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(CameraPreview.this);
            }
        }, CAMERA_SWITCH_FADE_DURATION, FULL_ALPHA, CAMERA_SWITCH_FADE_ALPHA, Animation.RepeatMode.RESTART, 0);

        anim.setInterpolator(new DecelerateInterpolator());
        anim.startAnimation(mCameraPreviewTex, mOrientation);
        mAnimationTracker.addAnimation(anim, CAMERA_SWITCH_FADE_ANIM);
    }

    /**
     * Start stage of flip animation when switching between front and back camera.
     */
    private synchronized void cameraSwitchLockTexture() {
        //cancel the camera switch darken animation
        mAnimationTracker.cancelAnimation(CAMERA_SWITCH_FADE_ANIM);

        // The alpha is pinned because the cancel above may have stopped the fade part way.
        mCameraPreviewTex.setAlpha(CAMERA_SWITCH_FADE_ALPHA);
        mCameraPreviewTex.setEnabled(false);
        mTextureManager.setProjection(iTextureManager.Projection.PERSPECTIVE);
        // keep render in continuous mode during animation
        mRenderer.requestRenderContinuesly(this);
    }


    /**
     * Notifies the preview texture that the viewfinder tooltip is shown.
     */
    public void onViewfinderTooltipShow() {
        mCameraPreviewTex.onViewfinderTooltipShow();
    }

    /**
     * Notifies the preview texture that the viewfinder tooltip is hidden.
     */
    public void onViewfinderTooltipHide() {
        mCameraPreviewTex.onViewfinderTooltipHide();
    }

    /**
     * Change the visibility of the 360 minimap and highlighted area, based on if the preview has a highlight.
     */
    private void updateMinimapVisibility(boolean visible) {
        // Both stay hidden when the preview has no highlight, whatever the argument says.
        m360HighlightTex.setVisibility(visible && mCameraPreviewTex.hasHighlight());
        mMinimapBgTex.setVisibility(visible && mCameraPreviewTex.hasHighlight());
    }

    private MotionEvent restoreUiEventScale(MotionEvent aEvent) {
        // Returns a scaled copy and leaves the caller's event as it is: at scale 1.5 a touch at
        // (100, 200) becomes (150, 300).
        final MotionEvent rtn = MotionEvent.obtain(aEvent);
        final android.graphics.Matrix uiEventUpscale = new android.graphics.Matrix();
        uiEventUpscale.setScale(mUiEventScale, mUiEventScale);
        rtn.transform(uiEventUpscale);
        return rtn;
    }

    @Override
    public synchronized boolean onUiEvent(MotionEvent aEvent) {
        // Events are taken only after an idle state enabled them and while the preview accepts
        // input. ACTION_DOWN decides whether the whole stream belongs to the preview, and later
        // events of a rejected stream return false.
        if (!mEnableUiEvent || !mCameraPreviewTex.canTakeUiEvent()) {
            return false;
        }

        if (aEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mProcessUiEvent = mCameraPreviewTex.shouldProcessUiEventStream(aEvent.getX(), aEvent.getY());
            mSkipGestureDetector = false;
        }
        if (!mProcessUiEvent) {
            return false;
        }

        MotionEvent event = restoreUiEventScale(aEvent);
        // Once a second finger appears, scroll, fling and double tap are ignored until the next
        // ACTION_DOWN, while pinch scaling keeps running.
        if (aEvent.getPointerCount() > 1) {
            mSkipGestureDetector = true;
        }

        // ignore scroll and fling gestures once multiple fingers are used
        if (!mSkipGestureDetector)
            mGestureDetector.onTouchEvent(event);

        mScaleGestureDetector.onTouchEvent(event);
        // PAN_VIEWFINDER is posted for every handled event, not only for pans.
        Notifier.getInstance().postNotify(Notifier.TYPE.PAN_VIEWFINDER, null);

        // end of the touch stream
        if (aEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            mProcessUiEvent = false;
        }

        // Gesture handled, drop event
        return true;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances come from the upscaled event and are divided by mUiEventScale: a 30 pixel
            // scroll at scale 1.5 becomes 20.
            return mCameraPreviewTex.onScroll(distanceX / mUiEventScale, distanceY / mUiEventScale);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mCameraPreviewTex.onFling(velocityX / mUiEventScale, velocityY / mUiEventScale);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mCameraPreviewTex.onDoubleTap();
        }
    }

    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only the change from 1 is scaled: a detector factor of 1.1 at scale 1.5 gives 1 +
            // 1.5 × 0.1 = 1.15.
            final float scaleFactor = detector.getScaleFactor() - 1f;
            return mCameraPreviewTex.onScale(1f + mUiEventScale * scaleFactor);
        }
    }

    /**
     * Selects onDraw's clipping path; NONE is the only path that also draws the minimap.
     */
    private enum Scissor {
        CAMERA_PREVIEW, OFFSCREEN, NONE
    }

    /**
     * Bits in mFlags. CAPTURE_ACTIVE, SHUTTER_RX and POSTVIEW_RX follow capture states;
     * POST_CAPTURE_*, COPY_COMPLETE and the PREVIEW_* bits gate the post-capture animation;
     * CAMERA_SWITCH_ACTIVE defers surface changes; ANIMATE_FOR_* and SKIP_FIRST_PREVIEW_START
     * decide what onSurfaceChanged does; COPY_FRAME_FOR_PREVIEW_CHANGE turns copyFrame into a
     * plain preview snapshot.
     */
    private enum Flag {
        SHUTTER_RX,
        POSTVIEW_RX,
        POST_CAPTURE_ANIMATED,
        POST_CAPTURE_ACTIVE,
        CAMERA_SWITCH_ACTIVE,
        ANIMATE_FOR_IMAGE_RATIO,
        SERVICE_MODE,
        COPY_COMPLETE,
        PREVIEW_STARTED,
        PREVIEW_START_COMPLETED,
        CAPTURE_ACTIVE,
        COPY_FRAME_FOR_PREVIEW_CHANGE,
        ANIMATE_FOR_CROSS_FADE,
        SKIP_FIRST_PREVIEW_START
    }
}
