/*
 * Holds the metering areas sent to the camera and turns a touch on the preview into one square
 * area in the camera's -1000 to 1000 coordinate space. The camera behavior reads the supported
 * area count on each read and writes areas only when that count is positive. setAreaFromTouch
 * depends on that count, so a read must happen first, or touches only clear the value. The touch
 * path builds a bracket square around the point, maps it through the inverted camera-to-preview
 * matrix, clips it, and weights it by the exposure weight setting. A mode change clears the areas.
 */
package com.motorola.camera.settings;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.ui.v3.widgets.gl.RectWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MeteringAreasSetting extends Setting<List<Camera.Area>> {
    /**
     * Camera area bounds that mapped touch squares are clipped to.
     */
    private static final Rect MAX_RECT = new Rect(-1000, -1000, 1000, 1000);
    /**
     * Bracket side in density-independent pixels, multiplied by the display density to get pixels.
     */
    private static final int BRACKET_MDPI_SIZE = 80;

    private int mMaxMeteringAreas;
    /**
     * Scratch rectangles are reused by every setAreaFromTouch call. mTouchRect stays null until
     * the first valid touch and goes back to null when the area is cleared.
     */
    RectF mTouchRect = null;
    RectF mNormalizedTouchRectF = new RectF();
    Rect mIntermediateRect = new Rect();
    Rect mFinalRect = new Rect();
    private final float mBracketSize;

    public MeteringAreasSetting() {
        super(AppSettings.SETTING.METERING_AREAS);
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performRead(Camera.Parameters param, int flags) {
                mMaxMeteringAreas = param.getMaxNumMeteringAreas();
                // A zero count leaves the previous value untouched and later makes performWrite
                // and setAreaFromTouch skip areas.
                if (mMaxMeteringAreas == 0) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Metering Areas aren't supported");
                    }
                    return;
                }
                try {
                    setValue(param.getMeteringAreas());
                } catch (NumberFormatException e) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Exception caught", e);
                    }
                    setValue(null);
                }
            }

            @Override
            protected void performWrite(Camera.Parameters param, int flags) {
                if (mMaxMeteringAreas > 0) {
                    param.setMeteringAreas(getValue());
                }
            }
        });
        // For example, a density of 2.0 gives a 160-pixel bracket and a density of 1.0 gives 80.
        mBracketSize = CameraApp.getInstance().getResources().getDisplayMetrics().density * BRACKET_MDPI_SIZE;
    }

    @Override
    public List<Camera.Area> getDefaultValue() {
        return null;
    }

    /**
     * Returns the maximum number of metering areas available for the current
     * mode.
     * @return maximum number of areas supported
     */
    public int getMaxMeteringAreas() {
        return mMaxMeteringAreas;
    }

    /**
     * Sets one area, square centered at specified coordinates, based on the
     * bracket size.
     * @param touch touch point in preview display coordinates
     */
    public void setAreaFromTouch(PointF touch) {
        // No supported areas or no touch clears both the area value and the drawn touch rectangle.
        if (mMaxMeteringAreas == 0 || touch == null) {
            setValue(null);
            mTouchRect = null;
        } else {
            if (mTouchRect == null) {
                mTouchRect = new RectF();
            }
            mTouchRect.set(touch.x - mBracketSize / 2f, touch.y - mBracketSize / 2f,
                           touch.x + mBracketSize / 2f, touch.y + mBracketSize / 2f);

            // Turns the pixel square into camera area coordinates. For example, a touch at the
            // preview center maps to about (0,0).
            getPreviewToCameraMatrix().mapRect(mNormalizedTouchRectF, mTouchRect);

            // Casting truncates toward zero, so fractional edges lose their fraction, e.g. -12.7
            // becomes -12.
            mIntermediateRect.set((int) mNormalizedTouchRectF.left,
                                  (int) mNormalizedTouchRectF.top,
                                  (int) mNormalizedTouchRectF.right,
                                  (int) mNormalizedTouchRectF.bottom);

            // Clips a square near the edge to the camera bounds, e.g. a left edge of -1040 becomes
            // -1000.
            mFinalRect.setIntersect(MAX_RECT, mIntermediateRect);

            if (Util.DEBUG) {
                Log.v(TAG, "Setting area: " + mFinalRect);
            }

            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            int meteringWeight = CameraApp.getInstance().getSettings()
                    .getExposureWeightSetting().getValue();

            // The weight is ten times the exposure weight setting, e.g. a setting of 5 gives
            // weight 50.
            areas.add(new Camera.Area(mFinalRect, 10 * meteringWeight));
            setValue(areas);
        }
    }

    /**
     * Default metering area, used for drawing the UI elements. The location is
     * centered on the drawable coordinates 0,0 and explicitly an approximation
     * of the area that will be selected when an "actual" touch is imputed, but
     * since this is an overlay UI and simply for feedback, it is acceptable for
     * this to be visually off by a couple pixels.
     * @param shiftY
     *            used to offset preview when transitioning to and from unified
     *            edit mode.
     * @return Returns a rectangle instantiated each time.
     */
    public RectWrapper getDefaultTouchRect(float shiftY) {
        // The top is given as +half and the bottom as -half, so around the origin top is greater
        // than bottom.
        RectF rect = new RectF(-mBracketSize / 2f, mBracketSize / 2f,
                               mBracketSize / 2f, -mBracketSize / 2f);
        // Only the vertical position moves, e.g. shiftY 30 with a 160-pixel bracket spans y from
        // -50 to 110.
        rect.offset(0, shiftY);
        return new RectWrapper(rect);
    }

    public RectF getTouchRect() {
        return mTouchRect;
    }

    @Override
    public String getCheckValue() {
        // Produces a string of the form [(rect,weight),(rect,weight)], or null when no areas are
        // set.
        if (getValue() != null) {
            StringBuilder builder = new StringBuilder(128);

            builder.append('[');
            for (Camera.Area a : getValue()) {
                builder.append('(');
                builder.append(a.rect);
                builder.append(',');
                builder.append(a.weight);
                builder.append("),");
            }
            // Removes the trailing comma left after the last entry.
            builder.deleteCharAt(builder.length() - 1);
            builder.append(']');

            return builder.toString();
        }
        return null;
    }

    @Override
    public void onPostModeChange(int newMode, int oldMode, int cameraState) {
        // Drops the areas without running the setting's behaviors, so a new mode starts with no
        // metering touch.
        setValueWithoutBehavior(null);
    }

    private Matrix getMatrix() {
        Matrix matrix = new Matrix();
        matrix.postRotate(-CameraApp.getInstance().getPreviewDisplayOrientation());
        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        matrix.postScale(2000f / previewRect.width(), 2000f / previewRect.height());
        matrix.postTranslate(-1000f, -1000f);
        return matrix;
    }

    /*
     * Maps preview display coordinates to the camera's -1000..1000 area space
     * by inverting the area-to-preview transform.
     */
    private Matrix getPreviewToCameraMatrix() {
        Matrix matrix = new Matrix();

        // The forward transform is built in this order: rotate by the display orientation, flip
        // for the front camera, scale the 2000-unit span to the preview size, then move the origin
        // to the preview center and offset it by the preview position.
        matrix.postRotate(CameraApp.getInstance().getPreviewDisplayOrientation());

        if (CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera()) {
            // The flip comes after the rotation, so it acts on the rotated axes.
            matrix.postScale(1f, -1f);
        }

        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        matrix.postScale(previewRect.width() / 2000f, previewRect.height() / 2000f);
        // For example, with orientation 0 on a back camera and a 1080x1920 preview at the origin,
        // camera (0,0) maps to pixel (540,960) and camera (1000,1000) maps to (1080,1920).
        matrix.postTranslate(previewRect.width() / 2f, previewRect.height() / 2f);
        matrix.postTranslate(previewRect.left, previewRect.top);

        Matrix invertMatrix = new Matrix();
        // The inverse carries touch pixels back into area coordinates.
        matrix.invert(invertMatrix);
        return invertMatrix;
    }

    @Override
    public String toString() {
        // Lists only the rectangles, not the weights, unlike getCheckValue.
        StringBuilder builder = new StringBuilder(128);
        if (getValue() != null) {
            builder.append("[");
            for (Camera.Area a : getValue()) {
                builder.append(a.rect);
            }
            builder.append("]");
        } else {
            builder.append("null");
        }
        return String.format(Locale.US, "%-20s = %-15s maxFocusAreas:%d",
                (getKey() != null ? getKey() : "null"),
                (getValue() != null ? builder.toString() : "null"), getMaxMeteringAreas());
    }
}
