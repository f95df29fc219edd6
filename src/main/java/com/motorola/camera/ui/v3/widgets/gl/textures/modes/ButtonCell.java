/*
 * A table cell that centers a single AnimatedButtonTexture in its content box. The button image
 * switches between the selected and unselected resource when the cell is selected or pressed. The
 * cell's size is the fixed content size when one is set, otherwise the button's layout size.
 * Alpha, orientation, pre-rotation, loading and every draw step are forwarded to the button.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.Event;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.AnimatedButtonTexture;

public class ButtonCell extends TableCell {
    protected int mSelectedRes;
    protected int mUnSelectedRes;

    protected AnimatedButtonTexture mButton;
    private boolean mPressed = false;

    public ButtonCell(iRenderer renderer, iGlComponent asGlComponent,
                      int unSelectedRes, int selectRes) {
        super(renderer);

        this.mUnSelectedRes = unSelectedRes;
        this.mSelectedRes = selectRes;
        // An anonymous subclass that returns null for both the button event and the tag.
        mButton = new AnimatedButtonTexture(mRenderer, asGlComponent) {
            @Override
            protected Event getButtonEvent() {
                return null;
            }

            @Override
            protected String getTag() {
                return null;
            }
        };
        // Initially both resources are passed; updateRes later passes the same resource for both
        // slots.
        mButton.setButtonResources(unSelectedRes, selectRes, -1, -1);
    }

    /**
     * The offsets are stored first, then the content box is recomputed from the stored origin
     * rather than from new coordinates.
     */
    public void moveCell(float offsetX, float offsetY) {
        mCellOffsetX = offsetX;
        mCellOffsetY = offsetY;
        updateContentBox(mCellOriginX, mCellOriginY);
    }

    @Override
    public void updateContentBox(float x, float y) {
        super.updateContentBox(x, y);

        float left = mContentBox.left;
        float bottom = mContentBox.bottom;
        float width = mContentBox.right - mContentBox.left;
        float height = mContentBox.top - mContentBox.bottom;

        // Height is top minus bottom because y grows upward. For example, a box with left 10,
        // right 50, bottom 0 and top 30 centers the button at (30, 15).
        mButton.setPostTranslation(left + width / 2, bottom + height / 2, 0);
    }

    @Override
    public PointF getContentSize() {
        if (mContentFixed != null) {
            return mContentFixed;
        }
        return mButton.getLayoutSize();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // The button is only updated when it already exists.
        if(mButton != null) {
            mButton.setAlpha(alpha);
        }
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mButton.setDisplayOrientation(orientation);
    }

    @Override
    public void setPreRotation(float w, float x, float y, float z) {
        // The base cell's pre-rotation is not called, so the rotation reaches the button alone.
        mButton.setPreRotation(w, x, y, z);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mButton.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mButton.unloadTexture();
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
        updateRes();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateRes();
    }

    public void updateButtonRes(int unSelectedRes, int selectRes) {
        this.mUnSelectedRes = unSelectedRes;
        this.mSelectedRes = selectRes;
        updateRes();
    }

    protected void updateRes() {
        // Pressed or selected shows the selected resource; only when both are false does the
        // unselected one return. Releasing a press on a selected cell therefore keeps the selected
        // image.
        if (mSelected || mPressed) {
            mButton.setButtonResources(mSelectedRes, mSelectedRes, -1, -1);
        } else {
            mButton.setButtonResources(mUnSelectedRes, mUnSelectedRes, -1, -1);
        }
    }

    @Override
    public void drawFbo(float[] vpMatrix, float[] cameraPosition) {
        super.drawFbo(vpMatrix, cameraPosition);
        mButton.drawFbo(vpMatrix, cameraPosition);
    }

    @Override
    public void onPreDraw(float[] vpMatrix, float[] cameraPosition) {
        super.onPreDraw(vpMatrix, cameraPosition);
        mButton.onPreDraw(vpMatrix, cameraPosition);
    }

    @Override
    public void onDraw(float[] vpMatrix, float[] cameraPosition) {
        super.onDraw(vpMatrix, cameraPosition);
        mButton.draw(vpMatrix, cameraPosition);
    }
}
