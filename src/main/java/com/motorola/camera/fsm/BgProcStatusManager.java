/*
 * Tracks background processing jobs by sequence id and reports their progress through the Notifier
 * singleton. A start adds a holder and sends BG_PROC_STATUS, sending BG_PROC_START first when no
 * job was in flight. A status update stores per-use-case progress in the holder, creating the
 * holder if needed. Done removes the holder, clears its processing flag and sends BG_PROC_DONE
 * once the map empties. The static helpers read a holder's use-case map, where 1 counts as started
 * and 3 as finished.
 */
package com.motorola.camera.fsm;

import com.motorola.camera.Notifier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BgProcStatusManager {
  private static final String TAG = "BgProcStatusManager";
  /**
   * Jobs in flight; an empty map marks the batch boundary for the START and DONE notifications.
   */
  private Map<Integer, BgProcHolder> mProcMap = new HashMap<Integer, BgProcHolder>();

  public void handleBgProcessStart(int sequenceId) {
    if (mProcMap.isEmpty()) {
      // Notify a new batch is starting
      Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_START, null);
    }
    // Add information to list of things being processed
    if (mProcMap.containsKey(sequenceId)) {
      // A repeated start for a known id is ignored and sends no second status notification.
      return;
    } else {
      BgProcHolder bgh = new BgProcHolder(sequenceId);
      mProcMap.put(sequenceId, bgh);
      Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_STATUS, bgh);
    }
  }

  public void handleBgProcessStatus(int sequenceId, int useCaseId, int progress, int estimateTime) {
    BgProcHolder bgh = mProcMap.get(sequenceId);
    if (bgh != null) {
      bgh.mUseStatusMap.put(useCaseId, progress);
    } else {
      // An unknown id is started first, so listeners see the start notifications before this
      // progress; the get below finds the holder the start just put.
      handleBgProcessStart(sequenceId);
      bgh = mProcMap.get(sequenceId);
      bgh.mUseStatusMap.put(useCaseId, progress);
    }
    // Notify the rest of the world that things are moving along
    Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_STATUS, bgh);
  }

  public void handleBgProcessDone(int sequenceId) {
    // Removing first means a second done for the same id finds nothing and returns without
    // notifying.
    BgProcHolder bgh = mProcMap.remove(sequenceId);
    if (bgh == null) {
      return;
    }
    // Notify others that this is done
    bgh.mProcessing = false;
    Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_STATUS, bgh);
    // This is checked after the removal, so the batch-done notice follows the last job's final
    // status.
    if (mProcMap.isEmpty()) {
      // Notify a batch has finished
      Notifier.getInstance().notify(Notifier.TYPE.BG_PROC_DONE, null);
    }
  }

  // Status value 1 marks a started use case
  public static boolean isUseCaseStarted(int useCase, BgProcHolder bgh) {
    boolean function = false;
    if (bgh.mUseStatusMap.containsKey(useCase)) {
      function = bgh.mUseStatusMap.get(useCase).intValue() == 1;
    }
    return function;
  }

  // Status value 3 marks a finished use case
  public static boolean isUseCaseRunning(int useCase, BgProcHolder bgh) {
    boolean function = false;
    if (bgh.mUseStatusMap.containsKey(useCase)) {
      // Any stored value except 3 counts as running, so a started use case (1) does too; an absent
      // use case gives false.
      function = bgh.mUseStatusMap.get(useCase).intValue() != 3;
    }
    return function;
  }

  public static boolean isUseCaseDone(int useCase, BgProcHolder bgh) {
    boolean function = false;
    if (bgh.mUseStatusMap.containsKey(useCase)) {
      function = bgh.mUseStatusMap.get(useCase).intValue() == 3;
    }
    return function;
  }

  public static boolean contains(int useCase, BgProcHolder bgh) {
    return bgh.mUseStatusMap.containsKey(useCase);
  }

  public class BgProcHolder {
    public Map<Integer, Integer> mUseStatusMap;
    public int mSeqId;
    public boolean mProcessing;

    private BgProcHolder(int sequenceId) {
      super();
      // Insertion order keeps use cases in first-reported order; a later status for the same use
      // case overwrites its value in place.
      mUseStatusMap = new LinkedHashMap<Integer, Integer>();
      mSeqId = sequenceId;
      mProcessing = true;
    }
  }


}
