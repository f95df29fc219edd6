/*
 * Holds the ordered cells of one table row and works out the row height from them. Cells are added
 * through col or addCell, in an order chosen by the row gravity. updateCell folds each cell's
 * content height plus its vertical padding into a running maximum, unless a fixed dp height was
 * set with height().
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.GlToolBox;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.LinkedList;

public class TableRow {
    public final static int GRAVITY_LEFT   = 1;
    public final static int GRAVITY_CENTER = 2;
    public final static int GRAVITY_RIGHT  = 3;
    
    private LinkedList<TableCell> mCols = new LinkedList<TableCell>();
    private FrameTexture mBackgroundTex;
    private float        mMaxFixedHeight = 0f; // in surface dimension
    /**
     * A value of -1 means no fixed height, so updateCell keeps the measured maximum.
     */
    private int          mFixedHeight = -1; // in dp
    private int          mGravity = GRAVITY_LEFT;
    private iRenderer    mRenderer;
    
    public TableRow(iRenderer renderer, ModeLayoutTexture layout) {
        mRenderer = renderer;
    }
    
    public TableCell col(TableCell cell) {
        addCell(cell);
        return cell;
    }
    
    public TableCell col(Texture tex) {
        TableCell cell = new TextureCell(mRenderer, tex);
        addCell(cell);
        return cell;
    }
    
    /**
     * Set the gravity before adding cells. With left gravity, cells keep insertion order. With
     * center or right gravity, each new cell goes in front, so adding A then B lists B, A.
     */
    public void addCell(TableCell cell) {
        if(mGravity == GRAVITY_LEFT) {
            mCols.addLast(cell);
        }
        else {
            mCols.addFirst(cell);
        }
    }
    
    public LinkedList<TableCell> getCols() {
        return mCols;
    }
    
    public TableRow bg(GlToolBox.Color col) {
        mBackgroundTex = mBackgroundTex;
        return this;
    }
    
    public TableRow gravity(int g) {
        mGravity = g;
        return this;
    }
    
    public int getGravity() {
        return mGravity;
    }
    
    public FrameTexture getBackgroundTex() {
        return mBackgroundTex;
    }
    
    public TableRow height(int h) {
        mFixedHeight = h;
        return this;
    }
    
    public float getMaxFixedHeight() {
        return mMaxFixedHeight;
    }
    
    /**
     * mMaxFixedHeight is never reset here, so it only grows across calls. Example: a cell with
     * content height 20 plus 4+4 padding and a cell of 30 with no padding give 30. A height(48) at
     * density 2 replaces that with 96.
     */
    public void updateCell() {
        /* Update max height */
        for (TableCell cell : mCols) {
            PointF size = cell.getContentSize();
            float contentHeight = size.y + cell.getPaddingTop() + cell.getPaddingBottom();
            if(mMaxFixedHeight < contentHeight) {
                mMaxFixedHeight = contentHeight;
            }
        }
        if(mFixedHeight >= 0){
            mMaxFixedHeight = mRenderer.getSurfaceDensity()*mFixedHeight;
        }
    }
    
    public void clear() {
        mCols.clear();
    }
}
