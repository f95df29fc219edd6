package com.motorola.camera.ui.v3;

import android.os.SystemClock;

import com.motorola.camera.CameraApp;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.framework.CameraBgProcess;

import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates the {@link CameraService#reportTouchEvent} calls for convenience.
 */
public class BgProcTouchManager {
    private boolean mEnable;
    /**
     * Down times that onDown reported and that no tap or cancel has closed yet. Entries are only
     * added while reporting is enabled. The codes sent to reportTouchEvent are 0 for up, 1 for
     * down and 2 for tap.
     */
    private Set<Long> mPendingDownTimes = new HashSet<Long>(2);
    /**
     * Checked once at construction. When the method is unsupported, mEnable stays false and
     * nothing is ever reported.
     */
    private final boolean mReportTouchEventSupported = new CameraBgProcess()
            .isMethodSupported("reportTouchEvent");

    /**
     * Called when the user's finger is down.
     * Must call either {@link #onCancel} or {@link #onSingeTap} with
     * the passed down time if this is called.
     *
     * @param downTime the event time of the ACTION_DOWN event
     */
    public void onDown(long downTime) {
        if (!mEnable) {
            return;
        }

        // A down that arrives while reporting is disabled is not recorded, so its later tap is
        // handled as unpaired.
        mPendingDownTimes.add(downTime);
        // 1: down
        CameraService.reportTouchEvent(1, downTime);
    }

    /**
     * Called when it's determined that the touch event corresponds to a tap
     *
     * @param downTime the event time of the ACTION_DOWN event passed to {@link #onDown}
     * @param upTime the event time of the ACTION_UP event
     */
    public void onSingeTap(long downTime, long upTime) {
        // Sanity check. All taps should correspond to a down event.
        if (mPendingDownTimes.contains(downTime)) {
            // The entry is removed even if reporting has since been disabled, so the set does not
            // keep stale down times.
            mPendingDownTimes.remove(downTime);

            if (mEnable) {
                // 2: tap
                CameraService.reportTouchEvent(2, upTime);
            }
        } else {
            // The down was never reported, so a down and then a tap are sent to keep the service's
            // sequence consistent.
            if (mEnable) {
                // Report the missing down, then the tap
                CameraService.reportTouchEvent(1, downTime);
                CameraService.reportTouchEvent(2, upTime);
            }
        }
    }

    /**
     * Called if the input touch event no longer corresponds to a down or tap event.
     * Can be either ACTION_CANCEL or ACTION_UP, ... etc.
     * Must be called after each call to {@link #onDown} unless {@link #onSingeTap} is called.
     *
     * @param downTime the event time of the ACTION_DOWN event passed to {@link #onDown}
     * @param eventTime the event time of the event that cancels this touch
     *
     * @see #onUp
     */
    public void onCancel(long downTime, long eventTime) {
        // Unknown down times are ignored. Otherwise an up would be sent for a down the service
        // never saw.
        if (mPendingDownTimes.contains(downTime)) {
            mPendingDownTimes.remove(downTime);

            if (mEnable) {
                // 0: up
                CameraService.reportTouchEvent(0, eventTime);
            }
        }
    }

    /**
     * Like {@link #onCancel} but the args vary by different signatures to easily used in
     * handling touch event.
     *
     * @see #onCancel
     */
    public void onUp(long downTime, long upTime) {
        onCancel(downTime, upTime);
    }

    /**
     * Enables or disables the reporting of touch events.
     *
     * @param enable the extra request for reporting touch events
     */
    public void setEnable(boolean enable) {
        boolean backgroundProcessing = "on".equals(CameraApp.getInstance().getSettings()
                .getBackgroundProcessingSetting().getValue());
        // Reporting requires all three: service support, the caller's request and the
        // background-processing setting.
        mEnable = mReportTouchEventSupported && enable && backgroundProcessing;
        // Any pending down times stay in the set here. Only later tap or cancel calls remove them.
        if (!backgroundProcessing) {
            // Background processing is off: leave pending touches unreported
            return;
        }

        // A single up at the current uptime closes every pending touch at once.
        if (!mEnable && !mPendingDownTimes.isEmpty()) {
            // Cancel all pending touches
            CameraService.reportTouchEvent(0,
                    SystemClock.uptimeMillis());
            mPendingDownTimes.clear();
        }
    }

    @Override
    public String toString() {
        return "mEnable:" + mEnable + " pending:" + mPendingDownTimes;
    }
}
