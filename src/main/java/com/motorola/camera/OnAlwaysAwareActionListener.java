/*
 * Single-method callback that hands the TidbitAction chosen for a scan result to its implementer.
 */
package com.motorola.camera;

import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

/**
 * Told when the user picks one of the actions offered for an Always-Aware scan result.
 */
public interface OnAlwaysAwareActionListener {
    void onActionSelected(TidbitAction action);
}
