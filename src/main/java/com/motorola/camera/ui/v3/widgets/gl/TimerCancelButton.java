/*
 * Shows a cancel button only while the camera is in the CAPTURE_TIMER state, at the shutter
 * button's height, and sends a CANCEL_CAPTURE event when pressed. Its textures and its placement
 * are set up during deferred loading, so its position depends on the shutter button component
 * already existing in the texture manager.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.States;

public class TimerCancelButton extends Button {

    private static final String TAG = TimerCancelButton.class.getSimpleName();

    public TimerCancelButton(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTexturesDeferred() {
        super.loadTexturesDeferred();

        setButtonResources(1,
                2,
                3, -1);
        //place the button at its position
        mButtonTexture.setPostTranslation(getPosition());
        return true;
    }

    @Override
    public void onCameraStateEntry(States stateId) {
        switch (stateId) {
            case CAPTURE_TIMER:
                show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraStateExit(States stateId) {
        switch (stateId) {
            case CAPTURE_TIMER:
                hide();
                // Besides hiding, this drops any touch still in progress on the button when the
                // timer state ends.
                mButtonTexture.cancelTouch();
                break;

            default:
                break;
        }
    }

    /**
     * @return Returns the x, y, z coordinates of this button, at the height of the shutter button
     */
    @Override
    public Vector3F getPosition() {
        Vector3F v = new Vector3F();
        // x and z stay 0; the cast works because TextureManager's constructor puts a ShutterButton
        // in that slot.
        v.set(0f, ((ShutterButton) mTextureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON)).getPosition().y, 0f);
        return v;
    }

    @Override
    protected Event getButtonEvent() {
        return new Event(Event.ACTION.CANCEL_CAPTURE);
    }

    @Override
    public void onSurfaceChanged(PreviewSize size) {
        super.onSurfaceChanged(size);
    }

}
