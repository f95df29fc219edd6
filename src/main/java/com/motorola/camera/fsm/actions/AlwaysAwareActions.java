/*
 * Registers a ConnectWifiOnEntry callback as the only entry action of the
 * ALWAYS_AWARE_CONNECTING_WIFI state, with no exit action, passing this object alongside the FSM
 * and state.
 */
package com.motorola.camera.fsm.actions;

import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.ConnectWifiOnEntry;

/**
 * Always-Aware camera specific actions.
 */
public class AlwaysAwareActions extends BaseActions {
  private static final String TAG = AlwaysAwareActions.class.getSimpleName();

  public AlwaysAwareActions(CameraFSM cameraFSM) {
    super(cameraFSM);
  }

  @Override
  public void loadActions() {
    mCameraFSM.addStateCallbacks(
        States.ALWAYS_AWARE_CONNECTING_WIFI, new ConnectWifiOnEntry(mCameraFSM,
                States.ALWAYS_AWARE_CONNECTING_WIFI, this), null);
  }

  @Override
  public String getTag() {
    return TAG;
  }

}
