/*
 * Immutable holder pairing a saved file's Uri with its MIME type; the constructor accepts null for
 * either.
 */
package com.motorola.camera;

import android.net.Uri;

/**
 * A saved media file: where it is and its MIME type.
 */
public class MediaFileInfo {
    public final Uri mUri;
    public final String mMimeType;

    public MediaFileInfo(Uri uri, String mimeType) {
        mUri = uri;
        mMimeType = mimeType;
    }
}
