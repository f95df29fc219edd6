/*
 * Shows a busy indicator while a capture is being processed: a round background, an icon, a
 * spinning ring and a caption. Camera state callbacks and notifier updates decide when it appears.
 * On capture entry it shows the raw variant at once if background processing and the raw format
 * are both on; otherwise it sets mShowRaw so the next SHUTTER notification can decide. A
 * background-processing status update for use case 4 shows the hold-steady variant. Leaving a
 * capture state, or entering CLOSE or ERROR, hides it. loadTexturesDeferred must run first: it
 * loads the textures, sizes the circle from the surface density and registers the notifier
 * listeners that unloadTextures removes.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Color;
import android.graphics.RectF;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.BgProcStatusManager;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.mods.ModFileFormatSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.CircleTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TextTexture;

/**
 * This shutter animation is displayed to user when we perform processing
 * operation. It consists of a button with an icon to be displayed in the
 * center. It is composed by several components as follows:
 *
 * Background circle.
 *
 * Center Icons: - Semi-transparent - Icon that represents the type of
 * processing operation. - Spinner rotating around the icon.
 */
public class HoldSteadyIndicator extends iGlComponent implements CameraStateListener, Notifier.Listener {
    private static final String TAG = HoldSteadyIndicator.class.getSimpleName();

    /**
     * Duration in milliseconds of one 360-degree ring turn, used by the repeating ring animation
     * in setVisible.
     */
    private static final long ROTATION_TIME = 2000;
    /**
     * Opacity given to the icon and the ring so the background shows through them.
     */
    private static final float ALPHA = 0.6f;
    /**
     * Circle diameter in density-independent units; half of it, times density, is used both as the
     * circle's post scale and as the circle's edge offset when placing the caption.
     */
    private static final float CIRCLE_SIZE = 75.0f;

    private static final float TEXT_SIZE = 16.0f;
    /**
     * Gap in density-independent units between the circle edge and the caption, multiplied by
     * mDensity in updateTranslations.
     */
    private static final float TEXT_TO_ICON_PADDING = 30.0f;
    /**
     * Resolved when the class loads, so the application instance must already exist at that point.
     */
    private static final int BG_COLOR = CameraApp.getInstance().getColor(R.color.action_bar_background);

    /**
     * Chooses which icon and caption showIndicator installs.
     */
    private enum Indicator {
        RAW, LOW_LIGHT
    }
    private CircleTexture mBackground;
    private ResourceTexture mIcon;
    private ResourceTexture mRing;
    private TextTexture mTextTexture;

