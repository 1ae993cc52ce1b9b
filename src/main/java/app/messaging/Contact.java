/*
 * Keeps one Contact per address string in a static map and fills it from the system contacts. init
 * must run first: until appContext is set, load returns without a lookup and createFromUris
 * returns an empty list. get finds or creates the entry under the cache lock, then runs load when
 * the entry is stale. load picks a phone or e-mail lookup, copies the first row into the fields
 * and reads the photo bytes. reload does the same at once and then tells each registered listener.
 * The avatar drawable is decoded lazily from the stored bytes.
 */
package app.messaging;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import app.util.image.PhoneNumberHelper;
import permission.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A message address with what the system contacts know about it (name, lookup URI, photo). Contacts
 * are cached by number; a contact marked stale is looked up again on its next get.
 */
public class Contact {

    /** Told when a cached contact was looked up again. */
    public interface ConversationListener {
        void onConversationChanged(Contact contact);
    }

    /**
     * Set by init to the application context, so the static cache holds no activity.
     */
    private static Context appContext;
    private static final Map<String, Contact> cache = new HashMap<>();
    private static final Set<ConversationListener> listeners = new HashSet<>();

    private final String number;
    private String name;
    private String originalText;
    private long personId;
    private Uri lookupUri;
    private Uri photoUri;
    private byte[] avatarBytes;
    private Drawable avatar;
    /**
     * Starts true so the first get of a new contact runs a lookup.
     */
    private boolean stale = true;

