/*
 * Holds the mode slider's value over the same allowed mode ids as ModeSetting, with icon and
 * selected-icon entries only for panorama, ultra wide, slow motion and the two live-streaming
 * modes; it defaults to normal mode.
 */
package com.motorola.camera.settings;

public class ModeSliderSetting extends Setting<Integer> {

    public ModeSliderSetting() {
        super(AppSettings.SETTING.MODE_SLIDER);
        setAllowedValues(ModeSetting.sAllowedList);

        addValueToIconEntry(ModeSetting.MODE_PANORAMA, 73);
        addValueToIconEntry(ModeSetting.MODE_ULTRA_WIDE, 76);
        addValueToIconEntry(ModeSetting.MODE_SLOW_MOTION, 87);
        addValueToIconEntry(ModeSetting.MODE_LIVE_STREAMING, 65);
        addValueToIconEntry(ModeSetting.MODE_YOUTUBE_LIVE_STREAMING, 69);

        addValueToSelectedIconEntry(ModeSetting.MODE_PANORAMA, 72);
        addValueToSelectedIconEntry(ModeSetting.MODE_ULTRA_WIDE, 77);
        addValueToSelectedIconEntry(ModeSetting.MODE_SLOW_MOTION, 86);
        addValueToSelectedIconEntry(ModeSetting.MODE_LIVE_STREAMING, 64);
        addValueToSelectedIconEntry(ModeSetting.MODE_YOUTUBE_LIVE_STREAMING, 68);
    }

    /**
     * Left empty, so the slider value is not adjusted when the mode changes.
     */
    @Override
    public void onPostModeChange(int fromModeId, int toModeId, int cameraId) {

    }

    @Override
    public Integer getDefaultValue() {
        return ModeSetting.MODE_NORMAL;
    }
}
