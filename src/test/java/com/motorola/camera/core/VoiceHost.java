/*
 * Test doubles for the voice assistant. The two Robolectric shadows make the camera's voice
 * activity believe it is the root of a voice interaction, and they accept every request it
 * submits, recording each one in REQUESTS. launch builds and runs the voice activity for a spoken
 * request and returns the intent it starts. Tests must list both shadows in their Config for this
 * to work.
 */
package com.motorola.camera.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.VoiceInteractor;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.camera.voice.CameraVoiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: the assistant that starts an activity as the root of its voice interaction (Robolectric's activity
 * client answers no) and takes the requests it submits (Robolectric's interactor refuses a request without prompt).
 */
public final class VoiceHost {
    /**
     * Every submitted request in submission order, shared as a static list; the shown tests read
     * its first entry.
     */
    public static final List<VoiceInteractor.Request> REQUESTS = new ArrayList<>();

    private VoiceHost() {
    }

    /** The assistant starts the camera's voice activity with the spoken request; returns the launch it forwards. */
    public static Intent launch(Intent request) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<CameraVoiceActivity> voice = Robolectric.buildActivity(CameraVoiceActivity.class,
                request.addCategory(Intent.CATEGORY_VOICE).setClass(app, CameraVoiceActivity.class));
        // Called before setup so the interactor exists when the activity's lifecycle callbacks
        // run.
        shadowOf(voice.get()).initializeVoiceInteractor();
        voice.setup();
        // Returns null if the activity started nothing.
        return shadowOf(voice.get()).getNextStartedActivity();
    }

    /**
     * ActivityClient is a hidden class, so it is shadowed by name with isInAndroidSdk false.
     */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class RootClient {
        @Implementation
        protected boolean isRootVoiceInteraction(IBinder token) {
            // Every token is reported as a root voice interaction.
            return true;
        }
    }

    @Implements(VoiceInteractor.class)
    public static class Interactor {
        @Implementation
        protected boolean submitRequest(VoiceInteractor.Request request) {
            // Records the request and reports it accepted, including requests without a prompt.
            REQUESTS.add(request);
            return true;
        }
    }
}
