/*
 * Host stand-in: the phone that runs the app under Robolectric. It gives the device profile (the system
 * feature the app checks for, one shared storage volume with DCIM in it, the camcorder profiles; the cameras are
 * ShadowPhoneCamera's, the video encoder ShadowPhoneMediaRecorder's) and plays the GL thread, which Robolectric
 * never starts because no GL surface is ever created: it calls the view's renderer on the calling thread.
 */
package com.motorola.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

public final class PhoneHost {
    private PhoneHost() {
    }

    /** Blocks of the phone's shared storage, 4 KiB each (16 GB, half of it free). */
    private static final int STORAGE_BLOCKS = 4_000_000;

    private static PausedExecutorService sBackground;

    /**
     * The device profile: the system feature by which the app knows this phone, its mounted shared storage, its
     * camcorder profiles and its media provider.
     */
    public static void setUpDevice(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(app.getPackageName(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric keeps the public directories (DCIM, ...) apart from the storage root; on the phone it holds them.
        File volume = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(volume.toPath());
        ShadowStatFs.registerStats(volume, STORAGE_BLOCKS, STORAGE_BLOCKS / 2, STORAGE_BLOCKS / 2);
        ShadowPhoneMediaRecorder.setUpProfiles();
        ShadowPhoneCamera.sPicturesTaken = 0;
        Robolectric.setupContentProvider(PhoneMediaProvider.class, MediaStore.AUTHORITY);
        // The app's AsyncTasks run when the phone runs (see run), in their order.
        sBackground = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sBackground);
    }

    /** Plays the GL thread's start for a surface of the given size: surface created, changed, one frame. */
    public static void createSurface(GLSurfaceView view, int width, int height) {
        ShadowPhoneGlSurfaceView gl = Shadow.extract(view);
        // As the GL thread: the callbacks of a new surface and its first frame, then the events queued meanwhile.
        gl.getRenderer().onSurfaceCreated(null, null);
        gl.getRenderer().onSurfaceChanged(null, width, height);
        gl.getRenderer().onDrawFrame(null);
        gl.runEvents();
    }

    /**
     * Lets the phone run: the app's background tasks and loopers (main and camera thread) take their pending work and the GL thread
     * draws, turn after turn, until the given number of turns has passed.
     */
    public static void run(GLSurfaceView view, int turns) {
        for (int i = 0; i < turns; i++) {
            if (sBackground != null) sBackground.runAll();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            // One frame's time (a 30 fps display) passes on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            drawFrame(view);
        }
    }

    /** Plays one turn of the GL thread: the queued events, then a frame. */
    public static void drawFrame(GLSurfaceView view) {
        ShadowPhoneGlSurfaceView gl = Shadow.extract(view);
        gl.runEvents();
        gl.getRenderer().onDrawFrame(null);
    }
}
