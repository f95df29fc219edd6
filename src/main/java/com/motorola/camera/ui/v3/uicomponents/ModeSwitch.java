/*
 * Sets the mode switch view's visibility at resume, invisible in service mode or folio and shown
 * otherwise, and turns it with the device while visible. The view is removed once
 * INIT_START_PREVIEW is left.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.ui.v3.widgets.RotateImageView;

public class ModeSwitch extends AbstractComponent {

    public ModeSwitch(View layout, EventListener eventInformer) {
        super(layout, eventInformer);
    }

    @Override
    public void resume() {
        AppSettings settings = CameraApp.getInstance().getSettings();
        boolean isModeServiceMode = settings.getCaptureIntentSetting().isServiceMode();
        if (isModeServiceMode || settings.getFolioSetting().getValue()) {
            invisible();
        } else {
            show();
        }
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // The degree is applied only while visible, and the parent view must be a RotateImageView
        // for the cast to work.
        if (mParentView.getVisibility() == View.VISIBLE) {
            ((RotateImageView)mParentView).setDegree(orientation);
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
