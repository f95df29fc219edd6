/*
 * Wraps one texture as a table cell. The content size is the fixed size if one was set, otherwise
 * the texture's layout size. Once the box is placed, the texture is moved to the box centre. Load,
 * unload, pre-draw and draw calls go to the cell frame first and then to the wrapped texture.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

public class TextureCell extends TableCell {
    private final Texture mTexture;
    
    public TextureCell(iRenderer renderer,Texture tex) {
        super(renderer);
        mTexture = tex;
    }
    
    @Override
    public void updateContentBox(float x, float y) {
        super.updateContentBox(x,y);
        // The previous translation is cleared before the new centre is set. Example: a box with
        // left 40, bottom 15 and size 20x10 puts the texture at (50, 20, 0).
        mTexture.clearTranslation();
        float ox = mContentBox.left;
        float oy = mContentBox.bottom;
        float width = mContentBox.right-mContentBox.left;
        float height = mContentBox.top- mContentBox.bottom;
        mTexture.setPostTranslation(ox+width/2f,oy+height/2f,0);
        
    }

    @Override
    public PointF getContentSize() {
        // A size set by fixed() takes priority over the texture's own size. The returned point is
        // the field itself, not a new object.
        if(mContentFixed != null) {
            return mContentFixed;
        }else {
            return mTexture.getLayoutSize();
        }
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mTexture.unloadTexture();
    }
    
    @Override
    public void drawFbo(float[] mvpMatrix, float[] matrix) {
        super.drawFbo(mvpMatrix, matrix);
        mTexture.drawFbo(mvpMatrix, matrix);
    }

    @Override
    public void onPreDraw(float[] mvpMatrix, float[] matrix) {
        super.onPreDraw(mvpMatrix, matrix);
        mTexture.onPreDraw(mvpMatrix, matrix);
        
    }

    @Override
    public void onDraw(float[] mvpMatrix, float[] matrix) {
        super.onDraw(mvpMatrix, matrix);
        mTexture.draw(mvpMatrix, matrix);
    }
}
