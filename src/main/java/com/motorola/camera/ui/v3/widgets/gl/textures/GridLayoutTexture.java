/*
 * Lays out a list's items in a grid. layout first finds the cell size, either from the fixed size
 * or from the largest item layout size. It then works out the grid's total width and height
 * including padding, and places each item's centre with a post translation measured from the
 * grid's centre. Both setters mark the list dirty so that layout runs again.
 */
package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.v3.widgets.gl.ListAdapter;
import com.motorola.camera.ui.v3.widgets.gl.iGlComponent;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;
import com.motorola.camera.ui.v3.widgets.gl.iTextureManager;

/**
 * A list whose items fill a grid row by row, left to right. All cells have the size of the
 * largest item, or the fixed element size if one is set; the items are centred in their cells.
 */
public class GridLayoutTexture extends ListTexture {
    private static final String TAG = GridLayoutTexture.class.getSimpleName();

    private int mColumns = 1;

    /** Size of every cell; null for the size of the largest item. */
    private PointF mElementFixedSize;

    public GridLayoutTexture(iTextureManager textureManager, iRenderer renderer,
            iGlComponent component) {
        super(textureManager, renderer, component);
    }

    /**
     * @param columns the number of cells per row, at least 1
     */
    public void setColumns(int columns) {
        // Values below 1 become 1, so the division and modulo in layout never see zero.
        mColumns = Math.max(1, columns);
        setDirty();
    }

    public void setElementFixedSize(float width, float height) {
        mElementFixedSize = new PointF(width, height);
        setDirty();
    }

    @Override
    protected synchronized void layout() {
        final ListAdapter adapter = getAdapter();
        final int count = adapter.size();
        final PointF cell = new PointF();
        if (mElementFixedSize != null) {
            cell.set(mElementFixedSize);
        } else {
            // Items without a layout size are skipped. If no item has one, the cells are 0 x 0.
            for (Texture item : adapter) {
                final PointF size = item.getLayoutSize();
                if (size != null) {
                    cell.x = Math.max(cell.x, size.x);
                    cell.y = Math.max(cell.y, size.y);
                }
            }
        }

        // With fewer items than columns, the width covers only the items: 2 items in 3 columns
        // span 2 cells.
        final int columns = Math.max(1, Math.min(mColumns, count));
        // This is a ceiling division: 7 items in 3 columns need 3 rows, and 0 items need 0.
        final int rows = (count + mColumns - 1) / mColumns;
        final float padding = mLayoutSpec.getItemPadding();
        // Padding appears only between cells. Three 100-wide cells with padding 10 give 3 * 100 +
        // 2 * 10 = 320.
        final float width = count == 0 ? 0 : columns * cell.x + (columns - 1) * padding;
        final float height = rows == 0 ? 0 : rows * cell.y + (rows - 1) * padding;

        for (int i = 0; i < count; i++) {
            final int column = i % mColumns;
            final int row = i / mColumns;
            // Each item is placed at its cell's centre. With a width of 320, 100-wide cells and
            // padding 10, column 0 is at -160 + 50 = -110 and column 2 is at -160 + 220 + 50 =
            // 110. Rows step downward from the top.
            adapter.get(i).setPostTranslation(
                    -width / 2 + column * (cell.x + padding) + cell.x / 2,
                    height / 2 - row * (cell.y + padding) - cell.y / 2, 0);
        }
        // The grid's total size is stored for the list to use.
        mSize.set(width, height);
    }
}
