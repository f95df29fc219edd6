/*
 * Draws a two-column panel of effect buttons and scene buttons inside a solid background. The
 * effects column takes one of three width slots and the scenes column takes the other two, with a
 * thin separator between them. The owner must call setViewSize before loadTexture, and loadTexture
 * before setButtons, because loadTexture creates the lists that setButtons fills and needs the
 * view width. setButtons fills both grid adapters and calls placeTextures, which sizes the
 * background and positions the titles, grids and separator. Touches go to the grids first and then
 * to the background, and fades run through an AnimationTracker that onPreDraw advances each frame.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.EffectsComponent.Resource;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Rotation;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Effects Slider Texture
 *
 */
public class EffectsTexture extends Texture implements ListTexture.ListSizeChanged {
    private static final String TAG = EffectsTexture.class.getSimpleName();

    public static final float BACKGROUND_PADDING = 10;
    public static final String SPACE = " ";
    /**
     * Read from the app resources when the class initialises, so CameraApp.getInstance() must
     * already return an instance by then.
     */
    private static final int BACKGROUND_COLOR = CameraApp.getInstance().
            getColor(R.color.topbar_list_background);
    private static final long FADE_DURATION = 300;
    private static final long FADE_DURATION_FAST = 100;

    private static final float TITLE_TEXT_SIZE = 16f;
    private static final float SEPARATOR_WIDTH = 1;
    private static final float SEPARATOR_ALPHA = .5f;
    private static final float TITLE_HEIGHT = 40f;
    private static final float BUTTON_HEIGHT = 100f;
    /**
     * The two per-row constants add up to three width slots: one for the effects column and two
     * for the scenes column.
     */
    private static final int EFFECT_BUTTONS_PER_ROW = 1;
    private static final int SCENE_BUTTONS_PER_ROW = 2;

    //Object adds to animation tracker so needs a unique id
    private static final int FADE_ANIM = 2;

    /**
     * Holds one button for every Resource value, built once in the constructor; setButtons chooses
     * which of them go into the effect adapter.
     */
    private Map<Resource, EffectButtonTexture> mEffectButtonTextures;
    /**
     * Holds its own button instances, separate from the effect map even for the same Resource, so
     * a click here reports onSceneSelected.
     */
    private Map<Resource, EffectButtonTexture> mSceneButtonTextures;
    private List<Resource> mEffectList;
    private List<Resource> mSceneList;
    private FrameTexture mBackgroundTex;
    private FrameTexture mSeparatorTexture;

    private TextTexture mEffectTitleTexture;
    private GridLayoutTexture mEffectGridTexture;

    private TextTexture mSceneTitleTexture;
    private GridLayoutTexture mSceneGridTexture;

    private iGlComponent mComponent;
    private OnEffectActionListener mActionListener;
    private AnimationTracker mAnimationTracker;
    private PreviewSize mViewSize;
    /**
     * Starts as a placeholder in loadTexture and is replaced by placeTextures; getRect and
     * getLayoutSize return null until one of them has run.
     */
    private PointF mLayoutSize;
    private float mDensity;
    private ListAdapter mEffectListAdapter;
    private ListAdapter mSceneListAdapter;
    /**
     * Always 3 (1 + 2); the layout divides the background width by this to get one column slot.
     */
    private int getTotalBtnsPerRow() {return EFFECT_BUTTONS_PER_ROW + SCENE_BUTTONS_PER_ROW;}

    /**
     * Listener for EffectTexture specific actions
     */
    public interface OnEffectActionListener {
        /**
         * Called when an effect button is clicked
         * @param resource
         */
        public void onEffectSelected(Resource resource);

        /**
         * Called when a scene button is clicked.
         * @param resource
         */
        public void onSceneSelected(Resource resource);
    }

    /**
     * Creates the effect and scene sections with one button per resource
     * @param textureManager
     * @param renderer
     * @param component
     * @param actionListener
     */
    public EffectsTexture(iTextureManager textureManager, iRenderer renderer,
                          iGlComponent component, OnEffectActionListener actionListener) {

        // Creates every child texture here; their GL resources are created later, in loadTexture.
        super(renderer);
        mAnimationTracker = new AnimationTracker();
        mComponent = component;
        mActionListener = actionListener;

        mBackgroundTex = new FrameTexture(mRenderer, new int[] {
                BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR
        }, false);

        // The single space is a placeholder until setTitle supplies the real text.
        mEffectTitleTexture = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, Color.WHITE, 0);
        mEffectTitleTexture.setTypeface(Typeface.DEFAULT_BOLD);

