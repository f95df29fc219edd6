/*
 * Turns raw touches and hardware key presses into camera Events sent to the Controller, and passes
 * lifecycle, rotation and camera-state callbacks on to every UI component. Touches enter through
 * onTouch, are shifted by the folio offset, and go to a GestureRecognizer that calls back onDown,
 * onSingleTapUp, onScroll, onScale, onLongPress and onUp. The GL preview component sees each raw
 * motion and key event first; if it consumes a down, the tap and long press for that gesture are
 * dropped. Gesture state (drag direction, scaling, long press, horizontal position) lives in
 * fields across callbacks and is reset in onUp. Rotation events are received only between the
 * INIT_OPEN_CAMERA and CLOSE/ERROR states.
 */
package com.motorola.camera.ui.v3;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Controller;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.ZoomSetting;
import com.motorola.camera.ui.UI;
import com.motorola.camera.ui.v3.uicomponents.AbstractComponent;
import com.motorola.camera.ui.v3.uicomponents.GlCameraPreviewComponent;
import com.motorola.camera.ui.v3.uicomponents.UIComponent;
import com.motorola.camera.ui.v3.uicomponents.UIComponentFactory;
import com.motorola.camera.ui.v3.widgets.gl.Vector3F;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Class that manages the user input and calls the apropiate components to update
 * the ui.
 */
public class UIManager implements UI, EventListener, GestureRecognizer.Listener, CameraStateListener {
    private static final String TAG = "UIManager";
    /**
     * Drag distance and margin are scaled in isDragHorizontal by densityDpi / 480; at 240 dpi they
     * become 15 and 25 pixels.
     */
    private static final float DRAG_DISTANCE = 30.0f; // in 480dpi density.
    private static final float DRAG_MARGIN = 50.0f; // in 480dpi density.
    /**
     * Compared with the accumulated horizontal drag position in onScaleBegin to decide whether a
     * short horizontal drag may give way to a pinch.
     */
    private static final int DISPATCH_EVENT_THREASHOLD = 15; // in pixels

    private final Controller mController;
    /**
     * Built once in the constructor and iterated by every lifecycle, rotation and camera-state
     * fan-out.
     */
    private Collection<UIComponent> mComponents;
    /**
     * Set when a touch or key long press starts and cleared in onUp; dispatchLongPress copies it
     * into "longPress" and "enable", so the opening LONG_PRESS carries true and the closing one
     * from onUp carries false.
     */
    private boolean mInLongPress = false;
    /**
     * While true, onRotationChanged still stores mOrientation but does not rotate the components;
     * the states that clear it on exit then apply the stored orientation.
     */
    private boolean mIgnoreRotationChanges = false;

    /**
     * Zoom position for the current pinch, seeded from getZoomRatio in onScaleBegin and kept by
     * onScale within -1 to 1.
     */
    private float mScaleZoom = 0f; // Last scale/zoom event
    /**
     * True during a pinch, or after onScroll fails to classify a drag; while set, scroll events
     * are ignored until onUp sends SCALE with enable false.
     */
    private boolean mScaling = false;

    private boolean mScrolling = false;
    /**
     * Decided once per gesture by the first classifying onScroll and always reset to UNKNOWN at
     * the end of onUp.
     */
    private Event.DragOrientation mDragDirection = Event.DragOrientation.UNKNOWN;
    /**
     * Device orientation plus display rotation, attached to launch requests and to scale and drag
     * events, and used to pick the drag axis and sign.
     */
    private int mOrientation;

    /**
     * Total scroll offsets at the moment the drag direction was chosen; the drag handlers subtract
     * it so the reported value starts at zero.
     */
    private PointF mDragStart; // Start point of scroll.
    /**
     * Recorded only when the preview component does not consume the down; used for "on_down" and
     * "touch_duration" in tap and long-press events.
     */
    private long mOnDownTimestamp;

    /**
     * Starts empty and is filled in the constructor if a preview component exists; while empty,
     * raw motion and key events are not consumed by any component.
     */
    private WeakReference<GlCameraPreviewComponent> mCameraPreviewComponent = new WeakReference<GlCameraPreviewComponent>(null);

