/*
 * Holds the provider's content URI, built from the authority and the settings path, which
 * resolvers and observers use to address the settings row.
 */
package com.motorola.camera.provider;

import android.net.Uri;

/**
 * Contract of SettingsProvider: the single row of camera settings other apps read and write.
 */
public class SettingsStore {

    private static final String AUTHORITY = "com.motorola.cameraone";

    /**
     * The settings row; observers of it are told when a setting stored there changes.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");
}
