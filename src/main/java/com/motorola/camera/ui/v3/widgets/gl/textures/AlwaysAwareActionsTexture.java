/*
 * Draws a panel of a background frame, a bold one-line title and a four-column grid of action
 * buttons, and can swap the grid for a list of options belonging to one multi-intent action. The
 * constructor builds every child texture once: one button per TidbitAction.Resource value and a
 * pool of five list items. loadTexture needs setViewSize to have run first and sizes everything
 * from the surface density. setButtons then maps the actions by resource, fills the grid adapter
 * and lays the panel out. Button taps and list-item clicks go back out through the action
 * listener. Collapse, expand and hide are animations keyed in one AnimationTracker that onPreDraw
 * advances each frame.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.OnAlwaysAwareActionListener;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the grid as its size-change listener, but the callback does nothing, so
 * the layout changes only in loadTexture, setFullMode, showMultiActions and the collapse
 * animation.
 */
public class AlwaysAwareActionsTexture extends Texture implements ListTexture.ListSizeChanged {

    private static final String TAG = AlwaysAwareActionsTexture.class
            .getSimpleName();

    /** Spacing between BG edges of top bar and contents */
    public static final float BACKGROUND_PADDING = 10.0f;

    /**
     * Title height in density-independent units; every use multiplies it by mDensity to get
     * pixels, as with the other size constants.
     */
    private static final float TITLE_HEIGHT = 40.0f;

    private static final float BUTTON_HEIGHT = 40.0f;

    /**
     * Passed as the speed argument of the TranslateAnimation that slides the background between
     * collapsed and full mode.
     */
    private static final float SLIDE_VELOCITY = 0.4f;

    /**
     * Grid column count; setFullMode derives the row count from it, e.g. 5 buttons give ceil(5 /
     * 4) = 2 rows.
     */
    private static final int BUTTONS_PER_ROW = 4;

    private static final float TITLE_TEXT_SIZE = 16.0f;

    /**
     * Matches a single tab, newline or carriage return; each match becomes one space, so titles
     * and option labels stay on one line.
     */
    private static final String NEWLINE_REGEX = "[\\t\\n\\r]";

    private static final String SPACE = " ";

    private static final String ELLIPSIS = "...";

    /**
     * Option labels longer than this are cut to 50 characters plus the ellipsis (53 in all);
     * setTitle uses it only to pick where trimming starts.
     */
    private static final int MAX_TEXT_LENGTH = 50;

    /** Color of top bar background */
    private static final int BACKGROUND_COLOR = CameraApp.getInstance().getColor(
            R.color.topbar_list_background);

    /**
     * Keys into mAnimationTracker; starting a slide or fade first cancels any running animation
     * under the same key, so two slides or two fades never run together.
     */
    private static final int TRANS_ANIM = 1;
    private static final int FADE_ANIM = 2;

    /**
     * Size of the popup item pool; a multi-intent action with more intents shows only its first
     * five.
     */
    private static final int MAX_MULTI_OPTIONS = 5;

    /**
     * Created in loadTexture, so setButtons and setFullMode need a load to have happened. Being a
     * LinkedHashMap, it keeps the order in which resources were first put, and that order becomes
     * the grid order.
     */
    private Map<TidbitAction.Resource, TidbitAction> mObjectActions;

    // Background frame texture
    private FrameTexture mBackgroundTex;

    // Title text texture
    private TextTexture mTitleTexture;

    // Action buttons grid texture
    private GridLayoutTexture mGridTexture;
    private OnAlwaysAwareActionListener mActionListener;

    // Size of the entire layout
    private PointF mLayoutSize;
    private iGlComponent mComponent;
    /**
     * One button per Resource, built once and reused. A button's click looks up whatever action is
     * currently mapped to its resource.
     */
    private Map<TidbitAction.Resource, AlwaysAwareActionButtonTexture> mButtonTextures;
    private PreviewSize mViewSize;
    private float mDensity;
    private AnimationTracker mAnimationTracker;
    private ListAdapter mListAdapter;

    /**
     * True after setCollapsedMode; setFullMode reads it to choose between the expand animation and
     * a direct relayout.
     */
    private boolean mCollapsed;

    // popup list items for the options of a multi intent action
    private List<PopupListItem> mListTextures;
    private ListTexture mMultiGridTex;
    private ListAdapter mMultiListAdapter;

