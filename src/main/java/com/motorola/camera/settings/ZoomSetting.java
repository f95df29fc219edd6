/*
 * Mirrors the camera's zoom index and its limits. Each read refreshes the two support flags, the
 * current index, the max index and the ratio list together. A write sends the index only when the
 * last read found zoom support. The flags and ratios are fields shared by the behavior and the
 * getters, so they describe the camera as of the last read.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.List;

/**
 * Zoom index of the camera, from 0 to the camera's max zoom, written to the "zoom" parameter.
 * Not persisted.
 */
public class ZoomSetting extends Setting<Integer> {
    private boolean mZoomSupported;
    private boolean mSmoothZoomSupported;
    /**
     * Null before any read, as well as after a read without zoom support.
     */
    private List<Integer> mZoomRatios;

    public ZoomSetting() {
        super(AppSettings.SETTING.ZOOM);
        // 0 until the camera is read, so callers can unbox the max value at any time.
        setMaxValue(0);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters parameters, int cameraId) {
                mZoomSupported = parameters.isZoomSupported();
                mSmoothZoomSupported = parameters.isSmoothZoomSupported();
                // The zoom getters parse parameters that only a zoom-capable camera reports.
                if (mZoomSupported) {
                    setValueWithoutBehavior(parameters.getZoom());
                    setMaxValue(parameters.getMaxZoom());
                    mZoomRatios = parameters.getZoomRatios();
                } else {
                    // Without zoom, the index is left as it was, but the max drops to 0 and the
                    // ratios are dropped.
                    setMaxValue(0);
                    mZoomRatios = null;
                }
            }

            @Override
            protected void performWrite(Camera.Parameters parameters, int cameraId) {
                // Also guards against unboxing a null value.
                if (mZoomSupported && getValue() != null) {
                    parameters.setZoom(getValue());
                }
            }
        });
    }

    public boolean isZoomSupported() {
        return mZoomSupported;
    }

    public boolean isSmoothZoomSupported() {
        return mSmoothZoomSupported;
    }

    /**
     * The zoom ratio of each index, times 100 (100 is 1x), or null without zoom support.
     */
    public List<Integer> getZoomRatios() {
        // Example: with ratios 100, 150 and 200, index 2 means 2x. The list returned is the field
        // from the last read, not a copy.
        return mZoomRatios;
    }

    @Override
    public Integer getDefaultValue() {
        return CameraApp.getInstance().getResources().getInteger(R.integer.pref_camera_zoom_default);
    }
}
