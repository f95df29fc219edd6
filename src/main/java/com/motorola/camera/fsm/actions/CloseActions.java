/*
 * Attaches entry and exit callbacks to the CLOSE state that shut the camera down. On entry, the
 * callback records the capture queue size in the state's Bundle and signals entry. It then cleans
 * up panorama and closes the camera. Afterwards it resets preview, focus, surface and face data in
 * FsmData, releases audio focus, unmutes notifications, updates exit counters and dumps the
 * capture queue. The close outcome arrives through CameraListener: completion cancels background
 * captures and posts CLOSE_COMPLETE, while an error only cancels them.
 */
package com.motorola.camera.fsm.actions;

import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.MotoActionHelper;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;
import com.motorola.camera.panorama.PanoramaService;
import com.motorola.camera.settings.AppSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CloseActions extends BaseActions {
  private static final String TAG = CloseActions.class.getSimpleName();
  /**
   * Milliseconds the entry callback blocks on the close latch; after that the cleanup continues
   * regardless.
   */
  private static final long CLOSE_TIMEOUT = 500;

  public CloseActions(CameraFSM cameraFSM) {
    super(cameraFSM);
  }

  @Override
  public void loadActions() {
    mCameraFSM.addStateCallbacks(
        States.CLOSE,
        new CloseOnEntry(mCameraFSM, States.CLOSE),
        new CloseOnExit(mCameraFSM, States.CLOSE));
  }

  @Override
  public String getTag() {
    return TAG;
  }

  private static class CloseOnExit extends CameraStateOnExitCallback {

    public CloseOnExit(CameraFSM cameraFSM, States current) {
      super(cameraFSM, current);
    }

    @Override
    public void performAction() {
      super.performAction();
      // Clearing the data keeps the queue count and other stored keys from carrying into the next
      // entry into CLOSE.
      mCameraFSM.getFsmData().dumpCaptureQueue();
      mState.setStateData(null);
    }
  }

  private class CloseOnEntry extends CameraStateOnEntryCallback
          implements CameraListener {

    public CloseOnEntry(CameraFSM cameraFSM, States state) {
      super(cameraFSM, state);
    }

    @Override
    public void performAction() {
      CameraFSM.FsmData fsmData = mCameraFSM.getFsmData();
      fsmData.markExitBeforeDone();

      // Send along the size of the capture queue when closed
      int outstanding = fsmData.captureRecordSize();

      // Existing data is extended rather than replaced, so keys already stored for CLOSE survive
      // alongside OUTSTANDING_QUEUE_SIZE.
      Bundle bundle = (Bundle)mState.getStateData();
      if (bundle == null) {
        bundle = new Bundle();
      }
      bundle.putInt("OUTSTANDING_QUEUE_SIZE", outstanding);
      mState.setStateData(bundle);

      // The Bundle is stored before entry is signalled, so the count is in place when the FSM is
      // notified.
      super.performAction();

      PanoramaService.cleanup(null);

      // Only a started preview makes this thread wait, for up to CLOSE_TIMEOUT; otherwise the
      // close is requested with no latch and no wait.
      if(fsmData.isPreviewStarted()) {
        CountDownLatch latch = new CountDownLatch(1);
        CameraService.closeCamera(mCameraFSM, latch, this);

        try {
          // The await result and any interrupt are both ignored, and the cleanup below runs either
          // way.
          latch.await(CLOSE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
      } else {
        CameraService.closeCamera(mCameraFSM, null, this);
      }

      fsmData.setPreviewStarted(false);
      fsmData.setFocusLocked(false);
      // abandon Audio Focus and Unmute notifications;
      VideoCameraActions.requestAudioFocus(false);
      VideoCameraActions.muteNotifications(false);
      fsmData.setSurfaceHolder(null);
      fsmData.setSurfaceTexture(null);
      fsmData.setFaceData(null);
      exitedCounter();
      fsmData.dumpCaptureQueue();
      MotoActionHelper.onActivityStop();
    }

    @Override
    public void onComplete(Void v) {
      CaptureRecord.cancelCapturesInBgQueue(mCameraFSM);
      sendMessage(IState.EVENTS.CLOSE_COMPLETE);
    }

    @Override
    public void onError(Exception e) {
      // An error cancels the queued captures but posts no CLOSE_COMPLETE.
      CaptureRecord.cancelCapturesInBgQueue(mCameraFSM);
    }

    private void exitedCounter() {
      AppSettings settings = CameraApp.getInstance().getSettings();
      boolean first = settings.getFirstTimeUseTutorialSetting().getValue().booleanValue();
      int exitCount = settings.getExitedAppCountSetting().getValue().intValue();

      // Exits are counted only after the first-time tutorial flag is false, and the count stops at
      // 3: a count of 2 becomes 3, and 3 stays 3.
      if (!first && exitCount < 3) {
        settings.getExitedAppCountSetting().setValue(exitCount + 1);
      }

      // Marks an exit after a sub-mode when the first-time sub-mode flag is set and the mode menu
      // value is anything but 1000.
      if (settings.getFirstTimeSubModeSetting().getValue().booleanValue() &&
          (CameraApp.getInstance().getSettings().getModeMenuSetting().getValue().intValue() !=
                  1000)) {
        settings.getFirstTimeExitAppAfterSubModeSetting().setValue(true);
      }
    }
  }
}
