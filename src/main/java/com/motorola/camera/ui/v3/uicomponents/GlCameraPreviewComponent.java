/*
 * Connects the GL camera preview surface view to the camera state machine and the app's event
 * listener. On state entry and exit it resizes, shows, hides or notifies the surface view, then
 * forwards the state to the view's texture manager when there is one. It also passes the surface
 * view's requests (events, activity launches, permission checks, the touch manager) on to the
 * event listener, posting the new surface texture event to its own thread. The preview size comes
 * from the folio rectangle when the folio setting is on, otherwise from the full real screen size.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.States;
import com.motorola.camera.settings.FolioSetting;
import com.motorola.camera.ui.v3.BgProcTouchManager;
import com.motorola.camera.ui.v3.widgets.gl.PreviewSurfaceView;

public class GlCameraPreviewComponent extends AbstractComponent implements IglCameraPreviewComponent {

    private static final String TAG = "GlCameraPreviewComponent";

    private PreviewSurfaceView mPreviewSurfaceView;
    private Handler mHandler = new Handler();

    protected GlCameraPreviewComponent(View view, EventListener listener) {
        super(view, listener);
        // The given view must contain the preview_surface child; the surface view is handed this
        // component so it can call back into the methods below.
        mPreviewSurfaceView = view.findViewById(R.id.preview_surface);
        mPreviewSurfaceView.setCameraPreviewComponent(this);
    }

    @Override
    public void onCameraStateEntry(States state) {

        if (Util.VERBOSE) {
            Log.v(TAG, "onCameraStateEntry: " + state);
        }

        switch (state) {
            case INIT_START_PREVIEW:
                updateSize();
                break;

            case GALLERY:
                // On entering GALLERY the preview is hidden only when the folio setting says a
                // resize is needed.
                if (CameraApp.getInstance().getSettings().getFolioSetting().getResizeRequired()) {
                    hide();
                }
                break;

            case EXIT:
                hide();
                break;

            default:
                break;
        }

        // The texture manager gets every state after this component's own handling, and none while
        // the surface view has no texture manager.
        if (mPreviewSurfaceView.getTextureManager() != null) {
            mPreviewSurfaceView.getTextureManager().onCameraStateEntry(state);
        }
    }

    @Override
    public void onCameraStateExit(States state) {

        if (Util.VERBOSE) {
            Log.v(TAG, "onCameraStateExit: " + state);
        }

        // Cases are States ordinals
        switch (state.ordinal()) {
            // Matching on ordinals ties these cases to the declaration order of States, so adding
            // or reordering constants there changes which states match here; these three resize
            // and then report preview started.
            case 7:
            case 32:
            case 39:
                updateSize();
                mPreviewSurfaceView.onPreviewStarted();
                break;

            // This one resizes and shows the view, which undoes a hide() from GALLERY or EXIT.
            case 4:
                updateSize();
                show();
                break;

            // These only report preview started, with no resize.
            case 58:
            case 59:
            case 72:
            case 101:
            case 118:
            case 144:
            case 153:
            case 161:
                mPreviewSurfaceView.onPreviewStarted();
                break;

            // This one only passes a debug configuration change to the surface view.
            case 154:
                mPreviewSurfaceView.onDebugConfigChange();
                break;

            default:
                break;
        }

        if (mPreviewSurfaceView.getTextureManager() != null) {
            mPreviewSurfaceView.getTextureManager().onCameraStateExit(state);
        }
    }

    @Override
    public void setSurface(final SurfaceTexture surfaceTexture) {
        // The Handler was built without a looper, so the event is sent later on the looper of the
        // thread that built this component, not on the thread calling setSurface.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mEventHandler.dispatchEvent(new Event(Event.ACTION.SET_SURFACE, surfaceTexture));

            }
        });
    }

    /**
     * This and the methods below pass the surface view's requests straight to the shared event
     * listener.
     */
    @Override
    public boolean dispatchEvent(Event event) {
        return mEventHandler.dispatchEvent(event);
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo info) {
        mEventHandler.startActivity(info);
    }

    @Override
    public void checkPermission(int permissionType) {
        mEventHandler.checkPermission(permissionType);
    }

    @Override
    public void displayLicensesDialog() {
        mEventHandler.displayLicensesDialog();
    }

    @Override
    public BgProcTouchManager getBgProcTouchManager() {
        return mEventHandler.getBgProcTouchManager();
    }

    @Override
    public void pause() {
        super.pause();
        mPreviewSurfaceView.onPause();
    }

    @Override
    public void resume() {
        super.resume();
        mPreviewSurfaceView.onResume();
    }

    @Override
    public void rotate(int degree) {
        super.rotate(degree);
        mPreviewSurfaceView.onRotate(degree);
    }

    public boolean onUiEvent(MotionEvent motionEvent) {
        return mPreviewSurfaceView.onUiEvent(motionEvent);
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return mPreviewSurfaceView.onKeyEvent(keyCode, event);
    }

    @Override
    public void disableClick() {
        // Do nothing, we don't want this component to disable clicks.
    }

    @Override
    public void enableClick() {
        // Do nothing, we don't want this component to enable clicks.
    }

    public float getUIScaleFactor() {
        return mPreviewSurfaceView.getUIScaleFactor();
    }

    /**
     * The preview is sized and placed by updating the view's layout params, so its parent must be
     * a RelativeLayout.
     */
    private void updateSize() {
        CameraApp cameraApp = CameraApp.getInstance();
        FolioSetting folioSetting = cameraApp.getSettings().getFolioSetting();
        Point rawSize;
        Point offset;
        Point realRawSize = cameraApp.getRealRawSize();
        // With the folio setting on, size and offset come from the folio rectangle, for example
        // left 100, top 200, right 1180, bottom 2120 gives 1080 by 1920 at offset (100, 200);
        // otherwise the full real size at (0, 0) is used.
        if (folioSetting.getValue()) {
            Rect rect = folioSetting.getFolioSize();
            rawSize = new Point(rect.width(), rect.height());
            offset = new Point(rect.left, rect.top);
        } else {
            rawSize = realRawSize;
            offset = new Point(0, 0);
        }

        // apply camera preview offsets
        RelativeLayout.LayoutParams lp
                = (RelativeLayout.LayoutParams) mPreviewSurfaceView.getLayoutParams();
        lp.height = rawSize.y;
        lp.width = rawSize.x;
        lp.topMargin = offset.y;
        lp.leftMargin = offset.x;
        mPreviewSurfaceView.setLayoutParams(lp);
        // The surface gets both the size it is drawn at and the full real screen size, plus the
        // screen density.
        mPreviewSurfaceView.setupSurface(
                rawSize, realRawSize, cameraApp.getResources().getDisplayMetrics().densityDpi);
        mPreviewSurfaceView.requestLayout();
    }

}
