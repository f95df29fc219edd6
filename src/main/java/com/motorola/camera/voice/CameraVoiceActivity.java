/*
 * Handles camera launches from a voice session, or starts the camera directly otherwise. In a
 * voice session it maps the incoming action to an internal capture action and starts the
 * LaunchAction class with it. If no action is chosen, it starts Camera with a copy of the original
 * intent. It completes the voice request and finishes itself on every path, so it never stays on
 * screen.
 */
package com.motorola.camera.voice;

import android.app.Activity;
import android.app.VoiceInteractor;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Camera;
import com.motorola.camera.Util;
import com.motorola.camera.settings.CaptureIntentSetting;

public class CameraVoiceActivity extends Activity {

    private String TAG = CameraVoiceActivity.class.getSimpleName();

    /**
     * Handles voice interaction launches: still image camera actions start image capture,
     * the secure still image camera action starts secure image capture (or video capture when
     * "com.google.assistant.extra.OPEN_IN_VIDEO_MODE" is set), and the video camera action
     * starts video capture. Anything else launches the camera directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only when this is true may getVoiceInteractor be used to complete the request below.
        boolean isValidSession = isVoiceInteractionRoot();
        Intent intent = getIntent();
        if ( Util.DEBUG ) {
            Util.dump(TAG, intent);
            Log.d(TAG, "isVoiceInteractionRoot: " + isValidSession);
        }
        if(isValidSession) {
            // Read before the switch, but it only changes the result for the secure still image
            // action.
            boolean isVideoMode = intent.getBooleanExtra("com.google.assistant.extra.OPEN_IN_VIDEO_MODE", false);
            String action = null;
            // When the extras mark an open-camera-only launch, action stays null and the plain
            // camera is started instead.
            if (intent.getExtras() == null || !CaptureIntentSetting.isOpenCameraOnly(intent.getExtras())) {
                String intentAction = intent.getAction();
                switch (intentAction) {
                    case "android.media.action.STILL_IMAGE_CAMERA":
                        action = "motorola.camera.intent.action.IMAGE_CAPTURE";
                        break;
                    case "android.media.action.STILL_IMAGE_CAMERA_SECURE":
                        action = isVideoMode ? "motorola.camera.intent.action.VIDEO_CAPTURE" : "motorola.camera.intent.action.IMAGE_CAPTURE_SECURE";
                        break;
                    case "android.media.action.VIDEO_CAMERA":
                        action = "motorola.camera.intent.action.VIDEO_CAPTURE";
                        break;
                }
            }
            if (action != null) {
                // Copying the incoming intent keeps its extras while the target class and action
                // are replaced.
                Intent launchIntent = new Intent(intent);
                launchIntent.setClassName(this, "com.motorola.camera.LaunchAction");
                launchIntent.setAction(action);
                startActivity(launchIntent);
            } else {
                launchCamera();
            }
            // Sent after the launch, with no prompt and no result bundle, to end the voice
            // interaction.
            getVoiceInteractor().submitRequest(new VoiceInteractor.CompleteVoiceRequest((VoiceInteractor.Prompt) null, (Bundle) null));
        } else {
            launchCamera();
        }
        finish();
    }

    private void launchCamera() {
        Intent intent = new Intent(getIntent());
        intent.setClass(this, Camera.class);
        startActivity(intent);
    }

    /**
     * Every intent started through this one-argument form gets NEW_TASK and NO_ANIMATION added to
     * the caller's own object. It calls the two-argument overload so that it does not call itself
     * again.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent, null);
    }

}
