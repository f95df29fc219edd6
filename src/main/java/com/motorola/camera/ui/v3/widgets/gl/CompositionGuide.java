package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.textures.GridTexture;

/**
 * This class implements the composition guide.
 */
public class CompositionGuide extends iGlComponent implements
        Notifier.Listener {

    private static final String TAG = CompositionGuide.class.getSimpleName();

    /**
     * The alpha of lines.
     */
    private static final float ALPHA = 0.6f;

    /**
     * The width of line.
     */
    private static final int LINE_WIDTH = 1;

    /**
     * The padding of the guides lines from the screen border.
     */
    private static final int PADDING = 4;

    /**
     * The guide including no grid.
     */
    public static final int NONE = 0;

    /**
     * The guide including 1 horizon line and 1 vertical line.
     */
    public static final int GRID_HALF = 1;

    /**
     * The guide including 2 horizontal lines and 2 vertical lines.
     */
    public static final int GRID_THIRDS = 2;

    /**
     * The guide following the golden ratio.
     */
    public static final int GRID_PHI = 3;

    /**
     * The guide dividing the frame into quarters.
     */
    public static final int GRID_QUARTERS = 4;

    /**
     * The grid texture.
     */
    private GridTexture mGrid;
    
    
    /**
     * If need to change guide to current mode
     */
    private boolean mIsCameraSwitch;

    /**
     * States mStates.
     */
    private States mStates;

    /**
     * Whether the guide is shown.
     */
    private boolean mEnabled;

    /**
     * Constructor.
     * 
     * @param textureManager TextureManager.The texture manager.
     * @param renderer iRenderer.The MainRenderer instance.
     */
    public CompositionGuide(
            iTextureManager textureManager,
            iRenderer renderer) {
        super(textureManager, renderer);
        // Padding and line width are given in dp and scaled by density.
        mGrid = new GridTexture(mRenderer);
        mGrid.setPadding(PADDING * mRenderer.getSurfaceDensity());
        mGrid.setAlpha(ALPHA);
        mGrid.setColor(GlToolBox.Color.WHITE);
        mGrid.setLineWidth(LINE_WIDTH * mRenderer.getSurfaceDensity());
        // Hidden until the first IDLE or VID_IDLE entry decides whether the guide applies.
        mGrid.setVisibility(false);
    }

    /**
     * Gets TAG.
     * 
     * @return the log tag.
     */
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States state) {
        // Every state is recorded, so onUpdate can check that the camera is still idle when the
        // switch animation ends.
        mStates = state;
        switch (state) {
            case IDLE:
                /* intentional fall through */
            case VID_IDLE:
                // Panorama hides the grid whatever the guide settings say.
                if (isPanorama()) {
                    if(isTexInitialized()) {
                        mGrid.setVisibility(false);
                    }
                } else if (!mIsCameraSwitch) {
                    setGuideType();
                    if (isTexInitialized())
                    {
                        mGrid.setVisibility(mEnabled);
                    }
                }
                break;            

            case MODE_UI:
                /* intentional fall through */
            case DRAG_GALLERY:
                /* intentional fall through */
            case GALLERY_SECURE_PHOTO_OPENING:
                /* intentional fall through */
            case GALLERY_OPENING:
                /* intentional fall through */
            case FIRST_USE:
                /* intentional fall through */
            case CAMERA_SELECT_UI:
                /* intentional fall through */
            case VID_REVIEW:
                /* intentional fall through */
            case PANO_START_PREVIEW:
                /* intentional fall through */
            case SS_PRE_KPI:
                /* intentional fall through */
            case SWITCH_CAMERA_CLOSE:
                /* intentional fall through */
            case ERROR:
                /* intentional fall through */
            case SETTINGS_OPENING:
                /* intentional fall through */
            case SETTINGS_PRO_WHEEL_OPENED:
                // The visibility flag is only touched after the grid texture has been loaded.
                if (isTexInitialized()) {
                    mGrid.setVisibility(false);
                }
                break;

            // A camera switch is in progress; the guide is applied
            // when the switch animation ends.
            case SWITCH_START_PREVIEW:
                mIsCameraSwitch = true;
                break;
            // Clearing the flag on close keeps an unfinished switch from blocking the guide at the
            // next IDLE.
            case CLOSE:
                mIsCameraSwitch = false;
                break;
            default:
                // No op.
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        // No op.
    }

    @Override
    public void onDraw(float[] projection, float[] view, float[] model) {
        mGrid.draw(projection, view);
    }

    @Override
    public boolean onPreDraw(float[] projection, float[] view, float[] model) {
        // The grid is drawn only while it is visible.
        return mGrid.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        // No op.
    }

    @Override
    protected boolean loadTexturesDeferred() {
        mGrid.loadTexture();
        // Registered together with the texture and removed in unloadTextures, so updates arrive
        // only while the grid is loaded.
        Notifier.getInstance().addListener(Notifier.TYPE.CAMERA_SWITCH_ANIMATION_END, this);
        return true;
    }

    @Override
    protected void unloadTextures() {
        mGrid.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.CAMERA_SWITCH_ANIMATION_END, this);
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object object) {
        // The flag is cleared even when the current state does not match the mode. The guide then
        // waits for the next IDLE or VID_IDLE entry.
        if (Notifier.TYPE.CAMERA_SWITCH_ANIMATION_END == type && mIsCameraSwitch) {
            int mode = CameraApp.getInstance().getSettings().getModeSetting()
                    .getValue().intValue();
            // Modes 0 and 4 use the still idle state, modes 1 and 3 the video idle state
            if (((mode == ModeSetting.MODE_NORMAL ||
                    mode == ModeSetting.MODE_PRO) &&
                    mStates == States.IDLE) ||
                ((mode == ModeSetting.MODE_VIDEO ||
                    mode == ModeSetting.MODE_SLOW_MOTION) &&
                    mStates == States.VID_IDLE) ) {
                setGuideType();
                if (isTexInitialized()) {
                    mGrid.setVisibility(mEnabled);
                }
            }
            mIsCameraSwitch = false;
        }

    }

    /**
     * set guide type.
     * 
     */
    private void setGuideType() {
        // The assistive grid setting forces thirds and overrides the composition guide setting.
        mEnabled = CameraApp.getInstance().getSettings()
                .getAssistiveGridSetting().getValue().booleanValue();
        // The rect is set on every call, so the grid follows preview size changes.
        mGrid.setRect(getPreviewDisplayRect().mRectF);
        int guideType;
        if (mEnabled) {
            guideType = CompositionGuide.GRID_THIRDS;
        } else {
            guideType = CameraApp.getInstance().getSettings()
                    .getCompositionGuideSetting().getValue().intValue();
            mEnabled = (guideType != CompositionGuide.NONE);
        }
        // NONE leaves the grid type unchanged. mEnabled is false in that case, which keeps the
        // grid hidden.
        switch (guideType) {
            case GRID_THIRDS:
                mGrid.setGridType(2);
                break;
            case GRID_PHI:
                mGrid.setGridType(3);
                break;
            case GRID_HALF:
                mGrid.setGridType(1);
                break;
            case GRID_QUARTERS:
                mGrid.setGridType(4);
                break;
            case NONE:
                /* intentional fall through */
            default:
                // No op.
        }
    }

    /**
     * Return true if the current camera mode is Panorama.
     * 
     * @return true if panorama
     */
    private boolean isPanorama() {
        return CameraApp.getInstance().getSettings().getModeSetting()
                .isPanoramaMode();
    }

    /**
     * GL coordinates for the preview rect
     * 
     * @return RectWrapper
     */
    private RectWrapper getPreviewDisplayRect() {
        // Converts the screen rect (origin top-left, y down) to GL coordinates (origin at centre,
        // y up). Example: a 1080x1920 surface with a full-screen preview gives left -540, top 960,
        // right 540, bottom -960.
        RectF preview = new RectF(CameraApp.getInstance().getPreviewRect());
        PointF surfaceDim = new PointF(mViewSize.width, mViewSize.height);

        return new RectWrapper(
                preview.left - surfaceDim.x /2,
                surfaceDim.y - preview.top - surfaceDim.y /2,
                preview.right - surfaceDim.x /2,
                surfaceDim.y - preview.bottom - surfaceDim.y /2);
    }
}