    private Contact(String number) {
        this.number = number;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The cached contact for number, looked up in the system contacts when new or stale. */
    public static Contact get(String number, boolean canBlock) {
        // A null number becomes the empty key, so every null lookup shares one contact; load skips
        // empty numbers, so that contact stays without a name.
        String key = number == null ? "" : number;
        Contact contact;
        synchronized (cache) {
            contact = cache.get(key);
            if (contact == null) {
                contact = new Contact(key);
                cache.put(key, contact);
            }
        }
        // The lookup runs after the cache lock is released, so a slow contacts query does not
        // block other threads reading the cache.
        if (contact.stale) {
            contact.load();
        }
        return contact;
    }

    public static Contact getByNumber(String number, boolean canBlock) {
        return get(number, canBlock);
    }

    public static Contact lookupByAddress(String address, boolean canBlock) {
        return get(address, canBlock);
    }

    /** With normalize, the number is reduced to its dialable form before the lookup. */
    public static Contact create(String number, boolean normalize) {
        // E-mail addresses are left as typed; a number like "+1 (555) 010-0100" becomes
        // "+15550100100". The result is a different cache key than the formatted text would give.
        if (normalize && !TextUtils.isEmpty(number) && !isEmailAddress(number)) {
            number = PhoneNumberUtils.normalizeNumber(number);
        }
        return get(number, false);
    }

    /** Contacts for phone data URIs of the system contacts; other URIs are skipped. */
    public static List<Contact> createFromUris(Parcelable[] uris) {
        List<Contact> contacts = new ArrayList<>();
        // Without the contacts permission nothing can be read, so the result is empty rather than
        // a list of unnamed contacts.
        if (uris == null || appContext == null || !PermissionUtils.hasReadContactsPermission(appContext)) {
            return contacts;
        }
        for (Parcelable p : uris) {
            Uri uri = (Uri) p;
            if (!"content".equals(uri.getScheme())) {
                continue;
            }
            Cursor cursor = appContext.getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row's number is used, and a row with an empty number adds
                    // nothing.
                    if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                        contacts.add(get(cursor.getString(0), false));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return contacts;
    }

    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /** Called after every conversation was deleted: all cached contacts are dropped. */
    public static void deleteAll(Context context) {
        // The context is not used, and the listeners stay registered; contacts still held by
        // callers are no longer in the cache, so a later get creates new ones.
        clearCache();
    }

    public static void addListener(ConversationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ConversationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static boolean isEmailAddress(String address) {
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    private void load() {
        // The stale flag is cleared before the early returns, so a contact that could not be
        // looked up stays unknown until invalidate is called.
        stale = false;
        if (appContext == null || TextUtils.isEmpty(number) || !PermissionUtils.hasReadContactsPermission(appContext)) {
            return;
        }
        // An e-mail address is looked up among e-mail rows, anything else through the phone
        // lookup; column 0 is the contact id in both projections, so personId reads the same
        // either way.
        Uri filter = isEmailAddress(number)
                ? Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(number))
                : Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(filter, new String[]{
                    isEmailAddress(number) ? ContactsContract.CommonDataKinds.Email.CONTACT_ID : ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);
            // Only the first matching contact is used when several share the address.
            if (cursor != null && cursor.moveToFirst()) {
                personId = cursor.getLong(0);
                name = cursor.getString(1);
                lookupUri = ContactsContract.Contacts.getLookupUri(personId, cursor.getString(2));
                String photo = cursor.getString(3);
                photoUri = photo == null ? null : Uri.parse(photo);
                // The avatar is cleared so the next getAvatarDrawable decodes the new bytes
                // instead of returning the old image.
                avatarBytes = loadPhoto();
                avatar = null;
            } else if (cursor != null) {
                personId = 0;
                name = null;
                lookupUri = null;
                photoUri = null;
                avatarBytes = null;
                avatar = null;
            }
        } catch (Exception e) {
            // A failed lookup leaves the contact unknown.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private byte[] loadPhoto() {
        // photoUri only decides whether to try; the stream itself is opened from the contact id.
        if (photoUri == null) {
            return null;
        }
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId))) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Marks the contact stale, so the next get looks it up again. */
    public void invalidate() {
        stale = true;
    }

    /** Looks the contact up again and tells the listeners. */
    public void reload() {
        // Unlike get, this loads even when the contact is not stale.
        load();
        List<ConversationListener> copy;
        synchronized (listeners) {
            // The listeners are copied under the lock and called outside it, so a listener may add
            // or remove listeners during its callback.
            copy = new ArrayList<>(listeners);
        }
        for (ConversationListener listener : copy) {
            listener.onConversationChanged(this);
        }
    }

    /** The contact's name, or the formatted number when it is not in the contacts. */
    public String getName() {
        if (TextUtils.isEmpty(name)) {
            return isEmailAddress(number) ? number : PhoneNumberHelper.formatForDisplay(number);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getNormalizedNumber() {
        return isEmailAddress(number) ? number : PhoneNumberUtils.normalizeNumber(number);
    }

    public void setOriginalText(String text) {
        originalText = text;
    }

    /** True for an e-mail address rather than a phone number. */
    public boolean isFlagged() {
        return isEmailAddress(number);
    }

    public boolean existsInDatabase() {
        // personId is above zero only after a lookup found a row; load clears it to zero when no
        // row matched.
        return personId > 0;
    }

    public boolean existsInContacts() {
        return existsInDatabase();
    }

    /** The text a letter avatar is drawn from. */
    public String getAvatarKey() {
        return getName();
    }

    public boolean hasLookupKey() {
        return lookupUri != null;
    }

    public Uri getLookupKey() {
        return lookupUri;
    }

    public boolean hasPhotoUri() {
        return photoUri != null;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public synchronized byte[] getAvatarBytes() {
        return avatarBytes;
    }

    public synchronized void setAvatarBytes(byte[] bytes) {
        // Dropping the decoded drawable makes the next getAvatarDrawable decode these bytes.
        avatarBytes = bytes;
        avatar = null;
    }

    public byte[] getPhotoBytes() {
        return getAvatarBytes();
    }

    public void setPhotoBytes(byte[] bytes) {
        setAvatarBytes(bytes);
    }

    /** The avatar decoded from the stored bytes, or defaultValue when there are none. */
    public synchronized Drawable getAvatarDrawable(Context context, Drawable defaultValue) {
        // When the bytes cannot be decoded the avatar stays null, so defaultValue is returned and
        // decoding is tried again on every call.
        if (avatar == null && avatarBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
            if (bitmap != null) {
                avatar = new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return avatar != null ? avatar : defaultValue;
    }

    public Drawable getAvatar(Context context, Drawable defaultValue) {
        return getAvatarDrawable(context, defaultValue);
    }

    @Override
    public String toString() {
        // Prefers the text set through setOriginalText, else the number the contact was cached
        // under.
        return originalText != null ? originalText : number;
    }
}
