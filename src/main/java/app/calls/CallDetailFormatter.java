package app.calls;

import android.content.res.Resources;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

/**
 * Fills the name, call type icons and "type or location, date" line of a call-log row.
 */
public class CallDetailFormatter {
    /** At most this many call type icons are drawn for a group of calls. */
    private static final int MAX_CALL_TYPE_ICONS = 3;
    private final Resources resources;

    public CallDetailFormatter(Resources resources) {
        this.resources = resources;
    }

    public void setDetails(CallLogRowViews views, CallDetails details) {
        views.callTypeIcons.clear();
        int count = Math.min(details.callTypes.length, MAX_CALL_TYPE_ICONS);
        for (int i = 0; i < count; i++) {
            views.callTypeIcons.addType(details.callTypes[i]);
        }
        CharSequence name = !TextUtils.isEmpty(details.name) ? details.name : details.displayNumber;
        // A group of calls shows its size after the name, e.g. "Anna (3)".
        if (details.callTypes.length > 1) {
            name = name + " (" + details.callTypes.length + ")";
        }
        views.nameView.setText(name);
        CharSequence typeOrLocation = getTypeOrLocation(details);
        CharSequence date = getCallDate(details);
        views.callLocationAndDate.setText(TextUtils.isEmpty(typeOrLocation) ? date
                : TextUtils.concat(typeOrLocation, ", ", date));
    }

    /**
     * For a contact, the label of the number's type ("Mobile"); otherwise the geocoded location,
     * which may be empty.
     */
    public CharSequence getTypeOrLocation(CallDetails details) {
        if (!TextUtils.isEmpty(details.name)) {
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, details.numberType,
                    details.numberLabel);
        }
        return details.geocode;
    }

    /** Relative time of the call, such as "5 min. ago" or "Yesterday". */
    public CharSequence getCallDate(CallDetails details) {
        return DateUtils.getRelativeTimeSpanString(details.date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }
}
