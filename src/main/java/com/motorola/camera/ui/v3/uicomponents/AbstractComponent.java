/*
 * Base UI component that wraps one view, which is either used directly or given as a ViewStub to
 * inflate later, and supplies empty lifecycle hooks plus shared visibility, fade and click
 * helpers. Every visibility, animation and click helper does nothing while mParentView is null,
 * which is the case for a stub until a subclass inflates it. Each state entry runs
 * checkViewStubInflation, which calls inflateViewStub once the current state is one of those
 * listed by viewStubInflationStates. The animated show, hide and remove finish by calling the
 * plain show, hide or remove, so subclass overrides of those also run after the fade.
 */
package com.motorola.camera.ui.v3.uicomponents;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;

import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.States;

import java.util.Collections;
import java.util.List;

/**
 * To avoid duplicated methods in many classes.
 */
public class AbstractComponent implements UIComponent {
    /**
     * Shared length of the fade-in, fade-out and fade-to-gone animations.
     */
    private static final long ANIMATION_DURATION = 200; /* in ms */
    protected ViewStub mViewStub;
    protected View mParentView;
    protected int mOrientation;
    protected final EventListener mEventHandler;

    /**
     * A ViewStub is kept in mViewStub and leaves mParentView null until a subclass inflates it;
     * any other view becomes mParentView at once.
     */
    protected AbstractComponent(View view, EventListener listener) {
        if(view instanceof ViewStub) {
            mViewStub = (ViewStub)view;
        } else {
            mParentView = view;
        }
        mEventHandler = listener;
        // init() runs from this constructor, before the subclass constructor body and its field
        // initializers, so an override cannot rely on subclass fields yet.
        init();
    }

    @Override
    public void init() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void show() {
        if(mParentView == null) {
            return;
        }
        // Alpha is reset to 1 because a finished fade-out leaves it at 0, and a later show() would
        // otherwise make a transparent view visible.
        mParentView.setAlpha(1.0f);
        mParentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        if(mParentView == null) {
            return;
        }
        // Leaves alpha untouched, so after animateHide the view stays at alpha 0 until show()
        // resets it.
        mParentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void invisible() {
        if(mParentView == null) {
            return;
        }
        mParentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void remove() {
        if(mParentView == null) {
            return;
        }
        mParentView.setVisibility(View.GONE);
    }

    @Override
    public void rotate(int degree) {
        // The last degree is kept so subclasses can apply it to views created later, as
        // DialogPopup does with its popup.
        mOrientation = degree;
    }

    @Override
    public void animateShow() {
        if(mParentView == null) {
            return;
        }

        ViewPropertyAnimator animation = mParentView.animate();
        if(animation == null) {
            return;
        }

        // Cancelling first stops a running fade, so that fade's end action cannot hide or remove
        // the view after this show starts.
        animation.cancel();
        // Nothing to do when the view is already visible and opaque; a visible view that is part
        // faded still animates up to 1.
        if((mParentView.getVisibility() == View.VISIBLE)&&
                (mParentView.getAlpha() == 1.0f)) {
            return;
        }

        animation.setDuration(ANIMATION_DURATION)
                .alpha(1.0f)
                .withLayer()
                .withStartAction(new Runnable() {
                    public void run() {
                        // Made visible when the fade starts so the alpha change can be seen; the
                        // fade runs from the current alpha to 1.
                        mParentView.setVisibility(View.VISIBLE);
                    }
                })
                .withEndAction(new Runnable() {
                    public void run() {
                        show();
                    }
                });
    }

    @Override
    public void animateHide() {
        if(mParentView == null) {
            return;
        }

        ViewPropertyAnimator animation = mParentView.animate();
        if(animation == null) {
            return;
        }
        animation.cancel();
        // A view that is already invisible or gone is left as it is, with no fade.
        if(mParentView.getVisibility() != View.VISIBLE) {
            return;
        }

        animation.setDuration(ANIMATION_DURATION)
                .alpha(0.0f)
                .withLayer()
                .withEndAction(new Runnable() {
                    public void run() {
                        // At the end the view is invisible with alpha 0.
                        hide();
                    }
                });
    }

    @Override
    public void animateRemove() {
        if(mParentView == null) {
            return;
        }

        ViewPropertyAnimator animation = mParentView.animate();
        if(animation == null) {
            return;
        }
        animation.cancel();
        if(mParentView.getVisibility() != View.VISIBLE) {
            return;
        }

        animation.setDuration(ANIMATION_DURATION)
                .alpha(0.0f)
                .withLayer()
                .withEndAction(new Runnable() {
                    public void run() {
                        // Same as animateHide, but the view ends GONE and gives up its layout
                        // space.
                        remove();
                    }
                });
    }

    @Override
    public void disableClick() {
        if (mParentView != null) {
            mParentView.setClickable(false);
        }
    }

    @Override
    public void enableClick() {
        if (mParentView != null) {
            mParentView.setClickable(true);
        }
    }

    @Override
    public void onCameraStateEntry(States state) {
        checkViewStubInflation(state);
    }

    @Override
    public void onCameraStateExit(States state) {
    }

    /**
     * The UIComponent's View Component's States the inflation can occur on.
     *
     * @return List of States
     */
    protected List<States> viewStubInflationStates() {
        return Collections.emptyList();
    }

    /**
     * Check if the inflation is already done.
     *
     * @return true if it is
     */
    protected boolean isViewStubInflated() {
        // A subclass's inflateViewStub must set mViewStub to null, as DebugUi does; otherwise this
        // stays false and each later entry to a listed state inflates again.
        return mViewStub == null;
    }

    /**
     * Inflates the UI component view only during the CameraStates
     * provided by viewStubInflationState(). This should be called from a
     * State observer that requires the UI to be inflated during that state.
     *
     * @param currentState Current CameraFsm State
     */
    protected void checkViewStubInflation(States currentState) {
        // Inflation happens only once the stub is still pending and the state is listed; with the
        // empty default list it never happens.
        if (!isViewStubInflated() && viewStubInflationStates().contains(currentState)) {
            inflateViewStub();
        }
    }

    /**
     * Called to perform the inflation of the UI.
     */
    protected void inflateViewStub() {

    }

    /**
     * Types of Base UI components.
     */
    public static enum Type {
        BEAUTY_BUTTON,
        CAMERA_SWITCH,
        CAMERA_VIEW,
        DEBUG_UI,
        DEBUG_UI_BUTTON,
        DIALOG_POPUP,
        GALLERY_LAUNCHER,
        HELP_BUTTON,
        INACTIVITY,
        MEDIA_CONTROL,
        MOD_SPLASH,
        MODE_UI,
        PANO_CAPTURE,
        PANO_SAVING,
        PERMISSIONS_REQUEST,
        SHUTTER_BUTTON,
        SETTING_MENU_UI,
        SETTING_PRO_WHEEL,
        TOAST,
        TOP_BAR,
        ZOOM_BUBBLE
    }
}
