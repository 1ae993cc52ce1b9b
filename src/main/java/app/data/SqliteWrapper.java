/*
 * Wraps the four ContentResolver operations so that SQLiteException, IllegalArgumentException,
 * UnsupportedOperationException and SecurityException are logged instead of thrown. On failure,
 * delete and update return -1, while insert and query return null. An SQLiteException is also
 * passed to showLowMemoryToast. Any other exception type still propagates to the caller.
 */
package app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.Toast;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.LogUtils;

import toast.ToastUtils;

/**
 * Common methods to avoid the exceptions being thrown by the ContentResolver.
 */
public abstract class SqliteWrapper {

    /*
     * Checks whether the exception means that context is out of memory.
     * So we show the related UI.
     */
    private static boolean isUnableToOpenDatabase(SQLiteException e) {

        // The match is exact and case-sensitive. Because the literal is the receiver, a null
        // message gives false instead of throwing.
        return "unable to open database file".equals(e.getMessage());

    }

    /**
     * Shows a toast for the out of memory case.
     *
     * @param context the context
     * @param exception the exception
     */
    public static void showLowMemoryToast(final Context context,
            final SQLiteException exception) {
        // Other SQLite errors are only logged and show no toast.
        if (isUnableToOpenDatabase(exception)) {
            ToastUtils.makeText(context, R.string.low_memory,
                            Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the deleted row count, or -1 on a caught failure, which keeps failure distinct from
     * zero rows deleted.
     */
    public static int delete(Context context, ContentResolver cr, Uri uri,
            String selection, String[] selectionArgs) {
        try {
            return cr.delete(uri, selection, selectionArgs);
        } catch (UnsupportedOperationException e) {
            LogUtils.logWarning("", "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SQLiteException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a SQLiteException when delete: ", e);
            showLowMemoryToast(context, e);
        }catch (IllegalArgumentException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a IllegalArgumentException when delete: ", e);
        } catch (SecurityException e) {
            LogUtils.logWarning("", "SecurityException happens: " + e.getMessage());
        }
        // Reached only after one of the catches above has handled the exception.
        return -1;
    }

    /**
     * A null return means a caught failure, so callers must check for it before using the Uri.
     */
    public static Uri insert(Context context, ContentResolver cr, Uri uri,
            ContentValues values) {
        try {
            return cr.insert(uri, values);
        } catch (UnsupportedOperationException e) {
            LogUtils.logWarning("", "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SQLiteException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a SQLiteException when insert: ", e);
            showLowMemoryToast(context, e);
        }catch (IllegalArgumentException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a IllegalArgumentException when insert: ", e);
        } catch (SecurityException e) {
            LogUtils.logWarning("", "SecurityException happens: " + e.getMessage());
        }
        return null;
    }

    /**
     * A returned cursor belongs to the caller, who must close it; null means a caught failure.
     */
    public static Cursor query(Context context, ContentResolver cr, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            return cr.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a SQLiteException when query: ", e);
            showLowMemoryToast(context, e);
        }catch (IllegalArgumentException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a IllegalArgumentException when query: ", e);
        } catch (UnsupportedOperationException e) {
            LogUtils.logWarning("", "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SecurityException e) {
            LogUtils.logWarning("", "SecurityException happens: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the updated row count, or -1 after a caught failure, which is distinct from 0 rows
     * matched.
     */
    public static int update(Context context, ContentResolver cr, Uri uri,
            ContentValues values, String where, String[] selectionArgs) {
        try {
            return cr.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a SQLiteException when update: ", e);
            showLowMemoryToast(context, e);
        }catch (IllegalArgumentException e) {
            LogUtils.logError("SqliteWrapper",
                             "Catch a IllegalArgumentException when update: ", e);
        } catch (UnsupportedOperationException e) {
            LogUtils.logWarning("", "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SecurityException e) {
            LogUtils.logWarning("", "SecurityException happens: " + e.getMessage());
        }
        return -1;
    }

}
