/*
 * Host stand-in: the phone that runs the app under Robolectric. It gives the device profile (the system
 * feature the app checks for, one shared storage volume with DCIM in it, the camcorder profiles; the cameras are
 * ShadowPhoneCamera's, the video encoder ShadowPhoneMediaRecorder's) and plays the GL thread, which Robolectric
 * never starts because no GL surface is ever created: it calls the view's renderer on the calling thread. A test
 * can attach a Mod (attachMod) as the phone's Mod manager reports it, and install the printer Mod's app.
 */
package com.motorola.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.motorola.camera.Camera;
import com.motorola.camera.mod.ModHelper;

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

    /** What the Mod manager's provider answers for the attached Mod: its product id over a hardware revision byte. */
    private static int sModInfo;

    /** The printer Mod's app, the activity that takes a photo to print. */
    public static final ComponentName PRINTER_APP = new ComponentName("com.polaroid.printermod",
            "com.polaroid.printermod.activities.EffectImageActivity");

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

    /**
     * Attaches a Mod as the phone's Mod manager reports it: the Mods system feature, its provider answering the Mod's
     * product id, and the broadcast that enumeration is done. With the printer Mod, its app is installed too.
     */
    public static void attachMod(Context context, int productId) throws IntentFilter.MalformedMimeTypeException {
        shadowOf(context.getPackageManager()).setSystemFeature("com.motorola.hardware.mods", true);
        sModInfo = productId << 8;
        Robolectric.setupContentProvider(ModManagerProvider.class, "com.motorola.cameramod.provider");
        if (productId == ModHelper.PRODUCT_INSTA_PRINTER) {
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addDataType("image/*");
            send.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(PRINTER_APP);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(PRINTER_APP, send);
        }
        context.sendBroadcast(new Intent(Camera.ACTION_MOD_ENUMERATION_DONE), Camera.MODMANAGER_PERMISSION);
    }

    /** The Mod manager's provider of the attached Mod: one row, the Mod's info in its first column. */
    public static class ModManagerProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor mods = new MatrixCursor(new String[] {"mod_info"});
            mods.addRow(new Object[] {sModInfo});
            return mods;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
