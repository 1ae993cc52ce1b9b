/*
 * Hands call-log work to one shared TaskManager, which is created by whichever of getCallDetails,
 * deleteCall or removeCall runs first and is reused after that. Each entry point wraps its inputs
 * and a CallLogListener in a task object and passes it to the manager with a Tasks key.
 * loadCallInfo does its work directly on the calling thread. It reads one call-log row by URI,
 * looks up the contact behind the number, and merges both into a CallInfo, or returns null on any
 * failure.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;

import com.prinono.callfree.utils.NumberHelper;
import com.prinono.callfree.utils.task.TaskManager;
import com.prinono.callfree.utils.task.TaskManagerFactory;

public class CallLogAsyncTaskUtil {
    static String TAG = CallLogAsyncTaskUtil.class.getSimpleName();
    /**
     * Static, so every caller shares one manager; it stays null until the first public entry point
     * calls initTaskManager.
     */
    private static TaskManager taskManager;

    /*
     * This is used to control tasks running.
     */

    public enum Tasks {
        /**
         * Keys passed with each task to TaskManager.execute to name the kind of work being run.
         */
        DELETE_CALL,
        GET_CALL_DETAILS,
    }

    /**
     * Interface to listen for the completion of an asynchronous task.
     */
    public static interface CallLogListener {
        public void onComplete();

        public void onResult(CallInfo[] callInfos);
    }

    private static void initTaskManager() {
        taskManager = TaskManagerFactory.create();
    }

    public static void getCallDetails(Context context, Uri[] callUris, CallLogListener listener) {
        if (taskManager == null) {
            initTaskManager();
        }
        // The empty Void array is the task's argument list; all real inputs travel through the
        // task constructor instead.
        taskManager.execute(Tasks.GET_CALL_DETAILS, new GetCallDetailsTask(callUris, context, listener), new Void[0]);
    }

    public static void deleteCall(Context context, String where, CallLogListener listener) {
        if (taskManager == null) {
            initTaskManager();
        }
        taskManager.execute(Tasks.DELETE_CALL, new DeleteCallTask(context, where, listener), new Void[0]);
    }

    public static void removeCall(Context context, String where, CallLogListener listener) {
        if (taskManager == null) {
            initTaskManager();
        }
        taskManager.execute(Tasks.DELETE_CALL, new RemoveCallTask(context, where, listener), new Void[0]);
    }

    /**
     * Get the call log for a specified call ID.
     *
     * @param context The context.
     * @param callUri The uri of the call to lookup.
     * @return A call log entry, or null.
     */
    static CallInfo loadCallInfo(Context context, final Uri callUri) {
        // Declared outside the try so the finally block can close it on every path, including the
        // early throw and the catch.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(callUri, null, null, null, null);
            // A null cursor and an empty result both become an exception, which the catch below
            // turns into a null return.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalArgumentException("Cannot find content: " + callUri);
            }
            final String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
            PhoneAccountHandle account = PhoneAccountUtils.getAccount((String) null, (String) null);
            ContactLookup contactLookup = new ContactLookup(context, com.android.contacts.common.k.a(context));
            ContactInfo info;
            // Only numbers that pass this check reach the contact lookup; the rest go straight to
            // ContactInfo.EMPTY.
            boolean validNumber = NumberHelper.isValidNumber(number, 1);

            String countryIso = "";
            String name = "";
            if (validNumber) {
                info = contactLookup.lookup(number, name);
            } else {
                info = ContactInfo.EMPTY;
            }
            // A null lookup result is replaced by ContactInfo.EMPTY so the field copies below
            // never dereference null; any non-null result, EMPTY included, supplies the display
            // name.
            if (null != info) {
                name = info.displayName;
            } else {
                info = ContactInfo.EMPTY;
            }
            final CallInfo info1 = new CallInfo(
                    context,
                    number,
                    1,
                    name);
            info1.accountHandle = account;
            info1.photoUri = info.photoUri;
            info1.photoId = info.photoId;
            info1.lookupUri = info.lookupUri;
            info1.lookupKey = info.lookupKey;
            info1.geoDescription = info.geoDescription;
            info1.formattedNumber = info.formattedNumber;
            info1.accountLabel = info.accountLabel;

            final int callType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
            // Only the first cursor row is read, so the entry holds a single-element type array,
            // for example {Calls.INCOMING_TYPE} for an incoming row.
            info1.callTypes = new int[]{
                    callType
            };
            info1.date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
            info1.duration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
            // countryIso is never reassigned after its empty start, so this always takes the
            // fallback branch.
            info1.countryIso = TextUtils.isEmpty(countryIso) ?
                    com.android.contacts.common.k.a(context) : countryIso;
            return info1;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
