/*
 * Drives the camera's mode slider on the GL surface. It turns camera state-machine transitions
 * into show, hide and animation calls on one ModesSliderTexture, which also receives every touch
 * event and draw call. Loading is deferred: loadTexturesDeferred sizes, orients and loads the
 * texture, wires the item click listener and registers a touch keep-out area, and the rotate and
 * unload paths do nothing until that has happened. Two flags, mInitOrSwitch and mCameraChange, are
 * set by load, camera switch and mode setup, and are consumed on the next IDLE or VID_IDLE entry
 * to pick which mode-text animation runs. MODE_SETUP and MODE_UI read their state Bundle through
 * the same MODE_DIRECTION, SWITCH_CASE and curmode keys that switchMode in the base class writes.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeMenuSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.ui.v3.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;
import com.motorola.camera.ui.v3.widgets.gl.textures.modes.ButtonCell;

public class ModeSliderComponent extends ModesBaseComponent {

    private static final String TAG = ModeSliderComponent.class.getSimpleName();
    /**
     * Set after the texture loads and on SWITCH_START_PREVIEW. Cleared on the next IDLE/VID_IDLE
     * or MODE_UI entry. While it is true, the idle entry first shows the current mode's text and
     * then hides it.
     */
    private boolean mInitOrSwitch = false;
    /**
     * Set by MODE_SETUP and cleared together with mInitOrSwitch. When only this flag is set, the
     * idle entry calls animateHideModeText with 1 instead of 4.
     */
    private boolean mCameraChange = false;
    /**
     * True once FIRST_USE is entered without state data. Cleared only when FIRST_USE exits with
     * exit_tutorial set.
     */
    private boolean mInFirstCase;
    private ModeMenuSetting mModeMenuSetting;
    private ModeSetting mModeSetting;

    public ModeSliderComponent(iTextureManager manager,
                               iRenderer renderer) {
        super(manager, renderer);
        // The texture is only constructed here; it stays unloaded until loadTexturesDeferred runs.
        setupTexture();
        mModeSetting = CameraApp.getInstance().getSettings().getModeSetting();
        mModeMenuSetting = CameraApp.getInstance().getSettings().getModeMenuSetting();
    }

    private ModesSliderTexture mTexture;

    @Override
    public boolean onUiEvent(MotionEvent motionEvent) {
        // Touch events go straight to the texture, and its result is returned unchanged.
        return mTexture.onUiEvent(motionEvent);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onRotate(int newOrientation) {
        super.onRotate(newOrientation);
        // Before loadTexturesDeferred there is nothing to reorient; the load step applies
        // mOrientation itself.
        if (!isTexInitialized()) {
            return;
        }
        mTexture.setDisplayOrientation(newOrientation);
    }

    @Override
    public Vector3F getPosition() {
        return mTexture.getPostTranslation();
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }

    private void setupTexture() {
        mTexture = new ModesSliderTexture(mTextureManager, mRenderer,this);
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();
        // Size and orientation are set before loadTexture is called. The texture then starts
        // hidden until a state entry shows it.
        mTexture.setSize(mViewSize);
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.loadTexture();
        mTexture.setVisibility(false);
        mTexture.getSlider().setOnItemClickListener(clickListener);
        setButtonKeepOut();
        // Makes the first IDLE or VID_IDLE entry after loading play the full show-then-hide
        // mode-text sequence.
        mInitOrSwitch = true;
        return true;
    }

    @Override
    protected void unloadTextures() {
        super.unloadTextures();
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
    }

    private void show() {
        mTexture.setVisibility(true);
    }

    private void hide() {
        mTexture.setVisibility(false);
    }

    private void animateShow() {
        mTexture.animateShow();
        // Unlike the plain show path, this also marks the slider dirty after starting the fade-in.
        mTexture.getSlider().setDirty();
    }

    private void animateHide() {
        mTexture.animateHide(0);
    }

    private void enableClick(boolean enable) {
        mTexture.setClickable(enable);
    }

    /**
     * Registers a full-width touch keep-out rectangle that runs from a computed top down to the
     * surface bottom. Example: a 1080x1920 surface with a layout rect top of 300 gives top =
     * 1920/2 - 300 = 660, so the keep-out is (0, 660, 1080, 1920). The division is integer
     * division before the float subtraction, and the result is truncated to int.
     */
    public void setButtonKeepOut() {
        Rect mKeepOut = new Rect();
        RectWrapper mListRect = getLayoutRect();
        Point screenSize = mRenderer.getSurfaceSize();
        int left = 0;
        int top = (int) (screenSize.y / 2 - mListRect.mRectF.top);
        int right = screenSize.x;
        int bottom = screenSize.y;
        mKeepOut.set(left, top, right, bottom);
        CameraApp.getInstance().setTouchKeepOut(mKeepOut);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case GALLERY_SECURE_PHOTO_OPENING:
            case GALLERY_OPENING:
            case SETTINGS_PRO_WHEEL_OPENED:
                hide();
                break;
            case IDLE:
            case VID_IDLE:
                // Returning to idle re-enables the clicks that MODE_SETUP turned off. It then
                // picks the mode-text animation from the flags and clears both, so later idle
                // entries fall through to animateHideModeText(4).
                enableClick(true);
                mTexture.animateShow();
                if (mInitOrSwitch) {
                    mTexture.animateShowModeText(mModeSetting.getCurrentMode(), 1);
                    mTexture.animateHideModeText(5);
                } else if (mCameraChange) {
                    mTexture.animateHideModeText(1);
                } else {
                    mTexture.animateHideModeText(4);
                }
                mInitOrSwitch = false;
                mCameraChange = false;
                break;
            case CAPTURE_TIMER:
                animateHide();
                break;
            case SS_PRE_KPI:
                mTexture.animateHide(0.5F);
                break;
            case SS_CAPTURE:
            case MS_CAPTURE:
                mTexture.hideModeText();
                break;
            case SETTINGS_OPENING:
            case SETTINGS_OPENED:
                mTexture.hide();
                break;
            case SETTINGS_OPENED_HELP:
                mTexture.show();
                break;
            case MODE_DRAG_KEY:
                mTexture.setClickable(false);
                break;
            // curmode comes from the state Bundle; Bundle.getInt yields 0 when the key is absent.
            // A left-page mode that differs from the stored menu mode animates the menu and mode
            // button and records that mode in the menu setting. Otherwise the slider moves only
            // when the drag was LEFT or RIGHT.
            case MODE_SETUP: {
                mCameraChange = true;
                enableClick(false);
                Bundle bd = (Bundle) state.getStateData();
                int mode = bd.getInt("curmode");
                if (ModeSetting.isLeftPageMode(mode) && (mModeMenuSetting.getMenuMode() != mode)) {
                    mTexture.animateMenuAndModeBtn(mode, false);
                    mModeMenuSetting.setValue(mode);
                    if (Util.DEBUG) Log.i(TAG, "into mode = " + mode);
                } else {
                    Event.DragDirection direction = (Event.DragDirection) bd
                        .getSerializable("MODE_DIRECTION");
                    if (direction == Event.DragDirection.LEFT ||
                        direction == Event.DragDirection.RIGHT) {
                        mTexture.animateMoveSlider(mode, false, false);
                    }
                }
            }
            break;
            // Opening the mode menu: a horizontal drag resets the menu button with -1 if the menu
            // mode is not already 1000, then moves the slider to 1000. An upward drag does one of
            // those two things, depending on whether SWITCH_CASE is NORMAL_CASE.
            case MODE_UI: {
                mInitOrSwitch = false;
                mCameraChange = false;
                Bundle publishedData = (Bundle) state.getStateData();
                Event.DragDirection direction = (Event.DragDirection) publishedData
                    .getSerializable("MODE_DIRECTION");
                // 1000 is the mode menu, -1 means no mode
                if (direction == Event.DragDirection.RIGHT || direction == Event.DragDirection.LEFT) {
                    if (mModeMenuSetting.getMenuMode() != 1000) {
                        mTexture.animateMenuAndModeBtn(-1, true);
                    }
                    mTexture.animateMoveSlider(1000, false, true);
                } else if (direction == Event.DragDirection.UP) {
                    if (((Event.SwitchCase) publishedData
                        .getSerializable("SWITCH_CASE")) == Event.SwitchCase.NORMAL_CASE) {
                        mTexture.animateMenuAndModeBtn(-1, false);
                    } else {
                        mTexture.animateMoveSlider(1000, false, true);
                    }
                }
                // Set to 1000 whichever branch ran, so a later MODE_SETUP compares the new mode
                // against the menu.
                mModeMenuSetting.setValue(1000);
                // A fully transparent texture is faded in with animateShow; any other alpha just
                // makes it visible.
                if (mTexture.getAlpha() == 0.0F) {
                    animateShow();
                } else {
                    show();
                }
            }
            break;
            case MODE_HIDE_UI: {
                int curMode = mModeSetting.getCurrentMode();
                // direction is fixed to LEFT here, so the slider always moves back to the current
                // mode, and left-page modes also reset the menu button.
                Event.DragDirection direction = Event.DragDirection.LEFT;
                if (direction == Event.DragDirection.LEFT) {
                    mTexture.animateMoveSlider(curMode, false, false);
                }
                if (ModeSetting.isLeftPageMode(curMode)) {
                    mTexture.animateMenuAndModeBtn(-1, false);
                }
                show();
            }
            break;
            // After a camera switch, the slider text goes to position 1000 when
            // SWITCH_CAMERA_CLOSE recorded MODE_UI as its last_state, and to the current mode
            // otherwise. The inner break leaves the switch before that fallback update.
            case SWITCH_START_PREVIEW:
                mInitOrSwitch = true;
                Bundle bd = (Bundle)States.SWITCH_CAMERA_CLOSE.getStateData();
                if (bd != null) {
                   States lastState = (States) bd.getSerializable("last_state");
                   if (lastState != null && lastState.equals(States.MODE_UI)) {
                       mTexture.updateSliderPosText(1000);
                       break;
                   }
                }
                mTexture.updateSliderPosText(mModeSetting.getCurrentMode());
                break;
            case ERROR:
            case MS_CHECK_PRECONDITIONS:
            case PANO_INIT:
            case SWITCH_CAMERA_CLOSE:
            case PANO_START_PREVIEW:
            case FIRST_USE_ANYWHERE_HELP:
            case FIRST_USE_PANORAMA_HELP:
            case VID_WAIT_FOR_MEMORY:
                // Each of these states fades the slider out with animateHide(0).
                animateHide();
                break;
            case FIRST_USE:
                // The tutorial is shown, made clickable and flagged only when FIRST_USE carries no
                // state data; with data, nothing changes.
                if (state.getStateData() != null) {
                    break;
                } else {
                    show();
                    enableClick(true);
                    mInFirstCase = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case FIRST_USE: {
                // Only a Bundle with exit_tutorial true clears the tutorial flag; other data, or
                // none, leaves mInFirstCase as it was.
                if (state.getStateData() != null) {
                    if (state.getStateData() instanceof Bundle) {
                        Bundle publishedData = (Bundle) state.getStateData();
                        if (publishedData
                                .getBoolean("exit_tutorial")) {
                            mInFirstCase = false;
                        }
                    }
                }
            }
            break;
            case MODE_DRAG_KEY:
                mTexture.setClickable(true);
            default:
                break;
        }
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] matrix) {
        mTexture.draw(viewMatrix, matrix);
    }

    @Override
    public boolean onPreDraw(float[] matrix, float[] surfaceMatrix, float[] projMatrix) {
        // Forwards the model and projection matrices, but not the surface matrix, to the texture.
        // Its visibility then tells the caller whether there is anything to draw.
        super.onPreDraw(matrix, surfaceMatrix, projMatrix);
        mTexture.onPreDraw(matrix, projMatrix);

        return mTexture.isVisible();
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] projectionMatrix, float[] matrix) {
        mTexture.drawFbo(viewMatrix, matrix);
    }

    @Override
    public void onSurfaceChanged(PreviewSize newSize) {
        // Re-applies the current orientation through onRotate, which also skips an unloaded
        // texture.
        onRotate(mOrientation);
    }

    /**
     * Only ButtonCell items react: touch down marks the cell pressed and a click is forwarded to
     * the slider texture. Touch up and empty-space touches are ignored.
     */
    private ListTexture.OnItemClickListener clickListener = new ListTexture.OnItemClickListener() {
        @Override
        public void onItemClick(ListTexture list, Texture texture, int index) {
            if (texture instanceof ButtonCell) {
                ButtonCell cell = (ButtonCell) texture;
                mTexture.onItemClick(cell);
            }
        }

        @Override
        public void onItemTouchDown(ListTexture list, Texture texture, int index) {
            if (texture instanceof ButtonCell) {
                ((ButtonCell) texture).setPressed(true);
            }
        }

        @Override
        public void onItemTouchUp(ListTexture list, Texture texture, int index) {
            // does nothing
        }

        @Override
        public void onEmptySpaceTouched(ListTexture list) {
            // does nothing
        }

    };

    /**
     * True between a FIRST_USE entry with no state data and an exit that sets exit_tutorial.
     */
    public boolean inFirstTutorial() {
        return mInFirstCase;
    }

    public float getTopYPosition() {
        return mTexture.getSliderTop();
    }

    public float getModeListIconOffset() {
        return mTexture.getModeListIconOffset();
    }
}