        mEffectButtonTextures =
                new HashMap<Resource, EffectButtonTexture>(Resource.values().length);
        // Builds a button for every Resource, whether or not it is ever shown; the captured loop
        // variable tells the listener which effect was chosen.
        for(final Resource resource: Resource.values()) {
            mEffectButtonTextures.put(resource, new EffectButtonTexture(mRenderer,
                    resource.getIcon(), resource.getIconPressed(),
                    CameraApp.getInstance().getResources().getString(resource.getText()),
                    resource.shouldShowBackground()) {
                @Override
                public void onClick() {
                    if(mActionListener != null) {
                        mActionListener.onEffectSelected(resource);
                    }
                }
            });
        }
        // A single column, so the effects stack vertically.
        mEffectGridTexture = new GridLayoutTexture(textureManager, mRenderer, mComponent);
        mEffectGridTexture.setColumns(EFFECT_BUTTONS_PER_ROW);
        mEffectListAdapter = new ListAdapter();
        mEffectGridTexture.setAdapter(mEffectListAdapter);
        mEffectGridTexture.setListSizeChangeListener(this);

        mSceneTitleTexture = new TextTexture(mRenderer, SPACE, TITLE_TEXT_SIZE, Color.WHITE, 0);
        mSceneTitleTexture.setTypeface(Typeface.DEFAULT_BOLD);

        mSceneButtonTextures = new HashMap<Resource, EffectButtonTexture>(Resource.values().length);
        for(final Resource item: Resource.values()) {
            mSceneButtonTextures.put(item, new EffectButtonTexture(mRenderer,
                    item.getIcon(), item.getIconPressed(),
                    CameraApp.getInstance().getResources().getString(item.getText()),
                    item.shouldShowBackground()) {

                @Override
                public void onClick() {
                    if(mActionListener != null) {
                        mActionListener.onSceneSelected(item);
                    }
                }
            });
        }

        // Two columns, so N scenes take ceil(N/2) rows.
        mSceneGridTexture = new GridLayoutTexture(textureManager, mRenderer, mComponent);
        mSceneGridTexture.setColumns(SCENE_BUTTONS_PER_ROW);
        mSceneListAdapter = new ListAdapter();
        mSceneGridTexture.setAdapter(mSceneListAdapter);
        mSceneGridTexture.setListSizeChangeListener(this);

