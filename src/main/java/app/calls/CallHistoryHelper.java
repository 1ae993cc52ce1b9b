package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.util.image.PhoneNumberHelper;
import permission.PermissionUtils;

/**
 * Looks the numbers of the call log up in the phone's contacts.
 */
public class CallHistoryHelper {
    private final Context context;
    private final String countryIso;

    public CallHistoryHelper(Context context, String countryIso) {
        this.context = context;
        this.countryIso = countryIso;
    }

    /**
     * Always returns an info with the number and its formatted form; the contact fields are filled
     * when a contact has the number and contacts may be read. countryIso overrides the helper's
     * country when it is not empty.
     */
    public ContactInfo lookupNumber(String number, String countryIso) {
        String iso = TextUtils.isEmpty(countryIso) ? this.countryIso : countryIso;
        ContactInfo info = new ContactInfo();
        info.number = number;
        String formatted = TextUtils.isEmpty(iso) ? null : PhoneNumberUtils.formatNumber(number, iso.toUpperCase());
        info.formattedNumber = formatted != null ? formatted : PhoneNumberHelper.formatForDisplay(number);
        if (TextUtils.isEmpty(number) || !PermissionUtils.hasReadContactsPermission(context)) {
            return info;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY,
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.NORMALIZED_NUMBER,
                ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.PHOTO_URI};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info.contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
                info.name = cursor.getString(2);
                info.numberType = cursor.getInt(3);
                info.numberLabel = cursor.getString(4);
                info.normalizedNumber = cursor.getString(5);
                info.photoId = cursor.getLong(6);
                String photoUri = cursor.getString(7);
                info.photoUri = photoUri == null ? null : Uri.parse(photoUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * The lookup key of a contact lookup URI (content://com.android.contacts/contacts/lookup/KEY/ID),
     * or null for any other URI.
     */
    public static String getLookupKey(Uri contactUri) {
        if (contactUri == null) {
            return null;
        }
        java.util.List<String> segments = contactUri.getPathSegments();
        if (segments.size() < 3 || !"lookup".equals(segments.get(1))) {
            return null;
        }
        return Uri.encode(segments.get(2));
    }

    /**
     * Reporting a number as wrong needs a directory lookup service, which the app has none of.
     */
    public boolean canReportNumber(int sourceType, long objectId) {
        return false;
    }

    /**
     * Entries found through a lookup source other than the phone's contacts (source type not 0)
     * count as business numbers.
     */
    public boolean isContactSource(int sourceType) {
        return sourceType != 0;
    }
}
