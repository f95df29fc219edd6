/*
 * Starts the camera in video mode, then sets battery level and plug state with sticky
 * ACTION_BATTERY_CHANGED broadcasts. At 4% unplugged, a shutter tap shows the low-battery toast
 * and stays in VID_IDLE. Plugged in, the tap starts recording. Unplugging during recording shows
 * the battery-drop toast and returns to VID_IDLE.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.widget.TextView;

import com.motorola.camera.Camera;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.R;
import com.motorola.camera.fsm.States;
import com.motorola.camera.ui.v3.widgets.gl.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * An unplugged phone at 5% battery or less refuses to start a video and stops one being recorded;
 * plugged in, it records.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryJobCoreTest {

    @Test
    public void lowBatteryBlocksAndStopsVideoUnlessPluggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's camcorder profiles (Robolectric has none).
        for (int camera = 0; camera < 2; camera++) {
            for (int[] q : new int[][] {{CamcorderProfile.QUALITY_HIGH, 1920, 1080},
                    {CamcorderProfile.QUALITY_1080P, 1920, 1080}, {CamcorderProfile.QUALITY_720P, 1280, 720}}) {
                ShadowCamcorderProfile.addProfile(camera, q[0], ShadowCamcorderProfile.createProfile(30, q[0],
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, q[1], q[2],
                        MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
            }
        }
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA)
                .setClass(app, Camera.class)), States.VID_IDLE);
        assertEquals(States.VID_IDLE, phone.state());
        TextView toast = phone.activity.findViewById(R.id.toast_message);

        // A sticky broadcast also reaches receivers registered later. The short run lets the
        // current receivers handle it before the tap. Level 4 over scale 100 is 4%, and a plugged
        // value of 0 means unplugged.
        app.sendStickyBroadcast(battery(4, 0));
        phone.run(2);
        phone.tap(ShutterButton.class);
        phone.run(20);
        assertEquals(app.getString(R.string.dialog_battery_low), toast.getText().toString());
        assertEquals(States.VID_IDLE, phone.state());

        app.sendStickyBroadcast(battery(4, BatteryManager.BATTERY_PLUGGED_AC));
        phone.run(2);
        phone.tap(ShutterButton.class);
        phone.run(60);
        // With the charger plugged in, the same 4% level no longer blocks starting a video.
        assertEquals(States.VID_CAPTURING, phone.state());

        app.sendStickyBroadcast(battery(4, 0));   // unplugged while recording
        // This longer run covers noticing the unplug and also stopping the recording.
        phone.run(60);
        assertEquals(app.getString(R.string.dialog_battery_drop), toast.getText().toString());
        assertEquals(States.VID_IDLE, phone.state());
    }

    private static Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }
}
