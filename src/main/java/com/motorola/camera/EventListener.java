/*
 * Declares what an event receiver provides: Event dispatch, activity launching, a licenses dialog,
 * permission checks and a touch manager.
 */
package com.motorola.camera;

import com.motorola.camera.ui.v3.BgProcTouchManager;

public interface EventListener {
    public boolean dispatchEvent(Event event);
    public void startActivity(Util.ActivityLaunchRequestInfo info);
    public void displayLicensesDialog();
    public void checkPermission(int id);
    public BgProcTouchManager getBgProcTouchManager();
}
