/*
 * Turns media control intents into camera events. Intents arrive through MEDIA_CONTROL
 * notifications, or as the quick-launch capture intent queued when the camera opens, and wait in a
 * FIFO queue. processNextItem takes one intent off the queue and posts it to a handler, whose
 * callback maps the action to an event and dispatches it. A notification triggers processing at
 * once, while entering IDLE or IDLE_FOLIO releases the next queued intent. That lets a follow-up,
 * such as the picture queued after a selfie camera switch, run once the camera is idle again.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraIntentReceiver;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.MediaControlReceiver;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.CaptureIntentSetting;
import com.motorola.camera.settings.ModeSetting;
import com.motorola.camera.settings.mods.ModSettings;

import java.util.ArrayDeque;

public class MediaControlComponent extends AbstractComponent implements
        Notifier.Listener {

    private static final String TAG = MediaControlComponent.class.getSimpleName();

    /**
     * Self-timer in milliseconds used when the timer setting is zero or negative.
     */
    public static final int DEFAULT_TIMER = 3000;

    /**
     * Pending intents, oldest first; filled by setupMediaControl, onUpdate and the selfie branch
     * of handleIntent.
     */
    private ArrayDeque<Intent> mIntentList = new ArrayDeque<Intent>();

    /**
     * Returning handleIntent's result means a false value lets the Handler's own handleMessage run
     * too, as Handler.Callback defines.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return handleIntent((Intent) msg.obj);
        }
    });

    public MediaControlComponent(View layout, EventListener eventInformer) {
        super(layout, eventInformer);
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        case INIT_OPEN_CAMERA:
            // Runs on every camera open, so each session starts with a fresh queue and a new
            // registration.
            setupMediaControl();
            break;

        case IDLE:
        case IDLE_FOLIO:
            // Releases one queued intent per idle entry.
            processNextItem();
            break;

        case CLOSE:
            // Registration from setupMediaControl is dropped here only on CLOSE.
            Notifier.getInstance().removeListener(Notifier.TYPE.MEDIA_CONTROL, this);
            break;

        }
    }

    /**
     * Queues the quick launch media intent, if any, and starts listening for
     * media control notifications.
     */
    private void setupMediaControl() {
        // Drops intents left over from an earlier session.
        mIntentList.clear();
        CaptureIntentSetting setting = CameraApp.getInstance().getSettings().getCaptureIntentSetting();
        Intent currentIntent = setting.getValue();
        // The quick-launch intent is only queued, not posted, so it waits until the first IDLE or
        // IDLE_FOLIO entry.
        if (MediaControlReceiver.isMediaAction(setting.getAction()) && currentIntent.hasCategory("motorola.intent.category.QUICK_LAUNCH")) {
            mIntentList.add(currentIntent);
        }
        Notifier.getInstance().addListener(Notifier.TYPE.MEDIA_CONTROL, this);
    }

    @Override
    public void onUpdate(Notifier.TYPE what, Object value) {
        if (Notifier.TYPE.MEDIA_CONTROL.equals(what)) {
            final Intent intent = (Intent) value;
            // Added at the tail while processNextItem posts the head, so an older queued intent
            // may be handled before this one.
            mIntentList.add(intent);
            processNextItem();
        }
    }

    private void processNextItem() {
        if (!mIntentList.isEmpty()) {
            // Posts with what 1 and the head intent as obj; the intent leaves the queue here,
            // before it is handled.
            mHandler.sendMessage(mHandler.obtainMessage(1, mIntentList.remove()));
        }
    }

    /**
     * Maps the action to an event and returns whether the event handler accepted it; unknown
     * actions return false with no dispatch.
     */
    private boolean handleIntent(Intent intent) {
        Event event = null;

        String action = intent.getAction();

        if ("motorola.camera.intent.action.SWITCH_CAMERA".equals(action)) {
            Bundle bundle = new Bundle();
            // Stores the AOV switch type as an ordinal under switch_type.
            bundle.putInt("switch_type", Event.SwitchType.AOV.ordinal());
            event = new Event(Event.ACTION.MEDIA_CONTROL_SWITCH_CAMERA, bundle);
        } else if ("motorola.camera.intent.action.TAKE_PICTURE".equals(action)) {
            event = createTakePictureEvent();

        } else if ("motorola.camera.intent.action.TAKE_SELFIE".equals(action)) {
            if (CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera()) {
                event = createTakePictureEvent();
            } else {
                // On the back camera a selfie becomes two steps: switch now, and queue a
                // TAKE_PICTURE that is posted on the next idle entry.
                event = new Event(Event.ACTION.MEDIA_CONTROL_SWITCH_CAMERA);
                mIntentList.add(new Intent("motorola.camera.intent.action.TAKE_PICTURE"));
            }

        } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)) {
            String callerSource;
            // Prefers the system UI launch source extra and falls back to the caller extra; either
            // may be null, which counts as not a wiggle gesture.
            if (intent.hasExtra("com.android.systemui.camera_launch_source"))
                callerSource = intent
                        .getStringExtra("com.android.systemui.camera_launch_source");
            else
                callerSource = intent.getStringExtra("motorola.intent.extra.CALLER");
            final boolean isWiggleGesture = (callerSource != null && callerSource
                    .equals("wiggle_gesture"));

            Bundle bundle = new Bundle();
            // When ModSettings.is360() holds and the launch is not a wiggle gesture, the secure
            // launch switches mode instead of camera.
            if (ModSettings.is360() && !isWiggleGesture) {
                Event.DragDirection direction;
                int curMode;

                ModeSetting setting = CameraApp.getInstance().getSettings().getModeSetting();

                // Video mode gives curmode 0 dragged RIGHT, any other mode gives curmode 1 dragged
                // LEFT; premode records the current mode value.
                if (setting.isVideoMode()) {
                    curMode = 0;
                    direction = Event.DragDirection.RIGHT;
                } else {
                    curMode = 1;
                    direction = Event.DragDirection.LEFT;
                }
                bundle.putInt("premode", setting.getValue().intValue());
                bundle.putInt("curmode", curMode);
                bundle.putSerializable("MODE_DIRECTION", direction);
                event = new Event(Event.ACTION.SWITCH_MODE, bundle);
            } else {
                bundle.putInt("switch_type", Event.SwitchType.GESTURE.ordinal());
                event = new Event(Event.ACTION.MEDIA_CONTROL_SWITCH_CAMERA, bundle);
            }

            // No switch with the Moto Alexa mod
            if (ModHelper.isMotoAlexaMod()) {
                // Returns before dispatching, so the event built above is dropped and there is no
                // vibration.
                return false;
            }

            boolean handled = mEventHandler.dispatchEvent(event);
            if (handled) {
                // Vibrates only when the dispatch was accepted.
                CameraIntentReceiver.vibrateForQuickCapture(CameraApp.getInstance());
            }

            return handled;
        } else {
            return false;
        }

        // Shared dispatch for the switch-camera, take-picture and selfie branches; unlike the
        // secure branch it never vibrates.
        return mEventHandler.dispatchEvent(event);
    }

    /**
     * Builds a take-picture event as if the screen were tapped at its center: a 1080x1920 display
     * gives location (540, 960), since integer division happens before the PointF is made. on_down
     * records elapsedRealtime at build time.
     */
    private Event createTakePictureEvent() {
        Point displaySize = CameraApp.getInstance().getDisplaySize();
        Bundle bundle = new Bundle();
        bundle
                .putSerializable("capture_trigger",
                        Event.TriggerType.MEDIA_CONTROL);
        bundle.putInt("timer", getTimer());
        bundle.putString("checkin_capture_trigger", "AOV");
        bundle.putParcelable("location",
                new PointF(displaySize.x / 2, displaySize.y / 2));

        if (Util.KPI) {
            // The KPI record starts before the event is dispatched.
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TAP_TO_TAKE_PICTURE);

        }

        bundle.putLong("on_down", SystemClock.elapsedRealtime());
        return new Event(Event.ACTION.MEDIA_CONTROL_TAKE_PICTURE, bundle);
    }

    /**
     * Setting 2 gives 2000 ms; 0 or a negative value gives DEFAULT_TIMER, 3000 ms, so these
     * captures always carry a nonzero timer.
     */
    private int getTimer() {
        int seconds = CameraApp.getInstance().getSettings().getTimerSetting()
                .getValue().intValue();
        int millis = seconds * 1000; // settings is in seconds
        return millis <= 0 ? DEFAULT_TIMER : millis;
    }

}
