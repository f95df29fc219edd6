/*
 * A full-screen panel offering one tappable icon-and-label item for each CAMERA entry, laid out in
 * a centred row above the modes slider over a semi-transparent background. Entering
 * CAMERA_SELECT_UI highlights the current camera and shows the items; leaving that state hides
 * them. Tapping an item calls switchCamera, which dispatches SWITCH_CAMERA for a different
 * available camera and BACK_KEY otherwise. Visibility of the first item gates drawing and input,
 * and textures must be loaded before drawing or touch handling, because mItems is created in
 * loadTexturesDeferred.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.os.Bundle;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.CameraIdSetting;
import com.motorola.camera.settings.mods.ModSettings;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.ImageAndTextResource;
import com.motorola.camera.ui.v3.widgets.gl.textures.ModesSliderTexture;

/**
 * Panel for choosing between the rear, front and 360 cameras.
 */
public class CameraSelectComponent extends iGlComponent {

    private static final String TAG = CameraSelectComponent.class.getSimpleName();
    private static final float TEXT_SIZE = 14f;
    private static final float ELEMENT_SIZE = 80f;
    private static final float ELEMENT_PADDING = 8f;
    private static final float ELEMENT_BOTTOM_MARGIN = 44f;
    private ImageAndTextResource[] mItems;
    private FrameTexture mBackgroundTexture;

    /**
     * Each value field equals the entry's position in values(). Items are built and indexed in
     * that order, and switchCamera compares callback indexes against getValue, so the two must
     * stay aligned.
     */
    enum CAMERA {
        CAM_PHONE_REAR(0, R.string.camera_phone, 75, 74),
        CAM_PHONE_FRONT(1, R.string.camera_phone_front, 59, 58),
        CAM_360(2, R.string.camera_360, 57, 56);

        public int getValue() {
            return mValue;
        }

        public String getString() {
            return CameraApp.getInstance().getString(mString);
        }

        public int getIcon() {
            return mIcon;
        }

        public int getSelectedIcon() {
            return mSelectedIcon;
        }

        private int mValue;
        private int mIcon;
        private int mString;
        private int mSelectedIcon;
        CAMERA(int value, int string, int icon, int selectedIcon) {
            mValue = value;
            mIcon = icon;
            mString = string;
            mSelectedIcon = selectedIcon;
        }
    }

    protected CameraSelectComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onCameraStateEntry(States newState) {
        switch (newState) {
            case CAMERA_SELECT_UI:
                updateTexturesSelection();
                mBackgroundTexture.setVisibility(true);
                animateShow();
                break;
        }
    }

    @Override
    public void onCameraStateExit(States lastState) {
        switch (lastState) {
            case CAMERA_SELECT_UI:
                updateTexturesSelection();
                animateHide();
                break;
        }
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        // Rotation can arrive before the items are created.
        if (mItems == null) {
            return;
        }
        for (ImageAndTextResource item : mItems) {
            item.setRotation(orientation, 0, 0, 1);
        }
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        mBackgroundTexture.draw(viewMatrix, projectionMatrix);

        for (ImageAndTextResource item : mItems) {
            item.draw(viewMatrix, projectionMatrix);
        }
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        // The first item stands in for the whole panel, because animateShow and animateHide toggle
        // all the items together.
        return mItems[0].isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize) {
    }

