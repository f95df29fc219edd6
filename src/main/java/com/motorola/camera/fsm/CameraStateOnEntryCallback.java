package com.motorola.camera.fsm;

import unquietcode.tools.esm.StateMachineCallback;

/**
 * Default callback class used to notify the FSM that onEntry is done.
 */
public class CameraStateOnEntryCallback implements StateMachineCallback {
  protected final CameraFSM mCameraFSM;
  protected final States mState;
  /**
   * When false, this class never tells the FSM that entry finished.
   */
  protected final boolean mNotify;

  /**
   * Creates a new instance of CameraStateOnEntryCallback
   *
   * @param cameraFSM of type CameraFSM
   * @param state of type States
   */
  public CameraStateOnEntryCallback(CameraFSM cameraFSM, States state) {
    this.mCameraFSM = cameraFSM;
    this.mState = state;
    // The two-argument form always notifies.
    this.mNotify = true;
  }

  /**
   * Creates a new instance of CameraStateOnEntryCallback
   *
   * @param cameraFSM of type CameraFSM
   * @param state of type States
   * @param notify of type boolean
   */
  public CameraStateOnEntryCallback(CameraFSM cameraFSM, States state, boolean notify) {
    this.mCameraFSM = cameraFSM;
    this.mState = state;
    this.mNotify = notify;
  }

  /**
   * Performs the action required by the state machine.
   */
  @Override
  public void performAction() {
    // Subclasses overriding this skip the notification unless they call super or notifyEntry.
    notifyEntry();
  }

  /**
   * Notifies the FSM that onEntry is complete.
   */
  protected void notifyEntry() {
    if (mNotify) mCameraFSM.notifyEntry(mState);
  }
}