    /**
     * Set on capture entry when the raw variant was not shown at once, so a later SHUTTER
     * notification may show it; cleared on capture exit.
     */
    private boolean mShowRaw;
    /**
     * Surface density read in loadTexturesDeferred; it stays zero until then.
     */
    private float mDensity;
    /**
     * Holds the ring rotation under key 0 so that hiding can cancel it.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    protected HoldSteadyIndicator(final iTextureManager tm, final iRenderer renderer) {
        super(tm, renderer);

        mBackground = new CircleTexture(renderer, new int[] {
            BG_COLOR, BG_COLOR, BG_COLOR, BG_COLOR
        }, false);

        mIcon = new ResourceTexture(renderer, 55);
        mRing = new ResourceTexture(renderer, 23);
        // The caption starts with the hold-steady text; showIndicator replaces it for each
        // variant.
        mTextTexture = new TextTexture(renderer,
                CameraApp.getInstance().getString(R.string.dialog_hold_steady),
                TEXT_SIZE, Color.WHITE, Color.TRANSPARENT);
        mTextTexture.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        case SS_CAPTURE:
        case MS_CAPTURE:
            // If background processing and the raw format are both on, the raw variant shows
            // immediately. Otherwise mShowRaw hands the decision to onUpdate, which checks for
            // background processing off and raw format on.
            if (isBgProc() && isModCameraRaw()) {
                showIndicator(Indicator.RAW);
            } else {
                mShowRaw = true;
            }
            break;
        case CLOSE:
        case ERROR:
            setVisible(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // Leaving either capture state clears the pending raw flag and hides all parts, which also
        // cancels the ring animation.
        if(States.SS_CAPTURE == state || States.MS_CAPTURE == state) {
            mShowRaw = false;
            setVisible(false);
        }
    }

    @Override
    public synchronized boolean loadTexturesDeferred() {
        // Density must be read before it is used to scale the circle just below.
        mDensity = mRenderer.getSurfaceDensity();
        mBackground.loadTexture();
        // Scales the circle to half the diameter in pixels on x and y; for example, density 2.0
        // gives 2.0 * 75 / 2 = 75 on each axis.
        mBackground.setPostScale(mDensity * CIRCLE_SIZE / 2, mDensity * CIRCLE_SIZE / 2, 1.0f);

        mIcon.loadTexture();
        mRing.loadTexture();
        mIcon.setAlpha(ALPHA);
        mRing.setAlpha(ALPHA);
        mTextTexture.loadTexture();

        // Starts hidden, so nothing draws until showIndicator runs.
        setVisible(false);

        // Listeners are added only once the textures exist, and unloadTextures removes these same
        // two types.
        Notifier.getInstance().addListener(Notifier.TYPE.SHUTTER, this);
        Notifier.getInstance().addListener(Notifier.TYPE.BG_PROC_STATUS, this);
        return true;
    }

    /**
     * Places every part for mOrientation. At 0 or 180 degrees the circle sits a quarter of the
     * view height from the center along y, and the caption lies between the circle and the center.
     * At other angles the circle is centered on the open area beside the preview, and the caption
     * is offset along x. The circle must be placed first, because the icon and ring copy its
     * translation.
     */
    void updateTranslations() {
        boolean isTopLeftPosition = mOrientation == 0
                || mOrientation == 180;
        // Sign for the offsets: -1 at 180 or 270 degrees, +1 otherwise, which flips the circle and
        // caption to the opposite side.
        float mLocation = mOrientation == 180
                || mOrientation == 270 ?
                        -1 : 1;
        // Each texture is turned about z by the orientation angle before it is translated, so the
        // icon, ring and caption rotate with the device.
        mIcon.setPreRotation(new Rotation(mOrientation, 0.0f, 0.0f, 1.0f));
        mRing.setPreRotation(new Rotation(mOrientation, 0.0f, 0.0f, 1.0f));
        mTextTexture.setPreRotation(new Rotation(mOrientation, 0.0f, 0.0f, 1.0f));

        if (isTopLeftPosition) {
            mBackground.setPostTranslation(0.0f, mViewSize.height * mLocation / 4.0f, 0.0f);
            // The caption sits one radius plus the padding closer to the center than the circle.
            // For example, a view height of 2000 and density 2 give 500 - 75 - 60 = 365.
            float textY = (mViewSize.height / 4.0f)
                    - (mDensity * CIRCLE_SIZE / 2)
                    - (mDensity * TEXT_TO_ICON_PADDING);
            mTextTexture.setPostTranslation(0.0f, textY * mLocation, 0.0f);
        } else {
            RectF previewRect = new RectF(CameraApp.getInstance().getPreviewRect());
            // To get closer to the center of the open area on right orientations above shutter
            // Get the y from half of the view size and the top of the layer rect - half the height of the rect
            // mBackground constraint is middle.
            float openAreaY = mViewSize.height / 2.0f - previewRect.top - previewRect.height() / 2;
            mBackground.setPostTranslation(0.0f, openAreaY, 0.0f);
            // One radius plus the padding to the side of the circle center; at density 2 this is
            // 75 + 60 = 135 pixels, and mLocation picks the side.
            float textX = (mDensity * CIRCLE_SIZE / 2) + (mDensity * TEXT_TO_ICON_PADDING);
            mTextTexture.setPostTranslation(textX * mLocation, openAreaY, 0.0f);
        }
        // The icon and ring share the circle's translation so all three stay concentric.
        mIcon.setPostTranslation(mBackground.getPostTranslation());
        mRing.setPostTranslation(mBackground.getPostTranslation());
    }

    @Override
    protected synchronized void unloadTextures() {
        // Returns early if textures were never loaded, which also skips removing the listeners.
        if (!isTexInitialized()) {
            return;
        }

        Notifier.getInstance().removeListener(Notifier.TYPE.SHUTTER, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.BG_PROC_STATUS, this);

        mBackground.unloadTexture();
        mIcon.unloadTexture();
        mRing.unloadTexture();
        mTextTexture.unloadTexture();
    }

