/*
 * Stores an integer across launches with PersistIntegerBehavior. The same unmodifiable list of 1,
 * 2 and 3 serves as both supported and allowed values, while the default 0 lies outside that list.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Persisted viewfinder type of the 360 camera: 1 split, 2 minimap, 3 spherical. 0, the normal
 * viewfinder, is the default and is used outside 360 mode; it is not one of the choices.
 */
public class ViewfinderSetting extends Setting<Integer> {

    /**
     * Used only as the default and absent from sViewfinders, so it is never offered as a choice.
     */
    private static final int NORMAL = 0;

    private static final List<Integer> sViewfinders =
            Collections.unmodifiableList(Arrays.asList(1, 2, 3));

    public ViewfinderSetting() {
        super(AppSettings.SETTING.VIEWFINDER);
        setPersistBehavior(new PersistIntegerBehavior());
        setSupportedValues(sViewfinders);
        setAllowedValues(sViewfinders);
    }

    @Override
    public Integer getDefaultValue() {
        return NORMAL;
    }
}
