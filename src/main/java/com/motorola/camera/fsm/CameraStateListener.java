/*
 * Defines the two calls a CameraFSM observer receives, each carrying the state involved.
 */
package com.motorola.camera.fsm;

/**
 * Listener for the states of CameraFSM. Listeners are told when a state is entered and when it is
 * left, on the thread that moves the FSM.
 */
public interface CameraStateListener {
    void onCameraStateEntry(States state);

    void onCameraStateExit(States state);
}
