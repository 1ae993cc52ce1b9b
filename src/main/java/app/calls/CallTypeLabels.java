package app.calls;

import android.content.res.Resources;
import android.provider.CallLog;

import call.free.international.phone.call.R;

/**
 * The words for the call types of the app's call log (1 incoming, 2 outgoing, 3 missed).
 */
public class CallTypeLabels {
    private final CharSequence incomingName;
    private final CharSequence outgoingName;
    private final CharSequence missedName;

    public CallTypeLabels(Resources resources) {
        incomingName = resources.getString(R.string.type_incoming);
        outgoingName = resources.getString(R.string.type_outgoing);
        missedName = resources.getString(R.string.type_missed);
    }

    /** Any other type is labelled as a missed call. */
    public CharSequence labelFor(int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                return incomingName;
            case CallLog.Calls.OUTGOING_TYPE:
                return outgoingName;
            default:
                return missedName;
        }
    }

    /** Types other than incoming, outgoing, missed and voicemail. */
    public static boolean isUnknownType(int callType) {
        return callType < CallLog.Calls.INCOMING_TYPE || callType > CallLog.Calls.VOICEMAIL_TYPE;
    }
}
