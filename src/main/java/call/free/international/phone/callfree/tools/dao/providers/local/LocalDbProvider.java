/*
 * Serves one SQLite table through content URIs. MATCHER sorts each URI into the whole table, a
 * single row, or no match. query, update and delete pass through check, then through selection and
 * selectionArgs, which add the row id for single-row URIs. insert accepts only the whole-table
 * URI. Every write that changes rows calls notifyChange, and query ties its cursor to the URI with
 * setNotificationUri, so observers of that URI are told about the changes.
 */
package call.free.international.phone.callfree.tools.dao.providers.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The app's own call log, in SQLite, behind app.calllog.CallLogDao: content://AUTHORITY/calllog
 * (all rows) and content://AUTHORITY/calllog/# (one row). Columns: _id, number, out, type, date,
 * date_start, duration, lookup_uri, name, reserve1, reserve2, reserve3.
 */
public class LocalDbProvider extends ContentProvider {
    public static final String AUTHORITY = "call.free.international.phone.call.localdb";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TABLE_CALLLOG = "calllog";
    private static final int CALLLOG = 1;
    private static final int CALLLOG_ID = 2;
    /**
     * With NO_MATCH as the root code, match returns -1 for any URI not added below, and check
     * rejects that value.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, TABLE_CALLLOG, CALLLOG);
        // The "#" wildcard matches only a numeric segment, so calllog/42 gives CALLLOG_ID while
        // calllog/abc gives NO_MATCH.
        MATCHER.addURI(AUTHORITY, TABLE_CALLLOG + "/#", CALLLOG_ID);
    }

    private DatabaseHelper helper;

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The database file is local.db at version 1. onCreate below runs only when that file
            // does not exist yet.
            super(context, "local.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CALLLOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " number TEXT, out TEXT, type INTEGER, date INTEGER, date_start INTEGER,"
                    + " duration INTEGER DEFAULT 0, lookup_uri TEXT, name TEXT,"
                    + " reserve1 TEXT, reserve2 TEXT, reserve3 TEXT)");
        }

        /**
         * This runs when the version passed to the constructor is higher than the stored one. As
         * written, it leaves the existing table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database. The file is opened or created on the
        // first getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * For calllog/#, the row id is added to the caller's selection as a parameter.
     */
    private static String selection(Uri uri, String selection) {
        if (MATCHER.match(uri) != CALLLOG_ID) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection from escaping the id test. For
        // example, "type = ?" on calllog/7 becomes "(type = ?) AND _id = ?".
        return TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CALLLOG_ID) {
            return selectionArgs;
        }
        // The id goes last because "_id = ?" is the last placeholder. For example, args {"3"} on
        // calllog/7 become {"3","7"}.
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = id;
        return args;
    }

    private static void check(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        // Grouping and having are not used, so both are passed as null.
        Cursor cursor = helper.getReadableDatabase().query(TABLE_CALLLOG, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // An unknown URI gives null here instead of the exception check throws.
        switch (MATCHER.match(uri)) {
            case CALLLOG:
                return "vnd.android.cursor.dir/calllog";
            case CALLLOG_ID:
                return "vnd.android.cursor.item/calllog";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting into calllog/5 is rejected, because new row ids come from AUTOINCREMENT.
        if (MATCHER.match(uri) != CALLLOG) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE_CALLLOG, null, values);
        // SQLiteDatabase.insert returns -1 on failure. In that case there is no notification and
        // the caller gets null.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int count = helper.getWritableDatabase().delete(TABLE_CALLLOG, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        // The notification is sent only when rows actually changed, so listening cursors do not
        // reload for nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int count = helper.getWritableDatabase().update(TABLE_CALLLOG, values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
