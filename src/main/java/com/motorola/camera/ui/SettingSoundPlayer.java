/*
 * Plays short UI sound effects from two SoundPools owned by one lazily created singleton.
 * initSettingSoundPlayer builds a sonification pool and a media pool, then loads every Sound into
 * the pool its constant names and records each returned sample ID in an EnumMap. play looks that
 * ID up and plays it only while loaded and while the shutter tone setting is true.
 * uninitSettingSoundPlayer unloads every sample, releases both pools and clears the map. All three
 * entry points are static and synchronized on the class, and mLoaded makes repeated init or uninit
 * calls do nothing.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;

import java.util.EnumMap;

public class SettingSoundPlayer {
    private static final int NOTIFICATION_SOUND_POOL = 0;
    private static final int MEDIA_SOUND_POOL = 1;
    /**
     * Each pool can play at most five streams at once.
     */
    private static final int NUM_CHANNELS = 5;

    public enum Sound {
        CAMERA_WHEEL    (R.raw.camera_wheel, NOTIFICATION_SOUND_POOL),
        BEEP_ONCE       (R.raw.beep_once,    MEDIA_SOUND_POOL),
        BEEP_TWICE      (R.raw.beep_twice,   MEDIA_SOUND_POOL);

        private int mRes;
        /**
         * Index into mSoundPool, so the pool constants must stay 0 and 1 to fit the two-element
         * array.
         */
        private int mPool;

        Sound(int nRes, int nPool) {
            mRes = nRes;
            mPool = nPool;
        }
    };

    private static SettingSoundPlayer mSettingSoundPlayer;
    /**
     * True only between a completed init and the next uninit; play does nothing while it is false.
     */
    private boolean mLoaded;
    private SoundPool mSoundPool[] = new SoundPool[2];
    private EnumMap<Sound, Integer> mSoundMap = new EnumMap<Sound, Integer>(Sound.class);

    private static synchronized SettingSoundPlayer getInstance() {
        if (mSettingSoundPlayer == null) {
            mSettingSoundPlayer = new SettingSoundPlayer();
        }
        return mSettingSoundPlayer;
    }

    public static synchronized void initSettingSoundPlayer(Context context) {
        SettingSoundPlayer player = getInstance();
        if (player.mLoaded) return;

        player.mSoundPool[NOTIFICATION_SOUND_POOL] = new SoundPool.Builder()
                                    .setAudioAttributes(new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                        .build())
                                    .setMaxStreams(NUM_CHANNELS)
                                    .build();
        player.mSoundPool[MEDIA_SOUND_POOL] = new SoundPool.Builder()
                                    .setAudioAttributes(new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .build())
                                    .setMaxStreams(NUM_CHANNELS)
                                    .build();
        for (Sound sound : Sound.values()) {
            // Priority 1; the sample ID returned by load is what play and unload use later.
            player.mSoundMap.put(sound, player.mSoundPool[sound.mPool].load(context, sound.mRes, 1));
        }
        player.mLoaded = true;
    }

    public static synchronized void uninitSettingSoundPlayer() {
        SettingSoundPlayer player = getInstance();
        if (!player.mLoaded)  return;

        for (Sound sound: Sound.values()) {
            // Each sample must be unloaded from the same pool it was loaded into, which
            // sound.mPool selects.
            player.mSoundPool[sound.mPool].unload(player.mSoundMap.get(sound));
        }

        player.mSoundPool[NOTIFICATION_SOUND_POOL].release();
        player.mSoundPool[NOTIFICATION_SOUND_POOL] = null;

        player.mSoundPool[MEDIA_SOUND_POOL].release();
        player.mSoundPool[MEDIA_SOUND_POOL] = null;

        player.mSoundMap.clear();
        player.mLoaded = false;
    }

    /**
     * Play a setting sound effect on one of the pools, if the shutter tone setting is on.
     *
     * @param sound The tone to play.
     */
    public static synchronized void play(Sound sound) {
        SettingSoundPlayer player = getInstance();
        boolean playSoundTone = CameraApp.getInstance().getSettings()
            .getShutterToneSetting().getValue().booleanValue();
        if (playSoundTone && player.mLoaded)   {
            // Full left and right volume, priority 0, loop 0 (play once), normal playback rate
            // 1.0.
            player.mSoundPool[sound.mPool].play(player.mSoundMap.get(sound), 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }
};
