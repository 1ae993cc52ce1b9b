/*
 * Resolves a phone number to the device contact that owns it, and loads that contact's photo,
 * through the contacts content provider. Both are gated on the read-contacts permission.
 * lookupContact fills the ContactData whose URI loadContactPhoto reads, so the lookup runs first.
 * It also tests whether the current user's caller ID is the literal "anonymous".
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;

import call.free.international.phone.callfree.module.user.User;
import permission.PermissionUtils;

public abstract class ContactUtils {

    /**
     * Returns null without permission; otherwise it decodes the photo stream opened for the
     * contact URI.
     */
    public static Bitmap loadContactPhoto(Context context, ContactData contactData) {
        if (!PermissionUtils.hasReadContactsPermission(context)) {
            return null;
        }

        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), contactData.getContactUri());
        return BitmapFactory.decodeStream(is);
    }

    public static ContactData lookupContact(Context context, String number) {
        ContactData contactData = new ContactData();

        // Without permission, with an empty number, or when nothing matches, the caller gets the
        // default ContactData unchanged.
        if (!PermissionUtils.hasReadContactsPermission(context)) return contactData;

        if (TextUtils.isEmpty(number)) return contactData;

        final String[] projection = new String[]{
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER,
        };

        // Uri.encode escapes the number into a single path segment, so "+44 20" becomes
        // "%2B44%2020" and cannot split the filter URI.
        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
        );

        ContentResolver cr = context.getContentResolver();
        Cursor contactCursor = cr.query(
                contactUri,
                projection,
                null,
                null,
                null
        );


        // Only the first match is used. Column indexes 0, 1 and 2 follow the projection order.
        if (contactCursor != null && contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            int id = contactCursor.getInt(0);
            // Builds the contact URI from the lookup row's _ID; loadContactPhoto later opens this
            // URI.
            Uri contactUri1 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
            String name = contactCursor.getString(1);
            String contactNumber = contactCursor.getString(2);
            contactData.setContactUri(contactUri1);
            contactData.setName(name);
            contactData.setNumber(contactNumber);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contactData;
    }

    public static boolean isAnonymousCaller(){
        String callerID = User.getInstance().getCallerID();
        return TextUtils.equals(callerID,"anonymous");
    }
}
