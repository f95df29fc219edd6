/*
 * Keeps its own copy of a BatchDrawTexture list and renders it in one pass. For each texture,
 * batchDraw runs the visibility and pre-draw checks, sets the program up on the first texture that
 * passes and renders, then runs a single post-draw at the end. Because every method is
 * synchronized, the list cannot change during a draw.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import com.motorola.camera.ui.v3.widgets.gl.textures.BatchDrawTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a list of textures that share one GL program, setting the program up once for the whole
 * list instead of once per texture.
 */
public class BatchDraw {

    private final List<BatchDrawTexture> mDrawList = new ArrayList<BatchDrawTexture>();

    public synchronized void setDrawList(List<BatchDrawTexture> drawList) {
        mDrawList.clear();
        // Copied, so later changes to the caller's list do not reach the draw.
        mDrawList.addAll(drawList);
    }

    public synchronized void clearDrawList() {
        mDrawList.clear();
    }

    /**
     * The first texture that needs drawing sets the program up; every texture that needs drawing
     * renders with it, and the last one drawn restores the state.
     */
    public synchronized void batchDraw(float[] viewMatrix, float[] projMatrix) {
        Shader shader = null;
        BatchDrawTexture last = null;
        for (BatchDrawTexture texture : mDrawList) {
            // Hidden textures are skipped, as draw() would skip them.
            if (!texture.isVisible() || !texture.onPreDraw()) {
                continue;
            }
            if (shader == null) {
                shader = texture.onProgramSetup();
            }
            texture.onRender(shader, viewMatrix, projMatrix);
            last = texture;
        }
        if (last != null) {
            // Only one post-draw runs, using the shader from the first texture drawn; when nothing
            // was drawn, no post-draw runs.
            last.onPostDraw(shader);
        }
    }
}
