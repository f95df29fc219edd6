/*
 * Draws the pro-mode side bar: a background frame plus six ProButtonTexture buttons, of which the
 * first mCurrentSize are drawn and laid out. setViewSize must come before loadTexture, which sizes
 * the bar and loads every button; unloadTexture clears the size and resets the shared static wheel
 * margins. A tap on a button re-enables the previously selected one, hides the tapped one and then
 * calls the overridable onSingleTap hook. updateSideItem refreshes button labels from
 * ProSettingWheelUI static state and then stacks the buttons bottom-up, computing the static
 * WHEEL_* pixel values on the first layout after a reset.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.ProSettingWheelUI;
import com.motorola.camera.ui.ProSettingWheelUI.WHEEL_TYPE;
import com.motorola.camera.ui.v3.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.v3.widgets.gl.ProSideBar;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.v3.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * This class represents a collection of side bars for pro mode
 */
public class ProSideBarTexture extends Texture
{
    // Tag
    private static final String TAG = "ProSideBarTexture";

    /**
     * Both sentinels are -1: UNINITED marks an unset sprite or click index, UNSPECIFIED marks a
     * wheel margin not yet computed.
     */
    private static final int UNINITED = -1;
    private static final int UNSPECIFIED = -1;
    private static final float BUTTON_HEIGHT = 50.0f;
    private static final float BUTTON_SPACING = 24f;

    private static final float TOP_BUTTON_SIZE = 36.0f;
    private static final float TOP_BUTTON_MARGIN = 6.0f;

    private static final long ROTATE_ANIM_DURATION = 300L;

    private static final int TOUCH_SLOP = 30;
    /**
     * Slot indexes into mSideButtons; slot 0 is the fold button, which setDisplayOrientation,
     * updateSideItem and showOrHideSideBarIcons leave out.
     */
    public static int FOLD_IDX = 0;
    public static int EXP_IDX = 1;
    public static int ISO_IDX = 2;
    public static int SHUTTER_IDX = 3;
    public static int WB_IDX = 4;
    public static int MF_IDX = 5;

    /**
     * Raw screen pixel values shared by all instances; updateBtnsTextsPlacement fills all three
     * when WHEEL_BOTTOM_MARGIN or WHEEL_SPACING is UNSPECIFIED, and unloadTexture resets only
     * those two.
     */
    public static int WHEEL_BUTTON_MARGIN = -1;
    public static int WHEEL_BOTTOM_MARGIN = UNSPECIFIED;
    public static int WHEEL_SPACING = UNSPECIFIED;

    private static final int TEXTURE_BUTTON_MAX_NUMBER = 6;

    // Sprite & Container
    private SideBarHolder[] mSideButtons;
    private FrameTexture mBackgroundTex;

    // Info & Settings
    private boolean mLoaded;
    private PreviewSize mViewSize;


    protected AnimationTracker mAnimationTracker = new AnimationTracker();

    private float mSpacing;

    private int mBgColor = Color.TRANSPARENT;

    private final static int BG_WIDTH = 64;

    /**
     * Slot of the last tapped button; 0 means the fold button, UNINITED means no tap yet.
     */
    private int mClickIndex = UNINITED;

    private ProSideBar mProSideBar;

    /**
     * Number of buttons drawn, laid out and expected by setIcons; it indexes mSideButtons, so it
     * must not exceed TEXTURE_BUTTON_MAX_NUMBER.
     */
    private int mCurrentSize;

    /**
     * Per-button state: mSprite keeps the icon so loadTexture can reapply it, mAlpha is multiplied
     * by the bar alpha in setAlpha, and mDisable decides between alpha 0 and 1 in
     * setSideBarItemPriv.
     */
    private static final class SideBarHolder{
        ProButtonTexture mSideItemTex;
        int mSprite = UNINITED;
        float mAlpha = 1.0f;
        boolean mDisable;
    }

