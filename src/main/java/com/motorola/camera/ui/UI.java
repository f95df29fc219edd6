package com.motorola.camera.ui;

import android.view.KeyEvent;
import android.view.View;

import com.motorola.camera.OrientationEvent;

/**
 * Contract between the controller and a camera UI, which also receives rotation changes and raw
 * touch events.
 */
public interface UI extends
    OrientationEvent.OnRotationChangeListener,
    View.OnTouchListener {

    /**
     * Interface fields are implicitly public static final, so implementations share this log tag.
     */
    final public String TAG = "UI";

    /**
     * Indicates to the UI that it can start interacting with the camera state.
     */
    public void start();

    /**
     * Notifies the UI that the method <resume> has completed.
     */
    public void resume();

    /**
     * Notifies the UI that the method <pause> has completed
     */
    public void pause();

    /**
     * Indicates to the UI that it must disable any camera state modules.
     */
    public void destroy();

    public void windowHasFocus();

    /**
     * Invoked when the orientation of the input rotates to <orientation>
     *
     * @param orientation
     */
    public void orientationChanged(int orientation);

    public boolean onKeyDown(KeyEvent event);
    public boolean onKeyUp(KeyEvent event);
    public boolean onKeyLongPress(KeyEvent event);

}
