/*
 * A RelativeLayout that passes each touch event reaching its onTouchEvent to an optional listener,
 * then does normal touch handling. This lets a click action run from raw touches even when an
 * OnTouchListener handles most events first.
 */
package call.free.international.phone.callfree.module.widgets.callfloatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class CallFloatDragLayout extends RelativeLayout {

    /**
     * Null until set, and null again after clearDragViewClickListener; onTouchEvent checks for
     * null before calling it.
     */
    private OnDragViewClickListener dragClickListener;

    public CallFloatDragLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * CallFloatWindow.release calls this so the layout stops holding the window's inner listener.
     */
    public void clearDragViewClickListener() {
        dragClickListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event is reported to the listener, which debounces it
        if (dragClickListener != null) {
            dragClickListener.onDragViewClick(this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnDragViewClickListener(OnDragViewClickListener dragClickListener) {
        this.dragClickListener = dragClickListener;
    }

    public interface OnDragViewClickListener {
        void onDragViewClick(View view);
    }
}
