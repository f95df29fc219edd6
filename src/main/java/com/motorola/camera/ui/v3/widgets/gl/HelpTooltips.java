/*
 * Shows a single first-run help tooltip at a time over the GL camera UI, chosen from a fixed
 * priority list of tooltip kinds, and remembers which ones the user has already dismissed. Camera
 * state changes drive it: entering an idle state searches the list for the first tooltip whose
 * shouldShow passes, and other states hide the tooltip or dismiss it for good. setCurrentTooltip
 * asks the chosen Tooltip to lay itself out for the current orientation, then copies its size,
 * position, text and arrow into one shared TooltipTexture and one GradientTexture. Fades are
 * registered with an AnimationTracker that onPreDraw advances each frame. Dismissal state is
 * persisted as bits in the TooltipSetting, or in per-tooltip boolean settings for tooltips that
 * override initialize and markDismissed.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.SizeF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.TooltipSetting;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.animations.Animation;
import com.motorola.camera.ui.v3.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.v3.widgets.gl.textures.GradientTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.TooltipTexture;

import java.util.Objects;

/**
 * Manages the Help Tooltip.
 */
public class HelpTooltips extends iGlComponent {
    /**
     * Log tag returned by getTag.
     */
    private static final String TAG = "HelpTooltips";

    /**
     * Keys for the fade-in and fade-out animations in mAnimationTracker; the tooltip's action
     * handler checks FADE_OUT_ANIM so that repeated taps don't start a second fade-out.
     */
    private static final int FADE_IN_ANIM = 0;
    private static final int FADE_OUT_ANIM = 1;

    /**
     * Durations passed to the fade-in and fade-out GeneralAnimations.
     */
    private static final long FADE_IN_DURATION = 300;
    private static final long FADE_OUT_DURATION = 200;

    /**
     * Base description of one tooltip: its persisted dismissal bit, its text and action resources,
     * and the layout values that setCurrentTooltip copies into the shared textures. Subclasses
     * override updateDisplay to place the texture next to a particular UI element, shouldShow to
     * add display conditions, and shouldDismiss to name the state or key event that counts as the
     * user having acted on it.
     */
    private static abstract class Tooltip {
        /**
         * Bit of the TooltipSetting value that records this tooltip as dismissed; initialize and
         * markDismissed test and set it.
         */
        protected final long mMask;
        protected final int mTitleResource;
        protected final int mTextResource;
        protected final int[] mActionResource;
        /**
         * Size in density-independent units; updateDisplay multiplies it by the surface density to
         * get mTextureSize in pixels.
         */
        protected final SizeF mSize;

        protected TooltipTexture.ArrowDirection mArrowDirection;

        protected final boolean mHasGradient;
        protected final boolean mCanRotate;

        protected PreviewSize mTextureSize = new PreviewSize();
        protected Vector3F mTexturePosition = new Vector3F();
        protected Vector3F mGradientPosition;
        protected Rotation mGradientRotation;
        protected Vector3F mGradientSize;
        /**
         * Offset of the arrow along the tooltip's edge, in pixels relative to the texture's
         * centre; the base updateDisplay resets it to 0, and subclasses that don't assign it in a
         * given orientation leave the arrow centred.
         */
        protected float mArrowPosition;
        protected boolean mDismissed;
        /**
         * Settings are fetched once, when the tooltip object is constructed.
         */
        protected AppSettings mSettings = CameraApp.getInstance().getSettings();

        /**
         * Shorthand for a tooltip with no title: the title resource is 0.
         */
        Tooltip(long mask, int textResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            this(mask, 0, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        Tooltip(long mask, int titleResource, int textResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            mMask = mask;
            mTitleResource = titleResource;
            mTextResource = textResource;
            mActionResource = actionResource;
            mSize = size;
            mArrowDirection = arrowDirection;
            mHasGradient = hasGradient;
            mCanRotate = canRotate;
        }

        /**
         * Scales the size by the surface density and resets the position and arrow offset. With
         * density 2 and a 240×80 size, for example, the texture becomes 480×160 pixels at the
         * origin. Subclasses call this first and then set their own position.
         */
        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            mTextureSize.width = (int)(mSize.getWidth() * renderer.getSurfaceDensity());
            mTextureSize.height = (int)(mSize.getHeight() * renderer.getSurfaceDensity());

            mTexturePosition.set(0, 0, 0);
            mArrowPosition = 0;
        }

        /**
         * Entry point used by setCurrentTooltip. The base version ignores the orientation and
         * calls the two-argument overload virtually, so a subclass that overrides only the
         * two-argument form still has its version run.
         */
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            updateDisplay(renderer, textureManager);
        }

        /**
         * Reads the dismissal state from the persisted bit field: the tooltip is dismissed when
         * every bit of its mask is set. With mask 0x08 and stored value 0x0B, 0x0B & 0x08 equals
         * 0x08, so the tooltip counts as dismissed. A zero mask would always read as dismissed.
         */
        void initialize() {
            TooltipSetting tooltipSetting = CameraApp.getInstance().getSettings().getTooltipSetting();
            mDismissed = mMask == (mMask & tooltipSetting.getValue());
        }

        void onCurrentChanged(boolean added, iTextureManager textureManager) {
        }

        /**
         * Persists the dismissal by ORing this tooltip's bit into the stored value, leaving the
         * other tooltips' bits untouched.
         */
        void markDismissed() {
            TooltipSetting tooltipSetting = CameraApp.getInstance().getSettings().getTooltipSetting();
            tooltipSetting.setValue(mMask | tooltipSetting.getValue());
            mDismissed = true;
        }

        boolean shouldShow(iTextureManager textureManager) {
            return !mDismissed;
        }

