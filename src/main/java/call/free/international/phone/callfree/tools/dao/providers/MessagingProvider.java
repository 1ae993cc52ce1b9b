/*
 * Backs both authorities with one SQLite database and routes every URI through one UriMatcher.
 * messageWhere and messageArgs turn message URIs into a WHERE clause and its arguments, and concat
 * and concatArgs join these with the caller's own selection. Inserts fill in type from the folder
 * segment, date from the clock and thread_id from the address; threadID queries find or create
 * threads from canonical addresses. Triggers then rewrite the affected thread rows, and deleting
 * conversations prunes thread rows left empty. Writes notify both base URIs, so cursors given a
 * notification URI reload.
 */
package call.free.international.phone.callfree.tools.dao.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own message store, in SQLite. Authority com.prinono.callfree.sms holds the messages
 * (folders inbox=1, sent=2, draft=3, outbox=4, failed=5, queued=6); authority
 * com.prinono.callfree.conv holds the threads (conversations, conversations/#, threadID,
 * undelivered, locked, canonical-addresses, conversations/obsolete). Triggers keep each thread's
 * date, snippet, count, read and error columns in step with its messages; the snippet is the
 * thread's draft while it has one (the conversation list shows it after the draft label).
 */
public class MessagingProvider extends ContentProvider {
    public static final String SMS_AUTHORITY = "com.prinono.callfree.sms";
    public static final String CONV_AUTHORITY = "com.prinono.callfree.conv";
    private static final Uri SMS_URI = Uri.parse("content://" + SMS_AUTHORITY);
    private static final Uri CONV_URI = Uri.parse("content://" + CONV_AUTHORITY + "/");

    private static final int SMS_ALL = 0;
    private static final int SMS_ID = 1;
    private static final int SMS_FOLDER = 2;
    private static final int SMS_FOLDER_ID = 3;
    private static final int CONVERSATIONS = 10;
    private static final int CONVERSATION_ID = 11;
    private static final int OBSOLETE_THREADS = 12;
    private static final int THREAD_ID = 13;
    private static final int UNDELIVERED = 14;
    private static final int LOCKED = 15;
    private static final int CANONICAL_ADDRESSES = 16;

    /**
     * A folder's index is its type number; for example, draft is 3. The empty first entry makes
     * index 0 invalid as well, so folderType rejects both 0 and the -1 returned for an unknown
     * name.
     */
    private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Under the sms authority the bare URI means all messages, one segment means a row id or a
        // folder name, and two segments mean a folder name and a row id.
        MATCHER.addURI(SMS_AUTHORITY, null, SMS_ALL);
        MATCHER.addURI(SMS_AUTHORITY, "#", SMS_ID);
        MATCHER.addURI(SMS_AUTHORITY, "*", SMS_FOLDER);
        MATCHER.addURI(SMS_AUTHORITY, "*/#", SMS_FOLDER_ID);
        MATCHER.addURI(CONV_AUTHORITY, "conversations", CONVERSATIONS);
        MATCHER.addURI(CONV_AUTHORITY, "conversations/obsolete", OBSOLETE_THREADS);
        MATCHER.addURI(CONV_AUTHORITY, "conversations/#", CONVERSATION_ID);
        MATCHER.addURI(CONV_AUTHORITY, "threadID", THREAD_ID);
        MATCHER.addURI(CONV_AUTHORITY, "undelivered", UNDELIVERED);
        MATCHER.addURI(CONV_AUTHORITY, "locked", LOCKED);
        MATCHER.addURI(CONV_AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
    }

    private DatabaseHelper helper;

