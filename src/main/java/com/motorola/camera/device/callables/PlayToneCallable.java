/*
 * Plays a tone on the system audio stream through a MediaPlayer stored in the shared camera data.
 * Any earlier player is released first. The new one is prepared synchronously, a status wrapper is
 * registered for info, error and completion, and playback starts. On completion or error, the
 * wrapper releases the player and posts a status to the listener on the UI thread; info events are
 * only forwarded. If setup fails, the player is released and the exception is returned.
 */
package com.motorola.camera.device.callables;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.MediaPlayerStatusListener;

import java.io.IOException;

public class PlayToneCallable extends CameraCallable<Void> {
    private static final String TAG = "PlayToneCallable";
    /**
     * May be null, in which case the wrapper forwards nothing and reports events as unhandled.
     */
    private MediaPlayerStatusListener mStatusListener;
    private Uri mTone;

    public PlayToneCallable(Uri tone,
                            MediaPlayerStatusListener statusListener,
                            CameraListener exceptionCallback) {
        super(exceptionCallback);
        mStatusListener = statusListener;
        mTone = tone;
    }

    @Override
    public CallableReturn<Void> call() {
        if (Util.DEBUG) {
            Log.d(TAG, "playing tone started");
        }

        CameraHandlerThread.CameraData cameraData = getCameraData();
        // Reset stops playback, so a tone that is still sounding is cut off rather than
        // overlapped.
        if (cameraData.mPlayer != null) {
            // release the player of a previous tone
            CloseCameraCallable.resetPlayer(getCameraData(), true);
        }

        // Kept in the shared data so that closing the camera also resets and releases it.
        cameraData.mPlayer = new MediaPlayer();
        MediaPlayer player = getCameraData().mPlayer;
        try {
            player.setDataSource(CameraApp.getInstance().getBaseContext(), mTone);
            // Must come before prepare, since MediaPlayer only honours the stream type when it is
            // set before preparing.
            player.setAudioStreamType(AudioManager.STREAM_SYSTEM);

            // Blocks this thread until the source is ready; an unreadable source throws
            // IOException here.
            player.prepare();
            // Setup failures come back through the catch blocks below, and playback events through
            // this wrapper.
            MediaPlayerStatusWrapper statusWrapper = new MediaPlayerStatusWrapper(mStatusListener);
            player.setOnInfoListener(statusWrapper);
            player.setOnErrorListener(statusWrapper);
            player.setOnCompletionListener(statusWrapper);

            player.start();
        } catch (IllegalStateException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone failed: " + e);
            }
            CloseCameraCallable.resetPlayer(getCameraData(), true);
            return new CallableReturn<>(e);
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone failed: " + e);
            }
            CloseCameraCallable.resetPlayer(getCameraData(), true);
            return new CallableReturn<>(e);
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone failed: " + e);
            }
            CloseCameraCallable.resetPlayer(getCameraData(), true);
            return new CallableReturn<>(e);
        } catch (SecurityException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone failed: " + e);
            }
            CloseCameraCallable.resetPlayer(getCameraData(), true);
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Inner class, so it reaches getCameraData() and runOnUiThread() of the outer callable.
     */
    private class MediaPlayerStatusWrapper
            implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {
        private final MediaPlayerStatusListener mListener;

        public MediaPlayerStatusWrapper(MediaPlayerStatusListener statusListener) {
            mListener = statusListener;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone completed");
            }

            // The player field is cleared before the UI notification is posted, so the listener
            // never sees a finished player still stored.
            CloseCameraCallable.resetPlayer(getCameraData(), true);

            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Completion carries no codes, so both values are 0.
                        mListener.onStatusCallback(
                                new MediaPlayerStatusListener.PlayerStatus(
                                        MediaPlayerStatusListener.PlayerStatus.TYPE.COMPLETION,
                                        0,
                                        0));
                    }
                });
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, final int what, final int extra) {
            if (Util.DEBUG) {
                Log.d(TAG, "playing tone error: " + what + ", " + extra);
            }

            // Released before the status is posted, like on completion.
            CloseCameraCallable.resetPlayer(getCameraData(), true);

            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onStatusCallback(
                                new MediaPlayerStatusListener.PlayerStatus(
                                        MediaPlayerStatusListener.PlayerStatus.TYPE.ERROR,
                                        what,
                                        extra));
                    }
                });
                // True tells MediaPlayer the error was handled; with no listener it returns false,
                // although the player has already been released above.
                return true;
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
            if (Util.VERBOSE) {
                Log.v(TAG, "playing tone info: " + what + ", " + extra);
            }

            // Info events do not stop or release the player; the tone keeps playing.
            if (mListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onStatusCallback(
                                new MediaPlayerStatusListener.PlayerStatus(
                                        MediaPlayerStatusListener.PlayerStatus.TYPE.INFO,
                                        what,
                                        extra));
                    }
                });
                // True marks the info as handled only when a listener exists to receive it.
                return true;
            }
            return false;
        }
    }
}
