/*
 * Host stand-in: the phone's video encoder and decoder under Robolectric. Robolectric's MediaRecorder writes nothing;
 * this one writes the container header of an MP4 (an ISO 'ftyp' box) to the output the app gave when recording
 * starts, and when it stops leaves the video for the phone's decoder (Robolectric's MediaMetadataRetriever, by path
 * or file Uri) to read back: its first frame, its duration and its size. The phone's camcorder profiles (1080p,
 * 30 fps, H.264/AAC) are set up by {@link #setUpProfiles()}, which PhoneHost calls.
 */
package com.motorola.camera.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(MediaRecorder.class)
public class ShadowPhoneMediaRecorder extends ShadowMediaRecorder {
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private long mStartTime;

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
        mStartTime = SystemClock.uptimeMillis();
        try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                : new FileOutputStream(getOutputFileDescriptor())) {
            // Only this 24-byte header is written; a real recorder fills the file with encoded
            // video and audio and completes it on stop.
            out.write(FTYP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() == null) return;
        // The frame read back is one flat colour at the video size, not a picture the camera
        // captured.
        Bitmap frame = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(96, 128, 160));
        for (DataSource video : new DataSource[] {DataSource.toDataSource(getOutputPath()),
                DataSource.toDataSource(Uri.fromFile(new File(getOutputPath())).toString())}) {
            // Robolectric's retriever answers getFrameAtTime() with the frame at 1 us.
            ShadowMediaMetadataRetriever.addFrame(video, 1, frame);
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(SystemClock.uptimeMillis() - mStartTime));
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    String.valueOf(getVideoWidth()));
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    String.valueOf(getVideoHeight()));
        }
    }
}
