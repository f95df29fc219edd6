/*
 * Shows a faded-in list of choices for one camera setting, placed under the top-bar control the
 * user opened. Entering SETTING_BAR_LIST_OPENED reads the control count, the control index and the
 * setting from the state Bundle. It then fills a fixed pool of item textures from that setting's
 * allowed values, hands them to the ListAdapter and fades the list in. Leaving that state fades
 * the list out, then clears visibility, transforms and adapter contents. onListSizeChange and
 * onRotate place the list under the chosen control, and item taps set the value and dispatch an
 * Event.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TopBarControlsTexture;

import java.util.ArrayList;
import java.util.List;

public class TopBarControlsComponent extends iGlComponent
        implements ListTexture.ListSizeChanged {
    private static final String TAG = TopBarControlsComponent.class.getSimpleName();
    /**
     * Read once at class load from the CameraApp instance, so that instance must exist before this
     * class is first used.
     */
    private static final int LIST_BACKGROUND = CameraApp.getInstance().getColor(R.color.topbar_list_background);
    public static final int FADE_DURATION = 200;
    private static final float MAX_ALPHA = 1.f;
    /**
     * Sizes and edge distances are in density-independent units and are always multiplied by
     * mDensity before use.
     */
    private static final float LIST_ITEM_WIDTH = 144.f;
    private static final float LIST_ITEM_HEIGHT = 48.f;
    private static final float DIST_EDGE_VERTICAL = 24.f;
    private static final float DIST_EDGE_HORIZONTAL = 32.f;

    /**
     * Size of the texture pool built in the constructor; setupListFor fills at most this many
     * entries.
     */
    private static final int MAX_NUM_ITEMS = 4;

    private final List<TopBarControlsTexture> mTextures = new ArrayList<TopBarControlsTexture>(MAX_NUM_ITEMS);
    private final ListTexture mControlsList;
    private final ListAdapter mControlsAdapter;

    private float mDensity;

    /**
     * Separate ids let the tracker cancel the state-driven fade and the menu fade independently of
     * each other.
     */
    private static final int ANIMATION_ID = 1;
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Set from the state Bundle; onListSizeChange splits the view width into mTotalCount equal
     * slots and anchors the list on slot mCurrentIndex.
     */
    private int mTotalCount;
    private int mCurrentIndex;
    private AppSettings.SETTING mActiveSetting = AppSettings.SETTING.HDR;
    private static final int MENU_ANIM_FADE = 2;
    private static final long MENU_ANIM_FADE_DURATION = 150;

    /**
     * Fades the list to full or zero alpha, and cancels any earlier fade with the same id so that
     * two fades never run at once.
     */
    private class ShowHideMenuRunnable implements Runnable {
        private final boolean mIsShow;

        public ShowHideMenuRunnable(boolean show) {
            mIsShow = show;
        }

        @Override
        public void run() {
            if (!isTexInitialized()) {
                return;
            }

            mAnimationTracker.cancelAnimation(MENU_ANIM_FADE);

            // A hidden list starts from 0 whatever alpha it kept, so a fade-in never jumps from a
            // stale value.
            float startAlpha = mControlsList.isVisible() ? mControlsList.getAlpha() : 0;
            float endAlpha = mIsShow ? MAX_ALPHA : 0;
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mControlsList.setVisibility(true);
                    // Rendering runs continuously only while the fade runs and returns to
                    // dirty-driven rendering when it ends.
                    mRenderer.requestRenderContinuesly(TopBarControlsComponent.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mControlsList.setVisibility(mIsShow);
                    mRenderer.requestRenderWhenDirty(TopBarControlsComponent.this);
                }
            }, MENU_ANIM_FADE_DURATION, startAlpha, endAlpha, Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mControlsList, mOrientation);
            mAnimationTracker.addAnimation(animation, MENU_ANIM_FADE);
        }
    }

    private ShowHideMenuRunnable mFadeInRunnable;
    private ShowHideMenuRunnable mFadeOutRunnable;

    public TopBarControlsComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mControlsList = new ListTexture(textureManager, renderer, this);
        // The list starts fully transparent, and animateShow fades it up from that alpha.
        mControlsList.setAlpha(0);
        mControlsList.setBackgroundColor(LIST_BACKGROUND);
        mControlsAdapter = new ListAdapter();
        mControlsList.setAdapter(mControlsAdapter);
        mControlsList.setListSizeChangeListener(this);
        // All item textures are created once here and reused for every setting; setupListFor only
        // changes their content.
        for (int i = 0; i < MAX_NUM_ITEMS; i++) {
            mTextures.add(new TopBarControlsTexture(mRenderer, this));
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States state) {
        // UI updating
        switch (state) {
            case SETTING_BAR_LIST_OPENED:
                // The adapter is emptied before refilling so items from the previously opened
                // setting do not remain.
                mControlsAdapter.clear();
                Bundle stateData = (Bundle)state.getStateData();
                // Bundle.getInt returns 0 for a missing key, so a missing count leaves mTotalCount
                // at 0 and onRotate then skips layout.
                mTotalCount = stateData.getInt("total-controls");
                mCurrentIndex = stateData.getInt("current-control");
                int pos = stateData.getInt("setting");
                mActiveSetting = AppSettings.SETTING.getSetting(pos);
                setupListFor(mActiveSetting);

                animateShow();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case SETTING_BAR_LIST_OPENED:
                animateHide();
                break;
            default:
                break;
        }
    }

    private void resetTextures() {
        clearTransformation();
        mControlsAdapter.clear();
    }

    /**
     * Fades from the current alpha to full over FADE_DURATION ms, so a reopen during a fade-out
     * continues from, for example, 0.4 instead of restarting at 0.
     */
    private synchronized void animateShow() {
        if (!isTexInitialized()) {
            return;
        }

        mAnimationTracker.cancelAnimation(ANIMATION_ID);

        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation arg0) {
                mControlsList.setVisibility(true);
                // Both the list and this component are redrawn every frame while the fade runs.
                mControlsList.requestRenderContinuously(mControlsList);
                mRenderer.requestRenderContinuesly(TopBarControlsComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                mControlsList.requestRenderWhenDirty(mControlsList);
                mRenderer.requestRenderWhenDirty(TopBarControlsComponent.this);
            }
        }, FADE_DURATION, mControlsList.getAlpha(), MAX_ALPHA, Animation.RepeatMode.RESTART, 0);

        animation.startAnimation(mControlsList, mOrientation);
        mAnimationTracker.addAnimation(animation, ANIMATION_ID);
    }

    private synchronized void animateHide() {
        if (!isTexInitialized()) {
            return;
        }

        // An invisible list has nothing to fade out, so the adapter and transforms are not reset
        // in that case.
        if (mControlsList.isVisible()) {
            mAnimationTracker.cancelAnimation(ANIMATION_ID);

            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    mControlsList.requestRenderContinuously(mControlsList);
                    mRenderer.requestRenderContinuesly(TopBarControlsComponent.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding and resetting are posted to mHandler and done under the list's lock,
                    // so the adapter and transforms are changed outside the animation callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mControlsList) {
                                mControlsList.setVisibility(false);
                                resetTextures();
                            }
                        }
                    });

                    mControlsList.requestRenderWhenDirty(mControlsList);
                    mRenderer.requestRenderWhenDirty(TopBarControlsComponent.this);
                }
            }, FADE_DURATION, mControlsList.getAlpha(), 0, Animation.RepeatMode.RESTART, 0);

            animation.startAnimation(mControlsList, mOrientation);
            mAnimationTracker.addAnimation(animation, ANIMATION_ID);
        }
    }

    @Override
    public void onDrawFbo(float[] proj, float[] mvp, float[] modelView) {
        mControlsList.drawFbo(proj, modelView);
    }

    @Override
    public void onDraw(float[] proj, float[] mvp, float[] modelView) {
        mControlsList.draw(proj, modelView);
    }

    @Override
    public boolean onPreDraw(float[] proj, float[] mvp, float[] modelView) {
        // Advances the tracked fades each frame before drawing, then reports whether the list is
        // visible.
        mAnimationTracker.animationUpdate(proj);
        return mControlsList.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        mControlsList.onSurfaceChanged(size);
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        for (TopBarControlsTexture b : mTextures) {
            b.unloadTexture();
        }
        mControlsList.unloadTexture();
    }

    /**
     * Density is read here, so item sizes are only correct after this runs; for example density 3
     * gives 432 x 144 pixel items.
     */
    @Override
    protected boolean loadTexturesDeferred() {
        mFadeInRunnable = new ShowHideMenuRunnable(true);
        mFadeOutRunnable = new ShowHideMenuRunnable(false);

        mControlsList.loadTexture();
        mDensity = mRenderer.getSurfaceDensity();
        PreviewSize buttonSize = new PreviewSize(
                (int)(mDensity * LIST_ITEM_WIDTH),
                (int)(mDensity * LIST_ITEM_HEIGHT));
        for (TopBarControlsTexture b : mTextures) {
            b.setViewSize(buttonSize);
            b.loadTexture();
        }
        return true;
    }

    /**
     * Places the list next to the slot of control mCurrentIndex. Example with width 1080, 4
     * controls and index 1: margin is 270 and translation is -540 + 270 + 135 = -135, the slot
     * centre measured from the view centre.
     */
    @Override
    public void onListSizeChange() {
        // An empty list or an unknown view size gives nothing to place, for example after
        // setupListFor found no setting.
        if (mControlsAdapter.isEmpty() || mControlsList == null || mViewSize == null) {
            return;
        }

        mControlsList.setPreRotation(mOrientation, 0, 0, 1);
        final float baseHeight = mDensity * LIST_ITEM_HEIGHT;
        PointF listSize = mControlsList.getLayoutSize();
        final float margin = mViewSize.width / mTotalCount;
        final float translation = -mViewSize.width / 2.f + mCurrentIndex * margin + margin / 2;
        if (mOrientation == 0 || mOrientation == 180) {
            // The list's top edge sits one item height below the top of the view.
            final float yTranslation = mViewSize.height / 2.f - baseHeight - listSize.y / 2;
            // The list's near edge is offset from the slot centre by half a slot or 24 units,
            // whichever is smaller. At density 3 with a 270 margin this is min(135, 72) = 72.
            final float depth = Math.min(margin / 2,
                    mDensity * DIST_EDGE_VERTICAL);
            Vector3F translate = new Vector3F(
                    translation - depth + listSize.x / 2,
                    yTranslation, 0);
            // If the list would pass the right edge while anchored on a right-half slot, it is
            // flipped so that its right edge sits depth past the slot centre.
            if (translation > 0 && translate.x + listSize.x / 2 > mViewSize.width / 2.f) {
                translate.x = translation + depth - listSize.x / 2;
            }
            mControlsList.setPostTranslation(translate);

            float x;
            // x is the slot centre's distance from the list's left edge at 0 degrees, and from its
            // right edge at 180, where the list is rotated.
            if (mOrientation == 0) {
                x = translation - (translate.x - listSize.x / 2);
            } else {
                x = translate.x + listSize.x / 2 - translation;
            }
            // nearEdge is computed after any flip, so it is true only if the list still overruns
            // the right edge.
            boolean nearEdge = translate.x + listSize.x / 2 > mViewSize.width / 2.f;

            for (TopBarControlsTexture b : mTextures) {
                b.setIconPosition(x, nearEdge);
            }
        } else {
            // With the list rotated by 90 or 270, its layout x runs along the screen's vertical
            // axis and its layout y runs horizontally, so the two sizes swap roles here.
            final float xTranslation = mViewSize.height / 2.f - baseHeight - listSize.x / 2;
            PointF btnSize = mControlsAdapter.get(0).getLayoutSize();
            Vector3F translate = new Vector3F(
                    translation + btnSize.y / 2 - listSize.y / 2,
                    xTranslation, 0);
            // If the list's left side passes the left edge of the view, it is moved to the
            // opposite side of the slot.
            if (translate.x - listSize.y / 2 < -(mViewSize.width / 2.f)) {
                translate.x = translation - btnSize.y / 2 + listSize.y / 2;
            }
            mControlsList.setPostTranslation(translate);

            // In landscape the icon keeps a fixed 32-unit inset, measured from one end at 270 and
            // from the other end of the item at 90.
            float x = mOrientation == 270 ?
                    mDensity * DIST_EDGE_HORIZONTAL : (btnSize.x - mDensity * DIST_EDGE_HORIZONTAL);
            for (TopBarControlsTexture b : mTextures) {
                b.setIconPosition(x, false);
            }
        }
        mControlsList.setDirty();
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        // Layout is redone only after a list has been opened, because mTotalCount divides the
        // width in onListSizeChange.
        if (isTexInitialized() && mTotalCount != 0) {
            onListSizeChange();
        }
    }

    private void clearTransformation() {
        mControlsList.clearScale();
        mControlsList.clearTranslation();
        mControlsList.clearRotation();
    }

    /**
     * The names, icons and selected-icons lists are indexed in step with the allowed values, so
     * each must have an entry for every value. If the setting is absent the adapter stays empty.
     */
    private void setupListFor(AppSettings.SETTING setting) {
        CameraApp app = CameraApp.getInstance();
        ISetting isetting = app.getSettings().get(setting);
        if (isetting == null) {
            return;
        }

        List<Integer> names = isetting.getAllowedSupportedStrings();
        List<Integer> icons = isetting.getAllowedSupportedIcons();
        List<Integer> selectedIcons = isetting.getAllowedSupportedSelectedIcons();
        List<String> modes = isetting.getAllowedSupportedValues();
        PreviewSize buttonSize = new PreviewSize(
                (int)(mDensity * LIST_ITEM_WIDTH),
                (int)(mDensity * LIST_ITEM_HEIGHT));

        for (int i = 0; i < MAX_NUM_ITEMS; i++) {
            TopBarControlsTexture b = mTextures.get(i);
            // Pool entries past the number of allowed values are blanked and hidden, but they stay
            // in mTextures.
            if (i < modes.size()) {
                Integer name = names.get(i);
                Integer icon = icons.get(i);
                Integer selectedIcon = selectedIcons.get(i);
                // A null resource id becomes -1, which is also the value used to blank an unused
                // entry.
                b.setText(name == null ? -1 : name);
                // For flash in video mode, the "off" value gets a fixed icon pair instead of the
                // setting's own icons.
                if (AppSettings.SETTING.FLASH.equals(setting) &&
                        CameraApp.getInstance().getSettings().getModeSetting().isVideoMode() &&
                        "off".equals(modes.get(i))) {
                    b.setIcon(172, 173);
                } else {
                    b.setIcon(
                            icon == null ? -1 : icon,
                            selectedIcon == null ? -1 : selectedIcon);
                }
                b.setViewSize(buttonSize);
                b.setTopBarControlsLayout();
                b.setPosition(i);
                b.setVisibility(true);
                b.setSelected(false);
            } else {
                b.setText(-1);
                b.setIcon(-1, -1);
                b.setVisibility(false);
            }
        }

        // A result of -1 leaves every item unselected.
        int supportedPos = isetting.getAllowedSupportedPos(modes);
        if (supportedPos != -1) {
            mTextures.get(supportedPos).setSelected(true);
        }

        // Only the filled entries go into the adapter, so its size equals the number of allowed
        // values.
        mControlsAdapter.addAll(mTextures.subList(0, modes.size()));
        adjustWidths();
    }

    /**
     * Sets the value at the tapped position, then dispatches one Event. If the value changed,
     * TOPBAR_PRO gets SWITCH_MODE and any other setting gets ON_SCREEN_SETTING_CHANGE. If the
     * value did not change, or the previous value was null, BACK_KEY is dispatched. If any step
     * throws, the exception is logged and no event is sent.
     */
    public void onItemClick(int position) {
        CameraApp app = CameraApp.getInstance();
        ISetting isetting = app.getSettings().get(mActiveSetting);
        Event backKey;
        try {
            Object prev = isetting.getValue();
            isetting.setValueFromUI(isetting.getAllowedSupportedValues().get(position));
            Bundle data = new Bundle(1);
            // If the setting is changing
            if (prev != null && !prev.equals(isetting.getValue())) {
                if (mActiveSetting.equals(AppSettings.SETTING.TOPBAR_PRO)) {
                    backKey = new Event(Event.ACTION.SWITCH_MODE, data);
                    int preMode = 0;
                    int curMode = 0;
                    // A value equal to 2 maps to mode 4, and any other value maps to 0, for both
                    // the old and the new value.
                    if (prev.equals(Integer.valueOf(2))) {
                        preMode = 4;
                    }
                    if (isetting.getValue().equals(Integer.valueOf(2))) {
                        curMode = 4;
                    }
                    data.putInt("premode", preMode);
                    data.putInt("curmode", curMode);
                } else {
                    data.putSerializable("setting", mActiveSetting);
                    backKey = new Event(Event.ACTION.ON_SCREEN_SETTING_CHANGE, data);
                }
            } else {
                backKey = new Event(Event.ACTION.BACK_KEY);
            }
            mRenderer.dispatchEvent(backKey);
        } catch (Exception e) {
            Log.d(TAG, "Exception while trying to set state :" + e.getMessage());
        }
    }

    /**
     * Highlights only the touched item; a position outside the adapter deselects every item.
     */
    public void onItemDown(int position) {
        for (int i = 0; i < mControlsAdapter.size(); i++) {
            TopBarControlsTexture b = (TopBarControlsTexture) mControlsAdapter.get(i);
            b.setSelected(i == position);
        }
        mControlsList.onDirty();
    }

    /**
     * Gives every item the same width. The largest overflow among the items is added to the first
     * item's width. For example, 432 plus a largest excess of 40 makes every item 472 wide.
     */
    private void adjustWidths() {
        float excessWidth = 0;
        for (int i = 0; i < mControlsAdapter.size(); i++) {
            TopBarControlsTexture b = (TopBarControlsTexture) mControlsAdapter.get(i);
            excessWidth = Math.max(excessWidth, b.getExcessWidth());
        }
        if (excessWidth > 0) {
            PointF buttonSize = mControlsAdapter.get(0).getLayoutSize();
            for (int i = 0; i < mControlsAdapter.size(); i++) {
                TopBarControlsTexture b = (TopBarControlsTexture) mControlsAdapter.get(i);
                b.setViewSize(new PreviewSize(
                        (int)(buttonSize.x + excessWidth),
                        (int)(mDensity * LIST_ITEM_HEIGHT)));
                b.setTopBarControlsLayout();
            }
            mControlsList.onChanged();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches are ignored until textures are loaded.
        return isTexInitialized() ? mControlsList.onUiEvent(event) : false;
    }
}
