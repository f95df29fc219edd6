/*
 * Sends the camera-button broadcast three times and checks whether a camera launch is started,
 * depending on what the proximity and light sensors report. With no sensors registered, the launch
 * happens after the main looper is advanced 600 ms. With both sensors added, a near reading and a
 * dark reading block the launch. A far proximity reading lets it through with the quick-launch
 * category and a vibration. The resulting intent then starts a session that settles in IDLE.
 */
package com.motorola.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.motorola.camera.Camera;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** The camera key launches the camera unless the in-pocket check finds the phone in a pocket. */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchJobCoreTest {

    @Test
    public void cameraKeyLaunchesCameraOutOfPocketOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // A key-down camera key event wrapped in the camera-button action, as the system sends it.
        Intent key = new Intent(Intent.ACTION_CAMERA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

        // A phone without proximity and light sensors: nothing to check, the camera launches.
        app.sendBroadcast(key);
        // Advances the main looper's clock by 600 ms so that work posted with delays up to that
        // long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // getNextStartedActivity removes the intent it returns, so later checks only see new
        // launches.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Camera.class.getName(), launch.getComponent().getClassName());

        Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(prox);
        // With both sensors present, the pocket check now has readings to wait for.
        sensors.addSensor(light);
        // In a pocket: near and dark.
        app.sendBroadcast(key);
        // Runs the broadcast first, so any sensor listeners it registers exist before the events
        // below are sent.
        shadowOf(Looper.getMainLooper()).idle();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] {0f, 0f, 0f}).build());
        // Proximity 0 reads as near and light 2 as dark, which together mean the phone is in a
        // pocket.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {2f, 0f, 0f}).build());
        // Even after the same 600 ms, nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull("no launch from a pocket", shadowOf(app).getNextStartedActivity());

        // Taken out: far.
        app.sendBroadcast(key);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a far proximity reading of 8 is sent, and the launch follows after one idle pass
        // without the 600 ms wait.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] {8f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        launch = shadowOf(app).getNextStartedActivity();
        // The launch keeps the camera-button action and is marked with the quick-launch category.
        assertEquals(Intent.ACTION_CAMERA_BUTTON, launch.getAction());
        assertTrue(launch.hasCategory("motorola.intent.category.QUICK_LAUNCH"));
        // The shadow vibrator records the last vibration's length, here 100 ms.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The launch intent itself starts the session, as the system would.
        PhoneSession phone = CoreJobs.settle(PhoneSession.start(launch), States.IDLE);
        assertEquals(States.IDLE, phone.state());
    }
}
