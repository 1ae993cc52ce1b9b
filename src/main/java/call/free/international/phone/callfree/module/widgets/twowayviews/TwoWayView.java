package call.free.international.phone.callfree.module.widgets.twowayviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView laid out as one horizontal row, written from its callers (the app's copy of the
 * two-way list is missing); android:orientation="vertical" in the layout gives a column instead.
 */
public class TwoWayView extends RecyclerView {

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int orientation = attrs == null ? HORIZONTAL
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", HORIZONTAL);
        setLayoutManager(new LinearLayoutManager(context, orientation, false));
    }
}
