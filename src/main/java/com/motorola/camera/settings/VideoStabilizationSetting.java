/*
 * Keeps the stabilization switch in step with the open camera and the saved preference. A read
 * asks the camera whether stabilization exists, stores the answer in a flag, and sets both the
 * value and the supported list from it. A write checks the same flag, so writes depend on an
 * earlier read. Allowed values are switched separately through toggle.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

/**
 * Persisted video stabilization (EIS) switch, written to the camera's "video-stabilization"
 * parameter. It has no supported values on a camera without stabilization, and no allowed values
 * while recording is being prepared.
 */
public class VideoStabilizationSetting extends Setting<Boolean> {
    /**
     * Set only by performRead. It is false before the first read, so a write made before any read
     * sends nothing.
     */
    private boolean mIsSupported;

    public VideoStabilizationSetting() {
        super(AppSettings.SETTING.VIDEO_STABILIZATION);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                // Support is rechecked on every read because it depends on the open camera.
                mIsSupported = parameters.isVideoStabilizationSupported();
                if (mIsSupported) {
                    setValuePriv(parameters.getVideoStabilization());
                    // The boolean choices are offered only while the camera reports support.
                    setSupportedValues(sBooleanArray);
                } else {
                    // Forced to false without support, so the value never claims stabilization on
                    // a camera that lacks it.
                    setValuePriv(false);
                    setSupportedValues(null);
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // Never written to a camera that lacks stabilization.
                if (mIsSupported && getValue() != null) {
                    parameters.setVideoStabilization(getValue());
                }
            }
        });
        setPersistBehavior(new PersistBooleanBehavior());
        setAllowedValues(sBooleanArray);
    }

    /**
     * Allows both values again, or none, e.g. while a recording is being prepared.
     */
    public void toggle(boolean allowed) {
        // false clears the allowed list; true restores the shared boolean list.
        setAllowedValues(allowed ? sBooleanArray : null);
    }

    @Override
    public Boolean getDefaultValue() {
        return CameraApp.getInstance().getResources().getBoolean(
                R.bool.pref_camera_feature_vstab_support_default);
    }
}
