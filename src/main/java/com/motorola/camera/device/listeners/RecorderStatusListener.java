/*
 * Following TYPE's declaration order, event 0 is info and event 1 is error; RecorderStatus itself
 * holds only the what and extra codes.
 */
package com.motorola.camera.device.listeners;

/**
 * MediaRecorder info and error events; the event id is the ordinal of RecorderStatus.TYPE.
 */
public interface RecorderStatusListener extends CallableEventListener<RecorderStatusListener.RecorderStatus> {

    class RecorderStatus {
        public enum TYPE {
            INFO,
            ERROR
        }

        public final int mWhat;
        public final int mExtra;

        public RecorderStatus(int what, int extra) {
            mWhat = what;
            mExtra = extra;
        }
    }
}
