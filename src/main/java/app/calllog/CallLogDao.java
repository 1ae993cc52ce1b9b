/*
 * Stores call-log rows in the app's own "calllog" table, reached through LocalDbProvider, and
 * reads them back as CallLogItem objects. Callers pass string maps whose keys are translated to
 * column names, with numeric fields parsed on the way in. It also turns incoming-message maps into
 * explicit SMS_DELIVER intents that SmsReceiverManager starts against SmsReceiverService. The
 * dispatch methods change the caller's map, adding msg_sms_type or msg_sms_sub_type and removing
 * msg_type, before the intent is built.
 */
package app.calllog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverManager;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.tools.dao.data.CallLogItem;
import call.free.international.phone.callfree.tools.dao.providers.local.LocalDbProvider;

import java.util.Map;

/**
 * Holds only static members; being abstract, it is not instantiated directly.
 */
public abstract class CallLogDao {

    /**
     * Content URI of the call-log table: the provider's base URI with "calllog" appended.
     * ContactHelper queries the same URI.
     */
    public final static Uri callLogUri = Uri.withAppendedPath(LocalDbProvider.CONTENT_URI, "calllog");

    /**
     * Projection order is a contract: readCallLog reads these by index 0 to 11, so any reorder or
     * insertion here must be mirrored there.
     */
    public final static String[] callLogColumns = new String[] { "_id", "number", "out", "type",
            "date", "date_start", "duration", "lookup_uri", "name", "reserve1", "reserve2", "reserve3" };

    /**
     * Returns null without touching the provider when the map is null or empty, otherwise the URI
     * from ContentResolver.insert. Keys absent from the map leave their columns unset, and unknown
     * keys are dropped. Example: {"type":"2","duration":"15"} yields ContentValues type=2 (int)
     * and duration=15 (long) only.
     */
    public static Uri insertCallLog(Context context, Map<String, String> value) {
        if (value != null && value.size() > 0) {
            Context appCt = context;

            ContentValues valueSet = new ContentValues();
            String type = value.get("type");
            if (type != null) {
                // Integer.parseInt throws NumberFormatException on an empty or non-numeric string,
                // so nothing is inserted.
                valueSet.put("type", Integer.parseInt(type));
            }
            String number = value.get("number");
            if (number != null) {
                valueSet.put("number", number);
            }
            String outNumber = value.get("out_number");
            if (outNumber != null) {
                valueSet.put("out", outNumber);
            }
            // The map key "data" feeds the "date" column, and "data_start" below feeds
            // "date_start".
            String date = value.get("data");
            if (date != null) {
                valueSet.put("date", Long.valueOf(date));
            }
            String dataStart = value.get("data_start");
            if (dataStart != null) {
                valueSet.put("date_start", Long.valueOf(dataStart));
            }
            String duration = value.get("duration");
            if (duration != null) {
                valueSet.put("duration", Long.valueOf(duration));
            }
            String lookup = value.get("lookup");
            if (lookup != null) {
                valueSet.put("lookup_uri", lookup);
            }
            String name = value.get("name");
            if (name != null) {
                valueSet.put("name", name);
            }
            String reserve1 = value.get("reserve1");
            if (reserve1 != null) {
                valueSet.put("reserve1", reserve1);
            }
            String reserve2 = value.get("reserve2");
            if (reserve2 != null) {
                valueSet.put("reserve2", reserve2);
            }
            String reserve3 = value.get("reserve3");
            if (reserve3 != null) {
                valueSet.put("reserve3", reserve3);
            }

            return appCt.getContentResolver().insert(callLogUri, valueSet);
        }
        return null;
    }

