/*
 * Reads the current Camera.Parameters from the open camera into the shared CameraData and copies
 * them into the app settings for that camera id. It can also run the settings' camera setup step.
 * When asked, and when the listener is still reachable, it loads the persisted settings between
 * the listener's pre-read and post-read callbacks. Failures come back inside the CallableReturn
 * rather than as thrown exceptions.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraDump;
import com.motorola.camera.device.execption.CameraHardwareException;
import com.motorola.camera.device.listeners.ReadParametersListener;

public class ReadParamsCallable extends CameraCallable<Void> {

    private static final String TAG = ReadParamsCallable.class.getSimpleName();

    /**
     * When true, persisted settings are read after the parameters, but only if the listener is
     * still available.
     */
    private final boolean mApplySettings;

    /**
     * When true, settings are also set up for this camera from the freshly read parameters.
     */
    private final boolean mSetupForCamera;

    public ReadParamsCallable(ReadParametersListener listener, boolean mApplySettings,
            boolean setupForCamera) {
        super(listener);
        this.mApplySettings = mApplySettings;
        mSetupForCamera = setupForCamera;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public CallableReturn<Void> call() {
        Camera currentCamera = getCameraData().mCamera;

        // Without an open camera nothing is read and a plain exception is returned.
        if (currentCamera == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    startKpiRecord(CameraKpi.KPI.HAL_GET_PARAMS);
        }
        try {
            getCameraData().mParameters = currentCamera.getParameters();
            SetParamsCallable.dumpParams(getCameraData().mParameters);
        } catch (RuntimeException re) {
            // A getParameters failure returns a CameraHardwareException carrying the current
            // process's app name, and the KPI end mark is then never recorded.
            Log.e(TAG, "Failed to read Camera parameters");
            CameraDump dump = new CameraDump();
            dump.evaluateProcessInfo();
            String appname = dump.getAppName();
            return new CallableReturn<Void>(new CameraHardwareException(re, appname));
        }
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().
                    endKpiRecord(CameraKpi.KPI.HAL_GET_PARAMS);
        }

        try {
            CameraApp.getInstance().getSettings().readParametersIntoSettings(
                    getCameraData().mParameters, getCameraData().mCameraId);
            if (mSetupForCamera) {
                CameraApp.getInstance().getSettings().setupForCamera(getCameraData().mParameters,
                        getCameraData().mCameraId);
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Init parameters failed", e);
            return new CallableReturn<Void>(e);
        }

        // The listener reference may yield null, in which case persisted settings are skipped even
        // when mApplySettings is true.
        ReadParametersListener listener = (ReadParametersListener) mCameraListener.get();

        // Apply the persisted settings
        if (mApplySettings && listener != null) {
            listener.onPreReadSettings();
            CameraApp.getInstance().getSettings().readPersistedSettings();
            listener.onPostReadSettings();
        }

        return new CallableReturn<Void>((Void) null);
    }

}
