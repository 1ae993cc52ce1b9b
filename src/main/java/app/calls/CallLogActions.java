/*
 * Runs call-log work off the main thread: deleting rows by an id list or by number, and loading
 * CallDetails for a set of call URIs. Each public entry point first obtains the shared executor if
 * it is not set yet. It then submits an AsyncTask tagged with a CallLogAction, does the
 * content-resolver work in doInBackground, and reports to an optional CallLogCallback in
 * onPostExecute. Detail loading goes through queryCallDetail, which reads one call row and merges
 * it with contact data looked up through CallHistoryHelper.
 */
package app.calls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.util.Log;

import app.calllog.CallLogDao;
import app.util.image.PhoneNumberHelper;
import tasks.CallLogExecutor;
import tasks.ExecutorProvider;
import support.DeviceIdProvider;

public abstract class CallLogActions {
    /**
     * Shared by every entry point and set on first use by initExecutor, so callers need no setup
     * step before deleting or loading.
     */
    private static CallLogExecutor executor;
    private static String TAG = "d";

    /**
     * Passed with each submitted task to label the kind of work it carries.
     */
    public enum CallLogAction {
        DELETE_CALL, GET_CALL_DETAILS
    }

    /**
     * Results arrive from onPostExecute, which AsyncTask runs on the main thread. Implementers
     * must provide both methods even when they only start one kind of action.
     */
    public interface CallLogCallback {
        void onDeleteComplete();

        void onCallDetailsLoaded(CallDetails[] callDetails);
    }

    static String getLogTag() {
        return TAG;
    }

    static CallDetails getCallDetail(Context context, Uri uri) {
        return queryCallDetail(context, uri);
    }

    /**
     * The ids string must already be a comma-separated list of row ids; for example "12,15"
     * becomes the selection "_id IN (12,15)". The callback fires after the delete returns, however
     * many rows were removed.
     */
    public static void deleteCalls(final Context context, final String ids, final CallLogCallback callback) {
        if (executor == null) {
            initExecutor();
        }
        executor.submit(CallLogAction.DELETE_CALL, new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                context.getContentResolver().delete(CallLogDao.callLogUri, "_id IN (" + ids + ")", null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onDeleteComplete();
                }

            }
        }, new Void[0]);
    }

    /**
     * The number is bound as a selection argument, so only rows whose number column equals the
     * whole string are removed.
     */
    public static void deleteCallsByNumber(final Context context, final String number, final CallLogCallback callback) {
        if (executor == null) {
            initExecutor();
        }
        executor.submit(CallLogAction.DELETE_CALL, new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                context.getContentResolver().delete(CallLogDao.callLogUri, "number = ?", new String[]{number});
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onDeleteComplete();
                }

            }
        }, new Void[0]);
    }

    /**
     * The result array is parallel to uris: slot i holds the details for uris[i], or null when
     * queryCallDetail could not build them.
     */
    public static void fetchCallDetails(final Context context, final Uri[] uris, final CallLogCallback callback) {
        if (executor == null) {
            initExecutor();
        }
        executor.submit(CallLogAction.GET_CALL_DETAILS, new AsyncTask<Void, Void, CallDetails[]>() {

            @Override
            protected CallDetails[] doInBackground(Void... params) {
                int length = uris.length;
                CallDetails[] callDetails = new CallDetails[length];
                try {
                    for (int i = 0; i < length; i++) {
                        callDetails[i] = CallLogActions.getCallDetail(context, uris[i]);
                    }
                    return callDetails;
                } catch (IllegalArgumentException e) {
                    Log.w(CallLogActions.getLogTag(), "Invalid URI starting call details", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CallDetails[] result) {
                if (callback != null) {
                    callback.onCallDetailsLoaded(result);
                }

            }
        }, new Void[0]);
    }

    /**
     * Reads only the first row at callUri. When there is no row, the IllegalArgumentException is
     * caught below like any other failure, and the method returns null. The cursor is closed in
     * every case by the finally block.
     */
    private static CallDetails queryCallDetail(Context context, Uri callUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(callUri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalArgumentException("Cannot find content: " + callUri);
            }
            String number = cursor.getString(cursor.getColumnIndex("number"));
            PhoneAccountHandle phoneAccount = PhoneAccountHelper.getAccount(null, null);
            CallHistoryHelper callHistoryHelper = new CallHistoryHelper(context, DeviceIdProvider.getDeviceId(context));
            // Contact lookup runs only for numbers that PhoneNumberHelper accepts as callable; any
            // other number gets ContactInfo.EMPTY without a lookup.
            ContactInfo contactInfo = PhoneNumberHelper.isCallNumber(number, 1) ? callHistoryHelper.lookupNumber(number, "") : ContactInfo.EMPTY;
            String formattedNumber = "";
            // lookupNumber may return null; falling back to EMPTY keeps the field copies below
            // from dereferencing null, while formattedNumber stays "".
            ContactInfo resolvedInfo = contactInfo != null ? contactInfo : ContactInfo.EMPTY;
            if (contactInfo != null) {
                formattedNumber = contactInfo.formattedNumber;
            }
            CallDetails callDetails = new CallDetails(context, number, 1, formattedNumber);
            callDetails.phoneAccountHandle = phoneAccount;
            callDetails.contactUri = resolvedInfo.contactUri;
            callDetails.name = resolvedInfo.name;
            callDetails.numberType = resolvedInfo.numberType;
            callDetails.numberLabel = resolvedInfo.numberLabel;
            callDetails.normalizedNumber = resolvedInfo.normalizedNumber;
            callDetails.photoId = resolvedInfo.photoId;
            callDetails.photoUri = resolvedInfo.photoUri;
            // A single row yields a one-element callTypes array, which later code reads as the
            // primary call type.
            callDetails.callTypes = new int[]{cursor.getInt(cursor.getColumnIndex("type"))};
            callDetails.date = cursor.getLong(cursor.getColumnIndex("date"));
            callDetails.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            // deviceId starts empty, so the branch is always taken and the value always comes from
            // DeviceIdProvider.
            String deviceId = "";
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = DeviceIdProvider.getDeviceId(context);
            }
            callDetails.deviceId = deviceId;
            return callDetails;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Called lazily from each entry point when executor is still null.
     */
    private static void initExecutor() {
        executor = ExecutorProvider.getExecutor();
    }
}
