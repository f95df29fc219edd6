package com.motorola.camera.ui;

import android.view.ViewGroup;

import com.motorola.camera.Controller;
import com.motorola.camera.ui.v3.UIManager;

public class UILoader {

    // Indicates that the camera should launch a UI for MOTO CAM 3.0
    final private static int CAMERA_3 = 3;

    /**
     * Always returns a new UIManager; uiId does not change the result.
     */
    public static UI loadUI(Controller cntrlr, ViewGroup bin,
            int uiId) {

        switch(uiId) {
        default:
        case CAMERA_3:
            // Every UI id loads the CAM 3.0 UI.
            return new UIManager(cntrlr, bin);
        }
    }

}
