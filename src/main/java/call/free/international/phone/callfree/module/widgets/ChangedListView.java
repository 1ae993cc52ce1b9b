/*
 * Forwards each size change to one optional listener after the list has handled it.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that reports its size changes, e.g. when the soft keyboard shows or hides.
 */
public class ChangedListView extends ListView {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Only one listener is held. Setting a new one replaces the old one, and null stops the
     * reports.
     */
    private OnSizeChangedListener onSizeChangedListener;

    public ChangedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Called first so the list is already resized when the listener runs.
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
