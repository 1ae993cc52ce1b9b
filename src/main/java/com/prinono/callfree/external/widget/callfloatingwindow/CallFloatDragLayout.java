/*
 * A RelativeLayout that reports touches to one OnDragViewClickListener. onTouchEvent invokes the
 * listener for every event it receives, before the normal RelativeLayout handling, so the listener
 * has to filter repeats itself. clearListener detaches it.
 */
package com.prinono.callfree.external.widget.callfloatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CallFloatDragLayout extends RelativeLayout {
    private OnDragViewClickListener listener;
    public CallFloatDragLayout(Context context) {
        super(context);
    }

    public CallFloatDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void clearListener() {
        listener = null;
    }

    /**
     * Runs only for events that an attached OnTouchListener did not consume.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onDragViewClick(this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface OnDragViewClickListener {
        void onDragViewClick(View view);
    }

    public void setOnDragViewClickListener(OnDragViewClickListener listener) {
        this.listener = listener;
    }
}
