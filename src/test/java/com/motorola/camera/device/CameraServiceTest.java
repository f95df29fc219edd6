/*
 * Tests CameraService's static operations against the Robolectric camera. The listeners append
 * "name:ok" or "name:ExceptionSimpleName" to mLog and log a line whenever a callback arrives off
 * the main looper. run alternates idling the background loopers with advancing the main looper.
 * The single test covers an open refused by device policy, a queue of operations that must finish
 * in order, a preview that completes only with its first frame, and a server-died error reaching
 * the error listener.
 */
package com.motorola.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.listeners.CallableListener;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.device.listeners.ErrorCallbackListener;
import com.motorola.camera.device.listeners.ReadParametersListener;
import com.motorola.camera.device.listeners.RecorderCallbackListener;
import com.motorola.camera.device.listeners.StartPreviewListener;
import com.motorola.camera.fsm.CameraFSM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the camera device layer: operations run one at a time, in the order they were queued, on the camera
 * thread; their results (and failures, thrown ones included) reach the listeners on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    /**
     * Every listener shares this log, and the assertions compare its exact order.
     */
    private final List<String> mLog = new ArrayList<>();

    /** Logs "name:ok" or "name:ExceptionClass", and fails when a result arrives off the main looper. */
    private class Logged<T> implements CallableListener<T> {
        final String mName;
        /**
         * This keeps the last result delivered, so the preview's data can be inspected afterwards.
         */
        T mData;

        Logged(String name) {
            mName = name;
        }

        @Override
        public void onComplete(T data) {
            onMain();
            mData = data;
            mLog.add(mName + ":ok");
        }

        @Override
        public void onError(Exception e) {
            onMain();
            mLog.add(mName + ":" + e.getClass().getSimpleName());
        }
    }

    private class Op extends Logged<Void> implements CameraListener {
        Op(String name) {
            super(name);
        }
    }

    private void onMain() {
        // A call off the main looper is logged rather than thrown; the last assertion fails if any
        // such line exists.
        if (Looper.myLooper() != Looper.getMainLooper()) mLog.add("off main looper: " + Thread.currentThread());
    }

    /** The phone runs: the camera thread does its queue, then the main looper its posts, as time passes. */
    private static void run(long millis) {
        // There are five rounds. Each idles every live background looper and then advances the
        // main looper by millis / 5, with integer division: run(100) moves 20 ms per round.
        // Alternating lets work queued in one place be carried out by the other.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 5));
        }
    }

    @Test
    public void operationsRunInOrderOnCameraThreadAndReportOnMainLooper() {
        CameraFSM fsm = new CameraFSM();
        final List<String> cameraThreadWork = new ArrayList<>();
        final List<Integer> cameraErrors = new ArrayList<>();
        ErrorCallbackListener errors = new ErrorCallbackListener() {
            @Override
            public void onEventCallback(int event, Integer cameraId) {
                onMain();
                cameraErrors.add(event);
                cameraErrors.add(cameraId);
            }
        };
        // The read hooks record the name of the thread they run on, which shows where the camera
        // work happens.
        class Read extends Op implements ReadParametersListener {
            Read(String name) {
                super(name);
            }

            @Override
            public void onPreReadSettings() {
                cameraThreadWork.add(Thread.currentThread().getName());
            }

            @Override
            public void onPostReadSettings() {
                cameraThreadWork.add(Thread.currentThread().getName());
            }
        }
        class Recorder extends Logged<Long> implements RecorderCallbackListener {
            Recorder(String name) {
                super(name);
            }
        }

        // An administrator has disabled the camera: opening fails with the reason.
        DevicePolicyManager dpm = (DevicePolicyManager) CameraApp.getInstance()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(CameraApp.getInstance(), "Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        // setCameraDisabled acts through an admin, so the admin is made active first.
        dpm.setCameraDisabled(admin, true);
        CameraService.openCamera(fsm, 0, errors, new Op("disabledOpen"));
        run(50);
        assertEquals(Arrays.asList("disabledOpen:CameraDisabledException"), mLog);
        // The camera is enabled again so the opens below can succeed.
        dpm.setCameraDisabled(admin, false);
        mLog.clear();

        // Queued at once; stopping a recording with no camera open throws inside the callable.
        CameraService.stopRecording(new Recorder("stop"));
        CameraService.readParameters(new Read("readClosed"));
        CameraService.openCamera(fsm, 0, errors, new Op("open"));
        Read read = new Read("read");
        CameraService.readParametersApplySettings(read, true);
        CameraService.writeParameters(new Op("write"));
        Logged<StartPreviewListener.StartPreviewData> preview = new StartPreviewPeek();
        CameraService.startPreview(new SurfaceTexture(0), (StartPreviewListener) preview);
        // One idle pass of the background loopers, then one of the main looper, runs the whole
        // queue and delivers its results.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // preview is missing here because it completes only when a frame arrives.
        assertEquals(Arrays.asList("stop:NullPointerException", "readClosed:Exception", "open:ok", "read:ok",
                "write:ok"), mLog);
        // There are exactly two entries, both from a thread named CameraHandlerThread.TAG.
        assertEquals(Arrays.asList(CameraHandlerThread.TAG, CameraHandlerThread.TAG), cameraThreadWork);
        CameraHandlerThread.CameraData data = CameraHandlerThread.getCameraData();
        assertNotNull(data.mCamera);
        assertEquals(0, data.mCameraId);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, data.mFacing);
        // This parameter comes from the opened camera's parameters as read by the queued read.
        assertEquals("62.0", data.mParameters.get("horizontal-view-angle"));

        // The preview has started, but it completes only with the first frame (a frame's time later).
        run(100);
        assertEquals("preview:ok", mLog.get(mLog.size() - 1));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.mData.mFacing);
        assertEquals(90, preview.mData.mDisplayOrientation);

        // The camera service dies: the camera's error code and id reach the error listener.
        Camera.ErrorCallback callback = ReflectionHelpers.getField(data.mCamera, "mErrorCallback");
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, data.mCamera);
        run(10);
        // The listener appends the event and then the camera id.
        assertEquals(Arrays.asList(Camera.CAMERA_ERROR_SERVER_DIED, 0), cameraErrors);
        // The failure message prints the whole log.
        assertTrue(mLog.toString(), mLog.stream().noneMatch(s -> s.startsWith("off main")));
    }

    /**
     * A named class allows the same object to be passed as a StartPreviewListener and read as a
     * Logged.
     */
    private class StartPreviewPeek extends Logged<StartPreviewListener.StartPreviewData>
            implements StartPreviewListener {
        StartPreviewPeek() {
            super("preview");
        }
    }
}