    @Override
    protected boolean loadTexturesDeferred() {
        final float elementSize = ELEMENT_SIZE * mRenderer.getSurfaceDensity();
        final float elementPadding = ELEMENT_PADDING * mRenderer.getSurfaceDensity();
        final float elementMargin = ELEMENT_BOTTOM_MARGIN * mRenderer.getSurfaceDensity();
        // The total row width is n items plus n-1 gaps. With density 2 and three entries: 3*160 +
        // 2*16 = 512.
        final float elementsWidth = CAMERA.values().length * elementSize + (CAMERA.values().length - 1) * elementPadding;
        // The row centre sits half an item plus the bottom margin above the top of the modes
        // slider.
        final float elementsCenterY = elementSize/2 + elementMargin + ModesSliderTexture.getModesSliderTopYPosition(mRenderer.getSurfaceDensity(), mViewSize.height);

        mItems = new ImageAndTextResource[CAMERA.values().length];
        for (int i = 0; i < CAMERA.values().length; i++) {
            final int index = i;
            mItems[index] = new ImageAndTextResource(mRenderer,
                    CAMERA.values()[index].getIcon(), CAMERA.values()[index].getSelectedIcon(),
                    CAMERA.values()[index].getString(), TEXT_SIZE,
                    CameraApp.getInstance().getColor(android.R.color.white),
                    CameraApp.getInstance().getColor(R.color.app_theme),
                    new CameraSelectCallback() {
                @Override
                public void onCameraTouchUp(int index) {
                    updateTexturesSelection();
                }

                @Override
                public void onCameraTouchDown(int index) {
                    // The pressed item is highlighted at once; touch up restores the highlight to
                    // the current camera.
                    mItems[index].setSelected(true);
                }

                @Override
                public void onCameraSelect(int index) {
                    switchCamera(index);
                }

            }, index, elementSize, elementSize);

            mItems[index].loadTexture();
            // Centres the row on x = 0. Continuing the density 2 example: -256 + 80 + i*176 gives
            // x values of -176, 0 and 176.
            mItems[index].setTranslation(-elementsWidth/2 + elementSize/2 + index * (elementPadding + elementSize), elementsCenterY, 0);
            mItems[index].setVisibility(false);
        }

        mBackgroundTexture = new FrameTexture(mRenderer, GlToolBox.Color.TRANSPARENT_50_BLACK, false);
        mBackgroundTexture.loadTexture();
        // The background is scaled by half the view size on each axis.
        mBackgroundTexture.setPostScale(mViewSize.width / 2.0f, mViewSize.height / 2.0f, 1);
        mBackgroundTexture.setVisibility(false);

        return true;
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mBackgroundTexture.unloadTexture();
        for (ImageAndTextResource item : mItems) {
            item.unloadTexture();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // While the panel is hidden, events pass through unhandled.
        if (!mItems[0].isVisible()) {
            return false;
        }
        for (ImageAndTextResource item : mItems) {
            if (item.onUiEvent(event)) {
                return true;
            }
        }

        // Any event that no item consumes calls switchCamera(-1), which matches no branch and
        // dispatches BACK_KEY.
        switchCamera(-1);

        // Do not propagate when the panel is showing
        return true;
    }

    public synchronized void animateShow() {
        for (ImageAndTextResource item : mItems) {
            item.setVisibility(true);
        }
    }

    public synchronized void animateHide() {
        for (ImageAndTextResource item : mItems) {
            item.setVisibility(false);
        }
    }

    /**
     * Switches only when the requested camera is not already active and its id is not -1.
     * Otherwise it dispatches BACK_KEY; for example, tapping the rear item while on the back
     * camera sends BACK_KEY.
     */
    public void switchCamera(int index) {

        CameraApp cameraApp = CameraApp.getInstance();
        int back = cameraApp.getBackCameraId();
        int front = cameraApp.getFrontCameraId();
        int external = cameraApp.getExternalCameraId();
        CameraIdSetting setting = cameraApp.getSettings().getCameraIdSetting();

        Bundle extras = new Bundle();
        if (!setting.isBackCamera() && index == CAMERA.CAM_PHONE_REAR.getValue() && back != -1) {
            extras.putInt("camera_id", back);
            mRenderer.dispatchEvent(new Event(Event.ACTION.SWITCH_CAMERA, extras));
        } else if (!setting.isFrontCamera() && index == CAMERA.CAM_PHONE_FRONT.getValue() && front != -1) {
            extras.putInt("camera_id", front);
            mRenderer.dispatchEvent(new Event(Event.ACTION.SWITCH_CAMERA, extras));
        } else if (!ModSettings.is360() && index == CAMERA.CAM_360.getValue() && external != -1) {
            extras.putInt("camera_id", external);
            mRenderer.dispatchEvent(new Event(Event.ACTION.SWITCH_CAMERA, extras));
        } else {
            mRenderer.dispatchEvent(new Event(Event.ACTION.BACK_KEY));
        }
    }

    private void updateTexturesSelection() {
        CameraIdSetting setting = CameraApp.getInstance().getSettings().getCameraIdSetting();
        // The front camera takes priority, then the back camera; any other id is treated as the
        // 360 camera.
        int camera = setting.isFrontCamera() ? CAMERA.CAM_PHONE_FRONT.getValue() :
                     setting.isBackCamera() ? CAMERA.CAM_PHONE_REAR.getValue() : CAMERA.CAM_360.getValue();

        for (int i = 0; i < mItems.length; i++) {
            mItems[i].setSelected(i == camera);
        }
    }

    /**
     * Implemented per item in loadTexturesDeferred; the index passed back is the item's position
     * in mItems.
     */
    public interface CameraSelectCallback {
        public void onCameraTouchUp(int index);
        public void onCameraTouchDown(int index);
        public void onCameraSelect(int index);
    }

}
