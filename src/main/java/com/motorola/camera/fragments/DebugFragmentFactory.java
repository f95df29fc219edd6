/*
 * Maps a developer menu page type to a SettingsFragment built from that type's preference XML.
 */
package com.motorola.camera.fragments;

import android.app.Fragment;

import com.motorola.camera.R;

/**
 * Builds the settings pages of the developer menu.
 */
public class DebugFragmentFactory {

    public enum DebugFragType {
        UI,
        FEATURE
    }

    public static Fragment getDebugFragment(DebugFragType type) {
        // FEATURE shares the default, so any type without its own case gets the feature page; a
        // null type throws NullPointerException at the switch.
        switch (type) {
            case UI:
                return SettingsFragment.newInstance(R.xml.prefs_ui_settings_config);
            case FEATURE:
            default:
                return SettingsFragment.newInstance(R.xml.prefs_feature_settings_config);
        }
    }
}
