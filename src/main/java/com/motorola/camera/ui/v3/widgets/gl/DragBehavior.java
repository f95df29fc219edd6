package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * Drag start, drag, drag end abstraction.
 */
public abstract class DragBehavior {
    /**
     * The velocity tracker.
     */
    private VelocityTracker mVelocityTracker = new VelocityTracker();

    /**
     * Drag was enabled.
     */
    private boolean mDragEnable;

    /**
     * Last sample time.
     */
    private long mLastSampleTime;

    /**
     * Drag callback.
     *
     * @param touchPoint The touch point.
     * @param value The value change.
     * @param isDrag True, if drag, false if not drag.
     * @param component The component that initiated the drag.
     */
    public final void drag(PointF touchPoint, float value, boolean isDrag, iGlComponent component) {
        // The first call with isDrag true starts the drag and also applies its value. A call with
        // isDrag false ends the drag. An end with no active drag only reports onDragError.
        long currentTime = SystemClock.uptimeMillis();
        if (!mDragEnable) {
            if (!isDrag) {
                onDragError();
                return;
            }

            // Start of drag.  Initialize velocity handling.
            mDragEnable = true;
            mLastSampleTime = currentTime;
            // The renderer draws continuously while dragging and returns to dirty-only rendering
            // when the drag ends.
            component.mRenderer.requestRenderContinuesly(component);

            // Notify subclasses.
            onDragStart(touchPoint);
        } else if (!isDrag) {
            // End of drag. Turn off velocity handling.
            mDragEnable = false;
            component.mRenderer.requestRenderWhenDirty(component);

            // Notify subclasses.
            onDragEnd(mVelocityTracker.getAveragedVelocity());

            // Clear velocity tracking data.
            mVelocityTracker.clearVelocityQueue();
            return;
        }

        // Assign any desensing required to this value.
        value = onDragDesense(value);

        // Track velocity if any time has passed since the last sample.
        if (mLastSampleTime != currentTime) {
            // Samples in the same millisecond are not tracked, which avoids a zero time interval.
            // Their value is still applied.
            mVelocityTracker.addVelocity(value, currentTime - mLastSampleTime);
            mLastSampleTime = currentTime;
        }

        // Notify subclasses of the new calculated value.
        onDragApplyValue(value);
    }

    /**
     * Desense any value(s) coming in during this drag.
     *
     * @param value The input value.
     * @return The desensed value.
     */
    public float onDragDesense(float value) {
        return value;
    }

    /**
     * Apply the drag value.
     *
     * @param value The value change.
     */
    public abstract void onDragApplyValue(float value);

    /**
     * Drag start.
     *
     * @param touchPoint The starting touch point.
     */
    public void onDragStart(PointF touchPoint) {
    }

    /**
     * Drag did not start and ended immediately.
     */
    public void onDragError() {
    }

    /**
     * Drag end.
     *
     * @param averageVelocity Velocity over the course of the drag.
     */
    public void onDragEnd(float averageVelocity) {
    }
}
