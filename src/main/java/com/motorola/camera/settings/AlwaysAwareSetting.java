/*
 * Binds the detector choice to its SETTING key and persists it as an integer. The same five values
 * serve as both supported and allowed values.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Persisted choice of Always Aware detectors: -2 picks them automatically from
 * AlwaysAwareSupported, 0 turns scanning off, otherwise a mask of detector bits (1 barcode / QR,
 * 2 business card).
 */
public class AlwaysAwareSetting extends Setting<Integer> {

    private static final int AUTO = -2;

    /**
     * 3 sets both detector bits (1 | 2), so the list holds AUTO, off and every mask of the two
     * detectors.
     */
    private static final List<Integer> sDetectors =
            Collections.unmodifiableList(Arrays.asList(AUTO, 0, 1, 2, 3));

    public AlwaysAwareSetting() {
        super(AppSettings.SETTING.ALWAYS_AWARE);
        setPersistBehavior(new PersistIntegerBehavior());
        setSupportedValues(sDetectors);
        setAllowedValues(sDetectors);
    }

    @Override
    public Integer getDefaultValue() {
        return AUTO;
    }
}