    /**
     * Single button shown left of the options list; showMultiActions swaps its icon to the multi
     * action's resource.
     */
    AlwaysAwareActionButtonTexture mMultiListButtonTexture;

    /**
     * Set by showMultiActions and cleared by hideMultiActions; resetTouchFeedback only touches the
     * multi-option textures while it is true.
     */
    private boolean mMultiView;

    public AlwaysAwareActionsTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent component, OnAlwaysAwareActionListener actionListener) {
        super(renderer);

        mCollapsed = false;
        mMultiView = false;
        mAnimationTracker = new AnimationTracker();

        mComponent = component;
        mActionListener = actionListener;

        // Create the background of the bar
        mBackgroundTex = new FrameTexture(mRenderer, new int[] {
                BACKGROUND_COLOR, BACKGROUND_COLOR, BACKGROUND_COLOR,
                BACKGROUND_COLOR}, false){
                    // Taps on the background frame reach it only when no list or grid took the
                    // event first (see onUiEvent).
                    @Override
                    protected void onSingleTap(PointF point, long timeA, long timeB) {
                        onTitleClicked();
                    }
                };

        // Create the title texture
        mTitleTexture = new TextTexture(mRenderer, new String(), TITLE_TEXT_SIZE, Color.WHITE,
                0);
        mTitleTexture.setTypeface(Typeface.DEFAULT_BOLD);

        // Create the buttons
        mButtonTextures = new HashMap<TidbitAction.Resource, AlwaysAwareActionButtonTexture>(
                TidbitAction.Resource.values().length);
        // Each anonymous button captures its own resource, so a click dispatches on the resource
        // and not on grid position.
        for (final TidbitAction.Resource resource : TidbitAction.Resource.values()) {
            mButtonTextures.put(resource, new AlwaysAwareActionButtonTexture(mRenderer,
                    resource.getIcon()) {
                @Override
                public void onClick() {
                    handleAction(resource);
                }
            });
        }

        final int multiListCount = MAX_MULTI_OPTIONS;
        mListTextures = new ArrayList<PopupListItem>();
        // Items are created once here and refilled by showMultiActions instead of being built per
        // action.
        for (int count = 0; count < multiListCount; ++count) {
            mListTextures.add(new PopupListItem(mRenderer));
        }

        mMultiListButtonTexture = new AlwaysAwareActionButtonTexture(mRenderer, TidbitAction.Resource
                .DIAL.getIcon());

        // Create the list texture which contains all the buttons
        mGridTexture = new GridLayoutTexture(textureManager, mRenderer, mComponent);
        mGridTexture.setColumns(BUTTONS_PER_ROW);
        mListAdapter = new ListAdapter();
        mGridTexture.setAdapter(mListAdapter);
        // The grid reports size changes back to this object through onListSizeChange.
        mGridTexture.setListSizeChangeListener(this);

        mMultiGridTex = new ListTexture(textureManager, mRenderer, mComponent);
        mMultiListAdapter = new ListAdapter();
        mMultiGridTex.setAdapter(mMultiListAdapter);
    }

    @Override
    public synchronized void loadTexture() {
        // Density is read on every load, so every pixel size computed below follows the current
        // surface.
        mDensity = mRenderer.getSurfaceDensity();

        mObjectActions = new LinkedHashMap<TidbitAction.Resource, TidbitAction>();

        // setViewSize must run before each load, because unloadTexture clears the view size.
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }
        // The actual view size depends on how many buttons we currently have.
        mLayoutSize = new PointF(mViewSize.width, (TITLE_HEIGHT + BACKGROUND_PADDING * 2)
                * mDensity);

        mBackgroundTex.loadTexture();
        // The post scale is half of each extent: half the layout width minus one padding, and half
        // the title height. The y translation puts the frame's top edge one padding below the
        // layout's top.
        mBackgroundTex.setPostScale(mLayoutSize.x / 2 - BACKGROUND_PADDING * mDensity,
                TITLE_HEIGHT * mDensity / 2, 1);
        mBackgroundTex.setPostTranslation(0, mLayoutSize.y / 2 - BACKGROUND_PADDING * mDensity
                - mBackgroundTex.getScaledHeight() / 2, 0);
        mBackgroundTex.setClickable(true);
        mBackgroundTex.setVisibility(true);

        mTitleTexture.setPostTranslation(mBackgroundTex.getPostTranslation());
        mTitleTexture.setTextAlign(Paint.Align.LEFT);
        // Wrap width is the frame width minus padding on both sides; setTitle trims text until it
        // fits this width.
        mTitleTexture.setWordWrapWidth((int) (mBackgroundTex.getScaledWidth() - BACKGROUND_PADDING
                * mDensity * 2));
        mTitleTexture.loadTexture();

        // Load the buttons that we have
        for (AlwaysAwareActionButtonTexture buttonTexture : mButtonTextures.values()) {
            // Each button is a quarter of the frame width and BUTTON_HEIGHT tall, so four buttons
            // fill one row exactly.
            buttonTexture.setViewSize(new PreviewSize((int) mBackgroundTex.getScaledWidth()
                    / BUTTONS_PER_ROW, (int) (BUTTON_HEIGHT * mDensity)));
            buttonTexture.loadTexture();
            // The grid is made each button's observer.
            buttonTexture.setObserver(mGridTexture);
        }

        mGridTexture.loadTexture();

        for(PopupListItem multioption : mListTextures) {
            multioption.loadTexture();
        }

        mMultiGridTex.loadTexture();
        mMultiListButtonTexture.setViewSize(new PreviewSize((int) mBackgroundTex.getScaledWidth()
                / BUTTONS_PER_ROW, (int) (BUTTON_HEIGHT * mDensity)));
        mMultiListButtonTexture.loadTexture();

        // The options list and its button stay hidden until showMultiActions.
        mMultiGridTex.setVisibility(false);
        mMultiGridTex.setOnItemClickListener(mMultiListClickListener);
        mMultiListButtonTexture.setVisibility(false);

    }

    /**
     * The action comes from the map filled by the last setButtons; a resource absent from that
     * call gives the listener null.
     */
    private void handleAction(TidbitAction.Resource resource) {
        mActionListener.onActionSelected(mObjectActions.get(resource));
    }

    /**
     * The clicked position indexes the action's intent list. showMultiActions added labels in that
     * same order from position 0, so the position matches the option shown.
     */
    ListTexture.OnItemClickListener mMultiListClickListener = new ListTexture.OnItemClickListener() {

        @Override
        public void onItemClick(ListTexture view, Texture item, int position) {
            PopupListItem popup = (PopupListItem) item;
            MultiIntentAction action = (MultiIntentAction) popup.getValue();
            // Intent entries are Pairs whose second element is the Intent to launch; the new
            // IntentAction keeps the multi action's resource.
            ArrayList intents = new ArrayList<>(
                    action.getData().getIntents());
            // Launch the intent of the selected option
            mActionListener.onActionSelected(new IntentAction(action.mResource,
                    (Intent) ((Pair) intents.get(position)).second));

        }

        // Touch down highlights the item and touch up clears it, giving pressed feedback before
        // the click arrives.
        @Override
        public void onItemTouchDown(ListTexture view, Texture item, int position) {
            ((PopupListItem)item).setSelected(true);

        }

        @Override
        public void onItemTouchUp(ListTexture view, Texture item, int position) {
            ((PopupListItem)item).setSelected(false);

        }

        @Override
        public void onEmptySpaceTouched(ListTexture view) {
        }
    };

    /**
     * Hides the grid, fills up to five pooled items with this action's options, places the icon
     * button at the left under the title and the list to its right, then stretches the background
     * over the title plus the list. mLayoutSize itself is left unchanged.
     */
    public void showMultiActions(MultiIntentAction action) {
        mGridTexture.setVisibility(false);

        mMultiListButtonTexture.setResource(action.mResource.getIcon());

        mMultiListAdapter.clear();
        Iterator<PopupListItem> iterator = mListTextures.iterator();

        for (Pair intent : action.getData().getIntents()) {
            if(iterator.hasNext()) {
                PopupListItem multiListOption = iterator.next();
                // Each option is as wide as the grid minus the icon button and as tall as that
                // button, so button and options share a row height.
                multiListOption.setViewSize(new PreviewSize((int) (mGridTexture.getLayoutSize().x
                        - mMultiListButtonTexture.getLayoutSize().x),
                        (int) mMultiListButtonTexture.getLayoutSize().y));

                // Newlines become spaces and long labels are cut, e.g. a 60-character label shows
                // its first 50 characters followed by "...".
                String str = ((String) intent.first).replaceAll(NEWLINE_REGEX, SPACE);
                if (str.length() > MAX_TEXT_LENGTH) {
                    str = str.substring(0,MAX_TEXT_LENGTH) + ELLIPSIS;
                }

                (multiListOption).setValueAndText(action, str);
                (multiListOption).setColors(AlwaysAwareActionButtonTexture.PRESSED_COLOR, 0);
                (multiListOption).setSelected(false);
                multiListOption.setObserver(mMultiGridTex);
                mMultiListAdapter.add(multiListOption);
            }
            else {
                // The pool is used up, so any further intents are left out.
                break;
            }
        }
        mMultiGridTex.setVisibility(true);
        mMultiListButtonTexture.setVisibility(true);

        // x puts the button's left edge one padding in from the layout's left edge; y puts its top
        // edge right under the title band.
        mMultiListButtonTexture.setPostTranslation(-mLayoutSize.x/2 + BACKGROUND_PADDING * mDensity
                + mMultiListButtonTexture.getLayoutSize().x/2,
                mLayoutSize.y/2 
                - BACKGROUND_PADDING * mDensity 
                - TITLE_HEIGHT * mDensity 
                - mMultiListButtonTexture.getLayoutSize().y/2, 0);
        
        // The list starts where the icon button ends, and its top lines up with the button's top.
        mMultiGridTex.setPostTranslation(-mLayoutSize.x/2 + BACKGROUND_PADDING * mDensity 
                + mMultiListButtonTexture.getLayoutSize().x 
                + mMultiGridTex.getLayoutSize().x/2,
                mLayoutSize.y/2
                - BACKGROUND_PADDING * mDensity 
                - TITLE_HEIGHT * mDensity 
                - mMultiGridTex.getLayoutSize().y/2, 0);
        
        Vector3F postScale = mBackgroundTex.getPostScale();
        // New half height of the frame is (title + list height) / 2; the translation below again
        // keeps the top edge one padding from the layout top.
        postScale.y = (TITLE_HEIGHT * mDensity + mMultiGridTex.getLayoutSize().y) /2;
        mBackgroundTex.setPostScale(postScale);
        mBackgroundTex.setPostTranslation(0, mLayoutSize.y / 2 - BACKGROUND_PADDING * mDensity
                - postScale.y, 0);

        mMultiView = true;
    }
    
    /**
     * Only hides the options list and its button. The grid and the background size are restored by
     * setFullMode, which calls this first.
     */
    public void hideMultiActions() {
        mMultiGridTex.setVisibility(false);
        mMultiListButtonTexture.setVisibility(false);
        mMultiView = false;
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();
        mTitleTexture.unloadTexture();
        mGridTexture.unloadTexture();
        mMultiGridTex.unloadTexture();

        for (AlwaysAwareActionButtonTexture textures : mButtonTextures.values()) {
            textures.unloadTexture();
        }

        for (PopupListItem multiListTextures : mListTextures) {
            multiListTextures.unloadTexture();
        }
        
        mMultiListButtonTexture.unloadTexture();
        
        // Clearing the view size forces setViewSize before the next loadTexture.
        mViewSize = null;
    }

    /**
     * Only the first title is used, so the list must not be empty. Trimming happens only while the
     * text is wider than the wrap width; a 60-character title that fits is kept whole.
     */
    public void setTitle(List<String> titles) {
        final String str = titles.get(0);
        String newStr = str.replaceAll(NEWLINE_REGEX, SPACE);
        int length = newStr.length();
        int ellipsisLength = ELLIPSIS.length();
        // charCount is how many characters are cut per trim. A 60-character title starts at 10 and
        // its first cut keeps 60 - 11 = 49 characters plus "...". A 40-character title starts at
        // 3, so its first cut keeps 36 characters plus "...".
        int charCount;
        if(length > MAX_TEXT_LENGTH) {
            charCount = length - MAX_TEXT_LENGTH;
        }
        else {
            charCount = ellipsisLength;
        }
        StringBuilder builder = new StringBuilder(newStr);
        // Cut characters from the end until the title fits the available width
        while (mTitleTexture.getTextSize(builder.toString()).x > mTitleTexture.getWordWrapWidth()) {
            // Each pass cuts one more character from the original text; the delete also removes
            // the previous ellipsis before a new one is appended.
            ++charCount;
            builder.delete(length - charCount, builder.length());
            builder.append(ELLIPSIS);
        }
        mTitleTexture.setText(builder.toString());
    }

    /**
     * Called when the background frame takes a tap; it does nothing here.
     */
    public void onTitleClicked() {
        // do nothing
    }

    /**
     * A later action with the same resource replaces an earlier one but keeps the earlier grid
     * position. The grid gets one button per distinct resource, in map order.
     */
    public void setButtons(List<TidbitAction> actions) {
        // Put all the actions into a map
        mObjectActions.clear();
        for (TidbitAction action : actions) {
            mObjectActions.put(action.mResource, action);
        }

        mListAdapter.clear();
        for (TidbitAction.Resource resource : mObjectActions.keySet()) {
            mListAdapter.add(mButtonTextures.get(resource));
        }

        // Clearing the flag first makes setFullMode take its direct relayout path instead of the
        // expand animation, and alpha 1 undoes any earlier fade.
        mCollapsed = false;
        setAlpha(1);
        setFullMode();
    }

    @Override
    public void onPreDraw(float[] vMatrix, float[] pMatrix) {
        // Advances the collapse, expand and fade animations once per frame, before anything is
        // drawn.
        mAnimationTracker.animationUpdate(vMatrix);
    }

    @Override
    protected void onDrawFbo(float[] vMatrix, float[] pMatrix) {
        // Both lists render their FBO content on every pass, including a hidden options list.
        mGridTexture.drawFbo(vMatrix, pMatrix);
        mMultiGridTex.drawFbo(vMatrix, pMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] vMatrix, float[] pMatrix) {
        // Children are drawn with this texture's model matrix times the view matrix, so their post
        // translations are relative to this panel's center.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vMatrix);

        mBackgroundTex.draw(mMvpMatrix, pMatrix);
        mTitleTexture.draw(mMvpMatrix, pMatrix);
        mGridTexture.draw(mMvpMatrix, pMatrix);
        // The icon button is drawn only together with a visible options list.
        if(mMultiGridTex.isVisible()) {
            mMultiGridTex.draw(mMvpMatrix, pMatrix);
            mMultiListButtonTexture.draw(mMvpMatrix, pMatrix);
        }
    }

    @Override
    public synchronized PointF getLayoutSize() {
        return mLayoutSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();
        return new RectWrapper(size.x / -2, size.y / 2, size.x / 2, size.y / -2);
    }

    public void setViewSize(PreviewSize previewSize) {
        mViewSize = previewSize;
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }

        boolean processed = false;

        // eventLocal is in this panel's local coordinates and is recycled before returning, so
        // children must not keep it.
        MotionEvent eventLocal = undoMotionEventTransforms(event);

        // Try the multi options list
        if(mMultiGridTex.isVisible()){
           processed = mMultiGridTex.onUiEvent(eventLocal);
        }

        if (!processed) {
            if (mGridTexture.isVisible()) {
                processed = mGridTexture.onUiEvent(eventLocal);
            }
        }

        if (!processed) {
            processed = mBackgroundTex.onUiEvent(eventLocal);
        }


        eventLocal.recycle();
        return processed;
    }

    /**
     * Hides the buttons and animates the bar down to the title only.
     */
    public void setCollapsedMode() {
        // The grid is hidden at once, while the background slides up to title height.
        mCollapsed = true;
        mGridTexture.setVisibility(false);
        animateMode(false);
    }

    public void setFullMode() {
        // setFullMode leaves the multi view first, so the grid becomes the only content.
        hideMultiActions();

        // If we're previously collapsed, we need to do an animation to get back
        // to the full mode
        if (mCollapsed) {
            mCollapsed = false;
            animateMode(true);
        } else {
            // buttonCount is a float, so the division is not integer division. For example 5
            // buttons give 2 rows and a height of (80 + 40 + 20) * density; 0 buttons give the
            // title-only height.
            float buttonCount = mObjectActions.size();
            float rows = (float) Math.ceil(buttonCount / BUTTONS_PER_ROW);
            mLayoutSize = new PointF(mViewSize.width, (BUTTON_HEIGHT * rows + TITLE_HEIGHT
                    + BACKGROUND_PADDING * 2) * mDensity);
            placeForFullMode();
        }
    }

    public boolean isCollapsed() {
        return mCollapsed;
    }

    public boolean isMultiView() {
        return mMultiView;
    }

    /**
     * Used while animating between collapsed and full modes to reposition the
     * position the components to a final full mode.
     */
    private void placeForFullMode() {
        // Move the background to it's final position and size
        mBackgroundTex.setPostScale(mLayoutSize.x / 2 - BACKGROUND_PADDING * mDensity,
                TITLE_HEIGHT * mDensity / 2 + mGridTexture.getLayoutSize().y / 2, 1);
        mBackgroundTex.setPostTranslation(0, 0, 0);

        // Move the title text to the top of the view
        mTitleTexture.setPostTranslation(0, mLayoutSize.y / 2 - BACKGROUND_PADDING * mDensity
                - TITLE_HEIGHT * mDensity / 2, 0);

        // Move the list to the location underneath the title. The y here is the
        // location from the bottom where the grid should be drawn.
        mGridTexture.setPostTranslation(0, -mLayoutSize.y / 2 + BACKGROUND_PADDING * mDensity
                + mGridTexture.getLayoutSize().y / 2, 0);
        mGridTexture.setVisibility(true);
    }
    
    /**
     * Target y is 0 to expand, or layout/2 - padding - title/2 to collapse. For example, at
     * density 1 with a 140 px layout that is 70 - 10 - 20 = 40.
     */
    private void animateMode(final boolean show) {
        mAnimationTracker.cancelAnimation(TRANS_ANIM);
        
        // We need to calculate the Y position to translate the view so that it appears collapsed.
        Vector3F to = new Vector3F(0, show ? 0 : mLayoutSize.y / 2 - BACKGROUND_PADDING * mDensity
                - TITLE_HEIGHT * mDensity / 2, 0);
        TranslateAnimation backgroundTrans = new TranslateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRenderer.requestRenderContinuesly(mComponent);
                    }
                    
                    @Override
                    public void onAnimationStep(Animation animation, int value) {

                        // while we're animating, we just want to change the
                        // scale so that it appears that we're sliding the BG in
                        float translation = Math.abs(mBackgroundTex.getPostTranslation().y);
                        mBackgroundTex.setPostScale(mLayoutSize.x / 2 - BACKGROUND_PADDING
                                * mDensity, mLayoutSize.y / 2 - BACKGROUND_PADDING
                                * mDensity
                                - translation, 1);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Expanding finishes through placeForFullMode. Collapsing shrinks the
                        // frame to title height and moves the title onto the frame's final
                        // position.
                        if (show) {
                            placeForFullMode();
                        } else {
                            // Shrink the background to the title height
                            mBackgroundTex.setPostScale(mLayoutSize.x / 2 - BACKGROUND_PADDING
                                    * mDensity, TITLE_HEIGHT * mDensity / 2, 1);

                            mTitleTexture.setPostTranslation(mBackgroundTex.getPostTranslation());
                            mRenderer.requestRenderWhenDirty(mComponent);
                        }
                    }
                }, SLIDE_VELOCITY, mBackgroundTex.getPostTranslation(), to);

        backgroundTrans.startAnimation(mBackgroundTex, mDisplayOrientation);
        backgroundTrans.setInterpolator(new AccelerateInterpolator());
        mAnimationTracker.addAnimation(backgroundTrans, TRANS_ANIM);
    }

    /**
     * Fades from the current alpha to 0 over 300 ms, or 100 ms when immediate, then marks the
     * panel invisible. It does nothing if the panel is already hidden.
     */
    public void animateHide(boolean immediate) {
        if (!isVisible()) {
            return;
        }

        mAnimationTracker.cancelAnimation(FADE_ANIM);

        final long fadeDuration = 300L;
        final long fadeDurationFast = 100L;
        final FadeAnimation fadeAnimation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuesly(mComponent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(false);
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, immediate ? fadeDurationFast : fadeDuration, getAlpha(), 0, Animation.RepeatMode.RESTART, 0);
        fadeAnimation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(fadeAnimation, FADE_ANIM);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        // Alpha goes to the background, title and grid; the options list and its button are not
        // given it here.
        mBackgroundTex.setAlpha(alpha);
        mTitleTexture.setAlpha(alpha);
        mGridTexture.setAlpha(alpha);
    }

    /**
     * Clears the pressed state of every button in the grid adapter; the options list is reset only
     * while multi view is active.
     */
    public void resetTouchFeedback(){
        for (Texture buttonTexture : mListAdapter) {
            ((AlwaysAwareActionButtonTexture) buttonTexture).setPressed(false);
        }
        if(mMultiView) {
            mMultiListButtonTexture.setPressed(false);
            for (Texture multiList : mMultiListAdapter) {
                ((PopupListItem) multiList).setSelected(false);
            }
        }
    }

    /**
     * The grid's size-change callback returns without acting.
     */
    @Override
    public void onListSizeChange() {
        return;
    }

}
