/*
 * Draws a grey and white checkerboard over the drawable's bounds. Square cells are laid out row by
 * row from the top-left corner, and cells at the right and bottom edges are cut off by the clip.
 * Alpha and colour filters have no effect, so the board is always drawn fully opaque.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grey and white checkerboard with square cells of the given size in pixels, drawn behind
 * translucent colours so their transparency shows.
 */
public class CheckerDrawable extends Drawable {
    private final int cellSize;
    private final Paint white = new Paint();
    private final Paint grey = new Paint();

    public CheckerDrawable(int cellSize) {
        // Clamped to at least 1 pixel, because a size of 0 would never advance x or y in draw and
        // the loops would not end.
        this.cellSize = Math.max(1, cellSize);
        white.setColor(0xFFFFFFFF);
        grey.setColor(0xFFCBCBCB);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        canvas.clipRect(b);
        // The colour comes from the parity of row plus column, so neighbouring cells always
        // differ. For example, with a cell size of 10 and bounds 0..25 wide, cells start at x = 0,
        // 10 and 20, and the third cell is clipped to 5 pixels.
        for (int row = 0, y = b.top; y < b.bottom; row++, y += cellSize) {
            for (int col = 0, x = b.left; x < b.right; col++, x += cellSize) {
                canvas.drawRect(x, y, x + cellSize, y + cellSize, (row + col) % 2 == 0 ? white : grey);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Opaque is correct because every pixel inside the bounds is covered by one of the two fully
     * opaque paints.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
