package app.calls;

import android.content.Context;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;

/**
 * The details of one call-log row (or a group of rows of one number) as the call-log list and the
 * call detail screen show them: number, contact, call types, date and duration.
 */
public class CallDetails {
    public final CharSequence number;
    /** 1 when the number may be shown and called back (see PhoneNumberHelper.isCallNumber). */
    public final int numberPresentation;
    public final CharSequence formattedNumber;
    /** The number as shown when there is no contact name. */
    public CharSequence displayNumber;
    public String deviceId;
    /** Call types of the calls in this entry, newest first (1 incoming, 2 outgoing, 3 missed). */
    public int[] callTypes;
    public long date;
    /** Duration in seconds. */
    public long duration;
    public int features;
    public Long dataUsage;
    public PhoneAccountHandle phoneAccountHandle;
    public CharSequence name;
    public CharSequence geocode;
    public int numberType;
    public CharSequence numberLabel;
    public String normalizedNumber;
    public Uri contactUri;
    public Uri photoUri;
    public long photoId;
    public int sourceType;
    public long objectId;

    public CallDetails(Context context, CharSequence number, int numberPresentation, CharSequence formattedNumber) {
        this.number = number;
        this.numberPresentation = numberPresentation;
        this.formattedNumber = formattedNumber;
        this.displayNumber = formattedNumber == null || formattedNumber.length() == 0 ? number : formattedNumber;
    }
}
