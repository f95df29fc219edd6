/*
 * Binds the guide choice to its SETTING key and persists it as an integer. The five guide ids
 * serve as both supported and allowed values.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.PersistIntegerBehavior;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Persisted composition guide drawn over the viewfinder: 0 none, 1 halves, 2 thirds, 3 golden
 * ratio, 4 quarters (the CompositionGuide constants).
 */
public class CompositionGuideSetting extends Setting<Integer> {

    /**
     * The ids run from 0 to 4 with no gaps; a new guide becomes a supported and allowed value only
     * once its id is added here.
     */
    private static final List<Integer> sGuides =
            Collections.unmodifiableList(Arrays.asList(0, 1, 2, 3, 4));

    public CompositionGuideSetting() {
        super(AppSettings.SETTING.COMPOSITION_GUIDE);
        setPersistBehavior(new PersistIntegerBehavior());
        setSupportedValues(sGuides);
        setAllowedValues(sGuides);
    }

    /**
     * No guide.
     */
    @Override
    public Integer getDefaultValue() {
        return 0;
    }
}
