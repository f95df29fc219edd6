/*
 * Adapts the state-machine library's callback to CameraFSM: each instance is bound to one FSM and
 * one state, and when the library runs it, notifyExit passes that state to CameraFSM.notifyExit.
 */
package com.motorola.camera.fsm;

import unquietcode.tools.esm.StateMachineCallback;

/**
 * Default callback class used to notify the FSM that a state is being left.
 */
public class CameraStateOnExitCallback implements StateMachineCallback {
  /**
   * Both are fixed at construction, so one instance always reports the same state to the same FSM.
   */
  protected final CameraFSM mCameraFSM;
  protected final States mState;

  /**
   * Creates a new instance of CameraStateOnExitCallback
   *
   * @param cameraFSM of type CameraFSM
   * @param state of type States
   */
  public CameraStateOnExitCallback(CameraFSM cameraFSM, States state) {
    this.mCameraFSM = cameraFSM;
    this.mState = state;
  }

  /**
   * Performs the action required by the state machine.
   */
  @Override
  public void performAction() {
    // Subclasses overriding this skip the notification unless they call super or notifyExit.
    notifyExit();
  }

  /**
   * Notifies the FSM that the state is left.
   */
  protected void notifyExit() {
    mCameraFSM.notifyExit(mState);
  }
}
