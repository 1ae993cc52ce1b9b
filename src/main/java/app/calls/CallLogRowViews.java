/*
 * Holds the name, call-type icons and location-and-date views of one call-log row. fromView finds
 * them by id, and CallDetailFormatter.setDetails then fills them.
 */
package app.calls;

import android.view.View;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.adapter.CallTypeIconsView;

/**
 * The text views of a call-log row that CallDetailFormatter fills.
 */
public final class CallLogRowViews {
    public final TextView nameView;
    public final CallTypeIconsView callTypeIcons;
    public final TextView callLocationAndDate;

    /**
     * Private, so fromView is the only way to build one.
     */
    private CallLogRowViews(TextView nameView, CallTypeIconsView callTypeIcons, TextView callLocationAndDate) {
        this.nameView = nameView;
        this.callTypeIcons = callTypeIcons;
        this.callLocationAndDate = callLocationAndDate;
    }

    public static CallLogRowViews fromView(View view) {
        // The casts assume these ids have these view types in the row layout. An id missing from
        // the layout leaves its field null.
        return new CallLogRowViews((TextView) view.findViewById(R.id.name),
                (CallTypeIconsView) view.findViewById(R.id.call_type_icons),
                (TextView) view.findViewById(R.id.call_location_and_date));
    }
}
