/*
 * A horizontally scrollable table made of rows of TableCells, where rows are added with row() and
 * laid out top to bottom in creation order. loadTexture builds a fresh ListAdapter from each row's
 * background texture and cells, installs it, loads every entry and then calls the parent load.
 * layout makes two passes. The first sets each cell's width and height, finds the widest row and
 * sums the row heights. The second walks the rows downward and places cells from a start edge
 * chosen by gravity and mRtl.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;
import com.motorola.camera.ui.v3.widgets.gl.textures.HorizontalScrollableListTexture;
import com.motorola.camera.ui.v3.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.ArrayList;

public class ModeLayoutTexture extends HorizontalScrollableListTexture {
    public static final boolean DEBUG_LAYOUT = false;

    private ListAdapter mTableAdapter;
    private ArrayList<TableRow> mRows;
    private TableRow mLastRow;
    private boolean mRtl;

    public ModeLayoutTexture(iTextureManager manager, iRenderer renderer, iGlComponent component) {
        super(component, manager, renderer);
        mTableAdapter = null;
        mRows = new ArrayList<TableRow>();
        mLastRow = null;
        mRtl = false;
    }

    public TableRow row() {
        // Each call appends a new row and also keeps it as mLastRow.
        mLastRow = new TableRow(mRenderer, this);
        mRows.add(mLastRow);
        return mLastRow;
    }

    public synchronized void clearRowAndAdapter(TableRow... rows) {
        // The adapter only exists after loadTexture, so before that this does nothing and the rows
        // keep their cells.
        if (mTableAdapter == null) {
            return;
        }
        for (TableRow row : rows) {
            mTableAdapter.removeAll(row.getCols());
            row.clear();
        }
    }

    public synchronized void updateAdapter(TableRow... rows){
        for (TableRow row : rows) {
            // Needs an adapter from loadTexture. Only the cells are re-added; a row's background
            // texture is not.
            mTableAdapter.addAll(row.getCols());
        }
    }

    public void clearSelected(){
        for (TableRow row : mRows) {
            for (TableCell cell : row.getCols()) {
                cell.setSelected(false);
            }
        }
    }

    public void setRtl(boolean rtl){
        mRtl = rtl;
    }

    public void setSize(float w, float h){
        // Width and height are truncated to ints for the bounds, and layout is redone at once.
        setLayoutBounds(new LayoutBounds((int) w, (int) h));
        doLayout();
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        if(mDisplayOrientation != 90) {
            if (mDisplayOrientation == 270) {
            }
        }
    }

    @Override
    protected synchronized void layout() {
        LayoutBounds bound = getLayoutBounds();
        int width = bound.getWidth();
        float height = bound.getHeight();

        // y starts at half the height because coordinates are centered on zero; each row subtracts
        // its height to find its bottom.
        float x = 0f, x1 = 0, y = height / 2;
        // The table is at least as wide as the bounds and grows to the widest row.
        mSize.x = width;
        mSize.y = 0;

        //measure the cells of each row and the total size
        for (TableRow row : mRows) {
            row.updateCell();
            float rowHeight = row.getMaxFixedHeight();
            float weight = 0;

            //sum the widths of the row's cells
            for (TableCell cell : row.getCols()) {
                PointF contentSize = cell.getContentSize();
                // Cell width is content width plus left and right padding, and every cell takes
                // the row's largest fixed height.
                x1 = contentSize.x + cell.getPaddingLeft() + cell.getPaddingRight();
                cell.setCellWidth(x1);
                cell.setCellHeight(rowHeight);
                weight += x1;
            }

            if (mSize.x < weight) {
                mSize.x = weight;
            }

            mSize.y += rowHeight;
        }

        //position the cells of each row
        for (TableRow row : mRows) {
            row.updateCell();
            int gravity = row.getGravity();
            float rowHeight = row.getMaxFixedHeight();

            Texture backTex = row.getBackgroundTex();

            y -= rowHeight;
            // After this loop, x holds the row's leftover space: the table width minus the sum of
            // its cell widths.
            x = mSize.x;

            for (TableCell cell : row.getCols()) {
                x -= cell.getCellWidth();
            }

            // The start edge is +mSize.x/2 (right) for gravity 3 and -mSize.x/2 (left) otherwise;
            // a 400-wide table gives 200 or -200.
            x1 = gravity == 3 ? mSize.x : -mSize.x;
            x1 /= 2;

            // In right-to-left mode the start edge is mirrored, except for centered rows.
            if(mRtl && gravity != 2){
                x1 *= -1;
            }

            if (backTex != null) {
                // The background is scaled by half the table width and half the row height, and
                // centered vertically on the row.
                backTex.setPostScale(mSize.x / 2, rowHeight / 2, 0);
                backTex.setPostTranslation(0, rowHeight / 2 + y, 0);
            }

            // gravity 1 lays cells from the left, 3 from the right, 2 centers them
            boolean isLeft = (gravity == 1 && !mRtl) || (gravity == 3 && mRtl);
            boolean isRight = (gravity == 3 && !mRtl) || (gravity == 1 && mRtl);

            for (TableCell cell : row.getCols()) {
                cell.setRtl(mRtl);
                if (isLeft) {
                    cell.updateContentBox(x1, y);
                    x1 += cell.getCellWidth();
                } else if (isRight) {
                    // Subtracting first means each cell gets its own left edge. For example, from
                    // 200 a 100-wide cell is placed at 100.
                    x1 -= cell.getCellWidth();
                    cell.updateContentBox(x1, y);
                } else if (gravity == 2) {
                    // Centered rows start at the left edge plus half the leftover space. In a
                    // 400-wide table, two 100-wide cells leave x=200 and land at -100 and 0.
                    cell.updateContentBox(x1 + x / 2, y);
                    x1 += cell.getCellWidth();
                }
            }
        }

        // The reported height never falls below the bounds height.
        if (mSize.y < height) {
            mSize.y = height;
        }
    }

    @Override
    public void loadTexture() {
        // A new adapter is built on every load, with each row's background added ahead of its
        // cells.
        mTableAdapter = new ListAdapter();

        for (TableRow row : mRows) {
            if (row.getBackgroundTex() != null) {
                mTableAdapter.add(row.getBackgroundTex());
            }
            mTableAdapter.addAll(row.getCols());
        }

        setAdapter(mTableAdapter);

        for (Texture texture : getAdapter()) {
            texture.loadTexture();
        }

        // The parent load runs only after the adapter is installed and its textures are loaded.
        super.loadTexture();
    }

    @Override
    public ListAdapter getAdapter() {
        return mTableAdapter;
    }
}