        mSeparatorTexture = new FrameTexture(mRenderer, new int[] {
                Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE
        }, false);
        // setAlpha below does not touch the separator, so it keeps this half transparency even as
        // the panel fades.
        mSeparatorTexture.setAlpha(SEPARATOR_ALPHA);

    }

    @Override
    public synchronized void loadTexture(){
        // mDensity and the lists are set before the view-size check, so a failed load still
        // replaces the lists.
        mDensity = mRenderer.getSurfaceDensity();
        mEffectList = new ArrayList<Resource>();
        mSceneList = new ArrayList<Resource>();

        // mViewSize is cleared by unloadTexture, so setViewSize must be called again before each
        // reload.
        if(mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }

        // Set the total layout size
        mLayoutSize = new PointF(mViewSize.width, mDensity * 60f);

        // Configure background
        mBackgroundTex.loadTexture();
        // The scale values are half-extents. This sets a title-height strip inset by the padding,
        // moved up to the top edge, as the first layout before placeTextures replaces it.
        mBackgroundTex.setPostScale(mLayoutSize.x/2 - mDensity * BACKGROUND_PADDING,
                mDensity * TITLE_HEIGHT/2, 1);
        mBackgroundTex.setPostTranslation(0, mLayoutSize.y/2 - mDensity * BACKGROUND_PADDING -
                mBackgroundTex.getScaledHeight()/2, 0);
        // Being clickable lets the background consume touches that the grids do not, so they do
        // not pass to views behind the panel.
        mBackgroundTex.setClickable(true);
        mBackgroundTex.setVisibility(true);

        // Configure title
        mEffectTitleTexture.setTextAlign(Paint.Align.CENTER);
        mEffectTitleTexture.loadTexture();

        // Configure buttons
        for(EffectButtonTexture button: mEffectButtonTextures.values()) {
            // Each button is one third of the scaled background width (3 slots) and BUTTON_HEIGHT
            // dp tall; with a scaled width of 900 that is 300 px.
            button.setViewSize(new PreviewSize(
                    (int) (mBackgroundTex.getScaledWidth()/(EFFECT_BUTTONS_PER_ROW + SCENE_BUTTONS_PER_ROW)),
                    (int)((BUTTON_HEIGHT) * mDensity)));
            button.loadTexture();
            // Registers the effect grid as the button's observer, tying each button to the grid
            // that lays it out.
            button.setObserver(mEffectGridTexture);
        }

        // Configure grid
        mEffectGridTexture.loadTexture();
        // Configure title
        mSceneTitleTexture.setTextAlign(Paint.Align.CENTER);
        mSceneTitleTexture.loadTexture();

        for(EffectButtonTexture button: mSceneButtonTextures.values()) {
            // Same width as the effect buttons, because both divide by the 3 total slots; the
            // scenes column is wider only because it shows two of them per row.
            button.setViewSize(new PreviewSize(
                    (int)((mBackgroundTex.getScaledWidth()/
                            (getTotalBtnsPerRow() * 1f)) ),
                            (int) ((BUTTON_HEIGHT) * mDensity)));
            button.loadTexture();
            button.setObserver(mSceneGridTexture);
        }

        mSceneGridTexture.loadTexture();
        mSeparatorTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();

        mEffectTitleTexture.unloadTexture();
        mEffectGridTexture.unloadTexture();

        //Unload buttons
        for(EffectButtonTexture button: mEffectButtonTextures.values()) {
            button.unloadTexture();
        }

        mSceneTitleTexture.unloadTexture();
        mSceneGridTexture.unloadTexture();

        for(EffectButtonTexture button: mSceneButtonTextures.values()) {
            button.unloadTexture();
        }

        mSeparatorTexture.unloadTexture();

        // Clearing the size forces the next loadTexture to receive a fresh setViewSize.
        mViewSize = null;
    }

    /**
     * Sets the title text
     * @param effects
     * @param scenes
     */
    public void setTitle(String effects, String scenes) {
        mEffectTitleTexture.setText(effects);
        mSceneTitleTexture.setText(scenes);
    }

    /**
     * Sets the buttons
     * @param effectResource
     * @param sceneResource
     */
    public void setButtons(List<Resource> effectResource, List<Resource> sceneResource) {
        // Requires a prior loadTexture; before it these lists are null.
        mEffectList.clear();
        mEffectList.addAll(effectResource);

        mEffectListAdapter.clear();
        // In pro mode the scene section is hidden and the black-and-white effect is left out of
        // the adapter.
        boolean areSceneHidden = CameraApp.getInstance().getSettings().getModeSetting().isProMode();
        for(Resource item: effectResource) {
            // Black and white is not offered in pro mode
            if(!areSceneHidden || !Resource.EFFECT_BLACK_WHITE.equals(item)) {
                // Buttons are looked up by Resource, so a Resource listed twice adds the same
                // button instance twice.
                mEffectListAdapter.add(mEffectButtonTextures.get(item));
            }
        }

        mSceneList.clear();
        mSceneList.addAll(sceneResource);
        mSceneListAdapter.clear();
        for(Resource item: sceneResource) {
            mSceneListAdapter.add(mSceneButtonTextures.get(item));
        }

        // Resets full opacity on every child, in case a fade left it partly transparent.
        setAlpha(1);

        // The layout depends on the adapter sizes, so it must run after both adapters are filled.
        placeTextures(mDisplayOrientation, !areSceneHidden);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Advances the running fade, if any, once per frame before drawing.
        mAnimationTracker.animationUpdate(viewMatrix);

        mSeparatorTexture.onPreDraw(viewMatrix, projectionMatrix);
    }

    @Override
    protected void onDrawFbo(float[] viewMatrix, float[] projectionMatrix) {

        // The grids and separator render into their framebuffers here, before onDraw draws the
        // results.
        mEffectGridTexture.drawFbo(viewMatrix, projectionMatrix);
        mSceneGridTexture.drawFbo(viewMatrix, projectionMatrix);

        mSeparatorTexture.drawFbo(viewMatrix, projectionMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Combines this texture's model matrix with the view matrix, so every child's own
        // transforms are relative to this panel.
        Matrix.setIdentityM(mMvpMatrix, 0);

        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // Drawn first so the titles, grids and separator paint over it.
        mBackgroundTex.draw(mMvpMatrix, projectionMatrix);

        mEffectTitleTexture.draw(mMvpMatrix, projectionMatrix);
        mEffectGridTexture.draw(mMvpMatrix, projectionMatrix);

        mSceneTitleTexture.draw(mMvpMatrix, projectionMatrix);
        mSceneGridTexture.draw(mMvpMatrix, projectionMatrix);

        mSeparatorTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();
        // Centred on the origin with y pointing up, so top is +height/2 and bottom is -height/2.
        return new RectWrapper(-size.x/2, size.y/2, size.x/2, -size.y/2);
    }

    /**
     * Set the view size. Used to define width.
     * @param size
     */
    public void setViewSize(PreviewSize size) {
        mViewSize = size;
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
    }

    @Override
    public void setPreRotation(Rotation rotation) {
        super.setPreRotation(rotation);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }

        boolean consumed = false;
        // Maps the event into this texture's local space so the children can hit-test it.
        MotionEvent localEvent = undoMotionEventTransforms(event);

        //The top texture's click box is smaller. Defer to child texture clicks
        if(mEffectGridTexture.isVisible()) {
            // The grids are tried before the background because the background covers them;
            // otherwise it would take every touch.
            consumed = mEffectGridTexture.onUiEvent(localEvent);
        }
        if(!consumed) {
            if(mSceneGridTexture.isVisible()) {
                consumed = mSceneGridTexture.onUiEvent(localEvent);
            }
        }
        if(!consumed) {
            consumed = mBackgroundTex.onUiEvent(localEvent);
        }
        // The local copy is recycled here, so no child may keep a reference to it after onUiEvent
        // returns.
        localEvent.recycle();

        return consumed;
    }

    @Override
    public void onListSizeChange() {
    }

    /**
     * Place and size Icon textures
     */
    public void placeTextures(int displayOrientation, boolean areSectionsVisible) {
        // A new PointF replaces the one from loadTexture, so any size read earlier keeps its old
        // value.
        mLayoutSize = new PointF();

        // Set the total layout size
        if(!areSectionsVisible) {
            // With scenes hidden the panel is only as wide as the effect grid; 3 effects give (40
            // + ceil(3 × 100)) × density = 340 × density in height.
            mLayoutSize.x = mEffectGridTexture.getLayoutSize().x;
            mLayoutSize.y = (TITLE_HEIGHT +
                (int)Math.ceil((mEffectListAdapter.size()/(1d * EFFECT_BUTTONS_PER_ROW)) *
                        BUTTON_HEIGHT)) * mDensity;
        }
        else {
            // The height takes the larger row count of the two grids; with 3 effects and 5 scenes,
            // max(3/1, 5/2) = 3 rows, so (40 + 300) × density, or 680 px at density 2.
            mLayoutSize.x = mViewSize.width;
            mLayoutSize.y = (TITLE_HEIGHT +
                (int)Math.ceil(Math.max(mEffectListAdapter.size()/(1d * EFFECT_BUTTONS_PER_ROW),
                mSceneListAdapter.size()/(1d * SCENE_BUTTONS_PER_ROW))) * BUTTON_HEIGHT) * mDensity;
        }

        // Configure background
        mBackgroundTex.setPostScale(mLayoutSize.x/2, mLayoutSize.y/2, 1);
        // Translation is reset so the background is centred, matching the rectangle getRect
        // reports.
        mBackgroundTex.setPostTranslation(0, 0, 0);

        // The title may use the effect grid's width minus the padding on both sides; it wraps only
        // when its measured width is wider than that.
        int effectWidth = (int)(mEffectGridTexture.getLayoutSize().x - (2 * BACKGROUND_PADDING * mDensity));
        if(mEffectTitleTexture.getTextSize(mEffectTitleTexture.getText()).x > effectWidth) {
            mEffectTitleTexture.setWordWrapWidth(effectWidth);
        }
        // Centres the title over the effect column, which starts at the panel's left edge, and
        // half a title height below the top.
        mEffectTitleTexture.setPostTranslation(-mLayoutSize.x/2 +
                        mEffectGridTexture.getLayoutSize().x/2, mLayoutSize.y/2
                        - TITLE_HEIGHT * mDensity/2, 0);

        // Aligns the grid's bottom edge one padding above the panel's bottom edge: -height/2 +
        // padding + gridHeight/2.
        mEffectGridTexture.setPostTranslation(-mLayoutSize.x/2 +
                mEffectGridTexture.getLayoutSize().x/2, -mLayoutSize.y/2 +
                BACKGROUND_PADDING * mDensity + mEffectGridTexture.getLayoutSize().y/2,
                0);
        mEffectGridTexture.setVisibility(true);

        if(areSectionsVisible) {
            // One density-scaled pixel wide and as tall as the background; the half-extent
            // convention again halves both values.
            mSeparatorTexture.setPostScale(SEPARATOR_WIDTH * mDensity/2,
                    mBackgroundTex.getScaledHeight()/2, 1);
            // Placed one sixth of the scaled width left of centre, which is the boundary between
            // the one-slot effects column and the two-slot scenes column.
            mSeparatorTexture.setPostTranslation(-mBackgroundTex.getScaledWidth()/
                    (2 * getTotalBtnsPerRow()), 0 ,0);

            mSeparatorTexture.setDisplayOrientation(displayOrientation);
            // Rotated about the z axis by the display orientation.
            mSeparatorTexture.setRotation(displayOrientation, 0, 0, 1);

            // The scene title gets two of the three slots minus padding; with a scaled width of
            // 900 and density 2 that is 600 - 40 = 560 px.
            int sceneWidth = (int)((mBackgroundTex.getScaledWidth()*2)/
                    (getTotalBtnsPerRow() * 1f) - (2 * BACKGROUND_PADDING * mDensity));
            if(mSceneTitleTexture.getTextSize(mSceneTitleTexture.getText()).x > sceneWidth) {
                mSceneTitleTexture.setWordWrapWidth(sceneWidth);
            }

            // Centred one sixth of the width right of centre, the middle of the two-slot scene
            // region, at the same height as the effect title.
            mSceneTitleTexture.setPostTranslation(
                    mBackgroundTex.getScaledWidth()/ (2 * getTotalBtnsPerRow()),
                    mEffectTitleTexture.getPostTranslation().y, 0);

            // Bottom-aligned like the effect grid, so the two grids share a baseline even when
            // their row counts differ.
            mSceneGridTexture.setPostTranslation(mBackgroundTex.getScaledWidth()/
                    (2 * getTotalBtnsPerRow()),
                    -mLayoutSize.y/2 + BACKGROUND_PADDING * mDensity +
                    mSceneGridTexture.getLayoutSize().y/2, 0);
        }

        // These children are hidden outright when the sections are off, so they neither draw nor
        // take touches.
        mSceneTitleTexture.setVisibility(areSectionsVisible);
        mSceneGridTexture.setVisibility(areSectionsVisible);
        mSeparatorTexture.setVisibility(areSectionsVisible);
    }

    /**
     * Show this texture using the fade in animation
     * @param quickShow Whether we should peform the animation quickly
     */
    public void animateShow(boolean quickShow) {
        // Does nothing if already visible, so repeat calls do not restart the fade.
        if(isVisible()) {
            return;
        }

        FadeAnimation animation;

        // Cancels a running fade under the same id, so a hide still in progress cannot finish and
        // hide the panel after this show.
        mAnimationTracker.cancelAnimation(FADE_ANIM);

        animation = new FadeAnimation(new AnimationCallbackAdapter(){
            @Override
            public void onAnimationStart(Animation animation){
                // Rendering stays continuous for the length of the fade and goes back to on-demand
                // rendering when it ends.
                mRenderer.requestRenderContinuesly(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation){
                // Visibility turns on only at the end of the fade, so onUiEvent keeps ignoring
                // touches until then.
                setVisibility(true);
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, (quickShow ? FADE_DURATION_FAST : FADE_DURATION), 0, getAlpha(),
                Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, FADE_ANIM);
    }

    /**
     * Hide this texture using the fade out animation
     * @param quickHide Whether we should perform the animation quickly
     */
    public void animateHide(boolean quickHide) {
        // Does nothing if already hidden.
        if(!isVisible()) {
            return;
        }
        FadeAnimation animation;

        mAnimationTracker.cancelAnimation(FADE_ANIM);

        animation = new FadeAnimation(new AnimationCallbackAdapter(){
            @Override
            public void onAnimationStart(Animation animation){
                mRenderer.requestRenderContinuesly(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation){
                // Hides the panel once the fade has finished; the alpha stays at the end value
                // until setButtons resets it to 1.
                setVisibility(false);
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, (quickHide ? FADE_DURATION_FAST : FADE_DURATION), getAlpha(), 0,
                Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, FADE_ANIM);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBackgroundTex.setAlpha(alpha);
        mEffectTitleTexture.setAlpha(alpha);
        mEffectGridTexture.setAlpha(alpha);
        mSceneTitleTexture.setAlpha(alpha);
        mSceneGridTexture.setAlpha(alpha);
    }

    /**
     * Sets the focused buttons
     * @param effect
     * @param scene
     */
    public void setFocuses(Resource effect, Resource scene) {
        // Presses only the button that is the same instance as the map entry for the given
        // Resource. If that Resource is null or not in the adapter, HashMap.get gives null or an
        // unused button, so no button is pressed.
        for(Texture item: mEffectListAdapter) {
            ((EffectButtonTexture)item).setPressed(
                    item == mEffectButtonTextures.get(effect));
        }

        for(Texture item: mSceneListAdapter) {
            ((EffectButtonTexture)item).setPressed(item == mSceneButtonTextures.get(scene));
        }
    }
}
