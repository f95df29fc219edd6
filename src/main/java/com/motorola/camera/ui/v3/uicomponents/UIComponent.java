/*
 * Contract for each camera UI piece: showing and hiding with or without animation, click enabling,
 * pause and resume, rotation, plus camera state callbacks from CameraStateListener.
 */
package com.motorola.camera.ui.v3.uicomponents;

import com.motorola.camera.fsm.CameraStateListener;

public interface UIComponent extends CameraStateListener {
    void animateHide();

    void animateRemove();

    void animateShow();

    void disableClick();

    void enableClick();

    void hide();

    void init();

    void invisible();

    void pause();

    void remove();

    void resume();

    void rotate(int orientation);

    void show();

    @Deprecated
    void start();

    @Deprecated
    void stop();
}