    static final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Each trigger appends this to UPDATE threads, and every subquery is tied to the row
         * through threads._id. Drafts (type 3) count toward date but not toward message_count, and
         * they sort first for the snippet. read is 0 while any inbox message is unread, and error
         * counts failed (type 5) rows. Example: an unread inbox message at date 100 plus a draft
         * at 150 gives date 150, count 1, the draft's body as snippet, read 0 and error 0. With no
         * messages left, IFNULL keeps the old date.
         */
        private static final String THREAD_REFRESH = " SET"
                + " date = IFNULL((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), date),"
                + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type <> 3),"
                + " snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY type = 3 DESC, date DESC, _id DESC LIMIT 1),"
                + " read = (CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id = threads._id AND type = 1 AND read = 0) THEN 0 ELSE 1 END),"
                + " error = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type = 5)";

        DatabaseHelper(Context context) {
            super(context, "messaging.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // type holds the folder number from FOLDERS; read defaults to 0 and status to -1.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                    + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                    + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, sms_type INTEGER DEFAULT 0,"
                    + " sms_sub_type INTEGER DEFAULT 0)");
            // recipient_ids holds canonical_addresses ids joined by single spaces, as built in
            // getOrCreateThreadId; read starts at 1 until a trigger sets it.
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                    + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                    + " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                    + " has_attachment INTEGER DEFAULT 0)");
            // findOrInsert keeps one row per exact address text, so differently written forms of
            // one number get separate ids.
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            db.execSQL("CREATE TRIGGER sms_insert AFTER INSERT ON sms BEGIN UPDATE threads" + THREAD_REFRESH
                    + " WHERE _id = NEW.thread_id; END");
            // Refreshing both the old and the new thread keeps both correct when an update moves a
            // message to another thread.
            db.execSQL("CREATE TRIGGER sms_update AFTER UPDATE ON sms BEGIN UPDATE threads" + THREAD_REFRESH
                    + " WHERE _id = OLD.thread_id OR _id = NEW.thread_id; END");
            // Only the thread's columns are recomputed here; the thread row itself stays until
            // deleteObsoleteThreads removes it.
            db.execSQL("CREATE TRIGGER sms_delete AFTER DELETE ON sms BEGIN UPDATE threads" + THREAD_REFRESH
                    + " WHERE _id = OLD.thread_id; END");
        }

        /**
         * There are no upgrade steps, so the tables and triggers are only ever the ones made by
         * onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        int match = MATCHER.match(uri);
        Cursor cursor;
        switch (match) {
            case THREAD_ID:
                // Recipients come from repeated recipient parameters, as in
                // threadID?recipient=A&recipient=B. Even this query creates the thread and its
                // addresses when they are missing, and a URI with no recipients gives a cursor
                // with no rows.
                List<String> recipients = uri.getQueryParameters("recipient");
                MatrixCursor idCursor = new MatrixCursor(new String[]{"_id"});
                if (!recipients.isEmpty()) {
                    idCursor.addRow(new Object[]{getOrCreateThreadId(db, recipients)});
                }
                return idCursor;
            case CONVERSATIONS:
                cursor = db.query("threads", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "date DESC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), CONV_URI);
                return cursor;
            case CANONICAL_ADDRESSES:
                return db.query("canonical_addresses", projection, selection, selectionArgs, null, null, sortOrder);
            case CONVERSATION_ID:
            case UNDELIVERED:
            case LOCKED:
                // CONVERSATION_ID filters on thread_id, and UNDELIVERED filters on the outbox,
                // failed and queued types across all threads. LOCKED adds no URI filter here but
                // gets locked = 1 below.
                String where = concat(messageWhere(uri, match), selection);
                String[] args = concatArgs(messageArgs(uri, match), selectionArgs);
                if (match == LOCKED) {
                    where = concat(where, "locked = 1");
                }
                // Each row gets a constant transport_type column holding sms; a conversation is
                // listed oldest first by default.
                cursor = db.query("(SELECT *, 'sms' AS transport_type FROM sms)", projection, where, args, null, null,
                        sortOrder == null ? "date ASC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), CONV_URI);
                return cursor;
            case SMS_ALL:
            case SMS_ID:
            case SMS_FOLDER:
            case SMS_FOLDER_ID:
                // For /inbox/7 the URI part is type = ? AND _id = ? with the arguments 1 and 7.
                // The caller's arguments follow, matching the order of the placeholders.
                cursor = db.query("sms", projection, concat(messageWhere(uri, match), selection),
                        concatArgs(messageArgs(uri, match), selectionArgs), null, null,
                        sortOrder == null ? "date DESC" : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), SMS_URI);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        // Only the bare message URI and a folder URI accept inserts; a folder segment overrides
        // any type given in the values.
        if (match != SMS_ALL && match != SMS_FOLDER) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // Working on a copy leaves the caller's ContentValues unchanged.
        ContentValues values = new ContentValues(initialValues);
        if (match == SMS_FOLDER) {
            values.put("type", folderType(uri));
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        Long threadId = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        // A missing or non-positive thread_id is replaced by the thread of this single address.
        // With no address, the row is stored with whatever thread_id it came with.
        if ((threadId == null || threadId <= 0) && !TextUtils.isEmpty(address)) {
            values.put("thread_id", getOrCreateThreadId(db, java.util.Collections.singletonList(address)));
        }
        long rowId = db.insert("sms", null, values);
        // db.insert returns -1 on failure; in that case null comes back and no change is
        // announced.
        if (rowId < 0) {
            return null;
        }
        notifyChanged();
        return ContentUris.withAppendedId(SMS_URI, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Every update that passes this check writes the sms table, whose update trigger then
        // refreshes the threads.
        if (match == CONVERSATIONS || match == THREAD_ID || match == OBSOLETE_THREADS || match == CANONICAL_ADDRESSES
                || match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = helper.getWritableDatabase().update("sms", values, concat(messageWhere(uri, match), selection),
                concatArgs(messageArgs(uri, match), selectionArgs));
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case OBSOLETE_THREADS:
                // Only empty thread rows are removed; no message is touched.
                count = deleteObsoleteThreads(db);
                break;
            case CONVERSATIONS:
            case CONVERSATION_ID:
            case SMS_ALL:
            case SMS_ID:
            case SMS_FOLDER:
            case SMS_FOLDER_ID:
                // A conversations URI without a selection deletes every message, after which every
                // thread is empty and gets removed.
                count = db.delete("sms", concat(messageWhere(uri, match), selection),
                        concatArgs(messageArgs(uri, match), selectionArgs));
                if (match == CONVERSATIONS || match == CONVERSATION_ID) {
                    deleteObsoleteThreads(db);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies even when nothing was deleted, unlike update.
        notifyChanged();
        return count;
    }

    /** Threads left with no message rows at all (drafts included) are removed. */
    private int deleteObsoleteThreads(SQLiteDatabase db) {
        // The IS NOT NULL filter matters: in SQL, a single NULL in a NOT IN list means the test is
        // never true, so no thread would be removed.
        return db.delete("threads", "_id NOT IN (SELECT DISTINCT thread_id FROM sms WHERE thread_id IS NOT NULL)", null);
    }

    private void notifyChanged() {
        // Both URIs are notified for any write, so conversation cursors and message cursors both
        // reload.
        getContext().getContentResolver().notifyChange(SMS_URI, null);
        getContext().getContentResolver().notifyChange(CONV_URI, null);
    }

    /**
     * Finds the thread whose recipients are exactly the given addresses, creating the canonical
     * addresses and the thread when missing.
     */
    private long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
        // Addresses map to canonical ids in the given order. A then B with ids 4 and 9 gives
        // recipient_ids 4 9, while B then A gives 9 4 and so a different thread.
        List<String> ids = new ArrayList<>();
        for (String address : recipients) {
            ContentValues values = new ContentValues(1);
            values.put("address", address);
            ids.add(String.valueOf(findOrInsert(db, "canonical_addresses", "address", values)));
        }
        ContentValues values = new ContentValues(2);
        values.put("recipient_ids", TextUtils.join(" ", ids));
        // findOrInsert uses this date only when it creates the thread; an existing thread keeps
        // its own date.
        values.put("date", System.currentTimeMillis());
        return findOrInsert(db, "threads", "recipient_ids", values);
    }

    /** The _id of the table's row whose column holds the value given in values, inserting values when none does. */
    private static long findOrInsert(SQLiteDatabase db, String table, String column, ContentValues values) {
        Cursor cursor = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{values.getAsString(column)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return db.insert(table, null, values);
    }

    private static int folderType(Uri uri) {
        // The first path segment names the folder; for example, /sent/5 gives 2. An unknown name
        // gives -1 and is rejected.
        int type = FOLDERS.indexOf(uri.getPathSegments().get(0));
        if (type <= 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    /** The row filter a URI itself implies; its values come from messageArgs. */
    private static String messageWhere(Uri uri, int match) {
        // The placeholders here line up, in order, with the values messageArgs returns for the
        // same match.
        switch (match) {
            case SMS_ID:
                return "_id = ?";
            case SMS_FOLDER:
                return "type = ?";
            case SMS_FOLDER_ID:
                return "type = ? AND _id = ?";
            case CONVERSATION_ID:
                return "thread_id = ?";
            case UNDELIVERED:
                return "type IN (4, 5, 6)";
            default:
                return null;
        }
    }

    private static String[] messageArgs(Uri uri, int match) {
        switch (match) {
            case SMS_ID:
            case CONVERSATION_ID:
                // The last segment is the message row id for SMS_ID and the thread id for
                // CONVERSATION_ID.
                return new String[]{uri.getLastPathSegment()};
            case SMS_FOLDER:
                return new String[]{String.valueOf(folderType(uri))};
            case SMS_FOLDER_ID:
                return new String[]{String.valueOf(folderType(uri)), uri.getLastPathSegment()};
            default:
                return null;
        }
    }

    private static String concat(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        // The parentheses keep an OR in either part inside that part: a OR b with c gives (a OR b)
        // AND (c).
        return "(" + first + ") AND (" + second + ")";
    }

    private static String[] concatArgs(String[] first, String[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // URI arguments come first and the caller's arguments after, matching the order in which
        // concat puts the clauses.
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
