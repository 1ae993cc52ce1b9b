package app.calls;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.calllog.CallLogDao;
import call.free.international.phone.callfree.module.dial.CallDetailActivity;
import util.DateFormatter;

/**
 * The tag of a call-log row's action button: builds the intent that the button starts.
 */
public abstract class CallLogRowTag {

    public abstract Intent buildIntent(Context context);

    /** Shows the number on the system dialer. */
    public static CallLogRowTag forCall(final String number) {
        return new CallLogRowTag() {
            @Override
            public Intent buildIntent(Context context) {
                return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            }
        };
    }

    /** Opens the app's conversation with the number. */
    public static CallLogRowTag forMessage(final String number) {
        return new CallLogRowTag() {
            @Override
            public Intent buildIntent(Context context) {
                return DateFormatter.createMessageIntent(context, number);
            }
        };
    }

    /**
     * Opens the call detail screen for a group of rows (extra EXTRA_CALL_LOG_IDS) or, with no
     * group, for the single row.
     */
    public static CallLogRowTag forCallDetails(final long id, final long[] ids) {
        return new CallLogRowTag() {
            @Override
            public Intent buildIntent(Context context) {
                Intent intent = new Intent(context, CallDetailActivity.class);
                if (ids != null && ids.length > 0) {
                    intent.putExtra("EXTRA_CALL_LOG_IDS", ids);
                } else {
                    intent.setData(ContentUris.withAppendedId(CallLogDao.callLogUri, id));
                }
                return intent;
            }
        };
    }
}
