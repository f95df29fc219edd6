/*
 * Builds and drives a camera mode menu drawn with GL, made of three ModeLayoutTexture layouts: a
 * static layout that holds the settings bar, the photo and video titles and spacer rows, a photo
 * mode strip and a video mode strip. initAllowedTextures caches one cell per left-page mode.
 * addSupportedTextures must run after it, because it returns early while the cache is empty. It
 * refills each strip's single row from that cache and then calls rotateLayout, which sizes and
 * places all three layouts for the display orientation. Touches go to the video strip first, then
 * the photo strip, then the static layout, and drags follow whichever strip took the down. Load,
 * draw, visibility and alpha calls are passed on to all three layouts.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.ModeMenuComponent;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.BitmapTextCell;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.BitmapTextHorizonCell;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.ModeLayoutTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.TableCell;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.TableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModeMenuTexture extends Texture {

    /**
     * Text size for the photo and video headers, passed straight to TextTexture.
     */
    public static final int HEADER_SIZE = 14;

    /**
     * Height in dp of the settings bar row. On large screens rotateLayout also subtracts it, times
     * density, from the landscape layout height and uses it as the landscape centre offset.
     */
    public static final int BG_HEIGHT = 48;

    private static final int LABEL_SIZE = 12;

    private static final int SPACE_HUGE = 44;

    private static final int SPACE_MIDDLE = 16;

    private static final int SPACE_SMALL = 8;

    private static final int SPACE_BIG = 32;

    /**
     * Cross size in dp of one mode strip. rotateLayout multiplies it by density to get each
     * strip's thickness, and its half places the photo strip's centre.
     */
    private static final int MODE_HEIGHT_ONE_LINE = 104;

    /**
     * Fixed width of each mode cell in addMode and height of each mode row, in dp.
     */
    private static final int MODE_SIZE = 72;

    private static final int MODE_GAP = 8;

    private static final int RIGHT_BORDER = 20;

    private static final int LEFT_BORDER = 24;

    /**
     * Slider heights in dp, subtracted from the preview height. The larger one is used only on a
     * large screen that has a soft TSB.
     */
    private static final int SLIDER_LARGE_WITH_TSB_Y = 192;

    private static final int SLIDER_Y = 160;

    private static final boolean DEBUG_ICON = false;

    private static final boolean DEBUG = false;

    private static final String TAG = ModeMenuTexture.class.getSimpleName();

    /**
     * The hot zone window when down for detect drag on scroll list view.
     */
    private static final float DRAG_LATENCY = 10f;

    /**
     * These colours are read once, when the class initializes, so CameraApp.getInstance() must
     * already return an instance by then.
     */
    public static final int HEADER_COLOR = CameraApp.getInstance().getColor(
            R.color.app_theme);

    private static final int LABEL_COLOR = CameraApp.getInstance().getColor(
            R.color.app_theme);

    public static final int SHADOW_COLOR = CameraApp.getInstance().getColor(
            R.color.primary_shadow);

    /**
     * Orders mode values by their position in MODES_ORDER. A value that is not listed gets indexOf
     * -1, so it sorts before every listed value, and two unlisted values compare equal. For
     * example, 5 against 1 gives indices 4 and 1, so the result is 1.
     */
    private final static Comparator<Integer> UI_COMPARATOR = new Comparator<Integer>() {

        @Override
        public int compare(Integer lhs, Integer rhs) {
            int left = MODES_ORDER.indexOf(lhs);
            int right = MODES_ORDER.indexOf(rhs);
            return left == right ? 0 : (left < right ? -1 : 1);
        }
    };

    /**
     * Filled in a static block. The comparator reads the list only when compare runs, so declaring
     * it after the comparator is fine. A value such as 4 is absent and sorts first.
     */
    private static final List<Integer> MODES_ORDER = new ArrayList<>();
    static {
        MODES_ORDER.add(0);
        MODES_ORDER.add(1);
        MODES_ORDER.add(2);
        MODES_ORDER.add(3);
        MODES_ORDER.add(5);
        MODES_ORDER.add(6);
    }

    /**
     * Position of the last event handled by the DOWN/UP dispatch block. It is read only on MOVE
     * while mOnDownHandled is true, and that flag is set only in the same block that assigns this
     * field, so it is never read while null.
     */
    private PointF mOnDownCoords;

    /**
     * Layout as wide as the surface, holding the settings row, both titles and the spacer rows
     * that rotateLayout resizes.
     */
    private final ModeLayoutTexture mStatic;

    private final ModeLayoutTexture mMenuPhoto;

    private final ModeLayoutTexture mMenuVideo;

    private ModeSetting mModeSetting;

    private TextTexture mPhotoTitle;

    private TextTexture mVideoTitle;

    private iGlComponent mComponent;

    private float mDensity;

    private float mPhotoHeightDp;

    private float mVideoHeightDp;

    /**
     * Spacer and title rows whose heights or paddings rotateLayout rewrites for each orientation
     * and for an empty photo strip.
     */
    private TableRow mStaticVideoSpace;

    private TableRow mStaticPhotoSpace;

    private TableRow mStaticTop;

    private TableCell mStaticVideoTitle;

    private TableCell mStaticPhotoTitle;

    /**
     * Records which strip accepted the last ACTION_DOWN, so onDrag knows where to send drags.
     * ACTION_UP clears both flags.
     */
    private boolean mPhotoDown = false;

    private boolean mVideoDown = false;

    /**
     * True after one of the layouts consumed an ACTION_DOWN. While it is set, small moves are
     * swallowed and the following ACTION_UP is passed on.
     */
    private boolean mOnDownHandled = false;

    /**
     * Maps a mode value to its cell. It is filled by initAllowedTextures, and nothing here removes
     * entries. loadTexture and unloadTexture walk every entry.
     */
    private Map<Integer, BitmapTextCell> mModesItemCache;

    /**
     * The only mode row of each strip. addSupportedTextures clears and refills it on every call.
     */
    private TableRow mVideoRow1;

    private TableRow mPhotoRow1;

    /**
     * Given height 0 to collapse the photo title when the photo strip is empty, and -1 otherwise.
     */
    private TableRow mPhotoTitleRow;

    /**
     * Click handler shared by all three layouts once loadTexture installs it. Each cell's tag is
     * either SETTING_TAG, a mode value set by addMode, or -1, which is ignored.
     */
    private ListTexture.OnItemClickListener onMenuListener = new ListTexture.OnItemClickListener() {

        @Override
        public void onItemClick(ListTexture parent, Texture view, int position) {
            if (view instanceof TableCell) {
                TableCell v = (TableCell) view;
                int lastPos = v.getTag();
                if (lastPos == -1) {
                    return;
                }
                // The settings cell lives in mStatic, so that layout is redrawn. mComponent must
                // be a ModeMenuComponent for either cast below to succeed.
                if (v.getTag() == SETTING_TAG) {
                    onSelected(v, true, mStatic);

                    ((ModeMenuComponent) mComponent).dispatchViaHandler(new Event(
                            Event.ACTION.SETTINGS_LIST_OPENED));
                } else {
                    // For a mode cell, the tag is the mode value, and it is handed to
                    // switchToClick.
                    onSelected(v, true, mMenuPhoto);
                    ((ModeMenuComponent)mComponent).switchToClick(v.getTag());
                }

            }
        }

        // Marks the cell, flags the layout dirty and asks for a redraw, in that order, so the
        // render sees the new selection.
        private void onSelected(TableCell v, boolean selected,
                ModeLayoutTexture parent) {
            v.setSelected(selected);
            parent.setDirty();
            parent.requestRenderWhenDirty(parent);
        }

        // Touch down, touch up and empty-space touches are deliberately ignored; only completed
        // clicks act.
        @Override
        public void onItemTouchDown(ListTexture parent, Texture view,
                int position) {
        }

        @Override
        public void onItemTouchUp(ListTexture parent, Texture view, int position) {
        }

        @Override
        public void onEmptySpaceTouched(ListTexture parent) {
        }

    };

    /**
     * Tag for the settings cell, checked before any mode handling in onItemClick.
     */
    private static final int SETTING_TAG = 1000;

    /**
     * Density and the mode setting are read before initModesMenu, because that method divides
     * title heights by mDensity.
     */
    public ModeMenuTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent component) {
        super(renderer);
        mComponent = component;
        mModesItemCache = new ConcurrentHashMap<>();
        mMenuPhoto = new ModeLayoutTexture(textureManager, renderer, component);
        mMenuVideo = new ModeLayoutTexture(textureManager, renderer, component);
        mStatic = new ModeLayoutTexture(textureManager, renderer, component);
        mDensity = mRenderer.getSurfaceDensity();
        mModeSetting = CameraApp.getInstance().getSettings().getModeSetting();
        initModesMenu();
    }

    /**
     * Builds a white, shadowed mode label whose RTL flag follows the app language.
     */
    private TextTexture getModeText(int id) {
        String text = CameraApp.getInstance().getResources().getText(id)
                .toString();
        TextTexture retVal = new TextTexture(mRenderer, text,
                LABEL_SIZE, Color.WHITE, 0, TextTexture.SANS_SERIF, 2f, 2f, 2f,
                SHADOW_COLOR);
        retVal.setRtl(CameraApp.getInstance().isRtlLanguage());
        return retVal;
    }

    /**
     * Builds a bold header in the theme colour. Unlike mode labels, no RTL flag is set.
     */
    private TextTexture getHeaderText(int id) {
        String text = CameraApp.getInstance().getResources().getText(id)
                .toString();
        return new TextTexture(mRenderer, text,
                HEADER_SIZE, HEADER_COLOR, 0, TextTexture.SANS_SERIF_BOLD, 2f, 2f, 2f,
                SHADOW_COLOR);
    }

    /**
     * Same style as a mode label but without the RTL flag.
     */
    private TextTexture getSettingText(int id) {
        String text = CameraApp.getInstance().getResources().getText(id)
                .toString();
        return new TextTexture(mRenderer, text,
                LABEL_SIZE, Color.WHITE, 0, TextTexture.SANS_SERIF, 2f, 2f, 2f,
                SHADOW_COLOR);
    }

    /**
     * Builds the static layout rows from top to bottom: a zero-height top spacer that rotateLayout
     * may grow, the settings bar, a spacer, the photo title, the video spacer and the video title.
     * Each strip then gets its mode row plus a small spacer row. Fields keep the rows whose sizes
     * change later.
     */
    private void initModesMenu() {
        BitmapTextHorizonCell settingMode = new BitmapTextHorizonCell(
                mRenderer, getSettingText(R.string.dialog_menu_setting),
                109,
                110);
        settingMode.setSelectedColor(LABEL_COLOR);
        settingMode.setUnSelectedColor(Color.WHITE);

        mPhotoTitle = getHeaderText(R.string.photo_mode);
        mVideoTitle = getHeaderText(R.string.video_mode);
        // Title heights are turned from pixels into dp so rotateLayout can mix them with the dp
        // constants. For example, 57 px at density 3 gives 19 dp.
        mPhotoHeightDp = mPhotoTitle.getLayoutSize().y / mDensity;
        mVideoHeightDp = mVideoTitle.getLayoutSize().y / mDensity;

        mStaticTop = mStatic.row().height(0);
        mStatic.row().height(BG_HEIGHT)
                .bg(GlToolBox.Color.BLUE)
                .gravity(Gravity.LEFT)
                .col(settingMode).tag(SETTING_TAG).right(RIGHT_BORDER);

        mStaticPhotoSpace = mStatic.row().height(SPACE_HUGE);

        mPhotoTitleRow = mStatic.row();
        mStaticPhotoTitle = mPhotoTitleRow.col(mPhotoTitle).left(LEFT_BORDER);

        // Starts at 2 * 72 + 8 = 152 dp. rotateLayout later replaces it with 32 + 16 + 72 = 120
        // dp, or with 0 when there are no photo modes.
        mStaticVideoSpace = mStatic.row().height(2 * MODE_SIZE + MODE_GAP);
        mStaticVideoTitle = mStatic.row().col(mVideoTitle).left(LEFT_BORDER);

        mPhotoRow1 = mMenuPhoto.row().height(MODE_SIZE)
                .bg(GlToolBox.Color.BLUE);
        mMenuPhoto.row().height(SPACE_SMALL);

        mVideoRow1 = mMenuVideo.row().height(MODE_SIZE)
                .bg(GlToolBox.Color.RED);
        mMenuVideo.row().height(SPACE_SMALL);

        // The layout direction comes from isRtlLayout, which is separate from the language RTL
        // flag set on mode labels.
        final boolean isRTLLayout = CameraApp.getInstance().isRtlLayout();
        mMenuPhoto.setRtl(isRTLLayout);
        mMenuVideo.setRtl(isRTLLayout);
        mStatic.setRtl(isRTLLayout);
    }

    /**
     * Recomputes each layout's size and translation in pixels. Orientations 90 and 270 place the
     * strips side by side across the width; any other orientation stacks them vertically. It reads
     * mPhotoRow1, so call it after that row is filled, as addSupportedTextures does.
     */
    public void rotateLayout(PreviewSize size, int orientation) {
        float slidermenuHeight;

        if (CameraApp.getInstance().isLargeScreen()) {
            slidermenuHeight = CameraApp.getInstance().hasSoftTSB() ?
                    SLIDER_LARGE_WITH_TSB_Y : SLIDER_Y;
        } else {
            slidermenuHeight = SLIDER_Y;
        }

        mMenuPhoto.setDisplayOrientation(orientation);
        mMenuVideo.setDisplayOrientation(orientation);
        mStatic.setDisplayOrientation(orientation);
        this.setDisplayOrientation(orientation);

        int tsbHeight = 0;
        // In this branch each strip's length runs along the preview height, so setSize gets the
        // height first, and the x offset is negated at 90.
        if (orientation == 90 || orientation == 270) {
            mStaticPhotoSpace.height(SPACE_BIG);
            mStaticVideoSpace.height(SPACE_BIG + SPACE_MIDDLE + MODE_SIZE);

            mStaticPhotoTitle.left(SPACE_HUGE);
            mStaticVideoTitle.left(SPACE_HUGE);
            mStaticTop.height(0);

            // Example with height 2000 px, density 3, not a large screen and not wide:
            // layoutHeight = 2000 - 480 = 1520 and layoutCy = 1000 - 760 = 240.
            float layoutHeight = size.height - slidermenuHeight * mDensity;
            if (CameraApp.getInstance().isLargeScreen()) {
                layoutHeight -= mDensity * BG_HEIGHT;
            }
            if (CameraApp.getInstance().isWiderThanStandard(size, mDensity)) {
                layoutHeight -= mDensity * SPACE_BIG;
            }
            float navOffset = CameraApp.getInstance().isLargeScreen()
                    ? mDensity * BG_HEIGHT : 0;

            float layoutCy = size.height / 2f - layoutHeight / 2f
                    - navOffset;
            float layoutWidth = MODE_HEIGHT_ONE_LINE * mDensity;

            // Modes
            float cxModesSwipe = size.width / 2f
                    - (mPhotoHeightDp + (MODE_SIZE + MODE_GAP) + SPACE_MIDDLE)
                    * mDensity;
            // With width 1080, a title of 19 dp and density 3: cxModesSwipe = 540 - (19 + 80 + 16)
            // * 3 = 195, layoutWidth = 312, so cxModes = 195 - 156 = 39.
            float cxModes = cxModesSwipe - layoutWidth / 2f;
            mMenuPhoto.setSize(layoutHeight, layoutWidth);
            mMenuPhoto.setPostTranslation(
                    orientation == 90 ? cxModes * -1f : cxModes,
                    layoutCy, 0);
            mMenuPhoto.showScrollBar(false);

            float cxVideoOffset = cxModes;
            float layoutWidthVideo = layoutWidth;
            // With no photo modes, the photo title and video spacer collapse and the video strip
            // takes the photo strip's place and width. Otherwise the video strip is MODE_SIZE wide
            // and sits beyond it: 39 - 156 - 216 = -333.
            if (mPhotoRow1.getCols().isEmpty()) {
                mStaticPhotoTitle.setVisibility(false);
                mPhotoTitleRow.height(0);
                mStaticVideoSpace.height(0);
            } else {
                mStaticVideoSpace.height(SPACE_BIG + SPACE_MIDDLE + MODE_SIZE);
                mStaticPhotoTitle.setVisibility(true);
                mPhotoTitleRow.height(-1);
                cxVideoOffset = cxModes - layoutWidth / 2f
                        - MODE_SIZE * mDensity;
                layoutWidthVideo = MODE_SIZE * mDensity;
            }

            mMenuVideo.setSize(layoutHeight, layoutWidthVideo);
            mMenuVideo.setPostTranslation(
                    orientation == 90 ? cxVideoOffset * -1f : cxVideoOffset,
                    layoutCy, 0);
            mMenuVideo.showScrollBar(false);

            // The static layout spans the full width on the same centre line as the strips.
            mStatic.setSize(layoutHeight, size.width);
            mStatic.setPostTranslation(0f, layoutCy, 0);
        } else {
            mStaticPhotoSpace.height(SPACE_HUGE);
            mStaticPhotoTitle.left(LEFT_BORDER);
            mStaticVideoTitle.left(LEFT_BORDER);
            // Only at orientation 0 on a large screen without a soft TSB does the top spacer grow,
            // and tsbHeight pushes the photo strip down by the same amount.
            if (CameraApp.getInstance().isLargeScreen()
                    && !CameraApp.getInstance().hasSoftTSB()
                    && orientation == 0) {
                mStaticTop.height(SPACE_BIG);
                tsbHeight = SPACE_BIG;
            }

            float layoutHeight = size.height
                    - slidermenuHeight * mDensity;
            float layoutWidth = MODE_HEIGHT_ONE_LINE * mDensity;

            // Modes
            float cyModes = size.height / 2f
                    - (tsbHeight + MODE_HEIGHT_ONE_LINE / 2f + BG_HEIGHT
                            + SPACE_HUGE + mPhotoHeightDp + SPACE_MIDDLE)
                    * mDensity;
            if (orientation == 180) {
                cyModes = -size.height / 2f
                        + (MODE_HEIGHT_ONE_LINE / 2f + slidermenuHeight
                                + BG_HEIGHT + SPACE_HUGE + mPhotoHeightDp
                                + SPACE_MIDDLE)
                        * mDensity;
            }
            mMenuPhoto.setSize(size.width, layoutWidth);
            mMenuPhoto.setPostTranslation(0, cyModes, 0);
            mMenuPhoto.showScrollBar(false);

            // The video strip is one and a half strip widths further along, less SPACE_MIDDLE: 463
            // - 156 - 312 + 48 = 43. At 180 it is mirrored: 17 + 156 + 312 - 48 = 437.
            float cyVideoOffset = cyModes - layoutWidth / 2f - layoutWidth
                    + mDensity * SPACE_MIDDLE;
            if (orientation == 180) {
                cyVideoOffset = layoutWidth / 2f + cyModes + layoutWidth
                        - mDensity * SPACE_MIDDLE;
            }
            if (mPhotoRow1.getCols().isEmpty()) {
                mStaticPhotoTitle.setVisibility(false);
                mPhotoTitleRow.height(0);
                mStaticVideoSpace.height(0);
                // An empty photo strip lets the video strip take its slot.
                cyVideoOffset = cyModes;
            } else {
                mStaticVideoSpace.height(SPACE_BIG + SPACE_MIDDLE + MODE_SIZE);
                mStaticPhotoTitle.setVisibility(true);
                mPhotoTitleRow.height(-1);
            }
            // Video Mode
            mMenuVideo.setSize(size.width, layoutWidth);
            mMenuVideo.setPostTranslation(0, cyVideoOffset, 0);
            mMenuVideo.showScrollBar(false);

            // The static layout's centre is shifted by half the slider height, e.g. 1000 - 760 =
            // 240.
            float layoutCy = size.height / 2f - layoutHeight / 2f;
            // Static layout
            mStatic.setSize(size.width, layoutHeight);
            mStatic.setPostTranslation(0f, layoutCy, 0);
        }
        // All three layouts get the same orientation as pre-rotation, applied after their sizes
        // and translations are set.
        mMenuPhoto.setPreRotation(orientation, 0, 0, 0.5f);
        mMenuVideo.setPreRotation(orientation, 0, 0, 0.5f);
        mStatic.setPreRotation(orientation, 0, 0, 0.5f);
    }

    /**
     * Initialize the allowed modes textures
     */
    public synchronized void initAllowedTextures() {
        List<Integer> allowedStrings = mModeSetting.getAllowedStrings();
        List<Integer> allowedValues = mModeSetting.getAllowedValues();
        List<Integer> allowedIcons = mModeSetting.getAllowedIcons();
        List<Integer> allowedSelectedIcons = mModeSetting
                .getAllowedSelectedIcons();

        if (Util.DEBUG) {
            Log.i(TAG, "initAllowedTextures support values = "
                    + allowedValues.toString());
        }
        for (int i = 0; i < allowedStrings.size(); i++) {
            if (ModeSetting.isLeftPageMode(allowedValues.get(i))) {
                if (!mModesItemCache.containsKey(allowedValues.get(i))) {
                    BitmapTextCell cell = new BitmapTextCell(mRenderer,
                            getModeText(allowedStrings.get(i)),
                            allowedIcons.get(i), allowedSelectedIcons.get(i));
                    cell.setUnSelectedColor(Color.WHITE);
                    cell.setSelectedColor(LABEL_COLOR);
                    mModesItemCache.put(allowedValues.get(i), cell);
                }
            }
        }
    }

    /**
     * Display the supported modes
     */
    public synchronized void addSupportedTextures(PreviewSize size,
            int rotation) {
        if (mModesItemCache.isEmpty()) {
            return;
        }

        List<Integer> allowedSupportedValues = mModeSetting
                .getAllowedSupportedValues();
        Collections.sort(allowedSupportedValues, UI_COMPARATOR);
        mMenuPhoto.clearRowAndAdapter(mPhotoRow1);
        mMenuVideo.clearRowAndAdapter(mVideoRow1);

        int maxRow0 = rotation == 0 || rotation == 180 ? 4 : Integer.MAX_VALUE;
        if (Util.DEBUG) {
            Log.i(TAG, "addSupportedTextures rotation=" + rotation
                    + " supported=" + allowedSupportedValues.toString());
        }
        for (int key : allowedSupportedValues) {
            if (!ModeSetting.isLeftPageMode(key)) {
                continue;
            }
            BitmapTextCell cell = mModesItemCache.get(key);
            // Supported modes that initAllowedTextures never cached are logged and left out.
            if (cell == null) {
                Log.d(TAG, "mode not loaded " + key);
                // Not loaded mode
                continue;
            }
            // Clears any highlight left from an earlier click before the cell is reused.
            cell.setSelected(false);
            if (ModeSetting.isPhotoFamilyMode(key)) {
                if (mPhotoRow1.getCols().size() < maxRow0) {
                    addMode(mPhotoRow1, cell, key, rotation);
                } 
            } else {
                if (mVideoRow1.getCols().size() < maxRow0) {
                    addMode(mVideoRow1, cell, key, rotation);
                } 
            }
        }

        mMenuPhoto.updateAdapter(mPhotoRow1);
        mMenuVideo.updateAdapter(mVideoRow1);

        // Layout runs after the rows are filled, because an empty photo row changes the spacing.
        rotateLayout(size, rotation);
        mPhotoTitle.setVisibility(mMenuPhoto.getAdapter().size() > 0);
        mVideoTitle.setVisibility(mMenuVideo.getAdapter().size() > 0);
    }

    private void debugIconsLayout(List<Integer> allowedSupportedValues,
            int rotation) {
        int maxRow0 = rotation == 0 || rotation == 180 ? 4 : Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            BitmapTextCell cell = mModesItemCache.get(1000 + i);
            allowedSupportedValues.add(1000 + i);
            if (mPhotoRow1.getCols().size() < maxRow0) {
                addMode(mPhotoRow1, cell,
                        2, rotation);
            }
        }
        for (int i = 4; i < 8; i++) {
            BitmapTextCell cell = mModesItemCache.get(1000 + i);
            allowedSupportedValues.add(1000 + i);
            if (mVideoRow1.getCols().size() < maxRow0) {
                addMode(mVideoRow1, cell,
                        2, rotation);
            }
        }
    }

    private void debugIcons(List<Integer> allowedStrings,
            List<Integer> allowedValues, List<Integer> allowedIcons,
            List<Integer> allowedSelectedIcons) {
        for (int i = 0; i < 8; i++) {
            allowedStrings.add(R.string.setting_mode_panorama);
            allowedValues.add(1000 + i);
            allowedIcons.add(70);
            allowedSelectedIcons.add(71);
        }
    }

    /**
     * The first cell gets the outer padding that rotateLayout also gives the titles (24 dp at 0 or
     * 180, 44 dp at 90 or 270), so icons line up with their title. Later cells get an 8 dp gap.
     * The key becomes the cell's tag.
     */
    private void addMode(TableRow row, BitmapTextCell cell, int key, int rotation) {
        float padding = LEFT_BORDER;
        if (rotation == 90 || rotation == 270) {
            padding = SPACE_HUGE;
        }
        if (row.getCols().isEmpty()) {
            row.col(cell.fixed(MODE_SIZE).left(padding).right(0)
                    .align(Gravity.CENTER_VERTICAL))
                    .tag(key);
        } else {
            row.col(cell.fixed(MODE_SIZE).left(SPACE_SMALL).right(0)
                    .align(Gravity.CENTER_VERTICAL))
                    .tag(key);
        }
    }

    /**
     * Clears the selected item for all highlighted
     */
    public void clearSelected() {
        mMenuPhoto.clearSelected();
        mMenuVideo.clearSelected();
        mStatic.clearSelected();
    }

    /**
     * The mode strips also become long-clickable; the static layout only becomes clickable. super
     * is not called.
     */
    @Override
    public void setClickable(boolean enable) {
        mStatic.setClickable(enable);
        mMenuPhoto.setClickable(enable);
        mMenuPhoto.setLongClickable(enable);
        mMenuVideo.setClickable(enable);
        mMenuVideo.setLongClickable(enable);
    }

    @Override
    public void setDraggable(boolean enable) {
        mMenuPhoto.setDraggable(enable);
        mMenuVideo.setDraggable(enable);
        mStatic.setDraggable(enable);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mMenuVideo.setAlpha(alpha);
        mMenuPhoto.setAlpha(alpha);
        mStatic.setAlpha(alpha);
    }

    /**
     * A MOVE after a handled DOWN is swallowed while it stays within DRAG_LATENCY on both axes.
     * For example, a down at (100, 100) and a move to (106, 95) gives max(6, 5) = 6, which is
     * swallowed, while a move to (112, 100) gives 12, which clears mOnDownHandled and returns
     * false. After that, the UP is no longer forwarded.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mOnDownHandled) {
                float lenght = Math.max(
                        Math.abs(mOnDownCoords.x - event.getX()),
                        Math.abs(mOnDownCoords.y - event.getY()));
                if (lenght < DRAG_LATENCY) {
                    return true;
                } else {
                    mOnDownHandled = false;
                    return false;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing both flags on UP means onDrag does nothing until the next accepted DOWN.
            mVideoDown = false;
            mPhotoDown = false;
        }
        // Only DOWN and a pending UP are dispatched, and only while the photo strip is visible;
        // setVisibility keeps all three layouts alike. The first layout to return true stops the
        // search.
        if (mMenuPhoto.isVisible()
                && (event.getAction() == MotionEvent.ACTION_DOWN || (mOnDownHandled && event
                        .getAction() == MotionEvent.ACTION_UP))) {
            boolean result = mMenuVideo.onUiEvent(event);
            if (result && event.getAction() == MotionEvent.ACTION_DOWN) {
                mVideoDown = true;
                // A DOWN taken by the video strip clears the photo strip's scroll bar if the photo
                // strip held the last down.
                if (mPhotoDown) {
                    mMenuPhoto.clearScrollBar();
                }
                mPhotoDown = false;
            }
            if (!result) {
                result = mMenuPhoto.onUiEvent(event);
                if (result && event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPhotoDown = true;
                }
            }
            if (mPhotoDown) {
                mMenuVideo.clearScrollBar();
                if (mVideoDown) {
                    mMenuVideo.clearScrollBar();
                }
                mVideoDown = false;
            }
            if (!result) {
                result = mStatic.onUiEvent(event);
            }
            // Only a consumed DOWN sets the flag, so any UP passing through here resets it.
            mOnDownHandled = result
                    && (event.getAction() == MotionEvent.ACTION_DOWN);
            mOnDownCoords = new PointF(event.getX(), event.getY());

            return result;
        }
        return false;
    }

    @Override
    public synchronized void setVisibility(boolean visibility) {
        super.setVisibility(visibility);
        mMenuPhoto.setVisibility(visibility);
        mMenuVideo.setVisibility(visibility);
        mStatic.setVisibility(visibility);
    }

    /**
     * Set this entire texture be changed.
     */
    public void setDirty() {
        mMenuPhoto.setDirty();
        mMenuVideo.setDirty();
        mStatic.setDirty();
    }

    /**
     * Request rendering of this component, because one of his elements has been
     * changed.
     */
    public void renderDirty() {
        mMenuPhoto.requestRenderWhenDirty(mMenuPhoto);
        mMenuVideo.requestRenderWhenDirty(mMenuVideo);
        mStatic.requestRenderWhenDirty(mStatic);
        // After each layout's own request, the renderer is also asked to redraw the whole
        // component.
        mRenderer.requestRenderWhenDirty(mComponent);
    }

    public void renderContinuously() {
        mMenuPhoto.requestRenderContinuously(mMenuPhoto);
        mMenuVideo.requestRenderContinuously(mMenuVideo);
        mStatic.requestRenderContinuously(mStatic);
        mRenderer.requestRenderContinuesly(mComponent);
    }

    /**
     * Set the modes textures
     */
    @Override
    public synchronized void loadTexture() {
        // Cached cells and titles are loaded before the layouts that contain them.
        for (TableCell item : mModesItemCache.values()) {
            item.loadTexture();
        }
        mPhotoTitle.loadTexture();
        mVideoTitle.loadTexture();

        // The strips get a 1 by 1 size here; rotateLayout later sets their real sizes.
        mMenuPhoto.setSize(1, 1);
        mMenuPhoto.loadTexture();
        mMenuPhoto.showGlowTex(false);
        mMenuPhoto.setScrollBarTop(false);

        mMenuVideo.setSize(1, 1);
        mMenuVideo.loadTexture();
        mMenuVideo.showGlowTex(false);
        mMenuVideo.setScrollBarTop(false);

        mStatic.loadTexture();
        mStatic.showScrollBar(false);


        // The shared click listener is installed on all three layouts here.
        mMenuPhoto
                .setOnItemClickListener(onMenuListener);
        mMenuVideo
                .setOnItemClickListener(onMenuListener);
        mStatic.setOnItemClickListener(onMenuListener);
    }

    /**
     * Unload the modes textures
     */
    @Override
    public synchronized void unloadTexture() {
        // Titles and layouts are released before the cached cells.
        mPhotoTitle.unloadTexture();
        mVideoTitle.unloadTexture();
        mMenuPhoto.unloadTexture();
        mMenuVideo.unloadTexture();
        mStatic.unloadTexture();
        for (TableCell item : mModesItemCache.values()) {
            item.unloadTexture();
        }
    }

    /**
     * Prepares the modes textures before drawing
     */
    @Override
    public synchronized void onPreDraw(float[] viewMatrix, float[] projMatrix) {
        super.onPreDraw(viewMatrix, projMatrix);
        // Same layout order as onDraw and drawFbo.
        mStatic.onPreDraw(viewMatrix, projMatrix);
        mMenuPhoto.onPreDraw(viewMatrix, projMatrix);
        mMenuVideo.onPreDraw(viewMatrix, projMatrix);
    }

    @Override
    public void drawFbo(float[] viewMatrix, float[] projMatrix) {
        super.drawFbo(viewMatrix, projMatrix);
        mStatic.drawFbo(viewMatrix, projMatrix);
        mMenuPhoto.drawFbo(viewMatrix, projMatrix);
        mMenuVideo.drawFbo(viewMatrix, projMatrix);
    }

    /**
     * Draws the modes textures
     */
    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projMatrix) {
        // Compute mvp matrix
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // The static layout is drawn first and the mode strips after it.
        mStatic.draw(mMvpMatrix, projMatrix);

        mMenuPhoto.draw(mMvpMatrix, projMatrix);
        mMenuVideo.draw(mMvpMatrix, projMatrix);
    }

    @Override
    public void onDrag(boolean force, PointF down, PointF lastDelta,
            Vector3F lastPosition, long dt, long ellapsedTime) {
        // At orientation 90 the caller's delta has its y negated in place. The drag then goes only
        // to the strip that took the down; the static layout never scrolls.
        if (mDisplayOrientation == 90) {
            lastDelta.y *= -1f;
        }
        if (mPhotoDown) {
            mMenuPhoto.onDrag(force, down, lastDelta, lastPosition, dt,
                    ellapsedTime);
        } else if (mVideoDown) {
            mMenuVideo.onDrag(force, down, lastDelta, lastPosition, dt,
                    ellapsedTime);
        }
    }

}
