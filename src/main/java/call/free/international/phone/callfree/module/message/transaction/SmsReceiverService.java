/*
 * Runs received, sent and queued SMS work on one background HandlerThread. onStartCommand wraps
 * each intent and its start id in a Message, ServiceHandler picks a path from the intent action,
 * and every path ends by handing the start id back to SmsReceiverManager so the shared wake lock
 * can be released. Incoming messages are written to the inbox provider, and send results move a
 * message between outbox types and may trigger the next queued send. Queued sending takes the
 * oldest queued row, records its URI in the static pendingUris list and sets sendSucceeded and
 * sendingQueued, which the handler and onDestroy read later.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import analytics.Analytics;
import app.calllog.CallLogException;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LogUtils;
import com.cysabex.localpreferences.components.LocalService;
import config.DatasetWidgetProvider;
import app.data.SqliteWrapper;
import limit.DeleteLimitConfig;
import app.messaging.Contact;
import messaging.Conversation;
import telephony.OutboxManager;
import toast.ToastUtils;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SmsReceiverService extends LocalService {

    /**
     * The column order is relied on, because sendQueuedMessage reads the cursor by position: 0
     * _id, 1 thread_id, 2 address, 3 body, 4 status, 5 sms_type.
     */
    private static final String[] PROJECTION_QUEUED = new String[]{ "_id", "thread_id", "address", "body", "status", "sms_type"};
    /**
     * Holds the URIs of messages handed to a sender whose result has not come back; being static,
     * it is shared by every instance. sendQueuedMessage caps it at five entries. handleSmsSent,
     * the send exception path, SEND_MESSAGE_DONE and SEND_CLEAR_LIST take entries out, and
     * sendNextIfIdle starts a send only while the list is empty.
     */
    public static  List pendingUris = new ArrayList();
    /**
     * Bound to the worker looper made in onCreate, so it must exist before onStartCommand posts to
     * it.
     */
    private ServiceHandler handler;
    /**
     * Set true when a queued send call returns without an exception. It is set false again when
     * any send result arrives or the send throws, and while it is true SEND_MESSAGE commands start
     * nothing.
     */
    private boolean sendSucceeded;
    /**
     * Becomes true once sendQueuedMessage finds a row and is never reset in this class; onDestroy
     * then leaves the looper running.
     */
    private boolean sendingQueued = false;

    /**
     * Static bridges like this one let ServiceHandler reach the private instance methods; each
     * forwards its arguments unchanged.
     */
    static void handleServiceState(SmsReceiverService smsReceiverService, Intent intent) {
        smsReceiverService.onServiceStateChanged(intent);
    }

    /**
     * Looper of the worker thread, also given to each SmsSendTask built in sendQueuedMessage.
     */
    private Looper looper;
    private int resultCode;

    static void handleSmsDeliver(SmsReceiverService smsReceiverService, Intent intent, int idx) {
        smsReceiverService.handleSmsReceived(intent, idx);
    }

    static void handleSendMessage(SmsReceiverService smsReceiverService) {
        smsReceiverService.sendNextIfIdle();
    }

    static void handleMessageSent(SmsReceiverService smsReceiverService, Intent intent, String msgType, int idx) {
        smsReceiverService.handleSmsSent(intent, msgType, idx);
    }

    /**
     * Created while the service object is constructed, which for a service happens on the main
     * thread. Toasts posted here therefore run on the UI thread, while ServiceHandler runs on the
     * worker thread.
     */
    public Handler mainHandler = new Handler();

    /**
     * Handles one start request per Message: arg1 carries the start id and obj the intent, both
     * set in onStartCommand.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            // A null intent skips every branch but still reaches the finish call at the end.
            if (intent != null) {
                String intentAction = intent.getAction();
                if ("com.prinono.callfree.transaction.SEND_MESSAGE".equals(intentAction)) {
                    SmsReceiverService.handleSendMessage(SmsReceiverService.this);
                } else {
                    // The "errorCode" extra defaults to 0 and is passed on as the idx argument of
                    // the sent and deliver paths.
                    int errorCode = intent.getIntExtra("errorCode", 0);
                    String msgType = intent.getStringExtra("msg_type");
                    if ("com.prinono.callfree.transaction.MESSAGE_SENT".equals(intentAction)) {
                        SmsReceiverService.handleMessageSent(SmsReceiverService.this, intent, msgType, errorCode);
                    } else if ("android.provider.Telephony.SMS_DELIVER".equals(intentAction) || "android.provider.Telephony.SMS_RECEIVED".equals(intentAction)) {
                        SmsReceiverService.handleSmsDeliver(SmsReceiverService.this, intent, errorCode);
                    } else if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
                        SmsReceiverService.handleBootCompleted(SmsReceiverService.this);
                    } else if ("android.intent.action.SERVICE_STATE".equals(intentAction)) {
                        SmsReceiverService.handleServiceState(SmsReceiverService.this, intent);
                    } else if ("com.prinono.callfree.transaction.SEND_INACTIVE_MESSAGE".equals(intentAction)) {
                        SmsReceiverService.handleSendInactive(SmsReceiverService.this);
                    } else if ("com.prinono.callfree.transaction.SEND_MESSAGE_DONE".equals(intentAction)) {
                        Uri uri = intent.getData();
                        // List removal matches by equals, so a different Uri object with the same
                        // string still removes the entry.
                        if (uri != null) {
                            pendingUris.remove(uri);
                        }
                    } else if ("com.prinono.callfree.transaction.SEND_CLEAR_LIST".equals(intentAction)) {
                        pendingUris.clear();
                    }
                }
            }
            // Runs for every message, recognized or not. The wake lock is released only when
            // stopSelfResult accepts this start id, which it does only for the latest start.
            SmsReceiverManager.finishStartingService(SmsReceiverService.this, serviceId);
        }
    }

    /**
     * Builds the inbox columns shared by new and replaced messages; callers add body and
     * error_code, and only insertMessage adds thread_id.
     */
    private ContentValues createValuesFromMessage(SmsMessage msg) {
        long currentTimeMillis = System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        contentValues.put("address", msg.getDisplayOriginatingAddress());
        GregorianCalendar gregorianCalendar = new GregorianCalendar(2011, 8, 18);
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currentTimeMillis);
        // A device clock this far in the past is not trusted; use the message timestamp instead
        if (calendar.before(gregorianCalendar)) {
            currentTimeMillis = msg.getTimestampMillis();
        }
        // date is the local receive time, or the message timestamp when the clock is too old,
        // while date_sent always keeps the timestamp carried in the message.
        contentValues.put("date", new Long(currentTimeMillis));
        contentValues.put("date_sent", msg.getTimestampMillis());
        contentValues.put("protocol", msg.getProtocolIdentifier());
        contentValues.put("read", 0);
        contentValues.put("seen", 0);
        // The subject column is written only for a non-empty pseudo-subject and is otherwise left
        // out of the values.
        if (msg.getPseudoSubject() != null && msg.getPseudoSubject().length() > 0) {
            contentValues.put("subject", msg.getPseudoSubject());
        }
        contentValues.put("reply_path_present", msg.isReplyPathPresent() ? 1 : 0);
        contentValues.put("service_center", msg.getServiceCenterAddress());
        return contentValues;
    }

    static void handleBootCompleted(SmsReceiverService smsReceiverService) {
        smsReceiverService.refreshNotifications();
    }

    /**
     * Boot path: outbox rows still of type 4 are rewritten as failed before the queue resumes,
     * then the new-message indicator is refreshed with -1 as the thread id.
     */
    private void refreshNotifications() {
        // The count comes from the update itself, so the failed-message notification appears only
        // when some row was actually rewritten.
        if (this.countFailedMessages() > 0) {
            MessagingNotification.notifyFailedMessages(this.getApplicationContext(), true);
        }
        this.sendQueuedMessage();
        MessagingNotification.updateNewMessageIndicator(this, -1L, false);
    }

    static void handleSendInactive(SmsReceiverService smsReceiverService) {
        smsReceiverService.resendInactiveMessages();
    }

    /**
     * Moves every outbox row of type 4 to type 6, then starts the queue sender.
     */
    private void resendInactiveMessages() {
        this.markQueuedAsInactive();
        this.sendQueuedMessage();
    }

    /**
     * Starts a send only when no earlier call is still marked successful and no URI awaits its
     * result. For example, right after a successful sendQueuedMessage, sendSucceeded is true and
     * pendingUris holds one URI, so another SEND_MESSAGE does nothing until handleSmsSent clears
     * both.
     */
    private void sendNextIfIdle() {
        if (!this.sendSucceeded && pendingUris.size() == 0) {
            this.sendQueuedMessage();
        }
    }

    /**
     * Resumes the queue only when the extras report voiceRegState 0. The receiver stays registered
     * until a sendQueuedMessage call ends without a failure and unregisters it.
     */
    private void onServiceStateChanged(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (0 == bundle.getInt("voiceRegState")) {
            this.sendQueuedMessage();
        }
    }

    /**
     * When the extractor finds no SmsMessage in the intent, the intent is treated as carrying
     * fromNum, body and related extras and is stored through insertReceivedMessage.
     */
    private void handleSmsReceived(Intent intent, int errorCode) {
        SmsMessage[] messages = OutboxManager.MessageExtractor.getMessages(intent);
        Uri uri;
        if (messages == null || messages.length <= 0) {
            uri = insertReceivedMessage(SmsReceiverService.this, intent, errorCode);
        } else {
            String format = intent.getStringExtra("format");
            uri = storeMessages(this, messages, errorCode, format);
        }
        // Only a message that produced a URI refreshes the new-message indicator for its thread.
        if (uri != null) {
            long threadId = MessagingNotification.getThreadIdForUri(this, uri);
            MessagingNotification.updateNewMessageIndicator(this, threadId, false);
        }
    }

    private Uri storeMessages(Context context, SmsMessage[] msgs, int error, String format) {
        // The replace flag of the first segment decides for the whole multipart message.
        if (msgs[0].isReplace()) {
            return replaceMessage(context, msgs, error);
        }
        return insertMessage(context, msgs, error);
    }

    /**
     * Joins all segments in array order into one body. A segment whose body throws is logged and
     * left out, so the stored body can be partial.
     */
    private Uri insertMessage(Context context, SmsMessage[] msgs, int error) {
        SmsMessage sms = msgs[0];
        ContentValues values = createValuesFromMessage(sms);
        values.put("error_code", error);
        int count = msgs.length;
        if (count == 1) {
            values.put("body", sanitizeBody(sms.getDisplayMessageBody()));
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                sms = msgs[i];
                try {
                    sb.append(sms.getDisplayMessageBody());
                } catch (Exception e) {
                    Log.w("Mms", "replaceMessage " + e.getMessage());
                }
            }
            values.put("body", sanitizeBody(sb.toString()));
        }

        // createValuesFromMessage never sets thread_id, so tid starts null and the thread is
        // looked up whenever the display value is non-null.
        Long tid = values.getAsLong("thread_id");
        String add = values.getAsString("address");
        CharSequence address = add;
        // A contact name replaces only the local display value, and the stored address stays the
        // number. An empty address is stored as the unknown-sender string, which then keys the
        // thread lookup.
        if (!TextUtils.isEmpty(add)) {
            Contact cacheContact = Contact.getByNumber(add, true);
            if (cacheContact != null) {
                address = cacheContact.getName();
            }
        } else {
            address = this.getString(R.string.unknown_sender);
            values.put("address", (String) address);
        }
        if (tid == null || tid == 0) {
            if (address != null) {
                tid = Conversation.getOrCreateThreadId(context, values.getAsString("address"));
                values.put("thread_id", tid);
            }
        }
        // After the insert, the per-thread deletion limit is checked and widgets are told the data
        // changed.
        Uri insert = SqliteWrapper.insert(context, context.getContentResolver(), OutboxManager.Inbox.URI, values);
        DeleteLimitConfig.getInstance().checkLimit(context, tid);
        DatasetWidgetProvider.notifyDatasetChanged(context);
        return insert;
    }

    /**
     * Builds the same values as insertMessage, then looks for an inbox row with the same
     * originating address and protocol identifier and overwrites the first match in place. Without
     * a match it falls back to insertMessage, which builds the values again and inserts a new row.
     */
    private Uri replaceMessage(Context context, SmsMessage[] msgs, int error) {
        SmsMessage sms = msgs[0];
        ContentValues values = createValuesFromMessage(sms);
        values.put("error_code", error);
        int count = msgs.length;
        if (count == 1) {
            values.put("body", sanitizeBody(sms.getDisplayMessageBody()));
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                sms = msgs[i];
                try {
                    sb.append(sms.getDisplayMessageBody());
                } catch (Exception e) {
                    Log.w("Mms", "replaceMessage " + e.getMessage());
                }
            }
            values.put("body", sanitizeBody(sb.toString()));
        }
        ContentResolver resolver = context.getContentResolver();
        // After a multipart loop, sms refers to the last segment, so that segment's address and
        // protocol select the row to replace.
        String originatingAddress = sms.getOriginatingAddress();
        int protocolIdentifier = sms.getProtocolIdentifier();
        String[] selectionArgs = new String[]{originatingAddress, Integer.toString(protocolIdentifier)};
        Cursor query = SqliteWrapper.query(context, resolver, OutboxManager.Inbox.URI, PROJECTION_PROTOCOL, "address = ? AND protocol = ?", selectionArgs, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    Uri insert;
                    // Position 0 is _id in PROJECTION_PROTOCOL.
                    int columnIndex = 0;
                    long messageId = query.getLong(columnIndex);
                    insert = ContentUris.withAppendedId(OutboxManager.BASE_URI, messageId);
                    SqliteWrapper.update(context, resolver, insert, values, null, null);
                    return insert;
                }
            } finally {
                query.close();
            }
        }
        return insertMessage(context, msgs, error);
    }

    private static final String[] PROJECTION_PROTOCOL = new String[]{"_id", "address", "protocol"};

    /**
     * Null becomes an empty string, and each form feed becomes a newline, so "a\fb" turns into
     * "a\nb" with the same length.
     */
    public static String sanitizeBody(String body) {
        if (body == null) {
            return "";
        }
        return body.replace('\f', '\n');
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed here, so this method can be called at any time.
     */
    private void unregisterServiceStateReceiver() {
        Log.isLoggable("Mms", 2);
        try {
            Context context = getApplicationContext();
            SmsReceiverManager instance = SmsReceiverManager.getInstance();
            context.unregisterReceiver(instance);
        } catch (IllegalArgumentException e) {
        }
        return;
    }

    /**
     * Foreground is requested only on API levels 26 through 33, and any failure to start it is
     * ignored.
     */
    private void startForegroundIfNeeded() {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= 26 && sdkVersion < 34) {
                startForeground(100001, CommonTools.buildForegroundNotification(this, "sms_receiver_service"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        // onCreate makes the foreground call for the first start, so onStartCommand skips it that
        // one time.
        if (firstStart) {
            startForegroundIfNeeded();
        }

        // All intent work runs one request at a time on this worker thread; onStartCommand depends
        // on handler being set here.
        HandlerThread handlerThread = new HandlerThread("Mms", 10);
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        Log.isLoggable("Mms", 2);
        // The looper is quit only if no queued send ran, because sendQueuedMessage passed it to an
        // SmsSendTask.
        if (!sendingQueued) {
            looper.quit();
        }
        try {
            stopForeground(true);
        } catch (Throwable e) {
        }
    }

    private volatile boolean firstStart = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts after the first one repeat the foreground call.
        if (!firstStart) {
            startForegroundIfNeeded();
        }
        firstStart = false;

        // A null intent gives 0 here, and the null intent is still queued for ServiceHandler to
        // finish.
        int errorCode = intent != null ? intent.getIntExtra("result", 0) : 0;
        this.resultCode = errorCode;
        // The start id rides in the message so that ServiceHandler can release the wake lock for
        // exactly this start.
        Message message = handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        handler.sendMessage(message);
        return 2;
    }

    /**
     * Unregisters first so the singleton receiver is never registered twice when several sends hit
     * the no-service statuses. Once registered, SERVICE_STATE broadcasts reach SmsReceiverManager
     * and come back here as commands that may resume the queue.
     */
    private void registerServiceStateReceiver() {
        Context applicationContext = getApplicationContext();
        unregisterServiceStateReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("android.intent.action.SERVICE_STATE");
        Log.isLoggable("Mms", 2);
        // androidx.core 1.5 has no ContextCompat.registerReceiver with flags; the platform call
        // takes the flag from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) {
            applicationContext.registerReceiver(SmsReceiverManager.getInstance(), iF, Context.RECEIVER_EXPORTED);
        } else {
            applicationContext.registerReceiver(SmsReceiverManager.getInstance(), iF);
        }
    }

    /**
     * Settles one send result. The status is read from the "result" extra that SmsReceiverManager
     * copied from the broadcast result code. The URI leaves pendingUris and sendSucceeded is
     * cleared first, then the status decides where the message moves.
     */
    private void handleSmsSent(Intent intent, String msgType, int idx) {
        Uri uri = intent.getData();
        sendSucceeded = false;
        boolean sendFlag = intent.getBooleanExtra("SendNextMsg", false);
        pendingUris.remove(uri);
        int status = intent.getIntExtra("result", 0);
        // Status -1 moves the message to type 2, continues the queue when SendNextMsg is set and
        // refreshes the undelivered indicator. Statuses 2 and 4 start listening for service state
        // and move the message to type 6. Status 6 marks it failed with 6 as idx and stops. Any
        // other status marks it failed with the errorCode extra and continues when SendNextMsg is
        // set.
        if (status != -1) {
            if (status != 2 && status != 4) {
                if (status == 6) {
                    markMessageFailed(uri, msgType, status);
                    // Toasts go through mainHandler because this code runs on the worker thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeText(SmsReceiverService.this, SmsReceiverService.this.getString(R.string.fdn_check_failure), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    markMessageFailed(uri, msgType, idx);
                    if (sendFlag) {
                        sendQueuedMessage();
                    }
                }
            } else {
                registerServiceStateReceiver();
                OutboxManager.moveMessage(this, uri, 6, msgType, idx);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.makeText(SmsReceiverService.this, SmsReceiverService.this.getString(R.string.message_queued), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            if (Log.isLoggable("Mms", 2)) {
                Objects.toString(uri);
            }
            // A failed move is only logged, and the queue still advances.
            if (!OutboxManager.moveMessage((Context) this, uri, 2, msgType, idx)) {
                LogUtils.log("Mms", "handleSmsSent: failed to move message " + uri + " to sent folder");
            }
            if (sendFlag) {
                sendQueuedMessage();
            }

            MessagingNotification.updateUndeliveredIndicatorAsync(this);
        }
    }

    /**
     * Moves the message to type 5 with idx and raises the failed-messages notification on every
     * call.
     */
    private void markMessageFailed(Uri uri, String msgType, int idx) {
        if (Log.isLoggable("Mms", 2)) {
            Objects.toString(uri);
        }
        OutboxManager.moveMessage(this, uri, 5, msgType, idx);
        MessagingNotification.notifyFailedMessages(this.getApplicationContext(), true);
    }

    /**
     * Rewrites every outbox row of type 4 to type 5 with the generic-failure error code and unread
     * state, and returns the number of rows changed.
     */
    private int countFailedMessages() {
        ContentValues updateValues = new ContentValues(3);
        updateValues.put("type", 5);
        updateValues.put("error_code", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        updateValues.put("read", 0);
        int count = SqliteWrapper.update(this.getApplicationContext(),
                this.getContentResolver(),
                OutboxManager.Outbox.URI,
                updateValues, "type = 4", null);
        Log.isLoggable("Mms", 2);
        return count;
    }

    /**
     * Sets every outbox row of type 4 to type 6 and returns how many rows changed.
     */
    private int markQueuedAsInactive() {
        ContentValues inactiveValues = new ContentValues(1);
        inactiveValues.put("type", 6);
        int count = SqliteWrapper.update(this.getApplicationContext(),
                this.getContentResolver(),
                OutboxManager.Outbox.URI,
                inactiveValues, "type = 4", null);
        Log.isLoggable("Mms", 2);
        return count;
    }

    /**
     * Sends at most one message per call: the oldest row from the queued URI, ordered by date.
     * synchronized makes calls on this instance run one after another.
     */
    public synchronized void sendQueuedMessage() {
        boolean endNextFlag = true;
        Uri queuedUri = Uri.parse("content://com.prinono.callfree.sms/queued");
        Cursor cursor = SqliteWrapper.query(this, this.getContentResolver(), queuedUri, PROJECTION_QUEUED, null, null, "date ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    //send
                    String smsBody = cursor.getString(3);
                    String address = cursor.getString(2);
                    int threadId = cursor.getInt(1);
                    int status = cursor.getInt(4);
                    int sMSC = cursor.getInt(5);
                    int id = cursor.getInt(0);
                    Uri message = ContentUris.withAppendedId(OutboxManager.BASE_URI, (long) id);
                    // The list holds at most five URIs. With five present, the oldest is dropped
                    // before the new one is added, leaving the second through fifth entries plus
                    // the new URI.
                    if (pendingUris.size() == 5) {
                        pendingUris.remove(0);
                    }
                    pendingUris.add(message);
                    sendingQueued = true;
                    SmsSender loadSmsSend = new SmsSendTask(this, address, smsBody,
                            threadId, status, message, looper, sMSC);
                    if (Log.isLoggable("Mms", 2)) {
                        Objects.toString(message);
                    }
                    try {
                        // Success here means only that the call returned; the send result is
                        // handled separately in handleSmsSent.
                        loadSmsSend.send(-1L);
                        sendSucceeded = true;
                    } catch(CallLogException e) {
                        // On failure, drops the per-message preference keys, logs the exception,
                        // marks the row failed with its status as idx, and broadcasts SEND_MESSAGE
                        // to SmsReceiverManager. The manager forwards that broadcast back to this
                        // service, where sendNextIfIdle can try the next row.
                        AppPrefs.getInstance().remove2("send_sms_" + message);
                        AppPrefs.getInstance().remove2("send_sms_total_time_" + message);

                        Bundle op = new Bundle();
                        op.putString("exc", e.toString());
                        Analytics.logEventWithParams("tf_send_msg_failed_exc", op);
                        sendSucceeded = false;
                        pendingUris.remove(message);
                        markMessageFailed(message,"", status);
                        sendBroadcast(new Intent("com.prinono.callfree.transaction.SEND_MESSAGE", null,
                                this, SmsReceiverManager.class));
                        // Leaving endNextFlag false keeps the service-state receiver registered
                        // after a failed send.
                        endNextFlag = false;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Also reached when the cursor is null or empty, so an empty queue stops listening for
        // service state.
        if (endNextFlag) {
            unregisterServiceStateReceiver();
        }
    }

    /**
     * Stores a message described entirely by string extras rather than SmsMessage objects; date is
     * always the local time, and the time extra goes to date_sent.
     */
    private Uri insertReceivedMessage(Context context, Intent intent, int i) {
        String fromNum = intent.getStringExtra("fromNum");
        String msgBody = intent.getStringExtra("body");
        String toNum = intent.getStringExtra("toNUm");
        String timeString = intent.getStringExtra("time");
        String smsSubType = intent.getStringExtra("msg_sms_type");
        String MSMSubType = intent.getStringExtra("msg_sms_sub_type");
        ContentValues values = new ContentValues();
        values.put("address", fromNum);
        Calendar calendar = new GregorianCalendar();
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        if (timeString != null) {
            // With currentTime 1,000,000,000,000 and a time extra of 1,000,000,000, the ratio is
            // 1000, which is above 800, so date_sent becomes 1,000,000,000,000. A millisecond
            // value gives a ratio near 1 and is kept. An unparsable string leaves timeSecond at
            // currentTime, so the ratio is 1 and the raw string is stored as is.
            long timeSecond = currentTime;
            try {
                timeSecond = Long.valueOf(timeString);
            } catch (Exception e) {
            }
            // A time given in seconds is converted to milliseconds
            if (timeSecond != 0 && currentTime / timeSecond > 800) {
                timeString = String.valueOf(timeSecond * 1000);
            }
        }
        values.put("date", currentTime);
        values.put("date_sent", timeString);
        values.put("read", 0);
        values.put("seen", 0);
        values.put("reply_path_present", 0);
        values.put("body", sanitizeBody(msgBody));
        values.put("error_code", i);
        // values was just created, so thread_valus starts null and the thread comes from the
        // stored address.
        Long thread_valus = values.getAsLong("thread_id");
        CharSequence address = values.getAsString("address");
        if (!TextUtils.isEmpty(address)) {
            Contact cacheContact = Contact.getByNumber((String) address, true);
            if (cacheContact != null) {
                address = cacheContact.getName();
            }
        } else {
            address = context.getString(R.string.unknown_sender);
            values.put("address", (String) address);
        }
        if (thread_valus == null || thread_valus == 0) {
            if (address != null) {
                thread_valus = Conversation.getOrCreateThreadId(context, values.getAsString("address"));
                values.put("thread_id", thread_valus);
            }
        }
        // sms_type and sms_sub_type are written only when those extras are present.
        if (smsSubType != null) {
            values.put("sms_type", smsSubType);
        }
        if (MSMSubType != null) {
            values.put("sms_sub_type", MSMSubType);
        }
        Uri uri = SqliteWrapper.insert(context, context.getContentResolver(), OutboxManager.Inbox.URI,
                values);
        Analytics.logEvent("tf_receive_tf");
        // The deletion-limit check and the widget refresh run only when a thread id was found.
        if (thread_valus != null) {
            DeleteLimitConfig.getInstance().checkLimit(context, thread_valus);
            DatasetWidgetProvider.notifyDatasetChanged(context);
        }
        return uri;
    }

    /**
     * Binding is refused; the service is driven only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
