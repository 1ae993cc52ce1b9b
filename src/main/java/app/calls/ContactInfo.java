package app.calls;

import android.net.Uri;

/**
 * What the contacts provider knows about a number (CallHistoryHelper.lookupNumber). EMPTY stands
 * for a number with no saved contact.
 */
public class ContactInfo {
    public static final ContactInfo EMPTY = new ContactInfo();

    public Uri contactUri;
    public String name;
    public int numberType;
    public String numberLabel;
    public String number;
    public String formattedNumber;
    public String normalizedNumber;
    public long photoId;
    public Uri photoUri;
}
