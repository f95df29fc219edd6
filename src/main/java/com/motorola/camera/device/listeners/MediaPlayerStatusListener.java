/*
 * Every player event is sent as one PlayerStatus; its TYPE tells completion, error and info apart,
 * and mWhat and mExtra hold the two integer codes given with it.
 */
package com.motorola.camera.device.listeners;

/**
 * MediaPlayer completion, error and info events.
 */
public interface MediaPlayerStatusListener {

    void onStatusCallback(PlayerStatus status);

    class PlayerStatus {
        public enum TYPE {
            COMPLETION,
            ERROR,
            INFO
        }

        public final TYPE mType;
        public final int mWhat;
        public final int mExtra;

        public PlayerStatus(TYPE type, int what, int extra) {
            mType = type;
            mWhat = what;
            mExtra = extra;
        }
    }
}