    /**
     * Non-null only between entering and leaving IDLE_FOLIO; subtracted from every touch so
     * coordinates are relative to the folio area.
     */
    private Point mFolioOffset;
    private GestureRecognizer mDetector;
    /**
     * Set on each down from the preview component's answer; while true, tap and long press are
     * suppressed. onUp clears it only when the preview component also consumes the up.
     */
    private boolean mDownEventHandled = false;

    /**
     * Sum of horizontal drag deltas along the screen's horizontal axis; reset to zero in onUp and
     * when onScaleBegin cancels a short horizontal drag.
     */
    private float mCurrentPos = 0f;

    /**
     * Wires this object as the touch listener and gesture listener of the given view, creates one
     * component per AbstractComponent type, and keeps a weak reference to the first GL preview
     * component found; the work is bracketed by a UI_START KPI record when KPI is enabled.
     */
    public UIManager(Controller controller, ViewGroup child) {
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.UI_START);
        }
        mController = controller;
        mDetector = new GestureRecognizer(child.getContext(), this);
        child.setOnTouchListener(this);
        mComponents = UIComponentFactory.getComponents(AbstractComponent.Type.values(), child, this);
        for (UIComponent component : mComponents) {
            if(component instanceof GlCameraPreviewComponent) {
                mCameraPreviewComponent = new WeakReference<GlCameraPreviewComponent>((GlCameraPreviewComponent)component);
                break;
            }
        }
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.UI_START);
        }
    }

    @Override
    public boolean dispatchEvent(Event event) {
        // Every event this class produces goes through here, and the return value is the
        // controller's answer.
        return mController.dispatchEvent(event);
    }

    /**
     * Accepts null data. A timer setting in seconds becomes milliseconds (3 gives 3000); a zero
     * timer leaves "timer" out. The duration is measured from the last down the preview did not
     * consume, which for keys is the synthetic down sent from onKeyDown.
     */
    public void dispatchSingleTap(Bundle data) {
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TAP_TO_TAKE_PICTURE);
        }
        if (data == null) {
            data = new Bundle();
        }

        int timer = CameraApp.getInstance().getSettings().getTimerSetting().getValue().intValue();
        if (timer != 0) {
            data.putInt("timer", timer * 1000);
        }
        data.putLong("on_down", mOnDownTimestamp);
        data.putLong("touch_duration", SystemClock.uptimeMillis() - mOnDownTimestamp);

        dispatchEvent(new Event(Event.ACTION.SINGLE_TAP_UP, data));
    }

    /**
     * Requires non-null data; both "longPress" and "enable" mirror the current long-press flag.
     */
    public void dispatchLongPress(Bundle data) {
        data.putBoolean("longPress", mInLongPress);
        data.putBoolean("enable", mInLongPress);
        data.putLong("on_down", mOnDownTimestamp);
        data.putLong("touch_duration", SystemClock.uptimeMillis() - mOnDownTimestamp);
        dispatchEvent(new Event(Event.ACTION.LONG_PRESS, data));
    }

    @Override
    public void orientationChanged(int orientation) {
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo launchRequest) {
        // Stamps the current combined orientation on the request before handing it to the
        // controller.
        launchRequest.setOrientation(mOrientation);

        mController.startActivity(launchRequest);
    }

    @Override
    public void windowHasFocus() {
    }

    @Override
    public void checkPermission(int key) {
        mController.checkPermission(key);
    }

    @Override
    public void displayLicensesDialog() {
        mController.displayLicensesDialog();
    }

    @Override
    public BgProcTouchManager getBgProcTouchManager() {
        return mController.getBgProcTouchManager();
    }

    private void registerForEvents() {
        mController.registerForRotationEvents(this);
    }

    private void deregisterForEvents() {
        mController.deregisterForRotationEvents(this);
    }

    // Rotate the UI
    private void rotateUI(final int orientation) {
        // Rotation is deferred through the application's postRunnable, not applied inline; the
        // orientation is captured at call time, so a later change needs another call.
        CameraApp.getInstance().postRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        for (UIComponent component : mComponents) {
                            component.rotate(orientation);
                        }
                    }
                }
            );
    }

    @Override
    public void start() {
        for (UIComponent component : mComponents) {
            component.start();
        }
    }

    @Override
    public void destroy() {
        // Teardown stops each component; there is no separate destroy call on them.
        for (UIComponent component : mComponents) {
            component.stop();
        }
    }

    @Override
    public void pause() {
        for (UIComponent component : mComponents) {
            component.pause();
        }
    }

    @Override
    public void resume() {
        for (UIComponent component : mComponents) {
            component.resume();
        }
    }

    @Override
    public boolean onKeyDown(KeyEvent keyEvent) {
        if (Util.VERBOSE) {
            Log.v (TAG, "key down: " + keyEvent.getKeyCode());
        }
        // The preview component gets first refusal of every key; if it consumes the key, none of
        // the handling below runs.
        if (dispatchKeyEvent(keyEvent.getKeyCode(), keyEvent)) {
            return true;
        }
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Only the first down, not auto-repeats, starts a gesture: a synthetic ACTION_DOWN
                // at (0,0) runs through onDown so the down timestamp and touch-manager down are
                // recorded as for a touch.
                if (keyEvent.getRepeatCount() == 0) {
                    onDown(MotionEvent.obtain(keyEvent.getEventTime(), keyEvent.getDownTime(),
                            MotionEvent.ACTION_DOWN, 0, 0, keyEvent.getMetaState()), 0, 0, keyEvent.getDownTime());
                }
                // Tracking the key is what lets the framework deliver onKeyLongPress for it.
                keyEvent.startTracking();
                return true;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Camera and focus keys send KEY_EVENT once on the first down and again on key up.
                if (keyEvent.getRepeatCount() == 0) {
                    processKeyEvent(keyEvent);
                }
                return true;
            // Menu is consumed without any action.
            case KeyEvent.KEYCODE_MENU:
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(KeyEvent keyEvent) {
        if (Util.VERBOSE) {
            Log.v (TAG, "key up: " + keyEvent.getKeyCode());
        }
        if (dispatchKeyEvent(keyEvent.getKeyCode(), keyEvent)) {
            return true;
        }
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Volume, center, enter and headset keys act as the shutter on release: either a
                // tap at screen center or, after a long press, its closing event.
                processKeyPress(Event.TriggerType.KEY, keyEvent);

                return true;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                processKeyEvent(keyEvent);

                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back key handling returns whatever the controller reports.
                return dispatchEvent(new Event(Event.ACTION.BACK_KEY));
        }

        return false;

    }

    @Override
    public boolean onKeyLongPress(KeyEvent keyEvent) {
        if (Util.VERBOSE) {
            Log.v (TAG, "key long press: " + keyEvent.getKeyCode());
        }
        // Focus is not listed here, so holding it gives no long press; the camera key is, although
        // onKeyDown does not start tracking it.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                processLongKeyPress(Event.TriggerType.KEY, keyEvent);

                return true;
            default:
                return false;
        }
    }

    private void processKeyPress(Event.TriggerType type, KeyEvent keyEvent) {
        int flags = keyEvent.getFlags();
        // The framework marks a key up canceled with FLAG_CANCELED_LONG_PRESS when a long press
        // was delivered; that case is turned into a synthetic ACTION_UP and passed to onUp, which
        // closes the long press with a KEY trigger and key code but no location.
        if (((flags & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) &&
                ((flags & KeyEvent.FLAG_CANCELED_LONG_PRESS) == KeyEvent.FLAG_CANCELED_LONG_PRESS)) {
            //A long press has happened, lets translate it to an action up event
            MotionEvent event = MotionEvent.obtain(keyEvent.getEventTime(), keyEvent.getDownTime(),
                    MotionEvent.ACTION_UP, 0, 0, keyEvent.getMetaState());
            onUp(event, keyEvent.getDownTime(), keyEvent.getEventTime(), type, null, keyEvent);
        } else {
            // Otherwise it is a tap at the center of the display; a 1080x1920 display gives (540,
            // 960).
            getBgProcTouchManager().onSingeTap(keyEvent.getDownTime(), keyEvent.getEventTime());
            Point displaySize = CameraApp.getInstance().getDisplaySize();
            Bundle data = new Bundle();
            data.putSerializable("capture_trigger", type);
            data.putInt("key_code", keyEvent.getKeyCode());
            data.putParcelable("location", new PointF(displaySize.x / 2f, displaySize.y / 2f));
            dispatchSingleTap(data);
        }
    }

    private void processKeyEvent(KeyEvent keyEvent) {
        // The capacity is only a size hint; six entries are added. Unlike dispatchSingleTap,
        // "timer" is always put, even when zero.
        Bundle data = new Bundle(5);
        data.putParcelable("key_event", keyEvent);
        data.putLong("on_down", keyEvent.getDownTime());
        data.putInt("timer", CameraApp.getInstance().getSettings().getTimerSetting().getValue().intValue() * 1000);
        data.putLong("touch_duration", keyEvent.getEventTime() - keyEvent.getDownTime());
        data.putSerializable("capture_trigger", Event.TriggerType.KEY);
        data.putInt("key_code", keyEvent.getKeyCode());
        dispatchEvent(new Event(Event.ACTION.KEY_EVENT, data));
    }

    private void processLongKeyPress(Event.TriggerType type, KeyEvent keyEvent) {
        // Cancels the pending touch in the touch manager and raises the long-press flag before
        // dispatching, so the event reports longPress true at screen center.
        getBgProcTouchManager().onCancel(keyEvent.getDownTime(), keyEvent.getEventTime());
        mInLongPress = true;
        Point displaySize = CameraApp.getInstance().getDisplaySize();
        Bundle data = new Bundle();
        data.putSerializable("capture_trigger", type);
        data.putInt("key_code", keyEvent.getKeyCode());
        data.putParcelable("location", new PointF(displaySize.x / 2f, displaySize.y / 2f));
        dispatchLongPress(data);
    }

    @Override
    public void onRotationChanged(int orientation, int displayRotation) {
        // Device orientation plus display rotation, wrapped into 0..359: 270 + 180 = 450 becomes
        // 90. The drag code only maps 0, 90, 180 and 270 to a direction.
        mOrientation = (orientation + displayRotation) % 360;
        if (Util.DEBUG) {
            Log.d(TAG, "received rotatation event: " + mOrientation);
        }
        // The orientation is stored even when ignored, so the state exits that clear the flag can
        // apply it.
        if (!mIgnoreRotationChanges) {
            rotateUI(mOrientation);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The offset is applied to the event in place before the recognizer sees it; the listener
        // always returns true, so the view consumes every touch.
        if (mFolioOffset != null) {
            event.offsetLocation(-mFolioOffset.x, -mFolioOffset.y);
        }
        mDetector.onTouchEvent(event);
        return true;
    }

    // CameraStateListener callbacks
    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
            case INIT_START_PREVIEW:
                // The recognizer's scale factor is taken from the preview component once preview
                // is starting.
                mDetector.setScaleFactor(mCameraPreviewComponent.get().getUIScaleFactor());
                break;
            case IDLE:
                // The touch manager is enabled only while in IDLE or IDLE_FOLIO; onCameraStateExit
                // disables it on leaving either state.
                getBgProcTouchManager().setEnable(true);
                break;
            case IDLE_FOLIO:
                Rect size = CameraApp.getInstance().getSettings().getFolioSetting().getFolioSize();
                mFolioOffset = new Point(size.left, size.top);
                getBgProcTouchManager().setEnable(true);
                break;
            case INIT_OPEN_CAMERA:
                registerForEvents();
                break;
            case VID_START_CAPTURE:
                // Rotation is held from video capture start until entering VID_IDLE or leaving
                // VID_STOP_CAPTURE, and from MS_STOP_FACE_DETECT until leaving
                // MS_POST_START_PREVIEW.
                mIgnoreRotationChanges = true;
                break;
            case VID_IDLE:
                mIgnoreRotationChanges = false;
                break;
            case MS_STOP_FACE_DETECT:
                mIgnoreRotationChanges = true;
                break;
            case CLOSE:
            case ERROR:
                mIgnoreRotationChanges = false;
                deregisterForEvents();
                break;
        }
        // This class updates its own state before the components see the new state.
        for (UIComponent component : mComponents) {
            component.onCameraStateEntry(state);
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
            case IDLE:
                getBgProcTouchManager().setEnable(false);
                break;
            case IDLE_FOLIO:
                mFolioOffset = null;
                getBgProcTouchManager().setEnable(false);
                break;
            case VID_STOP_CAPTURE:
            case MS_POST_START_PREVIEW:
                mIgnoreRotationChanges = false;
                // The stored orientation, possibly changed while rotation was held, is applied
                // now.
                rotateUI(mOrientation);
                break;
        }
        for (UIComponent component : mComponents) {
            component.onCameraStateExit(state);
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y, long downTime, long eventTime) {
        // Dropped when the preview component consumed the down. The method always returns false.
        if (mDownEventHandled) {
            return false;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "single press: " + x + "," + y);
        }
        getBgProcTouchManager().onSingeTap(downTime, eventTime);
        Bundle data = new Bundle();
        data.putBoolean("enable", true);
        data.putParcelable("location", new PointF(x, y));
        data.putSerializable("capture_trigger", Event.TriggerType.TOUCH);
        dispatchSingleTap(data);
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float totalX, float totalY, PointF origin, long downTime, long eventTime) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onScroll event(dragging: " + mDragDirection + " scaling: " + mScaling + " total:" + totalX + "x" + totalY);
        }
        // Once a gesture is a pinch or unclassified, scrolling produces no drag events until onUp.
        if (mScaling) {
            return false;
        }
        if (mDragDirection == Event.DragOrientation.UNKNOWN) {
            // Classification happens on the first scroll only; the pending touch in the touch
            // manager is cancelled because the gesture is now a drag.
            getBgProcTouchManager().onCancel(downTime, eventTime);
            Vector3F rotatedValue = new Vector3F(totalX, totalY, 0f);
            boolean portrait = mOrientation == 0 || mOrientation == 180;
            // In portrait (0 or 180) a mostly-Y movement is vertical; in 90 or 270 a mostly-X
            // movement is, since raw coordinates do not rotate with the UI. Portrait with totals
            // (10, 40) is vertical.
            if ((!portrait && Math.abs(totalX) > Math.abs(totalY)) ||
                (portrait && Math.abs(totalY) > Math.abs(totalX))) {
                mDragDirection = Event.DragOrientation.VERTICAL;
                // The vector only carries the raw totals; the start point records them so later
                // values are measured from here.
                mDragStart = new PointF(rotatedValue.x, rotatedValue.y);
                if (Util.VERBOSE) {
                    Log.v(TAG, "Drag start point: " + mDragStart);
                }
            } else if (isDragHorizontal(portrait, origin, totalX, totalY)) {
                mDragDirection = Event.DragOrientation.HORIZONTAL;
                mDragStart = new PointF(rotatedValue.x, rotatedValue.y);
                if (Util.VERBOSE) {
                    Log.v(TAG, "Drag start point: " + mDragStart);
                }
            } else {
                // A movement that is neither clearly vertical nor horizontal, for example equal X
                // and Y, is treated as scaling so the rest of the gesture is ignored.
                mScaling = true;
                return false;
            }
        }

        // Runs on the classifying call as well, so the first drag event reports a value of zero.
        if (mDragDirection == Event.DragOrientation.VERTICAL) {
            onVerticalDrag(distanceX, distanceY, totalX, totalY, origin);
        }
        if (mDragDirection == Event.DragOrientation.HORIZONTAL) {
            onHorizontalDrag(distanceX, distanceY, totalX, totalY, origin);
        }
        return true;
    }

    /**
     * Decides whether a drag is horizontal or vertical. A drag is considered horizontal
     * if it is not straight (not vertical) and either starts on the edge/margin or
     * it has traveled a tolerable distance.
     */
    /* package */ boolean isDragHorizontal(boolean portrait, PointF origin, float totalX, float totalY) {
        // Example at 480 dpi: margin 50 px, distance 30 px. In portrait with totals (20, 5)
        // starting at x=200 away from the right and bottom edges, 20 is under 30 and no edge
        // applies, so the result is false.
        Point previewSize = CameraApp.getInstance().getSettings().getSurfaceSizeSetting().getValue();
        float pixelDensity = CameraApp.getInstance().getResources().getDisplayMetrics().densityDpi / 480.0f;
        float pixelMargin = (pixelDensity * DRAG_MARGIN);
        float pixelDDistance = (pixelDensity * DRAG_DISTANCE);
        boolean isNotVertical = (!portrait && Math.abs(totalY) > Math.abs(totalX)) ||
                           (portrait && Math.abs(totalX) > Math.abs(totalY));
        // Left and top edges count only in portrait and landscape respectively; right and bottom
        // edges are measured against the surface size and count in both.
        boolean isLeftEdge = (portrait && origin.x < pixelMargin);
        boolean isRightEdge = (origin.x > previewSize.x - pixelMargin);
        boolean isTopEdge = (!portrait && origin.y < pixelMargin);
        boolean isBottomEdge = (origin.y > previewSize.y - pixelMargin);
        boolean hasDistance = (!portrait && Math.abs(totalY) > pixelDDistance) || 
                              (portrait && Math.abs(totalX) > pixelDDistance);
        boolean isDistrict =  (isRightEdge || isLeftEdge || isTopEdge || isBottomEdge || hasDistance);
        return isNotVertical && isDistrict;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onFling event(dragging: " + mDragDirection + ", scaling: " + mScaling);
        }
        // Flings are only logged; they never produce an event.
        return false;
    }

    @Override
    public boolean onScaleBegin(float centerX, float centerY) {
        if (mDragDirection == Event.DragOrientation.HORIZONTAL ) {
            // A horizontal drag that has moved less than 15 px is cancelled so a pinch can take
            // over: -10 cancels and sends DRAG_HORIZONTAL with enable false, while 20 keeps the
            // drag and the pinch is refused.
            if (Math.abs(mCurrentPos) < DISPATCH_EVENT_THREASHOLD) {
                mScaling = false;
                mDragDirection = Event.DragOrientation.UNKNOWN;
                mCurrentPos = 0f;
                Bundle data = new Bundle();
                data.putBoolean("enable", false);
                dispatchEvent(new Event(Event.ACTION.DRAG_HORIZONTAL, data));
            }
        }
        // A vertical drag, or a horizontal one past the threshold, keeps the gesture and refuses
        // scaling.
        if (mDragDirection != Event.DragOrientation.UNKNOWN) {
            return false;
        }
        mScaling = true;
        mDragDirection = Event.DragOrientation.UNKNOWN;
        // The pinch starts from the current zoom so the first scale step continues from it.
        mScaleZoom = getZoomRatio();
        return true;
    }

    @Override
    public boolean onScale(float centerX, float centerY, float span, float scaleFactor) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onScale event: " + scaleFactor);
        }

        // transform 1+ to 0+
        float newScaleZoom = mScaleZoom + 1;
        // Add the scale factor
        newScaleZoom *= scaleFactor;
        // Limit range
        newScaleZoom = Math.max(0f, Math.min(newScaleZoom, 2f));
        // and reconvert to scale ratio 0+ to 1+
        newScaleZoom -= 1;
        mScaleZoom = newScaleZoom;

        if (Util.VERBOSE) {
            Log.v(TAG, "onScale sending new scale: " + mScaleZoom);
        }
        Bundle data = new Bundle();
        data.putFloat("value", mScaleZoom);
        data.putInt("type", Event.DragType.PINCH.ordinal());
        data.putInt("orientation", mOrientation);
        data.putBoolean("enable", true);
        dispatchEvent(new Event(Event.ACTION.SCALE, data));

        return true;
    }

    @Override
    public void onScaleEnd() {
    }

    @Override
    public void onLongPress(float x, float y, long downTime, long eventTime) {
        if (mDownEventHandled) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "long press: " + x + "," + y);
        }
        // The touch manager's pending touch is cancelled because this gesture is now a long press
        // rather than a tap.
        mInLongPress = true;
        getBgProcTouchManager().onCancel(downTime, eventTime);
        Bundle data = new Bundle();
        data.putParcelable("location", new PointF(x, y));
        data.putSerializable("capture_trigger", Event.TriggerType.TOUCH);
        dispatchLongPress(data);
    }

    @Override
    public boolean onMove(MotionEvent event) {
        // Move events go only to the preview component; drags are handled through onScroll.
        return dispatchUiEvent(event);
    }

    @Override
    public void onDown(MotionEvent event, float x, float y, long downTime) {
        // If the preview component consumes the down, the timestamp and touch-manager down are not
        // recorded for this gesture.
        mDownEventHandled = dispatchUiEvent(event);
        if (mDownEventHandled) {
            return;
        }
        mOnDownTimestamp = downTime;
        getBgProcTouchManager().onDown(downTime);
    }

    @Override
    public void onUp(MotionEvent event, long downTime, long eventTime, Event.TriggerType type, PointF location, KeyEvent keyEvent) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onUp event(dragging: " + mDragDirection + ", scaling: " + mScaling + ",trigger: " + type);
        }
        // When the preview component consumes the up, all gesture endings below are skipped,
        // including the reset of drag direction.
        if (dispatchUiEvent(event)) {
            mDownEventHandled = false;
            return;
        }
        getBgProcTouchManager().onUp(downTime, eventTime);
        // The long-press flag is cleared before dispatching, so the closing LONG_PRESS reports
        // false.
        if (mInLongPress) {
            mInLongPress = false;
            Bundle data = new Bundle();
            data.putSerializable("capture_trigger", type);
            if (keyEvent != null) {
                data.putInt("key_code", keyEvent.getKeyCode());
            }
            if (location != null) {
                data.putParcelable("location", location);
            }
            dispatchLongPress(data);
        }
        // Only one ending event is sent, checked in this order; scaling wins over any recorded
        // drag direction.
        if (mScaling) {
            mScaling = false;
            mDragDirection = Event.DragOrientation.UNKNOWN;
            Bundle data = new Bundle();
            data.putBoolean("enable", false);
            dispatchEvent(new Event(Event.ACTION.SCALE, data));
        } else if (mScrolling) {
            mScrolling = false;
            Bundle data = new Bundle();
            data.putBoolean("enable", false);
        } else if (mDragDirection == Event.DragOrientation.VERTICAL) {
            mScaling = false;
            mDragDirection = Event.DragOrientation.UNKNOWN;
            Bundle data = new Bundle();
            data.putBoolean("enable", false);
            dispatchEvent(new Event(Event.ACTION.DRAG_VERTICAL, data));
        } else if (mDragDirection == Event.DragOrientation.HORIZONTAL) {
            mScaling = false;
            mDragDirection = Event.DragOrientation.UNKNOWN;
            mCurrentPos = 0f;
            Bundle data = new Bundle();
            data.putBoolean("enable", false);
            dispatchEvent(new Event(Event.ACTION.DRAG_HORIZONTAL, data));
        }
        // Every path that reaches here leaves the next gesture unclassified.
        mDragDirection = Event.DragOrientation.UNKNOWN;
    }

    private float getZoomRatio() {
        ZoomSetting zoomSetting = CameraApp.getInstance().getSettings().getZoomSetting();
        // Returns 0 when either the maximum or the current zoom is zero, avoiding division by
        // zero; 30 of 60 gives 0.5.
        if (zoomSetting.getMaxValue().intValue() == 0 || zoomSetting.getValue().intValue() == 0) {
            return 0f;
        } else {
            return zoomSetting.getValue().floatValue() / zoomSetting.getMaxValue().floatValue();
        }
    }

    private void onVerticalDrag(float deltaX, float deltaY, float totalX, float totalY, final PointF origin) {
        Event.DragDirection direction = Event.DragDirection.UNKNOWN;
        // The sign of the move maps to UP or DOWN per orientation; at 90, totalX -50 gives UP. Any
        // other orientation leaves UNKNOWN.
        switch(mOrientation) {
            case 270: // REVERSE_LANDSCAPE
                direction = totalX > 0 ? Event.DragDirection.UP : Event.DragDirection.DOWN;
                break;
            case 90: // LANDSCAPE
                direction = totalX < 0 ? Event.DragDirection.UP : Event.DragDirection.DOWN;
                break;
            case 180: // REVERSE_PORTRAIT
                direction = totalY < 0 ? Event.DragDirection.UP : Event.DragDirection.DOWN;
                break;
            case 0: // PORTRAIT
                direction = totalY > 0 ? Event.DragDirection.UP : Event.DragDirection.DOWN;
                break;
        }

        Matrix test = new Matrix();
        // Subtracts the drag start from the totals: start (0, 40) and totals (2, 100) give (2,
        // 60).
        test.postTranslate(-mDragStart.x, -mDragStart.y);
        float[] values = { totalX, totalY };
        test.mapPoints(values);
        if (Util.VERBOSE) {
            Log.v(TAG, "onVerticalDrag newX: " + values[0] + ", newY: " + values[1]);
        }

        Bundle data = new Bundle();
        // The value and delta come from the Y axis in portrait orientations and the X axis in
        // landscape ones.
        data.putFloat("value", (mOrientation == 0 || mOrientation == 180) ? values[1] : values[0]);
        data.putFloat("delta_value", (mOrientation == 0 || mOrientation == 180) ? deltaY : deltaX);
        data.putInt("direction", direction.ordinal());
        data.putInt("type", Event.DragType.SCROLL.ordinal());
        data.putInt("orientation", mOrientation);
        data.putBoolean("enable", true);
        data.putParcelable("origin", origin);
        dispatchEvent(new Event(Event.ACTION.DRAG_VERTICAL, data));
    }

    private void onHorizontalDrag(float deltaX, float deltaY, float totalX, float totalY, final PointF origin) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onHorizontalDrag totalX: " + totalX + ", totalY: " + totalY);
        }
        Event.DragDirection direction = Event.DragDirection.UNKNOWN;
        // At 0, a positive totalX is RIGHT; at 90, a negative totalY is RIGHT, since raw axes do
        // not rotate with the UI.
        switch(mOrientation) {
        case 270:  // REVERSE_LANDSCAPE
            direction = totalY > 0 ? Event.DragDirection.RIGHT : Event.DragDirection.LEFT;
            break;
        case 90: // LANDSCAPE
            direction = totalY < 0 ? Event.DragDirection.RIGHT : Event.DragDirection.LEFT;
            break;
        case 180: // REVERSE_PORTRAIT
            direction = totalX < 0 ? Event.DragDirection.RIGHT : Event.DragDirection.LEFT;
            break;
        case 0: // PORTRAIT
            direction = totalX > 0 ? Event.DragDirection.RIGHT : Event.DragDirection.LEFT;
            break;
        }

        Matrix test = new Matrix();
        test.postTranslate(-mDragStart.x, -mDragStart.y);
        float[] values = { totalX, totalY };
        test.mapPoints(values);

        if (Util.VERBOSE) {
            Log.v(TAG, "onHorizontalDrag newX: " + values[0] + ", newY: " + values[1]);
        }

        // Accumulates per-callback deltas on the screen's horizontal axis so onScaleBegin can tell
        // how far the drag moved.
        mCurrentPos += (mOrientation == 0 || mOrientation == 180) ? deltaX : deltaY;

        Bundle data = new Bundle();
        // Reports the X offset from the drag start in portrait orientations and the Y offset in
        // landscape ones.
        data.putFloat("value", (mOrientation == 0 || mOrientation == 180) ? values[0] : values[1]);
        data.putFloat("delta_value", (mOrientation == 0 || mOrientation == 180) ? deltaX : deltaY);
        data.putInt("direction", direction.ordinal());
        data.putInt("type", Event.DragType.SCROLL.ordinal());
        data.putInt("orientation", mOrientation);
        data.putBoolean("enable", true);
        data.putParcelable("origin", origin);
        dispatchEvent(new Event(Event.ACTION.DRAG_HORIZONTAL, data));
    }

    private boolean dispatchUiEvent(MotionEvent event) {
        // Returns false when the preview component is absent, so the event falls through to
        // gesture handling.
        GlCameraPreviewComponent previewComponent = mCameraPreviewComponent.get();
        if (previewComponent != null) {
            return previewComponent.onUiEvent(event);
        }
        return false;
    }

    private boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
        // Same fallback as for motion events: with no preview component, keys go to the handling
        // in onKeyDown and onKeyUp.
        GlCameraPreviewComponent previewComponent = mCameraPreviewComponent.get();
        if (previewComponent != null) {
            return previewComponent.onKeyEvent(keyCode, event);
        }
        return false;
    }
}