    /**
     * Instantiates a new side bar settings.
     *
     * @param renderer Renderer for this component
     */
    public ProSideBarTexture(iRenderer renderer, iGlComponent component, int currentSize) {
        super(renderer);

        mProSideBar = (ProSideBar)component;
        mBackgroundTex = new FrameTexture(
                mRenderer, new int[]{mBgColor, mBgColor, mBgColor, mBgColor}, false);
        mSideButtons = new SideBarHolder[TEXTURE_BUTTON_MAX_NUMBER];
        for(int index = 0; index < TEXTURE_BUTTON_MAX_NUMBER; index++){
            mSideButtons[index] = new SideBarHolder();
            // Only the white balance and manual focus slots start with a text label.
            final boolean hasText = (WB_IDX==index || MF_IDX == index);
            mSideButtons[index].mSideItemTex = new ProButtonTexture(mRenderer,index, hasText){
                @Override
                protected void onSingleTap(PointF touchPoint ,int index) {
                    if(index <= 6){
                        // Runs while mClickIndex still holds the old slot, so the previously
                        // selected button is restored before the new one is recorded;
                        // updateItemAlpha then re-enables the others and fades the tapped button
                        // to alpha 0.
                        enterSelectedState();
                        mSideButtons[index].mDisable = true;
                        mClickIndex = index;
                        updateItemAlpha(true);
                    }

                    // The outer hook runs after the selection state has been updated.
                    ProSideBarTexture.this.onSingleTap(touchPoint, index);
                }
            };
        }

        mCurrentSize = currentSize;
        // Starting spacing in pixels; updateBtnsTextsPlacement may only shrink it.
        mSpacing    = BUTTON_SPACING * mRenderer.getSurfaceDensity();
    }

    @Override
    public synchronized void loadTexture() {
        // Layout needs the view height, so setViewSize must be called first.
        if (mViewSize == null){
            throw new RuntimeException("view size needs to be defined before loading");
        }

        // The bar is 64 dp wide and as tall as the view; at density 3 that is 192 px wide.
        mScaledSize.set(BG_WIDTH * mRenderer.getSurfaceDensity(), mViewSize.height);

        mBackgroundTex.loadTexture();
        mBackgroundTex.setPostScale(getLayoutSize().x / 2.f, getLayoutSize().y / 2.f, 1.f);
        mBackgroundTex.setVisibility(true);

        for (SideBarHolder sideBarHolder : mSideButtons) {
            sideBarHolder.mSideItemTex.loadTexture();
            // Applies an icon stored by setIcons while the texture was not loaded.
            if(sideBarHolder.mSprite != UNINITED)
                sideBarHolder.mSideItemTex.setIcon(sideBarHolder.mSprite);
            // Slop grows with density, e.g. 30 at density 3 gives 90 px.
            sideBarHolder.mSideItemTex.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());
        }

