/*
 * Shared base for mode UI components: it turns a slider selection into a camera event or an
 * external activity launch. switchMode packs the drag direction and a switch case into a Bundle,
 * then picks one outcome from the target mode. Events are posted through mHandler to the renderer
 * instead of being dispatched on the calling thread. Subclasses supply getTag and their own
 * onPreDraw, since the default here reports false.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.MotoLiveStreamHelper;
import com.motorola.camera.Util;
import com.motorola.camera.YouTubeLiveStreamHelper;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ModeSetting;

public abstract class ModesBaseComponent extends iGlComponent {
    private ModeSetting mModeSetting;
    protected float mDensity;

    public ModesBaseComponent(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
        mDensity = renderer.getSurfaceDensity();
        mModeSetting = CameraApp.getInstance().getSettings().getModeSetting();
    }

    @Override
    public boolean onPreDraw(float[] matrix, float[] surfaceMatrix,
                             float[] projMatrix) {
        return false;
    }

    /**
     * Posting defers the dispatch to mHandler's thread, so the renderer gets the event after the
     * current call returns, in post order.
     */
    public void dispatchViaHandler(final Event event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRenderer.dispatchEvent(event);
            }
        });
    }

    /**
     * Returns false only when curMode is already the current mode. In that case the mode UI is
     * hidden and the history state goes back to VID_IDLE for video modes or IDLE otherwise; every
     * other outcome returns true. The premode entry holds the setting's current value, not the
     * preMode argument.
     */
    public boolean switchMode(int preMode, int curMode, Event.DragDirection direction) {
        if (Util.DEBUG) Log.d(getTag(), "switchMode fromMode = " + preMode
                + " toMode = " + curMode + " direction = " + direction.toString());
        Bundle bm = new Bundle();
        bm.putSerializable("MODE_DIRECTION", direction);

        // 1000 is the mode menu
        if (preMode == ModeSetting.MODE_OTHER) {
            bm.putSerializable("SWITCH_CASE",
                Event.SwitchCase.MENU_SWITCH);
        } else {
            bm.putSerializable("SWITCH_CASE",
                Event.SwitchCase.NORMAL_CASE);
        }

        boolean sliderDirty = true;
        if (curMode == ModeSetting.MODE_OTHER) {
            dispatchViaHandler(new Event(Event.ACTION.LAUNCH_MODE_UI, bm));
        } else if (curMode == ModeSetting.MODE_LIVE_STREAMING) {
            // Moto live stream
            if (MotoLiveStreamHelper.isMotoLiveIntentSupported()) {
                // Launches the live-stream activity only when the helper reports support;
                // otherwise a BACK_KEY event is posted instead, and the YouTube branch below
                // follows the same pattern.
                Util.ActivityLaunchRequestInfo requestInfo =
                        new Util.ActivityLaunchRequestInfo(MotoLiveStreamHelper.
                                createMotoLiveStreamIntent(), null,
                                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LIVE_STREAM, 0);
                mRenderer.startActivity(requestInfo);
            } else {
                dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
            }
        } else if (curMode == ModeSetting.MODE_YOUTUBE_LIVE_STREAMING) {
            // YouTube live stream
            if (YouTubeLiveStreamHelper.isYouTubeLiveSupported()) {

                mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                        YouTubeLiveStreamHelper.createStreamIntent(),
                        null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LIVE_STREAM, 0));
            } else {
                dispatchViaHandler(new Event(Event.ACTION.BACK_KEY));
            }
        } else if (!mModeSetting.isCurrentMode(curMode)) {
            bm.putInt("premode", mModeSetting.getValue());
            bm.putInt("curmode", curMode);
            dispatchViaHandler(new Event(Event.ACTION.SWITCH_MODE, bm));
        } else {
            if (mModeSetting.isVideoMode()) {
                bm.putSerializable("HISTORY_STATE", States.VID_IDLE);
            } else {
                bm.putSerializable("HISTORY_STATE", States.IDLE);
            }
            dispatchViaHandler(new Event(Event.ACTION.HIDE_MODE_UI, bm));
            sliderDirty = false;
        }
        return sliderDirty;
    }
}
