/*
 * Image button that reports each touch event it receives to a DragViewClickListener before normal
 * handling, with clearClickListener to detach it.
 */
package com.prinono.callfree.external.widget.floatingwindow;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;

public class FloatDragBtn extends AppCompatImageView {

    private DragViewClickListener clickListener;

    public FloatDragBtn(Context context) {
        super(context);
    }

    public void clearClickListener() {
        clickListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires for every event delivered here, so the owner's touch listener decides what counts
        // as a click by choosing which events it lets through.
        if (clickListener != null) {
            clickListener.onViewClick(this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnDragViewClickListener(DragViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface DragViewClickListener {
        void onViewClick(View v);
    }
}
