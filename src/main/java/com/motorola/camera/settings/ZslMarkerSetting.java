/*
 * Holds the shutter-to-capture delay as the Long value, with its uptime in a separate field. The
 * two-argument setValue updates both, and toString prints them together.
 */
package com.motorola.camera.settings;

/**
 * ZSL marker of the last still capture: the time in milliseconds from the shutter press to the
 * capture request, used to pick the zero-shutter-lag frame. Kept in memory only.
 */
public class ZslMarkerSetting extends Setting<Long> {

    /**
     * SystemClock.uptimeMillis() at which the marker was taken.
     */
    private long mMarkerUptime;

    public ZslMarkerSetting() {
        super(AppSettings.SETTING.ZSL_MARKER);
    }

    /**
     * @param delayMs milliseconds from the shutter press to now
     * @param uptimeMs now, on the SystemClock.uptimeMillis() clock
     */
    public void setValue(long delayMs, long uptimeMs) {
        // Stored before setValue, so the uptime already matches the new delay by the time setValue
        // runs. Calling the one-argument setValue alone leaves the old uptime in place.
        mMarkerUptime = uptimeMs;
        setValue(delayMs);
    }

    @Override
    public Long getDefaultValue() {
        return 0L;
    }

    @Override
    public String toString() {
        return super.toString() + " uptime:" + mMarkerUptime;
    }
}
