/*
 * After every measure, the text view moves itself so its centre sits at 0.67 of the display width
 * horizontally and at width × 0.5556 × 0.525 vertically. Both coordinates derive from the display
 * width only.
 */
package com.prinono.callfree.modules.views;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.WindowManager;

public class DonationTextView extends AppCompatTextView {
    public DonationTextView(Context context) {
        super(context);
    }

    public DonationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DonationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        setX((float)(0.67 * width - (viewWidth / 2)));
        // On a 1080 px wide display the centre lands near x 723.6 and y 315.
        setY((float)(width * 0.5556 * 0.525 - (viewHeight / 2)));
    }
}
