/*
 * Holds the folio state as an in-memory boolean with no persist or camera behavior. Beside it are
 * two plain fields: the cover window rectangle and a resize flag. Nothing here ties those fields
 * to the boolean, and they change only through their own setters. Whoever updates the boolean must
 * set them as well.
 */
package com.motorola.camera.settings;

import android.graphics.Rect;

/**
 * True while the folio cover is closed and the camera runs in the cover's window. Kept in memory
 * only; it is set from the folio broadcast together with the window rectangle.
 */
public class FolioSetting extends Setting<Boolean> {

    private Rect mFolioSize;
    private boolean mResizeRequired;

    public FolioSetting() {
        super(AppSettings.SETTING.FOLIO);
    }

    @Override
    public Boolean getDefaultValue() {
        return false;
    }

    /**
     * The window rectangle while the cover is closed, null otherwise.
     */
    public Rect getFolioSize() {
        return mFolioSize;
    }

    public void setFolioSize(Rect folioSize) {
        mFolioSize = folioSize;
    }

    /**
     * True when the folio state changed and the preview has to be resized.
     */
    public boolean getResizeRequired() {
        return mResizeRequired;
    }

    public void setResizeRequired(boolean resizeRequired) {
        mResizeRequired = resizeRequired;
    }
}
