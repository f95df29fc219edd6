/*
 * Builds a preference page from the XML resource id passed to newInstance and keeps its values in
 * the feature configuration preferences file. onCreate must set the preferences name before
 * addPreferencesFromResource, so the inflated switches read and write that file instead of the
 * default one. reloadSettings walks the screen tree and has each SettingSwitchPreference load its
 * setting again.
 */
package com.motorola.camera.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ui.v3.widgets.SettingSwitchPreference;

/**
 * Developer menu page of UI or feature switches. The switches are stored in the feature
 * configuration preferences that FeatureConfig reads; switches bound to a camera setting also
 * change that setting.
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String ARG_PREFS_RES = "prefs_res";

    static SettingsFragment newInstance(int prefsRes) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PREFS_RES, prefsRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before inflation; in the other order the preferences would bind to the default
        // shared preferences file.
        getPreferenceManager().setSharedPreferencesName(CameraApp.FEATURE_CONFIG_PREF_NAME);
        addPreferencesFromResource(getArguments().getInt(ARG_PREFS_RES));
    }

    /**
     * Re-reads the camera settings behind the switches, which may have changed since the page
     * was built.
     */
    public void reloadSettings() {
        // A page the pager has not made yet has no preference manager.
        if (getPreferenceManager() != null && getPreferenceScreen() != null) {
            reloadSettings(getPreferenceScreen());
        }
    }

    private void reloadSettings(PreferenceGroup group) {
        // Recurses into nested groups and categories, so switches at any depth reload; other
        // preference types are left alone.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof SettingSwitchPreference) {
                ((SettingSwitchPreference) preference).loadSetting();
            } else if (preference instanceof PreferenceGroup) {
                reloadSettings((PreferenceGroup) preference);
            }
        }
    }
}
