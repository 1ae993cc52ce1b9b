/*
 * Custom view that paints a color swatch: a border-colored rectangle over the padded area, then a
 * checkerboard, then the fill color 1 pixel inside the border. onSizeChanged builds the outer
 * rectangle from the new size minus padding, then derives the inner rectangle and the checkerboard
 * from it. onDraw uses those rectangles, so a size change must happen before the first draw. The
 * setters store the new color and invalidate the view to request a redraw. With a translucent fill
 * color the checkerboard shows through.
 */
package call.free.international.phone.callfree.module.theme.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import drawable.CheckerDrawable;

public class ColorPanelView extends View {

    /**
     * Static, so every instance shares the density of the most recently built panel; it scales the
     * checkerboard size.
     */
    private static float density = 1f;
    private int borderColor;
    private int color;
    private CheckerDrawable checkerDrawable;
    private RectF innerRect;
    private Paint borderPaint;
    private Paint fillPaint;
    private RectF outerRect;

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int paramInt) {
        super(context, attrs, paramInt);
        // Both defaults are opaque (alpha 0xff) until a setter replaces them.
        borderColor = 0xff6E6E6E;
        color = 0xff000000;
        initPaints();
    }

    private void initPaints() {
        borderPaint = new Paint();
        fillPaint = new Paint();
        density = getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Example: an outer rect (0,0)-(100,60) inset by 1 gives an inner rect (1,1)-(99,59), leaving
     * a 1-pixel border strip on each side.
     */
    private void updateInnerBounds() {
        RectF localRectF = new RectF(outerRect);
        localRectF.inset(1.0F, 1.0F);
        innerRect = localRectF;
        // A zero-width or zero-height inner rectangle returns before any checkerboard is built for
        // this size.
        if ((Math.abs(localRectF.right - localRectF.left) == 0.0F) || (Math.abs(localRectF.bottom - localRectF.top) == 0.0F))
            return;
        // The argument is 5 scaled by density and truncated by the int cast: 10 at density 2.0,
        // and 3 at density 0.75 (3.75 truncated).
        checkerDrawable = new CheckerDrawable((int) (5.0F * density));
        // Rounds the inner rect to whole pixels, so the checkerboard covers only the area inside
        // the border.
        checkerDrawable.setBounds(Math.round(innerRect.left), Math.round(innerRect.top), Math.round(innerRect.right), Math.round(innerRect.bottom));
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // innerRect and outerRect are set only in onSizeChanged, so both are null if a draw comes
        // before any size change.
        RectF localRectF = innerRect;
        borderPaint.setColor(borderColor);
        // The whole outer rect is painted in the border color first; the checkerboard and fill
        // then cover all of it except the 1-pixel edge.
        canvas.drawRect(outerRect, borderPaint);
        if (checkerDrawable != null)
            checkerDrawable.draw(canvas);
        fillPaint.setColor(color);
        canvas.drawRect(localRectF, fillPaint);
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        // Takes each MeasureSpec size whatever its mode, so wrap_content still gets the full size
        // offered by the parent.
        setMeasuredDimension(View.MeasureSpec.getSize(paramInt1), View.MeasureSpec.getSize(paramInt2));
    }

    @Override
    protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
        // paramInt1 and paramInt2 are the new width and height; for example, width 120 with 10
        // padding on each side gives left 10 and right 110.
        outerRect = new RectF();
        outerRect.left = getPaddingLeft();
        outerRect.right = (paramInt1 - getPaddingRight());
        outerRect.top = getPaddingTop();
        outerRect.bottom = (paramInt2 - getPaddingBottom());
        updateInnerBounds();
    }

    public void setBorderColor(int paramInt) {
        borderColor = paramInt;
        // invalidate asks for a redraw, and onDraw reads the updated field.
        invalidate();
    }

    public void setColor(int paramInt) {
        color = paramInt;
        invalidate();
    }
}
