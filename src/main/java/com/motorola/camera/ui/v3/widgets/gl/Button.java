/*
 * An abstract GL component that wraps one AnimatedButtonTexture and forwards the component
 * lifecycle to it: deferred texture load, unload, surface change, pre-draw, draw, touch and
 * rotation. Subclasses supply the tap event and the position, and use the protected helpers to
 * decide when to show, hide or animate the button and whether to enable clicks. The texture calls
 * back into this component for the event and the tag, so both are read at the moment the texture
 * needs them.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.motorola.camera.Event;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.v3.widgets.gl.textures.AnimatedButtonTexture;

/**
 * A component made of one button texture. A tap on the button dispatches
 * {@link #getButtonEvent()}; subclasses place the button through {@link #getPosition()}.
 */
public abstract class Button extends iGlComponent {

    protected AnimatedButtonTexture mButtonTexture;

    public Button(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // The anonymous texture subclass routes its abstract hooks back to this component, so
        // subclasses override them here rather than on the texture.
        mButtonTexture = new AnimatedButtonTexture(renderer, this) {
            @Override
            protected Event getButtonEvent() {
                return Button.this.getButtonEvent();
            }

            @Override
            protected String getTag() {
                return Button.this.getTag();
            }
        };
    }

    /**
     * @return the event a tap on the button dispatches
     */
    protected abstract Event getButtonEvent();

    /**
     * Loads the button hidden, in the current orientation.
     */
    @Override
    public boolean loadTexturesDeferred() {
        mButtonTexture.loadTexture();
        mButtonTexture.setDisplayOrientation(mOrientation);
        // The button starts hidden, so the subclass decides when it first appears.
        mButtonTexture.hide();
        return true;
    }

    @Override
    protected void unloadTextures() {
        // The unload is skipped while isTexInitialized reports false.
        if (!isTexInitialized()) {
            return;
        }
        mButtonTexture.unloadTexture();
    }

    /**
     * Places the button for the new surface size.
     */
    @Override
    public void onSurfaceChanged(PreviewSize viewSize) {
        mButtonTexture.setPostTranslation(getPosition());
        // Reapplies the current orientation after the button has been moved.
        onRotate(mOrientation);
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] cameraProjMatrix, float[] hudProjMatrix) {
        mButtonTexture.onPreDraw(viewMatrix, hudProjMatrix);
        // Returns the texture's visibility after its pre-draw update.
        return mButtonTexture.mVisible;
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] cameraProjMatrix, float[] hudProjMatrix) {
        mButtonTexture.draw(viewMatrix, hudProjMatrix);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        return mButtonTexture.onUiEvent(ev);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        // Until the textures are initialized, the texture is left alone; loadTexturesDeferred
        // applies mOrientation when it loads them.
        if (isTexInitialized()) {
            mButtonTexture.setDisplayOrientation(orientation);
        }
    }

    @Override
    public PointF getLayoutSize() {
        return mButtonTexture.getLayoutSize();
    }

    protected void show() {
        mButtonTexture.show();
    }

    protected void hide() {
        mButtonTexture.hide();
    }

    protected void animateShow() {
        mButtonTexture.animateShow();
    }

    /**
     * Fades the button out to the given alpha.
     */
    protected void animateHide(float alpha) {
        mButtonTexture.animateHide(alpha);
    }

    protected void animateHide() {
        // Fades the button out to fully transparent.
        animateHide(0f);
    }

    protected void enableClick(boolean enable) {
        mButtonTexture.setClickable(enable);
    }

    protected void enableLongClick(boolean enable) {
        mButtonTexture.setLongClickable(enable);
    }

    protected float getAlpha() {
        return mButtonTexture.getAlpha();
    }

    /**
     * Sets the atlas keys of the background and foreground, unpressed and pressed; -1 = none.
     */
    protected void setButtonResources(int bg, int bgPressed, int fg, int fgPressed) {
        mButtonTexture.setButtonResources(bg, bgPressed, fg, fgPressed);
    }
}
