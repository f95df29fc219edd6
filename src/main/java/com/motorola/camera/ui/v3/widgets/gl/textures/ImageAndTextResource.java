package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.ui.v3.widgets.gl.CameraSelectComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 *
 * A {@link Texture} class for combining a {@link ResourceTexture} and a {@link TextTexture},
 * allowing both objects to be placed together in a vertical fashion.
 */

public class ImageAndTextResource extends Texture {

    private CameraSelectComponent.CameraSelectCallback mCallback;
    private ResourceTexture mImage;
    private TextTexture mText;
    private int mColor;
    private int mSelectedColor;
    private int mId;
    private float mWidth;
    private float mHeight;
    private int mImageRes;
    private int mSelectedImageRes;

    /**
     * Constructor.
     * @param renderer The {@link iRenderer}.
     * @param imageResource Image resource.
     * @param imageSelectedResource Selected image resource.
     * @param text The text.
     * @param textSize Size of the text.
     * @param color Color of the text.
     * @param selectedColor Color of selected text.
     * @param callback {@link CameraSelectComponent.CameraSelectCallback}.
     * @param id Index.
     */
    public ImageAndTextResource(iRenderer renderer, int imageResource,
            int imageSelectedResource, String text, float textSize,
            int color, int selectedColor,
            CameraSelectComponent.CameraSelectCallback callback, int id, float width, float height) {
        // Size, colors and both image resources are kept so that setSelected can swap them later
        // without the caller passing them again.
        super(renderer);

        mColor = color;
        mSelectedColor = selectedColor;
        mCallback = callback;
        mId = id;
        mWidth = width;
        mHeight = height;
        mImageRes = imageResource;
        mSelectedImageRes = imageSelectedResource;

        mImage = new ResourceTexture(renderer, imageResource);
        mImage.setClickable(true);
        mText = new TextTexture(renderer, text, textSize, color, 0);
        // Text wraps at the whole component width, so long labels grow downward instead of past
        // the edges.
        mText.setWordWrapWidth((int)mWidth);
        mText.setClickable(true);

        setClickable(true);
        setDraggable(false);

        mTouchBehavior.setInitialTouchSlop(0.0F);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized void setVisibility(boolean visibility) {
        mVisible = visibility;
        mImage.setVisibility(visibility);
        mText.setVisibility(visibility);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isVisible() {
        return mVisible;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // clear out our matrix
        Matrix.setIdentityM(mMvpMatrix, 0);

        // multiply components
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // Both children are drawn with this texture's combined matrix as their view matrix, so
        // they move together with it.
        mImage.draw(mMvpMatrix, projectionMatrix);
        mText.draw(mMvpMatrix, projectionMatrix);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void loadTexture() {
        // The offsets below read the children's layout sizes, so they are computed only after both
        // children have loaded.
        mImage.loadTexture();
        mText.loadTexture();

        // Offset image by Half the image size
        float requiredOffset = mHeight / 2.0F - mImage.getLayoutSize().y / 2.0F;
        mImage.setPreTranslation(0.0F, requiredOffset, 0.0F);

        // Offset text by size of image + half the text size
        requiredOffset = requiredOffset - mImage.getLayoutSize().y / 2.0F
                - mText.getLayoutSize().y / 2.0F;
        mText.setPreTranslation(0.0F, requiredOffset, 0.0F);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void unloadTexture() {
        mImage.unloadTexture();
        mText.unloadTexture();
    }

    public void setSelected(boolean selected) {
        // The selected image can differ in size, so its offset is recomputed here. The text offset
        // is left as loadTexture set it.
        mImage.setResource(selected ? mSelectedImageRes : mImageRes);

        // Update image offset
        float requiredOffset = mHeight / 2.0F - mImage.getLayoutSize().y / 2.0F;
        mImage.setPreTranslation(0.0F, requiredOffset, 0.0F);

        mText.setTextColor(selected ? mSelectedColor : mColor);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public float getScaledWidth() {
        // Reports the fixed size given at construction, not the children's measured sizes.
        return mWidth;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public float getScaledHeight() {
        return mHeight;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onTouchDown(PointF location, long startTime) {
        // All touch callbacks pass mId so the listener can tell entries apart. mCallback must be
        // non-null.
        mCallback.onCameraTouchDown(mId);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onTouchUp(PointF location, long startTime, long endTime) {
        mCallback.onCameraTouchUp(mId);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    protected void onSingleTap(PointF location, long startTime, long endTime) {
        mCallback.onCameraSelect(mId);
    }
}
