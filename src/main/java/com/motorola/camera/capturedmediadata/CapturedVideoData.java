package com.motorola.camera.capturedmediadata;

import com.motorola.camera.device.callables.RecorderCallableData;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

/**
 * This class is used to store the data of the Video.
 */
public class CapturedVideoData extends CapturedMediaData {

    protected final RecordingTime mRecTime;
    protected final RecorderCallableData mRecCallableData;

    /**
     * Both objects are stored by reference. Later changes made through the caller's RecordingTime
     * show here, unless a copy made with its clone constructor is passed.
     */
    public CapturedVideoData(CaptureRecord cr, RecorderCallableData recCallableData,
            RecordingTime recordingTime) {
        super(cr);
        mRecTime = recordingTime;
        mRecCallableData = recCallableData;
    }

    /**
     * In the case of video data, it stores the recording time;
     *
     * @return RecordingTime structure
     */
    public RecordingTime getRecordingTimeData() {
        return mRecTime;
    }

    public RecorderCallableData getRecorderCallable() {
        return mRecCallableData;
    }
}
