/*
 * Front/rear camera switch control: every branch of resume makes its view invisible, rotation
 * turns the icon only while it is visible, and leaving INIT_START_PREVIEW sets the view to GONE.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.hardware.Camera;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.RotateImageView;

public class CameraSwitch extends AbstractComponent{

    public CameraSwitch(View view, EventListener listener) {
        super(view, listener);
    }

    @Override
    public void resume() {
        super.resume();
        // Whatever the camera count, folio setting or capture intent, each branch calls
        // invisible(), so after resume the view is always invisible.
        if (Camera.getNumberOfCameras() > 1) {
            if (!CameraApp.getInstance().getSettings().getFolioSetting().getValue() &&
                    !CameraApp.getInstance().getSettings().getCaptureIntentSetting().isCodeServiceMode()) {
                invisible();
                return;
            }
            invisible();
            return;
        }
        invisible();
    }

    @Override
    public void rotate(int degree) {
        super.rotate(degree);
        // Only a visible icon is turned; the degree is still stored by super.rotate.
        if(mParentView.getVisibility() == View.VISIBLE) {
            ((RotateImageView)mParentView).setDegree(degree);
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);
        // Leaving INIT_START_PREVIEW sets the view to GONE, not just invisible.
        if(States.INIT_START_PREVIEW.equals(state)) {
            remove();
        }
    }
}
