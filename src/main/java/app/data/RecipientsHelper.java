/*
 * Resolves conversation recipient ids to address strings, and starts services under one shared
 * partial wake lock. getRecipientAddresses works in two passes. First, each colon-separated id is
 * looked up in the system threads table or the local conversations table to gather space-separated
 * recipient ids. Then each of those ids is looked up in the matching canonical-address table. The
 * two service methods share the static wakeLock, guarded by lock: it is acquired before a start
 * and released only when stopSelfResult succeeds.
 */
package app.data;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import app.message.model.SmsMmsProvider;
import call.free.international.phone.callfree.tools.ServiceStarter;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for resolving message recipient addresses and for starting a service
 * while holding a wake lock.
 */

public abstract class RecipientsHelper {

    /**
     * Guards the creation, acquisition and release of wakeLock across threads.
     */
    static final Object lock = new Object();
    /**
     * The projection to use when querying the local provider.
     */
    public static final String[] conversationProjection = new String[]{
            "_id", "sys_id",
            "recipient_ids"
    };
    /**
     * The projection to use when querying the system provider.
     */
    public static final String[] recipientProjection = new String[]{
            "_id", "recipient_ids"
    };
    /**
     * Created lazily on the first start and never set back to null.
     */
    static android.os.PowerManager.WakeLock wakeLock;

    public static void startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (lock) {
            if (wakeLock == null) {
                android.os.PowerManager manager = (android.os.PowerManager) context.getApplicationContext().
                        getSystemService(Context.POWER_SERVICE);
                wakeLock = manager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                // Without reference counting, a single release frees the lock however many times
                // acquire was called.
                wakeLock.setReferenceCounted(false);
            }

            // Acquired with no timeout, so it stays held until stopServiceAndRelease releases it.
            wakeLock.acquire();
            ServiceStarter.startServiceCompat(context, intent, "MoveDataHelper");
        }
    }

    public static void stopServiceAndRelease(Service thisService, int thisMessageId) {
        synchronized (lock) {
            // stopSelfResult returns false when a newer start id has arrived. In that case the
            // service keeps running and the lock stays held.
            if (wakeLock != null && thisService.stopSelfResult(thisMessageId)) {
                wakeLock.release();
            }
        }
    }

    /**
     * 获取 手机号码列表
     *
     * @param context：上下文
     * @param recIds：  以":"分隔的 id;
     * @param from：    0: system provider, 1: local provider.
     * @param byId：    true: 按 _id 查询, false: 按 sys_id 查询.
     * @return ：地址列表; recIds为空时返回null
     */
    public static List getRecipientAddresses(Context context,
                                             String recIds, int from, boolean byId) {

        // 1.如果recIds为空，返回null
        if (TextUtils.isEmpty(recIds)) {
            // A null or empty input returns null rather than an empty list, so callers must check
            // for null.
            return null;
        }

        // 2.分割 recIds
        String[] recipientIds = recIds.split(":");
        List recipients = new ArrayList();

        // 2.1 Get all recipients' ids.
        ContentResolver cr = context.getContentResolver();
        // Recipient ids are gathered from every input id with duplicates kept. For example, "3:7"
        // where row 3 holds "12 15" and row 7 holds "15" gives 12, 15, 15, which means three
        // address lookups.
        ArrayList<String> ordinalRecipientIds = new ArrayList<String>();

        for (String recipientId : recipientIds) {

            Cursor c = null;

            if (recipientId != null) {

                try {

                    Uri uri = null;
                    String[] query = null;
                    // The selection column is _id or sys_id; both public wrappers pass true and so
                    // select by _id.
                    String results = byId ? "_id"
                            : "sys_id";

                    // A from value other than 0 or 1 leaves uri null, so nothing is queried and
                    // the result is an empty list.
                    switch (from) {

                        // 2.1.1.1 In case of Provider
                        case 0:
                            uri = Telephony.Threads.CONTENT_URI;
                            query = recipientProjection;
                            break;

                        // 2.1.1.2 In case of Local
                        case 1:
                            uri = SmsMmsProvider.conversationsUri;
                            query = conversationProjection;
                            break;
                        default:
                            break;

                    }

                    if ((uri != null)) {

                        c = cr.query(uri, query, results + " = ?",
                                new String[]{recipientId}, null);

                        if (c != null && c.getCount() > 0) {

                            // Only the first matching row is read.
                            c.moveToFirst();

                            String mrecipientIds = c
                                    .getString(c
                                            .getColumnIndex("recipient_ids"));

                            // recipient_ids is stored as space-separated ids.
                            for (String id : mrecipientIds.split(" ")) {
                                ordinalRecipientIds.add(id);
                            }
                        }
                    }

                } finally {
                    // The finally block closes the cursor even when the query or the read throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        // 3. Resolve each recipient id to its address.
        for (String ordinalId : ordinalRecipientIds) {

            Cursor c = null;
            Uri uri = null;

            try {

                // from must be the same value as in the first pass, so each id resolves in its own
                // source's address table.
                switch (from) {

                    case 0:
                        uri = Uri.withAppendedPath(
                                Uri.parse("content://mms-sms/canonical-address"),
                                ordinalId);
                        break;

                    case 1:
                        uri = Uri.withAppendedPath(
                                Uri.withAppendedPath(SmsMmsProvider.convBaseUri, "canonical-addresses"),
                                ordinalId);
                        break;

                    default:
                        break;

                }

                if (uri != null) {

                    // A null projection returns all columns; only address is read.
                    c = cr.query(uri, null, null, null, null);

                    if (c != null && c.getCount() > 0) {

                        c.moveToFirst();

                        String address = c.getString(c
                                .getColumnIndex("address"));

                        // Null or empty addresses are dropped, so the result can be shorter than
                        // the id list.
                        if (!TextUtils.isEmpty(address)) {
                            recipients.add(address);
                        }

                    }

                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }

        ordinalRecipientIds.clear();

        return recipients;
    }

    /**
     * Static synchronized locks the class, so the two wrappers run one at a time. They do not
     * share the wake-lock's lock object.
     */
    public static synchronized List getAddressesFromLocal(Context context,

                                                          final String recIds) {

        return RecipientsHelper.getRecipientAddresses(context, recIds,
                1, true);

    }

    public static synchronized List getAddressesFromProvider(Context context,

                                                             final String recIds) {

        return RecipientsHelper.getRecipientAddresses(context, recIds,
                0, true);
    }

}
