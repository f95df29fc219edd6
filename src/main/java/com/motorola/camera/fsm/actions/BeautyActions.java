/*
 * Wires the two beauty-bar states to entry callbacks that post events back through the BaseActions
 * handler. Both callbacks read the Bundle stored as BEAUTY_BAR_DRAG_IDLE state data and use its
 * "drag_finish" flag to choose the event. While the drag goes on, the idle callback posts
 * BEAUTY_BAR_DRAG. The set callback first asks CameraService to update parameters and, on
 * completion, posts BEAUTY_BAR_SET_COMPLETE. Once the flag is true, or no Bundle is stored, either
 * callback posts BEAUTY_BAR_DRAG_DONE.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState.EVENTS;
import com.motorola.camera.fsm.States;

public class BeautyActions extends BaseActions {

  private static final String TAG = BeautyActions.class.getSimpleName();
  /**
   * Last Bundle read from the idle state's data; both inner callbacks write it on each read.
   */
  private Bundle mBeautyData = null;

  public BeautyActions(CameraFSM cameraFSM) {
    super(cameraFSM);
  }

  @Override
  public void loadActions() {
    mCameraFSM.addStateCallbacks(
        States.BEAUTY_BAR_DRAG_IDLE,
        new BeautyBarDragOnEntry(mCameraFSM, States.BEAUTY_BAR_DRAG_IDLE, this),
        null);
    mCameraFSM.addStateCallbacks(
        States.BEAUTY_BAR_DRAG_SET,
        new BeautyBarSetParametersOnEntry(mCameraFSM, States.BEAUTY_BAR_DRAG_SET, this),
        null);
  }

  @Override
  public String getTag() {
    return TAG;
  }

  /**
   * Default entry callback for selecting the facial beauty.
   */
  protected class BeautyBarDragOnEntry extends CameraStateOnEntryCallback {
    final protected BaseActions mBaseActions;

    public BeautyBarDragOnEntry(CameraFSM cameraFSM, States current, BaseActions action) {
      super(cameraFSM, current);
      mBaseActions = action;
    }

    @Override
    public void performAction() {
      // Check the drag finish flag for beauty action
      mBeautyData = (Bundle) States.BEAUTY_BAR_DRAG_IDLE.getStateData();

      // A missing Bundle is handled the same as a finished drag.
      if (mBeautyData != null) {
        if (mBeautyData.getBoolean("drag_finish")) {
          mBaseActions.sendMessage(EVENTS.BEAUTY_BAR_DRAG_DONE);
        } else {
          mBaseActions.sendMessage(EVENTS.BEAUTY_BAR_DRAG);
        }
      } else {
        mBaseActions.sendMessage(EVENTS.BEAUTY_BAR_DRAG_DONE);
      }
    }
  }

  /**
   * Default callback to modify the CameraParameters for a specific BeautyState value.
   */
  public class BeautyBarSetParametersOnEntry extends CameraStateOnEntryCallback
          implements CameraListener {
    private final BaseActions mBaseActions;
    private final boolean mWriteOnly;

    public BeautyBarSetParametersOnEntry(CameraFSM cameraFSM, States current, BaseActions cas) {
      // Uses write-only mode by default; the flag is passed on as the second argument of
      // updateParameters.
      this(cameraFSM, current, cas, true);
    }

    public BeautyBarSetParametersOnEntry(
            CameraFSM cameraFSM,
            States current,
            BaseActions cas,
            boolean write) {
      super(cameraFSM, current);
      mBaseActions = cas;
      mWriteOnly = write;
    }

    @Override
    public void performAction() {
      // Entry is signalled before the parameter update starts, so the outcome arrives later
      // through onComplete or onError.
      super.performAction();
      CameraService.updateParameters(this, mWriteOnly);
    }

    @Override
    public void onComplete(Void v) {
      // The flag is read from the idle state's data even in the set state, so both states act on
      // the same drag data.
      mBeautyData = (Bundle) States.BEAUTY_BAR_DRAG_IDLE.getStateData();
      // Check the drag finish flag for beauty action
      if (mBeautyData != null) {
        if (mBeautyData.getBoolean("drag_finish")) {
          mBaseActions.sendMessage(EVENTS.BEAUTY_BAR_DRAG_DONE);
        } else {
          mBaseActions.sendMessage(EVENTS.BEAUTY_BAR_SET_COMPLETE);
        }
      }
      else {
        mBaseActions.sendMessage(EVENTS.BEAUTY_BAR_DRAG_DONE);
      }
    }

    @Override
    public void onError(Exception e) {
      // A failed update posts ERROR carrying this state instead of any beauty event.
      mBaseActions.sendMessage(EVENTS.ERROR, mState);
    }
  }
}
