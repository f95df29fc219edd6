/*
 * Reads an enable flag and a touch location from another state's bundle, then sets the metering
 * and focus areas to that point or clears them. After that it hands over to the inherited
 * parameter update.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.FocusAreasSetting;
import com.motorola.camera.settings.MeteringAreasSetting;

/**
 * Sets the metering and focus areas from the touch location held in
 * a state's bundle, or clears them, before updating the parameters.
 */
public class RoiAreasOnEntry extends UpdateParametersOnEntry {
    private static final String TAG = RoiAreasOnEntry.class.getSimpleName();
    private final States mStateHoldingBundle;

    /**
     * @param cameraFSM
     * @param state
     * @param stateHoldingBundle
     * @param baseActions see {@link BaseActions}
     */
    public RoiAreasOnEntry(final CameraFSM cameraFSM, final States state,
            final States stateHoldingBundle, final BaseActions baseActions) {
        super(cameraFSM, state, baseActions);
        mStateHoldingBundle = stateHoldingBundle;
    }

    @Override
    public void performAction() {
        // A missing "enable" key leaves this false, which clears both areas; a missing "location"
        // leaves the point null.
        boolean enable = false;
        PointF location = null;

        Bundle bundle = (Bundle) mStateHoldingBundle.getStateData();
        if (bundle.containsKey("enable")) {
            enable = bundle.getBoolean("enable");
        }
        if (bundle.containsKey("location")) {
            location = bundle.getParcelable("location");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "enable:" + enable + " loc:" + location);
        }

        final AppSettings settings = CameraApp.getInstance().getSettings();
        final FocusAreasSetting focusAreasSetting = settings.getFocusAreasSetting();
        final MeteringAreasSetting meteringAreasSetting = settings.getMeteringAreasSetting();

        // An area is set only when the camera reports at least one area of that kind; clearing
        // with null is done regardless of support.
        if (enable) {
            if (meteringAreasSetting.getMaxMeteringAreas() > 0) {
                meteringAreasSetting.setAreaFromTouch(location);
            }
            if (focusAreasSetting.getMaxFocusAreas() > 0) {
                focusAreasSetting.setAreaFromTouch(location);
            }
        } else {
            meteringAreasSetting.setAreaFromTouch(null);
            focusAreasSetting.setAreaFromTouch(null);
        }

        // The parent action runs last, so it sees the area settings already changed.
        super.performAction();
    }
}
