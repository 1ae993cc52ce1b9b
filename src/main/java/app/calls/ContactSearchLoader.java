/*
 * Loads phone contacts and call-log numbers in the background and delivers those that match a
 * search string as a cursor. setQuery stores the query before a load. loadInBackground calls
 * collectEntries and copies each ContactEntry into a MatrixCursor laid out by
 * ContactListAdapter.PROJECTION. deliverResult keeps the latest cursor, closes the replaced one,
 * and on first delivery registers a content observer on the contacts phone table and the call log,
 * so a change there forces a new load. onReset and onCanceled unregister that observer and close
 * cursors.
 */
package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.data.CursorHelper;
import app.calllog.CallLogDao;
import calllog.CallUtils;
import calllog.QueryOptions;
import calllog.StringFilter;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.dao.providers.local.ContactsDatabaseHelper;
import call.free.international.phone.callfree.tools.CollectionFactory;
import contacts.ContactEntry;
import objects.ObjectUtils;
import permission.PermissionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ContactSearchLoader extends AsyncTaskLoader<Cursor> {
    private final String logTag = ContactSearchLoader.class.getSimpleName();
    /**
     * Created lazily in deliverResult and set back to null when it is unregistered, so it is
     * registered again on the next delivery.
     */
    private Loader.ForceLoadContentObserver observer;
    /**
     * Last delivered cursor; onStartLoading redelivers it, and it is closed when replaced or on
     * reset.
     */
    private Cursor cachedCursor;

    private final boolean contactsEnabled = false;

    private SQLiteOpenHelper databaseHelper;
    private final Context context;

    private String query;
    private StringFilter queryFilter;

    /**
     * Monitor object that makes concurrent collectEntries calls run one at a time.
     */
    private byte[] lock = new byte[0];

    public ContactSearchLoader(Context context) {
        super(context);
        this.context = context;
        databaseHelper = ContactsDatabaseHelper.getInstance(getContext());
    }

    /**
     * Case-insensitive substring match on either the name or the number. Any empty argument gives
     * false, so an empty query matches nothing. For example, query "ann" matches name "Joanne".
     */
    private boolean matchesQuery(String query, String name, String number) {

        boolean contains = false;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
            contains = name.toUpperCase().contains(query.toUpperCase()) || number.toUpperCase().contains(query.toUpperCase());
        }
        return contains;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Observes descendant URIs as well. A SecurityException is only logged, so loading still works
     * but that source no longer triggers reloads.
     */
    private void registerObserver(Uri uri) {
        try {
            this.context.getContentResolver().registerContentObserver(uri, true, this.observer);
        } catch (SecurityException e) {
            Log.w(logTag, "Cannot observe " + uri);
        }
    }

    /**
     * The filtered query is the string that collectEntries later matches against names and
     * numbers.
     */
    public void setQuery(String query) {
        this.query = StringFilter.filterAll(query, QueryOptions.defaults());
        this.queryFilter = new StringFilter(this.query, QueryOptions.defaults());
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        if (this.observer != null) {
            this.context.getContentResolver().unregisterContentObserver(this.observer);
            this.observer = null;
        }

        // A canceled load's cursor is never delivered, so it is closed here.
        this.closeCursor(cursor);
    }

    @Override
    protected void onReset() {
        this.onStopLoading();
        if (this.observer != null) {
            this.context.getContentResolver().unregisterContentObserver(this.observer);
            this.observer = null;
        }

        if (this.cachedCursor != null) {
            this.closeCursor(this.cachedCursor);
            this.cachedCursor = null;
        }

    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached result at once; a fresh load starts only when nothing is cached.
        if (this.cachedCursor != null) {
            this.deliverResult(this.cachedCursor);
        }

        if (this.cachedCursor == null) {
            this.forceLoad();
        }

    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }

    /**
     * Collects matching phone contacts followed by matching numbers from the call log.
     * Returns null when the contacts could not be read.
     */
    public ArrayList collectEntries(String query, StringFilter queryFilter) {
        // Opening the readable database inside the lock makes the helper create or open it before
        // the content queries run.
        synchronized (lock) {
            databaseHelper.getReadableDatabase();
            ArrayList result = CollectionFactory.createList();
            Long.toString(System.currentTimeMillis());
            // Name-and-number keys seen so far, shared by the contacts pass and the call-log pass
            // so a pair appears at most once.
            Set set = new HashSet();
            new ArrayList();
            Cursor cursor = null;

            try {
                // Without contacts permission the cursor stays null and the method returns null,
                // which skips the call-log pass as well.
                if (PermissionUtils.hasReadContactsPermission(context)) {
                    // The directory parameter 0 limits the query to the default local contacts
                    // directory.
                    cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.
                                    buildUpon().appendQueryParameter("directory", String.valueOf(0L)).build(),
                            null, null, null, null);
                }
            } catch (Exception e) {
                Log.w(logTag, " SQLiteException happens when open Contact db.");
                cursor = null;
            }

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String number = CursorHelper.getStringColumn(cursor, "data1");
                        if (TextUtils.isEmpty(number)) {
                            // An empty number is replaced by "0" so that the key and match steps
                            // get a non-empty string.
                            number = "0";
                        }

                        String lookupKey = CursorHelper.getStringColumn(cursor, "lookup");
                        String name = CursorHelper.getStringColumn(cursor, "display_name");
                        long id = CursorHelper.getLongColumn(cursor, "_id");
                        long refId = CursorHelper.getLongColumn(cursor, "contact_id");
                        long photoId = CursorHelper.getLongColumn(cursor, "photo_id");
                        QueryOptions.checkNumber(number);
                        // Removes all whitespace, so "555 123 4567" becomes "5551234567" both for
                        // deduplication and for matching.
                        number = number.replaceAll("\\s*", "");
                        ContactKey key = new ContactKey(name, number);

                        if (set.contains(key)) {
                            continue;
                        }
                        set.add(key);

                        // Contacts are added only on a match, so an empty query adds none from
                        // this pass.
                        if (this.matchesQuery(query, name, number)) {
                            result.add(new ContactEntry(id, refId, name, number, lookupKey, photoId));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }

                // Numbers already taken from the call log; each entry's id is its 1-based position
                // in this list.
                ArrayList numbers = new ArrayList();
                Uri url = CallLogDao.callLogUri;
                Cursor callLogCursor = null;

                try {
                    // Newest calls first, so when a number repeats the most recent call supplies
                    // its entry.
                    callLogCursor = this.context.getContentResolver().query(url, null, null, null, "date DESC");
                    if (callLogCursor != null) {
                        while (callLogCursor.moveToNext()) {
                            String number = callLogCursor.getString(callLogCursor.getColumnIndex("number"));
                            String callName = CallUtils.lookupContactName(this.context, number);

                            if (TextUtils.isEmpty(callName)) {
                                // A number with no contact name gets a generic label from
                                // resources, so it still has a non-empty name for the match.
                                callName = this.context.getResources().getString(R.string.incoming_number_contact_name);
                            }
                            number = number.replaceAll("\\s*", "");
                            ContactKey key = new ContactKey(callName, number);

                            // Skips a pair already seen, including one already read in the
                            // contacts pass.
                            if (set.contains(key)) {
                                continue;
                            }
                            set.add(key);

                            // Allows each number once, even when calls to it resolved to different
                            // names.
                            if (numbers.size() <= 0 || !numbers.contains(number)) {
                                numbers.add(number);
                                // With an empty query every unique call-log number is added;
                                // otherwise only those that match.
                                if (!TextUtils.isEmpty(query)) {
                                    if (this.matchesQuery(query, callName, number)) {
                                        result.add(new ContactEntry(numbers.size(), numbers.size(), callName, number, "", 0L));
                                    }
                                } else {
                                    result.add(new ContactEntry(numbers.size(), numbers.size(), callName, number, "", 0L));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (callLogCursor != null) {
                        callLogCursor.close();
                    }
                }

                return result;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // After reset the result is dropped and its cursor is closed at once.
        if (isReset()) {
            closeCursor(cursor);
            return;
        }
        Cursor oldCursor = this.cachedCursor;
        this.cachedCursor = cursor;

        // Registration happens on the first delivery, and again after reset or cancel clears the
        // observer.
        if (this.observer == null) {
            this.observer = new Loader.ForceLoadContentObserver();
            registerObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            registerObserver(CallLogDao.callLogUri);
        }

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // Closes the replaced cursor only after the new one is delivered, and never when the same
        // cursor is delivered again.
        if (oldCursor != null && oldCursor != cursor) {
            closeCursor(oldCursor);
        }
    }

    @Override
    public Cursor loadInBackground() {
        ArrayList entries = this.collectEntries(this.query, this.queryFilter);
        // A null from collectEntries, for example when contacts cannot be read, becomes a null
        // cursor.
        if (entries == null) {
            return null;
        }
        String[] projection = ContactListAdapter.PROJECTION;
        MatrixCursor matrixCursor = new MatrixCursor(projection);
        // One row array is reused for every entry; columns 1 and 2 are never set and stay null in
        // every row.
        Object[] row = new Object[projection.length];
        Iterator iterator = entries.iterator();

        while (iterator.hasNext()) {
            ContactEntry entry = (ContactEntry) iterator.next();
            // Column indexes follow ContactListAdapter.PROJECTION; PhoneNumberSearchAdapter reads
            // the number from column 3 and the name from column 7.
            row[0] = entry.contactId;
            row[3] = entry.number;
            row[4] = entry.id;
            row[5] = entry.lookupKey;
            row[6] = entry.photoId;
            row[7] = entry.name;
            matrixCursor.addRow(row);
        }
        return matrixCursor;
    }

    /**
     * Deduplication key: two keys are equal when both name and number are equal, and hashCode is
     * built from the same two fields.
     */
    private class ContactKey {
        private final String name;
        private final String number;

        public ContactKey(String name, String phoneNumber) {
            this.name = name;
            this.number = phoneNumber;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof ContactKey) {
                ContactKey other = (ContactKey) obj;
                return ObjectUtils.equal(this.name, other.name)
                        && ObjectUtils.equal(this.number, other.number);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(this.name, this.number);
        }
    }
}
