package com.motorola.camera.fsm;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The phone's video encoder, for the recording test. Robolectric's MediaRecorder writes nothing; this one writes
 * the container header of an MP4 (an ISO 'ftyp' box) to the output the app gave when recording starts. The
 * phone's camcorder profiles (1080p, 30 fps, H.264/AAC) are set up by {@link #setUpProfiles()}.
 */
@Implements(MediaRecorder.class)
public class ShadowRecordingMediaRecorder extends ShadowMediaRecorder {
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    /** The camcorder profiles of the phone's back (0) and front (1) cameras. */
    static void setUpProfiles() {
        for (int camera = 0; camera < 2; camera++) {
            for (int quality : new int[] {CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_HIGH}) {
                ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(30, quality,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 17_000_000, 30, 1920,
                        1080, MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 2));
            }
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                : new FileOutputStream(getOutputFileDescriptor())) {
            out.write(FTYP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
