/*
 * Splits drawing into four steps: prepare, program setup, render and restore. onDraw runs all four
 * for a single texture, and skips the rest whenever onPreDraw reports nothing to draw.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import com.motorola.camera.ui.v3.widgets.gl.Shader;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * A texture drawn in three steps, so {@link com.motorola.camera.ui.v3.widgets.gl.BatchDraw} can
 * set a program up once for several textures: {@link #onPreDraw()} prepares the GL objects and
 * tells whether there is anything to draw, {@link #onProgramSetup()} selects the program and
 * {@link #onRender} draws with it; {@link #onPostDraw} restores the state.
 */
public abstract class BatchDrawTexture extends Texture {

    public BatchDrawTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * @return true if this texture has something to draw
     */
    public abstract boolean onPreDraw();

    /**
     * @return the program in use for {@link #onRender}
     */
    public abstract Shader onProgramSetup();

    public abstract void onRender(Shader shader, float[] view, float[] proj);

    /**
     * Does nothing by default; a subclass that changes GL state in onProgramSetup undoes it here.
     */
    public void onPostDraw(Shader shader) {
    }

    @Override
    protected void onDraw(float[] view, float[] proj) {
        // A false result skips program setup as well, so a texture with no GL objects never
        // touches the shader state.
        if (onPreDraw()) {
            Shader shader = onProgramSetup();
            onRender(shader, view, proj);
            onPostDraw(shader);
        }
    }
}
