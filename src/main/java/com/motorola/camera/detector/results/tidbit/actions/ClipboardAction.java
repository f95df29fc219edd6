/*
 * Pairs a ClipData with the CLIPBOARD type and the COPY resource, so the action's data is the clip
 * to copy.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.ClipData;

/**
 * An action that copies its clip to the clipboard.
 */
public class ClipboardAction extends TidbitAction<ClipData> {
    public ClipboardAction(ClipData clip) {
        super(Type.CLIPBOARD, Resource.COPY, clip);
    }
}
