/*
 * Exposes the render state the GL components share: projection and view matrices, viewport,
 * projection type and view offset. It also gives lookup of other components by draw order and
 * access to the texture atlas.
 */
package com.motorola.camera.ui.v3.widgets.gl;

/**
 * The services the texture manager offers to the GL components.
 */
public interface iTextureManager {

    /**
     * The choice passed to setProjection.
     */
    public enum Projection {
        ORTHO, PERSPECTIVE
    }

    public float[] getCameraProjectionMatrix();

    public float[] getHudProjectionMatrix();

    public float[] getViewMatrix();

    public void setViewMatrix(float[] vMatrix);

    public void setProjectionMatrices(Matrices set);

    public int[] getViewPort();

    public void setViewPort(int[] viewPort);

    public void setProjection(Projection p);

    public Vector3F getViewMatrixOffsetFromOrigin();

    public void setViewMatrixOffsetFromOrigin(Vector3F offset);

    /**
     * @return the component, or null if it was not created
     */
    public iGlComponent getComponent(TextureManager.DrawOrder order);

    public iTextureAtlas getTextureAtlas();

    public void resetBlendFunc();

    /**
     * Called, on any thread, once the atlas bitmap is in memory.
     */
    public void atlasLoaded();
}
