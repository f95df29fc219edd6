/*
 * Shows a splash image chosen by the attached mod's PID while the camera starts, and removes the
 * view after preview start is left. resume casts the parent view to ImageView, so the factory must
 * pass one.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.view.View;
import android.widget.ImageView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.AppSettings;

public class ModSplash extends AbstractComponent {
    public ModSplash(View parentLayout, EventListener eventInformer) {
        super(parentLayout, eventInformer);
    }

    @Override
    public void resume() {
        // The factory passes a findViewById result, which is null when the layout lacks the view.
        if (this.mParentView == null) {
            return;
        }
        ImageView modSplash = (ImageView) this.mParentView;
        AppSettings settings = CameraApp.getInstance().getSettings();
        boolean isModeServiceMode = settings.getCaptureIntentSetting().isServiceMode();
        // PID 1536 always shows its splash, 1552 shows another only outside service mode, and any
        // other PID hides the view. Rotation is reset to 0 so the image stays upright.
        switch (ModHelper.getModPid()) {
            case 1536:
                modSplash.setRotation(0.0f);
                modSplash.setImageDrawable(CameraApp.getInstance().getDrawable(R.drawable.ic_mod_splash_hasselblad));
                show();
                return;
            default:
                hide();
                return;
            case 1552:
                if (!isModeServiceMode) {
                    modSplash.setRotation(0.0f);
                    modSplash.setImageDrawable(CameraApp.getInstance().getDrawable(R.drawable.ic_mod_splash_360));
                    show();
                    return;
                }
                hide();
                return;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        super.onCameraStateExit(state);
        if (States.INIT_START_PREVIEW.equals(state)) {
            // Removed once INIT_START_PREVIEW is left, so the splash lasts only through preview
            // start.
            remove();
        }
    }
}
