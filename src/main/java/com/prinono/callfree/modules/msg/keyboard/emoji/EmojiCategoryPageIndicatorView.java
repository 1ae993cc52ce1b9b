/*
 * Draws one filled bar over the top two-thirds of the view to mark which category page is shown,
 * shifted by a fractional offset while paging. Callers push the page count, selected page and
 * offset through setCategoryPageId, which stores them and triggers a redraw. With one page or
 * none, only transparent is drawn.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import call.free.international.phone.call.R;

public class EmojiCategoryPageIndicatorView extends LinearLayout {

    private final Paint paint;
    private int pageCount;
    private int selectedPage;
    private float pageOffset;

    public EmojiCategoryPageIndicatorView(Context context) {
        this(context, null);
    }

    public EmojiCategoryPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageCount = 0;
        selectedPage = 0;
        pageOffset = 0;
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.emoji_category_page_id_view_foreground));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 1) {
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }
        final float height = getHeight();
        final float pageWidth = getWidth() / (float) pageCount;
        // The bar is one page-slot wide and slides with the offset: with width 300 and 3 pages,
        // pageWidth is 100, so page 1 at offset 0.5 spans 150 to 250.
        final float left = selectedPage * pageWidth + pageOffset * pageWidth;
        final float right = left + pageWidth;
        final float bottom = height * 0.66f;
        canvas.drawRect(left, 0.0f, right, bottom, paint);
    }

    public void setCategoryPageId(int pageCount, int selectedPage, float pageOffset) {
        this.pageCount = pageCount;
        this.selectedPage = selectedPage;
        this.pageOffset = pageOffset;
        invalidate();
    }
}
