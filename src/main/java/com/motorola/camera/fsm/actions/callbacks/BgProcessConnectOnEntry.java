/*
 * Runs on entry to an FSM state. When the background-processing setting reads "on", it passes
 * mEnable and the VFW flag to CameraService.backgroundProcess and registers itself as both the
 * event listener and the completion listener. Otherwise it posts BG_PROC_COMPLETE at once, so the
 * machine moves on either way. Background results then arrive here keyed by sequence id, and each
 * is routed to the matching CaptureRecord's handleBg* method. DONE events and progress reports
 * also go to the shared background-processing status manager.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.BgProcessCallbackListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.settings.AppSettings;

import java.util.NoSuchElementException;

public class BgProcessConnectOnEntry extends CameraStateOnEntryCallback
                                        implements BgProcessCallbackListener, CameraListener {
   private static final String TAG = BgProcessConnectOnEntry.class.getSimpleName();
   private final BaseActions mBaseActions;
   private final boolean mEnable;

   public BgProcessConnectOnEntry(CameraFSM fsm, States state, boolean enable, BaseActions actions) {
      super(fsm, state);
      mEnable = enable;

      mBaseActions = actions;
   }

   @Override
   public void performAction() {
      super.performAction();

      final AppSettings settings = CameraApp.getInstance().getSettings();
      // Settings are compared with the literal "on", so a null or any other value counts as off.
      final boolean backgroundprocessing = ("on").equals(settings.getBackgroundProcessingSetting().getValue());
      final boolean vfwEnabled = ("on").equals(settings.getVfwConfigSetting().getValue());

      if (backgroundprocessing) {
         CameraService.backgroundProcess(mEnable, vfwEnabled, this, this);
      } else {
         // With background processing off nothing is started, so completion is reported right away
         // to keep the state transition moving.
         mBaseActions.sendMessage(IState.EVENTS.BG_PROC_COMPLETE);
      }
   }

   @Override
   public void onComplete(Void result) {
      mBaseActions.sendMessage(IState.EVENTS.BG_PROC_COMPLETE);
   }

   @Override
   public void onError(Exception e) {
      // A failure reports ERROR, tagged with this callback's state, instead of BG_PROC_COMPLETE.
      mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
   }

   @Override
   public void onEventCallback(int what, Data data) {
      // Beauty face data is only logged and never dispatched; this check tolerates null data, so
      // it can run before the null guard below.
      if (data != null && data.mBeautyFaceData != null) {
         if (Util.DEBUG) Log.d(TAG, "To use data.mBeautyFaceData.length = " + data.mBeautyFaceData.length);
         return;
      }

      if (data == null) {
         Log.e(TAG, "onEventCallback what:" + what + " with no data");
         return;
      }

      CaptureRecord captureRecord;
      try {
         // A sequence id with no record throws NoSuchElementException, and the event is dropped
         // after logging.
         captureRecord = mCameraFSM.getFsmData().getCaptureRecord(data.mSeqId);
      } catch (NoSuchElementException e) {
         Log.e(TAG, "Caught Exception", e);
         return;
      }

      CallbackType cb = CallbackType.fromOrdinal(what);

      if (Util.DEBUG) {
         Log.d(TAG, "onEventCallback what:" + cb + ", data:" + data + " for:" +
               captureRecord.mFileLocation);
      }

      switch (cb) {
         case POSTVIEW:
            captureRecord.handleBgPostViewCallback(data);
            break;
         case JPEG:
            captureRecord.handleBgJpegCallback(data);
            break;
         case VIDEO:
            captureRecord.handleBgVideoCallback(data);
            break;
         case METADATA:
            captureRecord.handleBgMetaDataCallback(data);
            break;
         // DONE is the only type that also updates the status manager, after the record has
         // handled it.
         case DONE:
            captureRecord.handleBgDoneCallback(data);
            mCameraFSM.getFsmData().getBgProcStatusManager().handleBgProcessDone(data.mSeqId);
            break;
         default:
            break;
      }
   }

   @Override
   public void onProgressCallBack(int seqId, int useCaseId, int progress, int estimateTime) {
      if (Util.DEBUG) {
         Log.d(TAG, "onProgressCallBack seqId:" + seqId + " useCaseId:" + useCaseId + " indicator:" +
               progress + " timeMs:" + estimateTime);
      }

      CaptureRecord captureRecord;
      try {
         captureRecord = mCameraFSM.getFsmData().getCaptureRecord(seqId);
      } catch (NoSuchElementException e) {
         Log.e(TAG, "Caught Exception", e);
         return;
      }

      // Progress goes to the record first; then the status manager gets the same values plus the
      // time estimate, which the record never sees.
      captureRecord.handleBgProgress(useCaseId, progress);
      mCameraFSM.getFsmData().getBgProcStatusManager().handleBgProcessStatus(seqId, useCaseId,
                                                                             progress, estimateTime);
   }
}