    /**
     * Copies up to six known keys into intent extras under the same names, so a spelling such as
     * "toNUm" must match on the reading side. Missing keys add no extra. Other keys are ignored.
     */
    private static void sendSmsIntent(Context ct, Map<String, String> value) {

        Intent intent = new Intent();
        Intent smsIntent = intent;
        String getThread = value.get("fromNum");
        if (getThread != null) {
            smsIntent.putExtra("fromNum", getThread);
        }
        String getTimeStamp = value.get("body");
        if (getTimeStamp != null) {
            smsIntent.putExtra("body", getTimeStamp);
        }
        String to = value.get("toNUm");
        if (to != null) {
            smsIntent.putExtra("toNUm", to);
        }
        String upDataTime = value.get("time");
        if (upDataTime != null) {
            smsIntent.putExtra("time", upDataTime);
        }
        String sms_type = value.get("msg_sms_type");
        if (sms_type != null) {
            smsIntent.putExtra("msg_sms_type", sms_type);
        }
        String sms_sub_type = value.get("msg_sms_sub_type");
        if (sms_sub_type != null) {
            smsIntent.putExtra("msg_sms_sub_type", sms_sub_type);
        }

        sendSmsDeliverIntent(ct, smsIntent);

    }

    /**
     * Starts from a fresh intent whose action is SMS_DELIVER. fillIn merges the given intent's
     * extras and copies other fields only where this one is unset, so the action is kept.
     * FILL_IN_SOURCE_BOUNDS additionally lets source bounds be copied. setClass makes the intent
     * explicit for SmsReceiverService before the manager starts it.
     */
    public static void sendSmsDeliverIntent(Context appCt, Intent intent) {
        Intent it = new Intent("android.provider.Telephony.SMS_DELIVER");
        it.fillIn(intent, Intent.FILL_IN_SOURCE_BOUNDS);
        it.setClass(appCt, SmsReceiverService.class);
        SmsReceiverManager.beginStartingService(appCt, it);
    }

    /**
     * Acts only for msg_type "in_sms" (type 0) or "in_im" (type 1); any other or empty value sends
     * nothing. The map must be mutable. Example: {"msg_type":"in_im","body":"hi"} becomes
     * {"body":"hi","msg_sms_type":"1"}, and those two become the extras.
     */
    public static void dispatchInSms(Context appCt, Map<String, String> value) {
        String msgType = value.get("msg_type");
        if (!TextUtils.isEmpty(msgType)) {

            if (msgType.equals("in_sms")) {
                value.put("msg_sms_type", String.valueOf(0));
                // sendSmsIntent never reads msg_type, so removing it affects only the map the
                // caller still holds.
                value.remove("msg_type");
                sendSmsIntent(appCt, value);
            } else if (msgType.equals("in_im")) {
                value.put("msg_sms_type", String.valueOf(1));
                value.remove("msg_type");
                sendSmsIntent(appCt, value);
            }
        }
    }

    /**
     * Any non-empty msg_type sends a message of type 2. The five recognised types also set a
     * sub-type, e.g. "notify_week_fee" gives "206". An unrecognised type is still sent, carrying
     * only whatever sub-type the map already had. fromNum is always overwritten with the
     * conv_noti_name string resource.
     */
    public static void dispatchNotifyMessage(Context appCt, Map<String, String> value) {
        String msgType = value.get("msg_type");
        if (!TextUtils.isEmpty(msgType)) {
            if (msgType.equals("notify_got_credit")) {
                value.put("msg_sms_sub_type",
                        String.valueOf(203));
            } else if (msgType.equals("notify_week_fee")) {
                value.put("msg_sms_sub_type",
                        String.valueOf(206));
            } else if (msgType.equals("notify_recycle_num")) {
                value.put("msg_sms_sub_type",
                        String.valueOf(207));
            } else if (msgType.equals("notify_purchase_credit")) {
                value.put("msg_sms_sub_type",
                        String.valueOf(204));
            } else if (msgType.equals("notify_operation")) {
                value.put("msg_sms_sub_type",
                        String.valueOf(208));
            }
            value.remove("msg_type");
            value.put("fromNum", appCt.getResources().getString(R.string.conv_noti_name));
            value.put("msg_sms_type", String.valueOf(2));
            sendSmsIntent(appCt, value);
        }
    }

