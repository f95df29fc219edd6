/*
 * Shows a GL overlay list of camera modes over a dimmed background, sorted in a fixed UI order,
 * with the current mode marked as selected. On entry to the MODE_UI camera state the adapter is
 * refilled from the supported modes, rotation is reset and a staggered slide-and-fade-in runs; on
 * exit the selection is refreshed and a reverse slide-and-fade-out runs, hiding the list when it
 * ends. Item textures are built once per allowed mode and kept in a map keyed by mode value, so
 * the adapter only reuses them. A shared AnimationTracker steps every animation in onPreDraw, and
 * touch input is ignored while either animation flag is set.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.LayoutSpec;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModeItemTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModeListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModesComponent extends iGlComponent implements ListTexture.ListSizeChanged {
    private static final String TAG = ModesComponent.class.getSimpleName();

    /**
     * Slot number used in AnimationTracker keys, as the private slots below are; keys are slot *
     * item count + item index.
     */
    public static final int LIST_ANIM_IN_SCALE = 1;

    private static final float PADDING = 24f;

    /**
     * Base time step for the list animations: the fade for item i lasts (i + 1) times this, and
     * translate durations are divided by item count times this.
     */
    private static final int LIST_ANIM_DURATION = 35;

    private static final float LIST_ITEM_PADDING = 24f;

    private static final int LIST_ANIM_IN_TRANSLATE = 0;
    private static final int LIST_ANIM_IN_ALPHA = 2;
    private static final int LIST_ANIM_OUT_TRANSLATE = 3;
    private static final int LIST_ANIM_OUT_ALPHA = 4;

    /**
     * Display order of modes in the list; modes earlier here come first in the adapter.
     */
    private static final List<Integer> MODES_ORDER = new ArrayList<Integer>();
    static {
        MODES_ORDER.add(ModeSetting.MODE_PRO);
        MODES_ORDER.add(ModeSetting.MODE_SLOW_MOTION);
        MODES_ORDER.add(ModeSetting.MODE_PANORAMA);
        MODES_ORDER.add(ModeSetting.MODE_VIDEO);
        MODES_ORDER.add(ModeSetting.MODE_NORMAL);
    }

    /**
     * Orders modes by their position in MODES_ORDER. A mode not in that list gets index -1 and so
     * sorts before every listed mode; two unlisted modes compare equal.
     */
    private static final Comparator<Integer> UI_COMPARATOR = new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            int lhsPosition = MODES_ORDER.indexOf(lhs);
            int rhsPosition = MODES_ORDER.indexOf(rhs);
            if (lhsPosition == rhsPosition) {
                return 0;
            } else {
                return lhsPosition < rhsPosition ? -1 : 1;
            }
        }
    };

    /**
     * Set while the show or hide animation runs; onUiEvent drops all touches while either is true.
     */
    private boolean mIsAnimateEnter;
    private boolean mIsAnimateExit;

    /**
     * Layout size of the list captured at the start of each show or hide animation and used to
     * compute item start and end positions.
     */
    private float mListTextureWidth;
    private float mListTextureHeight;

    private final ModeListTexture mListTexture;

    private final ListAdapter mAdapter;

    private ModeSetting mModeSetting;

    private FrameTexture mBackgroundTexture;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * One item texture per allowed mode value, created in initAllowedTextures and reused each time
     * the list is shown.
     */
    private Map<Integer, ModeItemTexture> mModesMap = new ConcurrentHashMap<Integer, ModeItemTexture>();

    protected ModesComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        mListTexture = new ModeListTexture(textureManager, renderer, this);
        mAdapter = new ListAdapter();
        mListTexture.setAdapter(mAdapter);
        // Items are right-justified, with the spacing between them scaled by surface density.
        mListTexture.setLayoutSpec(new LayoutSpec.Builder().
                justify(LayoutSpec.Justify.RIGHT).
                itemPadding(LIST_ITEM_PADDING * mRenderer.getSurfaceDensity()).
                build());

        mModeSetting = CameraApp.getInstance().getSettings().getModeSetting();

        mListTexture.setListSizeChangeListener(this);

        mBackgroundTexture = new FrameTexture(mRenderer, GlToolBox.Color.TRANSPARENT_50_BLACK, false);

        initAllowedTextures();

        // Only a touch outside any item does something here: it is turned into a BACK_KEY event,
        // which closes the list.
        mListTexture.setOnItemClickListener(new ListTexture.OnItemClickListener() {

            @Override
            public void onItemClick(ListTexture sender, Texture item, int index) {
            }

            @Override
            public void onItemTouchDown(ListTexture sender, Texture item,
                    int index) {
            }

            @Override
            public void onItemTouchUp(ListTexture sender, Texture item, int index) {
            }

            @Override
            public void onEmptySpaceTouched(ListTexture sender) {
                mRenderer.dispatchEvent(new Event(Event.ACTION.BACK_KEY));
            }

        });
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Prefetch and init all the supported textures by the current platform
     */
    @Override
    public void onCameraStateEntry(States state) {

        // Only MODE_UI matters. The adapter is cleared before refilling so it holds only the modes
        // that are supported now; rotation is reset and visibility set before animateShow so the
        // animation starts from the current orientation.
        switch(state) {
        case MODE_UI:
            mAdapter.clear();
            addSupportedTextures();
            resetRotation();
            mListTexture.setVisibility(true);
            mBackgroundTexture.setVisibility(true);
            animateShow();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch(state) {
        case MODE_UI:
            // The selection is refreshed before hiding so the item for the newly chosen mode is
            // marked while it fades out.
            updateTexturesSelection();
            animateHide();
            break;
        default:
            break;
        }
    }

    /**
     * Rotate the list items when the orientation changes
     */
    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);

        // Nothing to rotate before the textures are loaded or while the list is hidden;
        // resetRotation brings items to the current orientation when the list is shown again.
        if(!isTexInitialized() || !mListTexture.isVisible())
            return;

        // Items get the tracker, so they can rotate as a tracked animation.
        for (Texture texture : mAdapter) {
            ((ModeItemTexture) texture).onRotate(orientation, mAnimationTracker);
        }
        mAdapter.invalidateContent();
    }

    /**
     * The allowed strings, values and icons are parallel lists read by the same index i, so they
     * are taken to be the same length as the strings list. Each ModeItemTexture gets the label
     * text resolved from the string resource id and its position i in the allowed list.
     */
    private void initAllowedTextures() {

        List<Integer> allowedStrings = mModeSetting.getAllowedStrings();
        List<Integer> allowedValues = mModeSetting.getAllowedValues();
        List<Integer> allowedIcons = mModeSetting.getAllowedIcons();
        Resources resources = CameraApp.getInstance().getResources();
        for(int i = 0; i < allowedStrings.size(); i++) {
            mModesMap.put(allowedValues.get(i), new ModeItemTexture(this, mRenderer,
                    resources.getString(allowedStrings.get(i)),
                    allowedIcons.get(i),
                    5,
                    4,
                    3, i, mAnimationTracker));
        }
    }

    /**
     * Builds the adapter contents: supported mode values are sorted into UI order, each mapped
     * item is deselected and laid out, then the item whose sorted position matches the current
     * mode value is selected. Every supported value is looked up in mModesMap, so it must also be
     * an allowed value.
     */
    private void addSupportedTextures() {

        List<Integer> supportedModes = mModeSetting.getAllowedSupportedValues();

        Collections.sort(supportedModes, UI_COMPARATOR);

        List<Texture> adapterTextures = new ArrayList<Texture>();

        for(int index : supportedModes) {
            ModeItemTexture texture = mModesMap.get(index);
            texture.setSelection(false);
            texture.layout();

            adapterTextures.add(texture);
        }
        ((ModeItemTexture) adapterTextures.get(supportedModes.indexOf(mModeSetting.getValue())))
                .setSelection(true);
        // Items are added in one call, only when there is at least one.
        if(!adapterTextures.isEmpty()) {
            mAdapter.addAll(adapterTextures);
        }
    }

    /**
     * Update the list switch texture selection
     */
    private void updateTexturesSelection() {

        List<Integer> supportedModes = mModeSetting.getAllowedSupportedValues();

        Collections.sort(supportedModes, UI_COMPARATOR);

        List<Texture> adapterTextures = new ArrayList<Texture>();

        for(int index : supportedModes) {
            ModeItemTexture texture = mModesMap.get(index);
            texture.setSelection(false);

            adapterTextures.add(texture);
        }
        ((ModeItemTexture) adapterTextures.get(supportedModes.indexOf(mModeSetting.getValue())))
                .setSelection(true);
    }

    /**
     * Reset the rotation of the list items to the current orientation
     */
    private void resetRotation() {
        // No tracker is passed, unlike onRotate, so the items are set to mOrientation without a
        // tracked animation.
        for (Texture texture : mAdapter) {
            ((ModeItemTexture) texture).onRotate(mOrientation, null);
        }
        mAdapter.invalidateContent();
    }

    @Override
    public void onDrawFbo(float[] matrix, float[] positionMatrix, float[] color) {
        mListTexture.drawFbo(matrix, color);
    }

    @Override
    public void onDraw(float[] matrix, float[] positionMatrix, float[] color) {
        // Background first so the list is drawn on top of the dimmed layer.
        mBackgroundTexture.draw(matrix, color);
        mListTexture.draw(matrix, color);
    }

    @Override
    public boolean onPreDraw(float[] matrix, float[] positionMatrix, float[] color) {
        // When the tracker advanced any animation this frame the list is marked dirty so its
        // content is redrawn; the return value is the list's visibility.
        if (mAnimationTracker.animationUpdate(matrix)) {
            mListTexture.setDirty();
        }
        return mListTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
        mListTexture.onSurfaceChanged(previewSize);
    }

    @Override
    protected boolean loadTexturesDeferred() {

        // Every allowed mode's texture is loaded, not only supported ones, since the supported set
        // is read again on each MODE_UI entry.
        for (Map.Entry<Integer, ModeItemTexture> entry : mModesMap.entrySet()) {
            entry.getValue().loadTexture();
        }

        mListTexture.loadTexture();
        mBackgroundTexture.loadTexture();
        // The background is scaled by half the view size on each axis and stays hidden until
        // MODE_UI is entered.
        mBackgroundTexture.setPostScale(mViewSize.width / 2f, mViewSize.height / 2f, 1);
        mBackgroundTexture.setVisibility(false);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Skipped when textures were never loaded.
        if(!isTexInitialized()) {
            return;
        }

        for (Map.Entry<Integer, ModeItemTexture> entry : mModesMap.entrySet()) {
            entry.getValue().unloadTexture();
        }

        mListTexture.unloadTexture();
        mBackgroundTexture.unloadTexture();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (mIsAnimateEnter || mIsAnimateExit) {
            return false;
        }
        return mListTexture.onUiEvent(event);
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();

        if (mListTexture != null && mViewSize != null) {

            // Half sizes are used because positions refer to texture centres in a view whose
            // origin is its centre.
            float fullTextureWidth = mListTexture.getLayoutSize().x / 2f;
            float fullTextureHeight = mListTexture.getLayoutSize().y / 2f;

            float padding = PADDING * mRenderer.getSurfaceDensity();

            ModeSwitch modeSwitch = (ModeSwitch) mTextureManager
                    .getComponent(TextureManager.DrawOrder.MODE_SWITCH);

            // Right edge of the list sits one padding in from the right edge of the view. Example:
            // view width 1080, list width 400, density 3 gives padding 72 and x = 540 - 200 - 72 =
            // 268.
            float x = mViewSize.width / 2f - fullTextureWidth - padding;
            // The list centre is offset from the mode switch centre by half the switch height,
            // half the list height and the padding, so their facing edges are one padding apart.
            float y = modeSwitch.getPosition().y + modeSwitch.getLayoutSize().y / 2f
                    + fullTextureHeight + padding;

            position.set(x, y, 0f);
        }
        return position;
    }

    @Override
    public void onListSizeChange() {
        // Re-anchors the list whenever its size changes, since getPosition depends on the list's
        // layout size.
        mListTexture.setPostTranslation(getPosition());
    }

    private float getModeBtnHeight() {
        ModeSwitch modeSwitch = (ModeSwitch) mTextureManager.getComponent(TextureManager.DrawOrder.MODE_SWITCH);

        return modeSwitch.getLayoutSize().y;
    }

    /**
     * Items are hidden and made unclickable first, then earlier animations are cancelled so old
     * and new ones never run together. For each step i, the translate moves the item at adapter
     * index count-1-i while the fade acts on the item at index i.
     */
    public synchronized void animateShow() {
        if (mIsAnimateEnter) {
            return;
        }

        mListTextureWidth = mListTexture.getLayoutSize().x;
        mListTextureHeight = mListTexture.getLayoutSize().y;
        final float listItemPadding = LIST_ITEM_PADDING * mRenderer.getSurfaceDensity();
        // Extra distance the list travels, covering the mode switch height plus padding; it
        // lengthens every translate duration.
        final float MODE_LIST_PADDING = PADDING * mRenderer.getSurfaceDensity() + getModeBtnHeight();

        final int listCount = mAdapter.size();

        for (Texture listItem : mAdapter) {
            listItem.setClickable(false);
            listItem.setVisibility(false);
        }

        mAnimationTracker.cancelAnimations();

        for (int i = 0; i < listCount; i++) {

            final ModeItemTexture modeItemTexture = (ModeItemTexture) mAdapter.get(listCount - 1 - i);

            final float startX = mListTextureWidth / 2
                    - modeItemTexture.getLayoutSize().x / 2;
            // Slot centre counted from the bottom of the list. Example: item height 60, padding
            // 72, list height 600 gives startY 30 for i = 0 and 162 for i = 1, so end y values are
            // -270 and -138.
            final float startY = i * (modeItemTexture.getLayoutSize().y + listItemPadding)
                    + modeItemTexture.getLayoutSize().y / 2;

            final int index = i;

            // Every item starts at the first slot, y = (itemHeight - listHeight) / 2, which is
            // -270 in the example, and slides out to its own slot.
            final Vector3F mStartTranslate = new Vector3F(modeItemTexture.getPostTranslation().x,
                    (modeItemTexture.getLayoutSize().y - mListTextureHeight) / 2,
                    0);

            final Vector3F mEndTranslate = new Vector3F(
                    startX,
                    startY - mListTextureHeight / 2, 0);

            // Example: list height 600, padding distance 200, item height 60 and 5 items give (600
            // + 200 - 60) / (5 * 35) = 740 / 175, about 4.23.
            final float duration = (mListTextureHeight + MODE_LIST_PADDING
                    - modeItemTexture.getLayoutSize().y)
                    / (mAdapter.size() * LIST_ANIM_DURATION);

            TranslateAnimation translateAnimation = new TranslateAnimation(
                    new AnimationCallbackAdapter() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Only the first step's start sets the enter flag and switches the
                            // renderer to continuous rendering.
                            if(index == 0) {
                                mIsAnimateEnter = true;
                                mRenderer.requestRenderContinuesly(ModesComponent.this);
                            }
                        }

                        @Override
                        public void onAnimationStep(Animation animation, int orientation) {
                            super.onAnimationStep(animation, orientation);

                            // When the list width changed during the animation, the x of both ends
                            // is pinned to the item's current x so the item stops moving sideways.
                            if (mListTextureWidth != mListTexture.getLayoutSize().x) {
                                mListTextureWidth = modeItemTexture.getPostTranslation().x;
                                mStartTranslate.set(modeItemTexture.getPostTranslation().x,
                                        mStartTranslate.y, mStartTranslate.z);
                                mEndTranslate.set(modeItemTexture.getPostTranslation().x,
                                        mEndTranslate.y, mEndTranslate.z);
                            }
                            // Show the list and its background while animating
                            if (!mListTexture.isVisible()) {
                                mListTexture.setVisibility(true);
                            }

                            if (!mBackgroundTexture.isVisible()) {
                                mBackgroundTexture.setVisibility(true);
                            }

                            // make the items show staggered
                            if (modeItemTexture.isVisible()) {
                                return;
                            }

                            modeItemTexture.setVisibility(true);
                        }

                        @Override
                        public void onAnimationCancel(Animation animation) {
                            super.onAnimationCancel(animation);
                            // Cancelling any item's translate clears the flag and returns
                            // rendering to on-demand.
                            mIsAnimateEnter = false;
                            mRenderer.requestRenderWhenDirty(ModesComponent.this);
                        }

                    }, duration, mStartTranslate, mEndTranslate);

            ModeItemTexture modeTexture = (ModeItemTexture) mAdapter.get(i);

            FadeAnimation fadeAnimation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    final int adaptorSize = mAdapter.size();
                    // The last index has the longest fade, (count) * 35, so its end marks the end
                    // of the whole show; only then are items made clickable and rendering returned
                    // to on-demand.
                    if (index == adaptorSize - 1) {
                        for (int x = 0; x < adaptorSize; x++) {
                            Texture listItem = mAdapter.get(x);
                            listItem.setClickable(true);
                        }
                        mIsAnimateEnter = false;
                        mRenderer.requestRenderWhenDirty(ModesComponent.this);
                    }

                }
            }, (i + 1) * LIST_ANIM_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);

            fadeAnimation.startAnimation(modeTexture, mOrientation);
            translateAnimation.setInterpolator(new LinearInterpolator());
            translateAnimation.startAnimation(modeItemTexture, mOrientation);
            modeItemTexture.animateScale(mAnimationTracker, mOrientation, i, listCount);

            // Each kind of animation uses its own key range. With 5 items, entering translates use
            // keys 0–4 and entering fades 10–14.
            mAnimationTracker.addAnimation(translateAnimation, listCount * LIST_ANIM_IN_TRANSLATE + i);
            mAnimationTracker.addAnimation(fadeAnimation, listCount * LIST_ANIM_IN_ALPHA + i);
        }

    }

    /**
     * Mirrors animateShow in reverse: items stop being clickable, running animations are
     * cancelled, and each item slides back toward the first slot while fading from 1 to 0. The
     * loop runs from the last index down to 0.
     */
    public synchronized void animateHide() {
        if (mIsAnimateExit) {
            return;
        }

        mListTextureWidth = mListTexture.getLayoutSize().x;
        mListTextureHeight = mListTexture.getLayoutSize().y;

        final float listItemPadding = LIST_ITEM_PADDING * mRenderer.getSurfaceDensity();

        final int listCount = mAdapter.size();

        for (Texture listItem : mAdapter) {
            listItem.setClickable(false);
        }

        mAnimationTracker.cancelAnimations();

        for (int i = listCount - 1; i >= 0; i--) {

            final ModeItemTexture modeItemTexture = (ModeItemTexture) mAdapter.get(listCount - 1 - i);

            final float startX = mListTextureWidth / 2 - modeItemTexture.getLayoutSize().x / 2;
            // End y is the item's current y moved down by i slots; example with item 60, padding
            // 72 and i = 2: 264 below where it is now.
            final float startY = modeItemTexture.getPostTranslation().y - i
                    * (modeItemTexture.getLayoutSize().y + listItemPadding);
            final int index = i;

            final Vector3F mEndTranslate = new Vector3F(startX, startY, 0);

            // Unlike animateShow, no mode switch distance is added; example 600 list height, 60
            // item height, 5 items gives 540 / 175, about 3.09.
            final float duration = (mListTextureHeight - modeItemTexture.getLayoutSize().y)
                    / (listCount * LIST_ANIM_DURATION);

            TranslateAnimation translateAnimation = new TranslateAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The loop starts at the highest index, so that translate sets the exit flag
                    // and starts continuous rendering.
                    if (index == listCount - 1) {
                        mIsAnimateExit = true;
                        mRenderer.requestRenderContinuesly(ModesComponent.this);
                    }
                }

                @Override
                public void onAnimationCancel(Animation animation) {
                    super.onAnimationCancel(animation);
                    mIsAnimateExit = false;
                    mRenderer.requestRenderWhenDirty(ModesComponent.this);
                }
            }, duration, modeItemTexture.getPostTranslation(), mEndTranslate);

            ModeItemTexture modeTexture = (ModeItemTexture) mAdapter.get(i);
            FadeAnimation fadeAnimation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Index 0 has the longest fade, count * 35 (175 with 5 items), so its end
                    // hides the list and background and ends the hide.
                    if (index == 0) {
                        mListTexture.setVisibility(false);
                        mBackgroundTexture.setVisibility(false);
                        mIsAnimateExit = false;
                        mRenderer.requestRenderWhenDirty(ModesComponent.this);
                    }
                }
            }, (listCount - i) * LIST_ANIM_DURATION, 1f, 0f, Animation.RepeatMode.RESTART, 0);

            translateAnimation.setInterpolator(new LinearInterpolator());
            translateAnimation.startAnimation(modeItemTexture, mOrientation);
            fadeAnimation.startAnimation(modeTexture, mOrientation);

            // With 5 items, exiting translates use keys 15–19 and exiting fades 20–24, apart from
            // the entering ranges.
            mAnimationTracker.addAnimation(translateAnimation, listCount * LIST_ANIM_OUT_TRANSLATE + i);
            mAnimationTracker.addAnimation(fadeAnimation, listCount * LIST_ANIM_OUT_ALPHA + i);
        }

    }

    /**
     * Position is a mode value. A new value is stored before SWITCH_MODE is dispatched, with the
     * old value under the premode key; picking the current mode only sends BACK_KEY, which closes
     * the list.
     */
    public void switchMode(int position) {
        int posMode = mModeSetting.getValue();

        if (position != posMode) {
            mModeSetting.setValue(position);

            // Dispatch the mode switch with the previous mode
            Bundle data = new Bundle();
            data.putInt("premode", posMode);
            mRenderer.dispatchEvent(new Event(Event.ACTION.SWITCH_MODE, data));
        } else {
            // User selected current mode, so just dismiss the selection dialog
            mRenderer.dispatchEvent(new Event(Event.ACTION.BACK_KEY));
        }
    }

}
