/*
 * Sets up the on-screen shutter button at resume. It is removed in folio mode, in code service
 * mode or when the ModHelper camera check passes. Otherwise it gets video or still drawables and
 * is left invisible. It is also removed once INIT_START_PREVIEW is left.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.RotateImageView;

public class ShutterButton2D extends AbstractComponent {

    /**
     * Null until resume takes the non-removing branch; rotate depends on that.
     */
    private RotateImageView mShutterView;

    public ShutterButton2D(View layout, EventListener eventInformer) {
        super(layout, eventInformer);
    }

    @Override
    public void resume() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        boolean isFolioMode = settings.getFolioSetting().getValue();
        boolean isCodeServiceMode = settings.getCaptureIntentSetting()
                .isCodeServiceMode();
        if (isFolioMode || isCodeServiceMode || ModHelper.isHasselbladCamera()) {
            remove();
        } else {
            // Looked up inside the holder view that the factory passes in.
            mShutterView = mParentView.findViewById(R.id.btn_shutter);
            boolean isVideoServiceMode = settings.getCaptureIntentSetting()
                    .isVideoServiceMode();
            // Only video service mode gets the video drawables; every other case gets the still
            // shutter.
            if (isVideoServiceMode) {
                mShutterView.setBackgroundResource(R.drawable.btn_video_bg);
                mShutterView.setImageResource(R.drawable.btn_video);
            } else {
                mShutterView.setBackgroundResource(R.drawable.btn_shutter_bg);
                mShutterView.setImageResource(R.drawable.ic_shutter);
            }
            // Ends styled but invisible.
            invisible();
        }
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // Skips rotation when resume has never looked up the button.
        if (mShutterView != null) {
            mShutterView.setDegree(orientation);
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);

        if (States.INIT_START_PREVIEW.equals(state)) {
            remove();
        }
    }
}