    /**
     * A negative id returns null with no query. The id is written into the selection as a quoted
     * literal, e.g. 5 gives _id='5'. With no sort order, moveToLast picks the last matching row in
     * provider order. The finally block closes the cursor even if readCallLog throws.
     */
    public static CallLogItem getCallLogById(Context context, final long id) {
        CallLogItem callLog = null;
        StringBuilder where = new StringBuilder();
        if (id >= 0) {
            where.append("_id" + "=\'" + id + "\'");
            Context appCt = context;
            ContentResolver resolver = appCt.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(callLogUri, callLogColumns, where.toString(), null, null);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToLast();
                    callLog = readCallLog(cursor);

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return callLog;
    }

    /**
     * A null number returns null with no query. The number is bound as a selection argument. If
     * several rows share it, the last one in unsorted provider order is returned.
     */
    public static CallLogItem getCallLogByNumber(Context context, String number) {
        CallLogItem callLog = null;
        StringBuilder where = new StringBuilder();
        if (number != null) {
            where.append("number" + "=?");
            Context appCt = context;
            ContentResolver resolver = appCt.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(callLogUri, callLogColumns, where.toString(), new String[] { number }, null);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToLast();
                    callLog = readCallLog(cursor);

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return callLog;
    }

    // 按 callLogColumns 的列顺序读取
    private static CallLogItem readCallLog(Cursor cursor) {
        // The cursor must already sit on a row of a query projected with callLogColumns, because
        // values are read by position.
        CallLogItem callLog = new CallLogItem();
        long id = cursor.getLong(0);
        String number = cursor.getString(1);
        String outNumber = cursor.getString(2);
        int type = cursor.getInt(3);
        long date = cursor.getLong(4);
        long dateStart = cursor.getLong(5);
        long duration = cursor.getLong(6);
        String lookup = cursor.getString(7);
        String name = cursor.getString(8);
        String reserve1 = cursor.getString(9);
        String reserve2 = cursor.getString(10);
        String reserve3 = cursor.getString(11);

        callLog.setId(id);
        callLog.setNumber(number);
        callLog.setOutNumber(outNumber);
        callLog.setType(type);
        callLog.setDate(date);
        callLog.setDateStart(dateStart);
        callLog.setDuration(duration);
        callLog.setLookup(lookup);
        callLog.setName(name);
        callLog.setReserve1(reserve1);
        callLog.setReserve2(reserve2);
        callLog.setReserve3(reserve3);

        return callLog;
    }

    /**
     * Returns false only for a null or empty map. Otherwise it returns true whatever update
     * reports, even when no row has that id. Key-to-column mapping matches insertCallLog, and only
     * keys present in the map change their columns.
     */
    public static boolean updateCallLog(Context context, Map<String, String> value, final long id) {
        if (value == null || value.size() <= 0) {
            return false;
        }
        Context appCt = context;
        ContentValues valueSet = new ContentValues();
        String type = value.get("type");
        if (type != null) {
            valueSet.put("type", Integer.parseInt(type));
        }
        String number = value.get("number");
        if (number != null) {
            valueSet.put("number", number);
        }
        String outNumber = value.get("out_number");
        if (outNumber != null) {
            valueSet.put("out", outNumber);
        }
        String date = value.get("data");
        if (date != null) {
            valueSet.put("date", Long.valueOf(date));
        }
        String dateStart = value.get("data_start");
        if (dateStart != null) {
            valueSet.put("date_start", Long.valueOf(dateStart));
        }
        String duration = value.get("duration");
        if (duration != null) {
            valueSet.put("duration", Long.valueOf(duration));
        }
        String lookup = value.get("lookup");
        if (lookup != null) {
            valueSet.put("lookup_uri", lookup);
        }
        String name = value.get("name");
        if (name != null) {
            valueSet.put("name", name);
        }
        String reserve1 = value.get("reserve1");
        if (reserve1 != null) {
            valueSet.put("reserve1", reserve1);
        }
        String reserve2 = value.get("reserve2");
        if (reserve2 != null) {
            valueSet.put("reserve2", reserve2);
        }
        String reserve3 = value.get("reserve3");
        if (reserve3 != null) {
            valueSet.put("reserve3", reserve3);
        }
        // The id is bound as a selection argument, so exactly the rows with that _id are targeted.
        appCt.getContentResolver().update(callLogUri, valueSet, "_id" + "=?",
                new String[] { String.valueOf(id) });
        return true;
    }
}
