/*
 * Tests the camera as a scanner for another app. The Camera activity is started with zxing's SCAN
 * intent in QR mode and must sit in the barcode-service idle state. Once the camera sees "hello
 * scanner", the session is stepped until the activity finishes, and the test checks the RESULT_OK
 * code and the result intent's text and format extras.
 */
package com.motorola.camera.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.motorola.camera.Camera;
import com.motorola.camera.PhoneSession;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.fsm.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app asks the camera to scan a code (zxing's SCAN intent, for a result); the camera returns the
 * first code it sees and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    @Test
    public void scanIntentReturnsTheCodeSeen() throws Exception {
        PhoneSession phone = PhoneSession.start(new Intent("com.google.zxing.client.android.SCAN")
                .setClass(RuntimeEnvironment.getApplication(), Camera.class)
                .putExtra("SCAN_MODE", "QR_CODE_MODE"));
        // A scan intent starts a state of its own, not the plain viewfinder's IDLE.
        assertEquals(States.IDLE_BARCODE_SERVICE, phone.state());

        QrFrames.pointCameraAt(CameraHandlerThread.getCameraData().mCamera, "hello scanner");
        // The loop ends when the activity begins finishing, and otherwise after at most 300 steps.
        for (int i = 0; i < 300 && !phone.activity.isFinishing(); i++) {
            phone.run(1);
            Thread.sleep(5); // the detector decodes on its own thread
        }

        // This fails if the loop ran out before any code was returned.
        assertTrue("camera closed", phone.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phone.activity).getResultCode());
        Intent result = shadowOf(phone.activity).getResultIntent();
        assertEquals("hello scanner", result.getStringExtra("SCAN_RESULT"));
        // The format extra carries the zxing format's name.
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