        setClickable(true);
        // setIcons, setBackgroundColor, setSideBarItemPriv and button placement check this flag
        // before touching GL-backed textures.
        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();
        for (SideBarHolder sideBarHolder : mSideButtons) {
            sideBarHolder.mSideItemTex.unloadTexture();
        }
        // Clearing the size forces a new setViewSize before the next load, and resetting the
        // margins makes the next layout recompute them.
        mViewSize = null;
        mLoaded = false;
        WHEEL_BOTTOM_MARGIN= UNSPECIFIED;
        WHEEL_SPACING = UNSPECIFIED;
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projMatrix) {

        // Run Animation updates
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projMatrix) {
        // pull out the identity matrix
        Matrix.setIdentityM(mMvpMatrix, 0);

        // Multiply the matrices for optimization
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // draw background
        mBackgroundTex.draw(mMvpMatrix, projMatrix);

        // All six buttons are loaded and receive touch events, but only the first mCurrentSize are
        // drawn.
        for(int index = 0; index < mCurrentSize; index++){
            mSideButtons[index].mSideItemTex.draw(mMvpMatrix, projMatrix);
        }
    }

    @Override
    public RectWrapper getRect() {
        Vector3F pos = getPostTranslation();
        PointF size = getLayoutSize();
        float hw = size.x / 2;
        float hh = size.y / 2;
        // The top edge is pos.y plus half the height, so y grows upward; pos (100, 0) with size
        // (192, 1000) gives left 4, top 500, right 196, bottom -500.
        return new RectWrapper(
                pos.x - hw,
                pos.y + hh,
                pos.x + hw,
                pos.y - hh
        );
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);

        AppSettings setting = CameraApp.getInstance().getSettings();
        if(null != setting){
            if(setting.getModeSetting().isProMode()){
                if(mSideButtons == null || mSideButtons.length == 0){
                    return;
                }
                // Starts at 1 so the fold button keeps its rotation; each button animates under
                // its own id, index plus 100.
                for(int index = 1; index < mCurrentSize; index++){
                    if(null != mSideButtons[index].mSideItemTex){
                        mSideButtons[index].mSideItemTex.setDisplayOrientation(displayOrientation);
                        applyRotationAnimation(mSideButtons[index].mSideItemTex, index + 100);
                    }
                }
            }
        }
    }

    private void applyRotationAnimation(final ProButtonTexture iconTexture,
                                                            int animationId) {

        float current = iconTexture.getPreRotation().mRot;
        float target = mDisplayOrientation;
        // Picks the shorter turn: current 270, target 0 gives -270, then +90, so the target
        // becomes 360; current 0, target 270 gives 270, which is over 180, so the target becomes
        // -90.
        float deltaCW = target - current;
        if (deltaCW < 0)
            deltaCW = 360 + deltaCW;
        if (deltaCW > 180){
            deltaCW = -360 + deltaCW;
        }
        target = current + deltaCW;

        final RotateAnimation rotateAnimation = new RotateAnimation(
                    new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Continuous rendering is requested only while the rotation runs and is
                        // switched back to on-demand at the end.
                        mRenderer.requestRenderContinuesly(mProSideBar);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mProSideBar);
                        // Snaps the rotation to the exact orientation, so an end value of 360 is
                        // stored as 0.
                        iconTexture.setPreRotation(mDisplayOrientation, 0, 0, 1);
                    }
                }, ROTATE_ANIM_DURATION, current, target, Animation.RepeatMode.RESTART, 0);

        rotateAnimation.startAnimation(iconTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(rotateAnimation, animationId);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBackgroundTex.setAlpha(alpha);
        for (SideBarHolder sideBarHolder : mSideButtons) {
            // A disabled button keeps mAlpha 0 and so stays invisible whatever the bar alpha is.
            float itemAlpha = sideBarHolder.mAlpha * alpha;
            sideBarHolder.mSideItemTex.setAlpha(itemAlpha);
        }
    }

    @Override
    public void setClickable(boolean clickable)
    {
        super.setClickable(clickable);
        for (SideBarHolder sideBarHolder : mSideButtons) {
            sideBarHolder.mSideItemTex.setClickable(clickable);
        }
    }

    /**
     * Sets the viewport size
     *
     * @param viewSize the new view area view size
     */
    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }

    /**
     * Sets the side bar elements icon.
     *
     * @param newIcons the new sprite indexes
     */
    public synchronized void setIcons(int[] newIcons) {
        // Needs exactly one sprite per drawn button.
        if (newIcons.length != mCurrentSize) {
            throw new RuntimeException("Wrong number of array elements");
        }

        for (int i = 0; i < newIcons.length; i++) {
            mSideButtons[i].mSprite = newIcons[i];

            // When not loaded the sprite is only stored; loadTexture applies it later.
            if (mLoaded) {
                mSideButtons[i].mSideItemTex.setIcon(newIcons[i]);
                mSideButtons[i].mSideItemTex.updateLayout();
            }
        }
    }

    public boolean isWholeFold() {

        // True only when the last tap was on the fold button.
        return (UNINITED != mClickIndex && mClickIndex == 0);
    }

    public void updateSideItem() {
        if(null != mSideButtons && 0 < mSideButtons.length){
            // text and icon are declared outside the loop, so a slot that assigns neither reuses
            // the previous slot's value.
            String text = "";
            int icon = 176;
            // Skips the fold button and covers all remaining slots, whatever mCurrentSize is.
            for(int index = 1; index < mSideButtons.length; index++){
                switch(index){
                    case 1: {
                        text = ProSettingWheelUI.mMapKey2Resource.get(WHEEL_TYPE.EXP);
                        break;
                    }
                    case 2: {
                        text = ProSettingWheelUI.mMapKey2Resource.get(WHEEL_TYPE.ISO);
                        break;
                    }
                    case 3: {
                        text = ProSettingWheelUI.mMapKey2Resource.get(WHEEL_TYPE.SHUTTER);
                        break;
                    }
                    case 4: {
                        // When the white balance flag equals 176 the button shows the localized
                        // auto label; otherwise the flag itself is used as the icon.
                        if(ProSettingWheelUI.mBarWbFlag == 176){
                            text = CameraApp.getInstance().getString(R.string.pro_side_bar_auto);
                            mSideButtons[index].mSideItemTex.setHasText(true);
                        } else {
                            mSideButtons[index].mSideItemTex.setHasText(false);
                            icon = ProSettingWheelUI.mBarWbFlag;
                        }
                        break;
                    }
                    case 5: {
                        mSideButtons[index].mSideItemTex.setHasText(true);
                        text = ProSettingWheelUI.mMapKey2Resource.get(WHEEL_TYPE.MF);
                        // When the manual focus text equals the start flag string, the button
                        // shows icon 99 instead of text.
                        if(CameraApp.getInstance().getString(R.string.pro_side_bar_mf_start_flag).equals(text)){
                            icon = 99;
                            mSideButtons[index].mSideItemTex.setHasText(false);
                        }
                        break;
                    }
                }
                // Double-icon buttons show the text or icon below the main icon; other buttons
                // take the text directly.
                if(mSideButtons[index].mSideItemTex.isDoubleIcon()){
                    if(mSideButtons[index].mSideItemTex.hasText()){
                        mSideButtons[index].mSideItemTex.setTextBelow(text);
                    } else {
                        mSideButtons[index].mSideItemTex.setTextIconBelow(icon);
                    }
                }
                else{
                    mSideButtons[index].mSideItemTex.setText(text);
                }
                // Clears the disabled flag; the stored alpha is left unchanged here.
                mSideButtons[index].mDisable = false;
                mSideButtons[index].mSideItemTex.updateLayout();
            }
        }

        // Does nothing until the texture is loaded.
        updateBtnsTextsPlacement();
    }


    public synchronized void setBackgroundColor(int color) {
        mBgColor = color;
        if (mLoaded) {
            mBackgroundTex.setColors(new int[]{mBgColor, mBgColor, mBgColor, mBgColor});
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event)
    {
        boolean consumedEvent = false;
        if(!isVisible()){
            return consumedEvent;
        }
        // Call parent to handle
        if (super.onUiEvent(event))
        {
            // Take our own coordinates
            MotionEvent e = undoMotionEventTransforms(event);

            for (SideBarHolder sideBarHolder : mSideButtons) {
                if(sideBarHolder.mSideItemTex.isVisible() && sideBarHolder
                        .mSideItemTex.onUiEvent(e)){
                    consumedEvent = true;
                }

                if(consumedEvent)
                    break;
            }
            e.recycle();
        }

        return consumedEvent;
    }

    public void updateItemAlpha( boolean needChange){
        if(null == mSideButtons)
            return;
        // All items are selectable in fold state.
        // Only click one state and left states are not selectable.
        // When selected the icon, it is not selectable.
        for(int index = 0; index < mSideButtons.length; index ++){
            // With the fold button selected, or with no selection (UNINITED), every button is
            // enabled; otherwise every button except the selected one is enabled and that one
            // keeps its flag.
            if(mClickIndex == 0){
                mSideButtons[index].mDisable = false;
            } else if(mClickIndex != index){
                mSideButtons[index].mDisable = false;
            }

            if(needChange){
                setSideBarItemPriv(index);
            }
        }
    }

    private void setSideBarItemPriv(int item){
        // Do nothing if the button is not initialized.
        if (!mLoaded)
            return;
        // The alpha values used to set the alpha of the button.
        float alpha = mSideButtons[item].mDisable? 0.f:1.f;
        mSideButtons[item].mSideItemTex.setAlpha(alpha);
        mSideButtons[item].mAlpha = alpha;
    }

    protected void onSingleTap(PointF touchPoint, int index){

    }

    /**
     * Only updates the multipliers; the textures change on the next setAlpha call.
     */
    public void resetSideBarAlpha(float alpha){
        for(SideBarHolder holder: mSideButtons){
            holder.mAlpha = alpha;
        }
    }

    private void enterSelectedState(){
        // Does nothing before the first tap or after a fold tap; otherwise it restores the
        // previously selected button's alpha and sends SETTINGS_PRO_WHEEL_SELECTED.
        if ((UNINITED != mClickIndex) && !(mClickIndex == 0)){
            if (mRenderer != null) {
                mSideButtons[mClickIndex].mDisable = false;
                setSideBarItemPriv(mClickIndex);
                mRenderer.dispatchEvent(new Event(
                        Event.ACTION.SETTINGS_PRO_WHEEL_SELECTED));
            }
        }
    }

    private synchronized void updateBtnsTextsPlacement()
    {
        if(!mLoaded)
            return;
        // Part-1: Compute placeable space
        final float topY = mProSideBar.getOffsetFromTop();
        final float bottomY = mProSideBar.getOffsetFromBottom();
        final float availableHeight = topY - bottomY;
        final float density = mRenderer.getSurfaceDensity();
        final float buttonHeightExt = (BUTTON_HEIGHT * density );
        final float usedSpace = mCurrentSize * buttonHeightExt;
        // Example: topY 900, bottomY 100, density 2 and six buttons give a height of 100 per
        // button, 600 used and 200 free.
        final float space = availableHeight - usedSpace;

        // Part-2: Update spacing between buttons
        mSpacing = Math.min(mSpacing, space / (mCurrentSize + 1));

        if(UNSPECIFIED == WHEEL_BOTTOM_MARGIN || UNSPECIFIED == WHEEL_SPACING){
            // Shifts the bottom offset by half the view height so it is measured from the view's
            // bottom edge.
            final float oldby = (bottomY+mViewSize.height/2.0f);
            final float extbly = mRenderer.getTsbOffsetBasedOnOrientation().y;
            final float btny = mViewSize.height/2.0f-mProSideBar.getTopBarPos() + (BUTTON_SPACING * density);
            // Ratio from view coordinates to raw screen pixels
            final float ret = (float)CameraApp.getInstance().getRawSize().y/(float)mViewSize.height;

            // Margin of the first button above the bottom offset
            WHEEL_BOTTOM_MARGIN = (int)(
                    (oldby + buttonHeightExt + mSpacing - extbly) * ret);

            // Distance between two neighbouring buttons
            WHEEL_SPACING = (int)(
                    (mSpacing + buttonHeightExt) * ret);

            // Distance between the top button and the top bar
            WHEEL_BUTTON_MARGIN = (int)((btny - (TOP_BUTTON_MARGIN* density) - (TOP_BUTTON_SIZE * density))*ret);

        }

        // Part-3: Layout buttons
        float lastY = - getLayoutSize().y / 2.0f;
        // Stacks buttons upward from the bottom edge, adding a gap and half a button before each
        // center; with a layout height of 1000, gap 28.57 and height 100, the centers are -421.43,
        // then -292.86.
        for (int i = 0; i < mCurrentSize; i++) {
            if(null != mSideButtons[i].mSideItemTex) {
                lastY += mSpacing + buttonHeightExt / 2.f;

                mSideButtons[i].mSideItemTex.setPostTranslation(0, lastY, 0);

                lastY += buttonHeightExt / 2.f;
            }
        }

  }

    public void showOrHideSideBarIcons(){
        // Slots 1 to 5 are shown only when the matching wheel setting is supported; the fold
        // button is not changed.
        if(mSideButtons[MF_IDX] != null){
            mSideButtons[MF_IDX].mSideItemTex.
                    setVisibility(ProSettingWheelUI.isSettingSupported(WHEEL_TYPE.MF));
        }
        if(mSideButtons[WB_IDX] != null){
            mSideButtons[WB_IDX].mSideItemTex.
                    setVisibility(ProSettingWheelUI.isSettingSupported(WHEEL_TYPE.WB));
        }

        if(mSideButtons[EXP_IDX] != null){
            mSideButtons[EXP_IDX].mSideItemTex.
                    setVisibility(ProSettingWheelUI.isSettingSupported(WHEEL_TYPE.EXP));
        }
        if(mSideButtons[ISO_IDX] != null){
            mSideButtons[ISO_IDX].mSideItemTex.
                    setVisibility(ProSettingWheelUI.isSettingSupported(WHEEL_TYPE.ISO));
        }

        if(mSideButtons[SHUTTER_IDX] != null){
            mSideButtons[SHUTTER_IDX].mSideItemTex.
                    setVisibility(ProSettingWheelUI.isSettingSupported(WHEEL_TYPE.SHUTTER));
        }
    }
}
