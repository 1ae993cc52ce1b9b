/*
 * Queues an outgoing text as one row per destination in a content provider, then broadcasts once
 * to SmsReceiverManager so it sends the queue. The constructor copies the destinations and takes
 * the send time; send hands off to enqueue. For each inserted row, enqueue may also store timing
 * stamps in shared preferences under the new row's URI, which SmsSendTask later reads to log
 * latency. SmsSendTask extends this class and overrides send, so its messages skip this queue
 * path.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import app.calllog.CallLogException;
import app.data.SqliteWrapper;
import call.free.international.phone.callfree.tools.AppPrefs;

public class QueuedSmsSender implements SmsSender {
    /**
     * Content URI that every queued row is inserted into.
     */
    private static Uri QUEUED_URI = Uri.parse("content://com.prinono.callfree.sms/queued");
    protected final Context context;
    protected final ContentResolver contentResolver;
    protected final String body;
    /**
     * Zero when destinations is null, which makes enqueue throw before inserting anything.
     */
    protected final int destinationCount;
    private final String[] destinations;
    /**
     * Stamped once at construction, so every row from one sender shares the same date and
     * date_sent.
     */
    protected long sendTime;
    /**
     * -1 means no thread, and rows then carry no thread_id column.
     */
    protected final long threadId;
    protected int smsType = 0;


    public QueuedSmsSender(Context context, String[] destinations, String body, long threadId, int smsType) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.body = body;

        if (destinations != null) {
            destinationCount = destinations.length;
            this.destinations = new String[destinationCount];
            // A private copy, so later edits to the caller's array cannot change which addresses
            // get queued.
            System.arraycopy(destinations, 0, this.destinations, 0, destinationCount);
        } else {
            this.destinations = null;
            destinationCount = 0;
        }
        this.sendTime = System.currentTimeMillis();
        this.threadId = threadId;
        this.smsType = smsType;
    }

    @Override
    public boolean send(long first) throws CallLogException {
        return enqueue(first);
    }

    private boolean enqueue(long first) throws CallLogException {

        // Only a null body is rejected; an empty string is queued. On rejection nothing is
        // inserted and no broadcast is sent.
        if (body == null || destinationCount == 0) {
            throw new CallLogException("Null message body or dest.");
        }

        for (int i = 0; i < destinationCount; i++) {
            try {
                ContentValues values = new ContentValues(6);

                values.put("address", destinations[i]);
                values.put("date", sendTime);
                values.put("date_sent", sendTime);
                values.put("read", 0);
                values.put("body", body);
                values.put("sms_type", smsType);


                if (threadId != -1L) {
                    values.put("thread_id", threadId);
                }
                SharedPreferences.Editor preferencesEditor;
                // The insert may return null; that row then gets no timing stamps.
                Uri uri = contentResolver.insert(QUEUED_URI, values);
                preferencesEditor = AppPrefs.getInstance().getPrefs().edit();
                long prefLastSendTime = AppPrefs.getInstance().getLong("pref_last_send_time", 0);
                long curTime = System.currentTimeMillis();
                // Example: last stamp 700,000 ms ago gives 700 s, which is recorded; 300 s ago is
                // skipped. With no stored stamp the default 0 gives a huge gap, so the first send
                // qualifies.
                int lastCurTimeDiffSeconds = (int) ((curTime - prefLastSendTime) / 1000);
                // Only the first 10 send intervals are reported
                int sendCount = AppPrefs.getInstance().getInt("pref_report_send_time_count", 0);
                int sendTotalCount = AppPrefs.getInstance().getInt("pref_report_send_total_time_count", 0);

                // Stamps are kept only when ten minutes have passed since the last one and the
                // report counters are under 10. SmsSendTask raises those counters when it logs a
                // response.
                if (uri != null && lastCurTimeDiffSeconds >= 600) {
                    if (sendCount < 10) {
                        preferencesEditor.putLong("pref_last_send_time", curTime);
                        preferencesEditor.putLong("send_sms_" + uri, curTime);
                    }
                    if (sendTotalCount < 10) {
                        preferencesEditor.putLong("pref_last_send_time", curTime);
                        preferencesEditor.putLong("send_sms_total_time_" + uri, curTime);
                    }
                    preferencesEditor.commit();
                }
            } catch (SQLiteException e) {
                SqliteWrapper.showLowMemoryToast(context, e);
            }
        }
        // Notify the SmsReceiverManager to send the message out
        Intent intent = new Intent();
        intent.setAction("com.prinono.callfree.transaction.SEND_MESSAGE");
        intent.setClass(context, SmsReceiverManager.class);
        intent.putExtra("msg_type", "out_sms");
        context.sendBroadcast(intent);
        return false;
    }
}
