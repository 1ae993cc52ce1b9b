/*
 * A ScrollView that passes every scroll-position change to one optional listener after the base
 * class has handled it. The listener gets the new and previous left and top offsets. Setting a
 * listener replaces the old one, and null stops notifications.
 */
package com.prinono.callfree.external.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private OnScrollChangedListener listener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The null check lets scrolling proceed normally when no listener is set.
        if (null != listener) listener.onScrolled(this, l, t, oldl, oldt);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        listener = onScrollChangedListener;
    }

    public interface OnScrollChangedListener {
        void onScrolled(ScrollView scrollView, int left, int top, int oldLeft, int oldTop);
    }
}
