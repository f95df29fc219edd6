package com.motorola.camera.core;

import android.app.VoiceInteractor;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: the assistant that starts an activity as the root of its voice interaction (Robolectric's activity
 * client answers no) and takes the requests it submits (Robolectric's interactor refuses a request without prompt).
 */
public final class VoiceHost {
    public static final List<VoiceInteractor.Request> REQUESTS = new ArrayList<>();

    private VoiceHost() {
    }

    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class RootClient {
        @Implementation
        protected boolean isRootVoiceInteraction(IBinder token) {
            return true;
        }
    }

    @Implements(VoiceInteractor.class)
    public static class Interactor {
        @Implementation
        protected boolean submitRequest(VoiceInteractor.Request request) {
            REQUESTS.add(request);
            return true;
        }
    }
}