        /**
         * By default no camera state and no key event dismisses a tooltip; only the action button
         * or a subclass's override does.
         */
        boolean shouldDismiss(States state) {
            return false;
        }

        boolean shouldDismiss(KeyEvent event) {
            return false;
        }
    }

    /**
     * Tooltips that appear only when ModSettings.is360() reports true, on top of not being
     * dismissed.
     */
    private static abstract class Tooltip360 extends Tooltip {
        protected final static float BUTTON_PADDING = 20.0f;
        protected final static float DEFAULT_HEIGHT = 80.0f;

        Tooltip360(long mask, int titleResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager)
                    && ModSettings.is360();
        }
    }

    /**
     * Tooltips held back until a later launch: shouldShow also requires isSecondLaunch.
     */
    private static abstract class SecondLaunchTooltip extends Tooltip {
        SecondLaunchTooltip(long mask, int textResource, int[] actionResource, SizeF size,
                            TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient,
                            boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        SecondLaunchTooltip(long mask, int titleResource, int textResource, int[] actionResource,
                            SizeF size, TooltipTexture.ArrowDirection arrowDirection,
                            boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && isSecondLaunch();
        }

        /**
         * True once the first-time tutorial flag is false and the app has been exited at least
         * once; a count of 0 keeps these tooltips hidden.
         */
        private boolean isSecondLaunch() {
            AppSettings settings = CameraApp.getInstance().getSettings();
            boolean firstTime = settings.getFirstTimeUseTutorialSetting().getValue();
            int exitTimes = settings.getExitedAppCountSetting().getValue();
            return !firstTime && exitTimes >= 1;
        }
    }

    /**
     * 360 tooltips that wait until the whole first-launch 360 group has been dismissed.
     */
    private static abstract class Tooltip360SecondLaunch extends Tooltip360 {
        /**
         * Snapshot taken in initialize, so dismissing a first-launch tooltip later in the session
         * doesn't change it until initialize runs again (at INIT_END or after a 360 help reset).
         */
        private boolean mSecondLaunch;

        Tooltip360SecondLaunch(long mask, int titleResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        @Override
        void initialize() {
            super.initialize();
            long tooltip360sDismissed = CameraApp.getInstance().getSettings().getTooltipSetting().getValue();
            // True only when every bit of FIRST_LAUNCH_360_MASK (0x3F, bits 0 to 5) is set in the
            // stored value. For example, 0x3F passes, while 0x37 fails because the 0x08 bit is
            // missing.
            mSecondLaunch = FIRST_LAUNCH_360_MASK == (tooltip360sDismissed & FIRST_LAUNCH_360_MASK);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager)
                    && mSecondLaunch;
        }
    }

    /**
     * Tooltip pointing at an item in the setting top bar, for a subclass-supplied Setting.
     * Dismissal is kept in a per-item boolean first-use setting rather than in the shared bit
     * field, so mMask is not consulted.
     */
    private static abstract class TopBarItemTooltip extends SecondLaunchTooltip {
        protected final static float ITEM_PADDING = 20.0f;

        TopBarItemTooltip(long mask, int titleResource, int textResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        TopBarItemTooltip(long mask, int textResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        @Override
        void initialize() {
            // The first-use flag being true means the tooltip has not yet been dismissed.
            mDismissed = !getFirstUseSetting().getValue();
        }

        @Override
        void markDismissed() {
            getFirstUseSetting().setValue(false);
            mDismissed = true;
        }

        /**
         * Places the tooltip below the top-bar item for the setting returned by getSetting.
         * shouldShow has already required that the item's position is non-null.
         */
        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            super.updateDisplay(renderer, textureManager);

            // The component at SETTING_CONTROLS is cast to SettingTopBar; its item position is the
            // anchor for every orientation.
            SettingTopBar settingsRenderer = (SettingTopBar) textureManager.getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
            Vector3F position = settingsRenderer.getSettingItemPosition(getSetting().getKey());

            float surfaceDensity = renderer.getSurfaceDensity();
            float padding = surfaceDensity * ITEM_PADDING;
            // Half of a 48-unit item height, in pixels, used to clear the item. With density 2,
            // the margin is 48 pixels and the padding is 40 pixels.
            float margin = surfaceDensity * 48.0f / 2.0f;

            float posX;
            float posY;

            // Unlisted orientations fall to the 0 case. In case 0 with a 480-pixel-wide texture
            // and density 2, the arrow sits at 240 − 40 = 200 pixels right of centre and the
            // texture centre at x − 200, so the arrow lands over the item.
            switch (orientation) {
                case 0:
                default:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - padding;
                    posX = position.x - mTextureSize.width / 2.0f + padding;
                    posY = position.y - margin - padding - mTextureSize.height / 2.0f;
                    break;

                // For 90 and 270 the texture is centred on the item's x, the arrow offset stays at
                // the base value 0, and the texture's width rather than its height is subtracted
                // along y.
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.RIGHT;
                    posX = position.x;
                    posY = position.y - margin - padding - mTextureSize.width / 2.0f;
                    break;

                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -mTextureSize.width / 2.0f + padding;
                    posX = position.x - mTextureSize.width / 2.0f + padding;
                    posY = position.y - margin - padding - mTextureSize.height / 2.0f;
                    break;

                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.LEFT;
                    posX = position.x;
                    posY = position.y - margin - padding - mTextureSize.width / 2.0f;
                    break;
            }

            mTexturePosition.set(posX, posY, 0.0f);
        }

        /**
         * Hides the tooltip when the top bar has no position for this setting's key, for example
         * when that item isn't present.
         */
        @Override
        boolean shouldShow(iTextureManager textureManager) {
            SettingTopBar settingsRenderer = (SettingTopBar) textureManager.getComponent(TextureManager.DrawOrder.SETTING_CONTROLS);
            Vector3F position = settingsRenderer.getSettingItemPosition(getSetting().getKey());
            return super.shouldShow(textureManager) && position != null;
        }

        /**
         * Dismisses only when the setting bar list opens for this tooltip's own setting: the state
         * must be SETTING_BAR_LIST_OPENED and the Bundle's "setting" int must equal the ordinal of
         * this setting's key. Any other state data leaves the tooltip in place.
         */
        @Override
        boolean shouldDismiss(States state) {
            Object stateData = state.getStateData();
            if (stateData != null && stateData instanceof Bundle) {
                int setting = ((Bundle) stateData).getInt("setting");
                return state == States.SETTING_BAR_LIST_OPENED
                    && Objects.equals(setting, getSetting().getKey().ordinal());
            }
            return false;
        }

        abstract Setting getSetting();
        abstract Setting<Boolean> getFirstUseSetting();
    }

    /**
     * Tooltip next to the mode slider, shown in photo mode once a sub-mode-related flag is set.
     * Its dismissal is kept in the first-time sub-mode setting, which is why it is constructed
     * with mask 0.
     */
    private static class SubModeTooltip extends Tooltip {
        protected final static float DEFAULT_HEIGHT = 80.0f;
        protected final static float DEFAULT_WIDTH = 240.0f;
        protected final static float BUTTON_PADDING = 20.0f;
        /**
         * Half of this offset is shifted left from the mode slider's position to find the button
         * the arrow points at.
         */
        protected final static float BUTTON_OFFSET = 48.0f;

        private final static SizeF SIZE = new SizeF(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        /**
         * Anchor computed on the first updateDisplay and then reused, so later rotations position
         * against the same point even if the slider has moved.
         */
        private Vector3F mButtonPosition;

        /**
         * No title, a single "got it" action, arrow initially at the bottom, no gradient,
         * rotatable.
         */
        SubModeTooltip() {
            super(0, R.string.tooltip_sub_mode, new int[] {R.string.dialog_got_it}, SIZE, TooltipTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void initialize() {
            mDismissed = !mSettings.getFirstTimeSubModeSetting().getValue();
        }

        @Override
        void markDismissed() {
            mSettings.getFirstTimeSubModeSetting().setValue(false);
            mDismissed = true;
        }

        /**
         * Anchors the tooltip to the mode button. The button is treated as a square whose side is
         * the slider's layout height, and the arrow offset and texture centre are set so the arrow
         * lines up with the button's centre.
         */
        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            super.updateDisplay(renderer, textureManager);
            float surfaceDensity = renderer.getSurfaceDensity();
            ModeSliderComponent modeSelector = (ModeSliderComponent) textureManager.getComponent(TextureManager.DrawOrder.MODES_SLIDER);
            // The cache is filled only here; the add call adjusts the vector that getPosition
            // returned.
            if (null == mButtonPosition)
            {
                mButtonPosition = modeSelector.getPosition();
                mButtonPosition.add(-BUTTON_OFFSET / 2.0f * surfaceDensity, 0, 0);
            }
            PointF modeBtnSize = modeSelector.getLayoutSize();
            float iconSize = modeBtnSize.y;
            modeBtnSize = new PointF(iconSize, iconSize);
            float paddingY = BUTTON_PADDING * surfaceDensity;

            float posX = 0;
            float posY = 0;

            // Case 0 example with density 2, a 480×160 texture and a 96-pixel icon: the arrow
            // offset is −240 + 48 = −192, posX = button x + 192, and posY = 40 + button y + 48 +
            // 80. In 90 and 270 the texture's height is used along x and its width along y. The
            // 180 case adds the padding twice. An orientation outside the four cases leaves the
            // position at (0, 0).
            switch (orientation)
            {
                case 0:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -mTextureSize.width / 2.0f + modeBtnSize.x / 2.0f;
                    posX = mButtonPosition.x + mTextureSize.width / 2.0f - modeBtnSize.x / 2.0f;
                    posY = paddingY + (mButtonPosition.y + modeBtnSize.y / 2.0f + mTextureSize.height / 2.0f);
                    break;
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.LEFT;
                    mArrowPosition = modeBtnSize.x / 2.0f - mTextureSize.height / 2.0f;
                    posX = mButtonPosition.x + modeBtnSize.x / 2.0f - mTextureSize.height / 2.0f;
                    posY = mButtonPosition.y + modeBtnSize.x / 2.0f + paddingY + mTextureSize.width / 2.0f;
                    break;
                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - modeBtnSize.x / 2.0f;
                    posX = mButtonPosition.x + mTextureSize.width / 2.0f - modeBtnSize.x / 2.0f;
                    posY = paddingY * 2 + (mButtonPosition.y + modeBtnSize.y / 2.0f + mTextureSize.height / 2.0f);
                    break;

                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.RIGHT;
                    mArrowPosition = -modeBtnSize.x / 2.0f + mTextureSize.height / 2.0f;
                    posX = mButtonPosition.x + modeBtnSize.x / 2.0f - mTextureSize.height / 2.0f;
                    posY = mButtonPosition.y + modeBtnSize.x / 2.0f + paddingY + mTextureSize.width / 2.0f;
                    break;
            }

            mTexturePosition.set(posX, posY, 0.0f);
        }

        /**
         * Shows only when not dismissed, not in image-service capture, in photo mode, with the
         * mode menu setting not equal to 1000, and with the first-time-exit-after-sub-mode flag
         * true. The base class's dismissal check is combined with these conditions.
         */
        @Override
        boolean shouldShow(iTextureManager textureManager) {
            int menuCarouselMode = mSettings.getModeMenuSetting().getMenuMode();
            boolean firstTimeEnterSubMode = mSettings.getFirstTimeExitAppAfterSubModeSetting().getValue();

            return super.shouldShow(textureManager)
                    && !mSettings.getCaptureIntentSetting().isImageServiceMode()
                    && mSettings.getModeSetting().isPhotoMode()
                    && menuCarouselMode != 1000
                    && firstTimeEnterSubMode;
        }
    }

    /**
     * Second-launch 360 tooltip pointing at the mode slider; it is dismissed for good when the
     * camera enters MODE_UI.
     */
    private static class ModeSwitch360Tooltip extends Tooltip360SecondLaunch {
        private static final float OFFSET_X = 8.0f;
        private static final SizeF SIZE = new SizeF(280.0f, DEFAULT_HEIGHT);

        protected final static float BUTTON_OFFSET = 56.0f;

        private Vector3F mButtonPosition;

        ModeSwitch360Tooltip() {
            super(MODE_SWITCH_360_MASK, R.string.tooltip_mode_switch_360, new int[] {R.string.help_next}, SIZE, TooltipTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            super.updateDisplay(renderer, textureManager);

            float surfaceDensity = renderer.getSurfaceDensity();

            ModeSliderComponent modeSelector = (ModeSliderComponent) textureManager.getComponent(TextureManager.DrawOrder.MODES_SLIDER);
            // Anchor cached on first use, as in SubModeTooltip, but shifted a full 56 units left
            // instead of half of 48.
            if (null == mButtonPosition)
            {
                mButtonPosition = modeSelector.getPosition();
                mButtonPosition.add(-BUTTON_OFFSET * surfaceDensity, 0, 0);
            }
            PointF modeBtnSize = modeSelector.getLayoutSize();
            float iconSize = modeBtnSize.y;
            modeBtnSize = new PointF(iconSize, iconSize);

            float padding = surfaceDensity * BUTTON_PADDING;
            float offsetX = surfaceDensity * OFFSET_X;

            float posX = 0;
            float posY = 0;

            // Case 0 puts the texture left of the button and the arrow near the texture's right
            // end. For example, with a 560-pixel-wide texture, a 96-pixel icon and a 16-pixel
            // offsetX, the arrow offset is 280 − 48 − 16 = 216 and posX = button x + 48 − 280 + 16
            // = button x − 216, so the arrow sits over the button's centre. Case 180 mirrors the
            // arrow offset. In 90 and 270 the texture's height is used along x.
            switch (orientation) {
                case 0:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = mTextureSize.width / 2.0f - modeBtnSize.x / 2.0f - offsetX;
                    posX = mButtonPosition.x + modeBtnSize.x / 2.0f - mTextureSize.width / 2.0f + offsetX;
                    posY = mButtonPosition.y + modeBtnSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.LEFT;
                    mArrowPosition = modeBtnSize.x / 2.0f - mTextureSize.height / 2.0f;
                    posX = mButtonPosition.x + modeBtnSize.x / 2.0f - mTextureSize.height / 2.0f;
                    posY = mButtonPosition.y + modeBtnSize.x / 2.0f + padding + mTextureSize.width / 2.0f;
                    break;
                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    mArrowPosition = -mTextureSize.width / 2.0f + modeBtnSize.x / 2.0f + offsetX;
                    posX = mButtonPosition.x + modeBtnSize.x / 2.0f - mTextureSize.width / 2.0f + offsetX;
                    posY = mButtonPosition.y + modeBtnSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;

                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.RIGHT;
                    mArrowPosition = -modeBtnSize.x / 2.0f + mTextureSize.height / 2.0f;
                    posX = mButtonPosition.x + modeBtnSize.x / 2.0f - mTextureSize.height / 2.0f;
                    posY = mButtonPosition.y + modeBtnSize.x / 2.0f + padding + mTextureSize.width / 2.0f;
                    break;
            }

            mTexturePosition.set(posX, posY, 0.0f);
        }

        /**
         * Entering the mode UI counts as the user having found the mode switch, so the tooltip is
         * dismissed.
         */
        @Override
        boolean shouldDismiss(States state) {
            return state == States.MODE_UI;
        }
    }

    /**
     * Second-launch 360 tooltip pointing at the camera-select button, dismissed on
     * CAMERA_SELECT_UI.
     */
    private static class CameraSwitch360Tooltip extends Tooltip360SecondLaunch {
        private static final float OFFSET_X = 8.0f;
        private static final float OFFSET_Y = 3.0f;

        private static final SizeF SIZE = new SizeF(280.0f, DEFAULT_HEIGHT);

        CameraSwitch360Tooltip() {
            super(CAMERA_SWITCH_360_MASK, R.string.tooltip_camera_switch_360, new int[] {R.string.dialog_got_it}, SIZE, TooltipTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            super.updateDisplay(renderer, textureManager);

            // The button's position and size are read fresh on every layout; nothing is cached.
            CameraSelect cameraSelect = (CameraSelect) textureManager.getComponent(TextureManager.DrawOrder.CAMERA_SELECT);
            Vector3F buttonPosition = cameraSelect.getPosition();
            PointF buttonSize = cameraSelect.getLayoutSize();

            float surfaceDensity = renderer.getSurfaceDensity();
            float padding = surfaceDensity * BUTTON_PADDING;
            float offsetX = surfaceDensity * OFFSET_X;
            float offsetY = surfaceDensity * OFFSET_Y;

            float posX = 0;
            float posY = 0;

            // In case 0 the arrow offset and posX cancel around the button's left edge plus
            // offsetX, so the arrow points near that edge; case 180 mirrors this. 90 and 270 shift
            // x by the full texture height and place the arrow using the button's height, with
            // arrows TOP and BOTTOM respectively.
            switch (orientation) {
                case 0:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -mTextureSize.width / 2.0f + buttonSize.x / 2.0f + offsetX;
                    posX = buttonPosition.x - buttonSize.x / 2.0f + mTextureSize.width / 2.0f - offsetX;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    mArrowPosition = buttonSize.y / 2.0f - mTextureSize.width / 2.0f;
                    posX = buttonPosition.x + mTextureSize.height;
                    posY = offsetY + (buttonPosition.y - buttonSize.y / 2.0f + mTextureSize.width / 2.0f);
                    break;
                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - buttonSize.x / 2.0f - offsetX;
                    posX = buttonPosition.x - buttonSize.x / 2.0f + mTextureSize.width / 2.0f - offsetX;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -buttonSize.y / 2.0f + mTextureSize.width / 2.0f;
                    posX = buttonPosition.x + mTextureSize.height;
                    posY = buttonPosition.y - buttonSize.y / 2.0f + mTextureSize.width / 2.0f - offsetY;
                    break;
            }

            mTexturePosition.set(posX, posY, 0.0f);
        }

        /**
         * Opening the camera-select UI dismisses this tooltip.
         */
        @Override
        boolean shouldDismiss(States state) {
            return state == States.CAMERA_SELECT_UI;
        }
    }

    /**
     * 360 tooltip above the shutter button. Only posY and the arrow side change with orientation,
     * so the texture stays centred at x = 0 and the arrow offset stays at the base value 0.
     */
    private static class Capture360Tooltip extends Tooltip360 {
        Capture360Tooltip(long mask, int textResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            super.updateDisplay(renderer, textureManager);

            ShutterButton shutterButton = (ShutterButton) textureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);
            Vector3F buttonPosition = shutterButton.getPosition();
            PointF buttonSize = shutterButton.getLayoutSize();

            float posX = 0;
            float posY = 0;
            // Half of BUTTON_PADDING: with density 2 this is 20 pixels between the button and the
            // tooltip.
            float padding = renderer.getSurfaceDensity() * BUTTON_PADDING / 2;

            // posY clears half the button and half the texture. The 90 and 270 cases use the
            // texture's width instead of its height.
            switch (orientation) {
                case 0:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.LEFT;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;

                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.RIGHT;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
            }

            mTexturePosition.set(posX, posY, 0.0f);
        }
    }

    /**
     * Shutter tooltip dismissed when a photo, multi-shot or video capture starts, detected by
     * entering SS_WAIT_FOR_MEMORY, MS_WAIT_FOR_MEMORY or VID_PRECAPTURE_SETUP.
     */
    private static class CaptureSoft360Tooltip extends Capture360Tooltip {
        private final static SizeF SIZE = new SizeF(260.0f, 80.0f);

        CaptureSoft360Tooltip() {
            super(CAPTURE_SOFT_360_MASK, R.string.tooltip_capture_360, new int[] {R.string.help_next}, SIZE, TooltipTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        boolean shouldDismiss(States state) {
            return state == States.SS_WAIT_FOR_MEMORY
                || state == States.MS_WAIT_FOR_MEMORY
                || state == States.VID_PRECAPTURE_SETUP;
        }
    }

    /**
     * Shutter tooltip for the hardware key: it is dismissed on the KEYCODE_CAMERA key-up delivered
     * through onKeyEvent, not on a camera state.
     */
    private static class CaptureHard360Tooltip extends Capture360Tooltip {
        private final static SizeF SIZE = new SizeF(260.0f, 80.0f);

        CaptureHard360Tooltip() {
            super(CAPTURE_HARD_360_MASK, R.string.tooltip_capture_key_360, new int[] {R.string.help_next}, SIZE, TooltipTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        boolean shouldDismiss(KeyEvent event) {
            return event.getKeyCode() == KeyEvent.KEYCODE_CAMERA
                && event.getAction() == KeyEvent.ACTION_UP;
        }
    }

    /**
     * 360 tooltip pointing at the viewfinder switch, dismissed when SWITCH_VIEWFINDER_CLOSE is
     * entered.
     */
    private static class ViewfinderSwitchTooltip extends Tooltip360 {
        private final static SizeF SIZE = new SizeF(240.0f, 80.0f);

        ViewfinderSwitchTooltip() {
            super(VIEWFINDER_SWITCH_MASK, R.string.tooltip_viewfinder_switch, new int[] {R.string.help_next}, SIZE, TooltipTexture.ArrowDirection.LEFT, false, true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int orientation) {
            super.updateDisplay(renderer, textureManager);

            ViewfinderSwitch viewfinderSwitch = (ViewfinderSwitch) textureManager.getComponent(TextureManager.DrawOrder.VIEWFINDER_SWITCH);
            Vector3F buttonPosition = viewfinderSwitch.getPosition();
            PointF buttonSize = viewfinderSwitch.getLayoutSize();

            float surfaceDensity = renderer.getSurfaceDensity();
            float padding = surfaceDensity * BUTTON_PADDING;

            float posX = 0;
            float posY = 0;

            // Cases 0 and 180 align the texture's left edge with the button's left edge and move
            // the arrow to the button's centre. In 90 and 270 the texture is centred on the
            // button's x and the arrow offset stays 0.
            switch (orientation) {
                case 0:
                    mArrowDirection = TooltipTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = buttonSize.x / 2.0f - mTextureSize.width / 2.0f;
                    posX = buttonPosition.x - buttonSize.x / 2.0f + mTextureSize.width / 2.0f;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 90:
                    mArrowDirection = TooltipTexture.ArrowDirection.LEFT;
                    posX = buttonPosition.x;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;

                case 180:
                    mArrowDirection = TooltipTexture.ArrowDirection.TOP;
                    mArrowPosition = -buttonSize.x / 2.0f + mTextureSize.width / 2.0f;
                    posX = buttonPosition.x - buttonSize.x / 2.0f + mTextureSize.width / 2.0f;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;

                case 270:
                    mArrowDirection = TooltipTexture.ArrowDirection.RIGHT;
                    posX = buttonPosition.x;
                    posY = buttonPosition.y + buttonSize.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
            }

            mTexturePosition.set(posX, posY, 0.0f);
        }

        @Override
        boolean shouldDismiss(States state) {
            return state == States.SWITCH_VIEWFINDER_CLOSE;
        }
    }

    /**
     * Viewfinder tooltips tell the CameraPreview component when they become current and when they
     * stop being current, through onViewfinderTooltipShow and onViewfinderTooltipHide.
     */
    private static class ViewfinderTooltip extends Tooltip360 {
        ViewfinderTooltip(long mask, int titleResource, int[] actionResource, SizeF size, TooltipTexture.ArrowDirection arrowDirection, boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        /**
         * Called with true at the end of the fade-in, and with false when the tooltip is replaced
         * or dismissed.
         */
        @Override
        void onCurrentChanged(boolean added, iTextureManager textureManager) {
            CameraPreview cameraPreview = (CameraPreview) textureManager.getComponent(TextureManager.DrawOrder.CAMERA_PREVIEW);

            if (added) {
                cameraPreview.onViewfinderTooltipShow();
            } else {
                cameraPreview.onViewfinderTooltipHide();
            }
        }
    }

    /**
     * Centred, arrowless 360 tooltip shown while the viewfinder setting value is 3. It keeps the
     * base layout at the origin.
     */
    private static class SphericalViewfinderTooltip extends ViewfinderTooltip {
        private final static SizeF SIZE = new SizeF(280.0f, 80.0f);

        SphericalViewfinderTooltip() {
            super(SPHERICAL_VIEWFINDER_MASK, R.string.tooltip_spherical_viewfinder, new int[] {R.string.dialog_got_it}, SIZE, TooltipTexture.ArrowDirection.NONE, false, true);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager)
                    && 3 == CameraApp.getInstance().getSettings().getViewfinderSetting().getValue();
        }
    }

    /**
     * Arrowless 360 tooltip shown while the viewfinder setting value is 2, placed 48 units below
     * centre.
     */
    private static class MinimapViewfinderTooltip extends ViewfinderTooltip {
        private final static SizeF SIZE = new SizeF(280.0f, 80.0f);
        private final static float OFFSET_Y = -48.0f;

        MinimapViewfinderTooltip() {
            super(MINIMAP_VIEWFINDER_MASK, R.string.tooltip_minimap_viewfinder, new int[] {R.string.dialog_got_it}, SIZE, TooltipTexture.ArrowDirection.NONE, false, true);
        }

        /**
         * Overrides the two-argument form; the base three-argument updateDisplay delegates here.
         * With density 2, the texture is placed at y = −96.
         */
        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            super.updateDisplay(renderer, textureManager);

            mTexturePosition.set(0.0f, OFFSET_Y * renderer.getSurfaceDensity(), 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager)
                    && 2 == CameraApp.getInstance().getSettings().getViewfinderSetting().getValue();
        }
    }

    /**
     * Priority order: checkTooltips shows the first entry whose shouldShow passes, so earlier
     * entries win when several are eligible, and dismissing one lets the next eligible entry
     * appear.
     */
    private Tooltip[] mTooltips = new Tooltip[] {
            new ViewfinderSwitchTooltip(),
            new SphericalViewfinderTooltip(),
            new MinimapViewfinderTooltip(),
            new CaptureSoft360Tooltip(),
            new CaptureHard360Tooltip(),
            new ModeSwitch360Tooltip(),
            new CameraSwitch360Tooltip(),
            new SubModeTooltip(),
    };

    /**
     * All eight 360 tooltip bits (0xFF); resetTooltip360 clears exactly these bits.
     */
    private static final long TOOLTIP_360_MASK = 0x00FF;
    /**
     * Bits 0 to 5: viewfinder switch, spherical, minimap, soft capture, hard capture and gallery.
     * Tooltip360SecondLaunch waits for all six of them.
     */
    private static final long FIRST_LAUNCH_360_MASK = 0x003f;
    /**
     * Bits 6 and 7: the mode-switch and camera-switch 360 tooltips.
     */
    private static final long SECOND_LAUNCH_360_MASK = 0x00c0;
    private static final long VIEWFINDER_SWITCH_MASK = 0x0001;
    private static final long SPHERICAL_VIEWFINDER_MASK = 0x0002;
    private static final long MINIMAP_VIEWFINDER_MASK = 0x0004;
    private static final long CAPTURE_SOFT_360_MASK = 0x0008;
    private static final long CAPTURE_HARD_360_MASK = 0x0010;
    private static final long MODE_SWITCH_360_MASK = 0x0040;
    private static final long CAMERA_SWITCH_360_MASK = 0x0080;
    private static final long GALLERY_360_MASK = 0x0020;

    /**
     * The tooltip whose content is loaded in the textures, or null. It stays set while the
     * textures are merely hidden by a non-idle state.
     */
    private Tooltip mCurrentTooltip;

    /**
     * True while tooltips must stay hidden. It starts true, so nothing shows until the first IDLE
     * or VID_IDLE entry, and only that transition clears it and starts a search.
     */
    private boolean mHideTooltip = true;

    /**
     * Holds the fade animations under FADE_IN_ANIM and FADE_OUT_ANIM and is advanced in onPreDraw.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Shared texture reused by every tooltip. Its doAction override starts a fade-out of the
     * current tooltip unless one is already in progress, and the dismissal itself happens when
     * that fade ends.
     */
    private TooltipTexture mTooltipTexture = new TooltipTexture(mRenderer) {
        @Override
        protected void doAction() {
            if (!mAnimationTracker.hasAnimation(FADE_OUT_ANIM)) {
                animateDismissCurrentTooltip();
            }
        }
    };

    /**
     * White gradient drawn beneath the tooltip. It is made visible only for tooltips whose
     * mHasGradient is true.
     */
    private GradientTexture mGradientTexture = new GradientTexture(mRenderer, GlToolBox.Color.WHITE, GradientTexture.DIRECTION.RIGHT);

    public HelpTooltips(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Hides, shows or dismisses tooltips as camera states change. After the switch, the current
     * tooltip, including one just chosen by checkTooltips, is checked against its own dismissal
     * state.
     */
    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {

            // Loads each tooltip's dismissal flags from settings before any idle state can show
            // one.
            case INIT_END:
                initializeTooltips();
                break;
            // Display tooltips in idle states
            case IDLE:
            case VID_IDLE:
                // Searches only on the hidden-to-idle transition, so repeated idle entries don't
                // reselect while a tooltip is already up.
                if (mHideTooltip) {
                    mHideTooltip = false;
                    checkTooltips();
                }
                break;
            // If the tooltip names this state as its trigger, it is dismissed and persisted.
            // Otherwise it is cleared without persisting, so it can be chosen again on the next
            // idle entry.
            case SETTING_BAR_LIST_OPENED:
            case SETTINGS_OPENING:
                if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(state)) {
                    dismissCurrentTooltip();
                } else {
                    mHideTooltip = true;
                    if (mCurrentTooltip != null) {
                        hideCurrentTooltip();
                    }
                }
                break;
            // Hide tooltips in states where we don't want them
            case CLOSE:
            case CAMERA_SELECT_UI:
            case CAPTURE_TIMER:
            case MODE_CHANGING_START:
            case MODE_UI:
            case MODE_SETUP:
            case MS_WAIT_FOR_MEMORY:
            case DRAG_GALLERY:
            case GALLERY_OPENING:
            case GALLERY_SECURE_PHOTO_OPENING:
            case GALLERY:
            case GALLERY_SECURE_PHOTO:
            case SS_WAIT_FOR_MEMORY:
            case VID_PRECAPTURE_SETUP:
            case VID_PREPARE_CAPTURE:
            case SWITCH_CAMERA_CLOSE:
            case SWITCH_VIEWFINDER_CLOSE:
                // Only the textures are hidden; mCurrentTooltip is kept. The next idle entry runs
                // checkTooltips again, which may pick the same tooltip and calls
                // onCurrentChanged(false) on the old one first.
                mHideTooltip = true;
                if (mCurrentTooltip != null) {
                    mTooltipTexture.setVisibility(false);
                    mGradientTexture.setVisibility(false);
                }
                break;

            // Opening the 360 help resets the 360 tooltips so that they become eligible again.
            case SETTINGS_OPENED_HELP_360:
                resetTooltip360();
                break;

            default:
                break;
        }

        // For example, entering MODE_UI first hides the mode-switch tooltip above, and then
        // dismisses it here. Because mHideTooltip is true by then, no next tooltip is searched
        // for.
        if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(state)) {
            dismissCurrentTooltip();
        }
    }

    @Override
    public void onCameraStateExit(States state) {
    }

    /**
     * Textures are created hidden; they become visible only through the fade-in's start callback.
     */
    @Override
    public synchronized boolean loadTexturesDeferred() {
        // Loads the normal texture to be displayed
        mTooltipTexture.loadTexture();
        mTooltipTexture.setVisibility(false);

        // Loads the gradient texture to be displayed
        mGradientTexture.loadTexture();
        mGradientTexture.setVisibility(false);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing is released if the textures were never initialized.
        if (!isTexInitialized()) {
            return;
        }

        mTooltipTexture.unloadTexture();
        mGradientTexture.unloadTexture();
    }

    /**
     * A key event can dismiss the current tooltip, as the hardware-capture tooltip does on camera
     * key-up. The event is then passed on to the base handler either way.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(event)) {
            dismissCurrentTooltip();
        }
        return super.onKeyEvent(keyCode, event);
    }

    /**
     * Fade animations advance before drawing. The result follows the tooltip texture's visibility;
     * the gradient's own visibility isn't checked here.
     */
    @Override
    public synchronized boolean onPreDraw(float[] dirtyMatrix, float[] projection, float[] camera) {
        mAnimationTracker.animationUpdate(dirtyMatrix);
        return mTooltipTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize dim) {
    }

    /**
     * The gradient is drawn first so the tooltip is drawn over it.
     */
    @Override
    public synchronized  void onDraw(float[] dirtyMatrix, float[] projectionMatrix, float[] cameraMatrix) {
        mGradientTexture.draw(dirtyMatrix, cameraMatrix);
        mTooltipTexture.draw(dirtyMatrix, cameraMatrix);
    }

    /**
     * Touches reach the tooltip texture only after textures are initialized; its action button
     * leads to doAction.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        return isTexInitialized() && mTooltipTexture.onUiEvent(event);
    }

    /**
     * On rotation, a tooltip that is showing, still eligible and rotatable is laid out again for
     * the new orientation and faded in again. Tooltips that cannot rotate keep their previous
     * layout.
     */
    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (isTexInitialized()) {

            // Check if there is currently a visible tooltip and if it's rotatable
            if (!mHideTooltip && mCurrentTooltip != null && mCurrentTooltip.shouldShow(mTextureManager) && mCurrentTooltip.mCanRotate) {
                setCurrentTooltip(mCurrentTooltip);
                animateDisplayCurrentTooltip();
            }
        }
    }

    /**
     * Refreshes every tooltip's mDismissed from settings.
     */
    private void initializeTooltips() {
        for (Tooltip tooltip : mTooltips) {
            tooltip.initialize();
        }
    }

    /**
     * Clears only the low eight 360 bits and keeps any higher bits. For example, 0x1CB becomes
     * 0x100. All tooltips are then re-read, so the 360 ones count as undismissed again.
     */
    private void resetTooltip360() {
        TooltipSetting tooltipSetting = CameraApp.getInstance().getSettings().getTooltipSetting();
        tooltipSetting.setValue(tooltipSetting.getValue() & ~TOOLTIP_360_MASK);

        initializeTooltips();
    }

    /**
     * Shows at most one tooltip: the first in mTooltips order that passes shouldShow. If none
     * passes, nothing changes.
     */
    private void checkTooltips() {
        for (Tooltip toolTip : mTooltips) {
            if (toolTip.shouldShow(mTextureManager)) {
                // We found a tooltip to be displayed, so we add it and animate
                setCurrentTooltip(toolTip);
                animateDisplayCurrentTooltip();
                break;
            }
        }
    }

    /**
     * Makes the tooltip current and pushes its layout into the shared textures. The previous
     * current tooltip is told it is no longer current first.
     */
    private void setCurrentTooltip(Tooltip tooltip) {
        if (mCurrentTooltip != null) {
            mCurrentTooltip.onCurrentChanged(false, mTextureManager);
        }

        mCurrentTooltip = tooltip;

        // Only rotatable tooltips pass the UI orientation to the texture; others keep whatever
        // orientation it already had.
        if (mCurrentTooltip.mCanRotate) {
            mTooltipTexture.setDisplayOrientation(mOrientation);
        }

        // Computes the size, position and arrow values read in the next lines, so it must run
        // before they are copied.
        mCurrentTooltip.updateDisplay(mRenderer, mTextureManager, mOrientation);

        mTooltipTexture.setPostTranslation(mCurrentTooltip.mTexturePosition);
        mTooltipTexture.setViewSize(mCurrentTooltip.mTextureSize);
        mTooltipTexture.setContent(mCurrentTooltip.mTitleResource, mCurrentTooltip.mTextResource, mCurrentTooltip.mActionResource);
        mTooltipTexture.setArrowDirection(mCurrentTooltip.mArrowDirection, mCurrentTooltip.mArrowPosition);
        // Runs after the view size and content are set for the new tooltip.
        mTooltipTexture.adjustHeight();

        // The gradient values are copied as the tooltip holds them; the gradient is shown only for
        // tooltips with mHasGradient.
        mGradientTexture.setPostScale(mCurrentTooltip.mGradientSize);
        mGradientTexture.setPostTranslation(mCurrentTooltip.mGradientPosition);
        mGradientTexture.setPreRotation(mCurrentTooltip.mGradientRotation);
    }

    /**
     * Permanently dismisses the current tooltip. It hides the textures, notifies the tooltip,
     * persists the dismissal and clears it. Unless tooltips are being held hidden, it then moves
     * on to the next eligible one. mCurrentTooltip must be non-null, which every caller checks
     * first.
     */
    private void dismissCurrentTooltip() {
        mTooltipTexture.setVisibility(false);
        mGradientTexture.setVisibility(false);

        mCurrentTooltip.onCurrentChanged(false, mTextureManager);

        mCurrentTooltip.markDismissed();
        mCurrentTooltip = null;

        // Chaining lets several tooltips be shown one after another in a single idle period.
        if (!mHideTooltip) {
            checkTooltips();
        }
    }

    /**
     * Clears the current tooltip without persisting anything, so it remains eligible later.
     */
    private void hideCurrentTooltip() {
        mTooltipTexture.setVisibility(false);
        mGradientTexture.setVisibility(false);
        mCurrentTooltip = null;
    }

    /**
     * Fades both textures from alpha 0 to 1 using the FADE_IN_DURATION animation, registered under
     * FADE_IN_ANIM.
     */
    private void animateDisplayCurrentTooltip() {

        GeneralAnimation fadeInAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void applyValue(Animation animation, float value) {
                mTooltipTexture.setAlpha(value);
                mGradientTexture.setAlpha(value);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mTooltipTexture.setAlpha(0.0f);
                mTooltipTexture.setVisibility(true);

                mGradientTexture.setAlpha(0.0f);
                // The gradient fades in alongside the tooltip but becomes visible only when the
                // current tooltip asks for one.
                mGradientTexture.setVisibility(mCurrentTooltip.mHasGradient);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tooltip may have been dismissed or hidden during the fade, so the show
                // notification is sent only if a tooltip is still current.
                if (mCurrentTooltip != null) {
                    mCurrentTooltip.onCurrentChanged(true, mTextureManager);
                }
            }
        }, FADE_IN_DURATION, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);

        fadeInAnim.startAnimation(mTooltipTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeInAnim, FADE_IN_ANIM);
    }

    /**
     * Fades both textures from alpha 1 to 0 and then dismisses the tooltip. The tooltip is
     * captured here so that the end callback can tell whether it is still the current one.
     */
    private void animateDismissCurrentTooltip() {
        final Tooltip fadingTooltip = mCurrentTooltip;
        GeneralAnimation fadeOutAnim = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void applyValue(Animation animation, float value) {
                mTooltipTexture.setAlpha(value);
                mGradientTexture.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade reaches alpha 0, the tooltip is dismissed and persisted if it is
                // still current, and the next eligible one may be shown.
                if (mCurrentTooltip != null && mCurrentTooltip == fadingTooltip) {
                    dismissCurrentTooltip();
                }
            }
        }, FADE_OUT_DURATION, 1.0f, 0.0f, Animation.RepeatMode.RESTART, 0);

        // Registered under FADE_OUT_ANIM, which doAction checks to ignore further taps while this
        // fade runs.
        fadeOutAnim.startAnimation(mTooltipTexture, mOrientation);
        mAnimationTracker.addAnimation(fadeOutAnim, FADE_OUT_ANIM);
    }
}