    /**
     * Showing starts a new ring rotation on each call, registers it under key 0 and requests
     * continuous rendering when it starts. Render-on-dirty is restored when it ends. Hiding
     * cancels the tracked animations. All four parts always share one visibility, so onPreDraw and
     * onDraw can check the background alone.
     */
    private void setVisible(boolean visible) {
        if (visible) {
            GeneralAnimation ringAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void applyValue(Animation animation, float value) {
                    mRing.setPostRotation(new Rotation(value, 0.0f, 0.0f, 1.0f));
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuesly(HoldSteadyIndicator.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(HoldSteadyIndicator.this);
                }
            }, ROTATION_TIME, 360.0f, 0, Animation.RepeatMode.RESTART, -1);
            ringAnimation.startAnimation(mRing, mOrientation);
            mAnimationTracker.addAnimation(ringAnimation, 0);
        } else {
            mAnimationTracker.cancelAnimations();
        }
        mBackground.setVisibility(visible);
        mIcon.setVisibility(visible);
        mRing.setVisibility(visible);
        mTextTexture.setVisibility(visible);
    }


    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projMatrix, float[] camTransfMatrix) {
        // Advances the ring rotation for this frame, then reports whether the indicator is
        // showing.
        mAnimationTracker.animationUpdate(viewMatrix);
        return mBackground.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        if (isTexInitialized()) {
            updateTranslations();
        }
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projMatrix, float[] camTransfMatrix) {
        if (!mBackground.isVisible()) {
            return;
        }

        // Uses the origin view matrix, so each part's placement comes only from its own rotation
        // and translation, not from the view matrix passed in.
        mBackground.draw(CameraPreview.getViewMatrixOrigin(), camTransfMatrix); // No Model matrix
        mIcon.draw(CameraPreview.getViewMatrixOrigin(), camTransfMatrix);
        mRing.draw(CameraPreview.getViewMatrixOrigin(), camTransfMatrix);
        mTextTexture.draw(CameraPreview.getViewMatrixOrigin(), camTransfMatrix);
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object data) {
        switch (type) {
        case SHUTTER:
            // Only acts when capture entry deferred the decision, background processing is off and
            // the raw format is on.
            if (mShowRaw && !isBgProc() && isModCameraRaw()) {
                showIndicator(Indicator.RAW);
            }
            break;
        case BG_PROC_STATUS:
            // data is cast to BgProcHolder here, so BG_PROC_STATUS updates must carry that type.
            if(BgProcStatusManager.isUseCaseStarted(4,
                    (BgProcStatusManager.BgProcHolder) data)) {
                showIndicator(Indicator.LOW_LIGHT);
            }
            break;
        default:
            break;
        }
    }

    private void showIndicator(Indicator indicator) {
        switch(indicator) {
        case RAW:
            mIcon.setResource(101, true);
            mTextTexture.setText(CameraApp.getInstance().getString(R.string.dialog_processing));
            break;
        case LOW_LIGHT:
            mIcon.setResource(55);
            mTextTexture.setText(CameraApp.getInstance().getString(R.string.dialog_hold_steady));
            break;
        }
        // Positions are recomputed before the parts are shown, so the first visible frame uses the
        // current orientation and view size.
        updateTranslations();
        setVisible(true);
    }

    /**
     * True only when the mod-camera value, read as a String, equals "true" ignoring case
     * (Boolean.valueOf) and the file format is the JPEG_RAW constant, compared by reference.
     */
    private boolean isModCameraRaw() {
        AppSettings as = CameraApp.getInstance().getSettings();
        return Boolean.valueOf(((String)as.get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue())) &&
               as.get(AppSettings.SETTING.MOD_FILE_FORMAT).getValue() == ModFileFormatSetting.FileFormat.JPEG_RAW;
    }

    private boolean isBgProc() {
        // A null setting value gives false, since equals is called on the literal.
        return "on".equals(CameraApp.getInstance().getSettings().getBackgroundProcessingSetting().getValue());
    }
}
