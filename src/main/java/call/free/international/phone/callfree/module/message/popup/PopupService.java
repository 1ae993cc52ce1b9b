package call.free.international.phone.callfree.module.message.popup;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import alarm.AlarmIntents;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.module.push.CreditDialogActivity;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LocaleUtils;
import com.cysabex.localpreferences.components.LocalService;
import config.AppPrefsProvider;
import app.data.SqliteWrapper;
import app.message.model.IncomingMessage;
import permission.PermissionUtils;
import telephony.OutboxManager;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Service in charge of showing popups as messages arrive on the phone.
 */
public class PopupService extends LocalService {


    /**
     * Ids of unseen messages already handled, so each message pops up only once. Persisted under
     * "sms_ids" and reloaded in onCreate.
     */
    ArrayList popupIds = new ArrayList();

    /**
     * Column order is relied on: queryUnseenSms reads these columns by index (thread_id 0, address
     * 3, body 5, _id 6, sms_sub_type 7).
     */
    static final String[] SMS_PROJECTION = new String[]{
        "thread_id",
        "date",
        "date_sent",
        "address",
        "subject",
        "body",
        "_id",
        "sms_sub_type"
    };

    SharedPreferences prefs;

    /** Action belongs to this service. */
    private String action;

    /**
     * onCreate goes foreground while this is true, so the first onStartCommand skips it. Later
     * start commands call startForegroundCompat themselves.
     */
    private volatile boolean firstStart = true;

    static String getAction(PopupService ps){
        return ps.action;
    }

    /** Handler in charge or processing of background tasks. */
    private WorkerHandler workerHandler;

    static WorkerHandler getWorkerHandler(PopupService ps){
        return ps.workerHandler;
    }

    /** Handler in charge or processing credit tasks. */
    private CreditHandler creditHandler;

    /** Message codes for credit handler. */
    public static final int MSG_HANDLE_INTENT = 0;
    public static final int MSG_SHOW_CREDIT = 16;
    public static final int MSG_REMOVE_CREDIT = 17;
    public static final int MSG_SHOW_CALL_END_CREDIT = 18;
    public static final int MSG_SHOW_SMS_OUT_CREDIT = 19;

    /** Message code for working handler. */
    public static final int MSG_QUERY_SMS = 1;

    /** Message group types. */
    private static final int GROUP_TYPE_SMS = 10;
    private static final int GROUP_TYPE_CALL = 11;

    /** Keys for action names. */
    protected static final String ACTION_AFTER_CALL = "com.prinono.callfree.ACTION_AFTER_CALL";
    protected static final String ACTION_AFTER_CALL_DONE = "com.prinono.callfree.ACTION_AFTER_CALL_DONE";
    protected static final String ACTION_AFTER_CALL_FAILED = "com.prinono.callfree.ACTION_AFTER_CALL_FAILED";
    protected static final String ACTION_AFTER_SMS = "com.prinono.callfree.ACTION_AFTER_SMS";
    protected static final String ACTION_AFTER_SMS_DONE = "com.prinono.callfree.ACTION_AFTER_SMS_DONE";
    protected static final String ACTION_AFTER_SMS_FAILED = "com.prinono.callfree.ACTION_AFTER_SMS_FAILED";

    /** Looper of the background worker thread. */
    Looper looper;

    /**
     * Build a canonical intent for actions related to this class.
     *
     * @param cx        is the context to use.
     * @param stage     20 for start, 21 for done, 22 for failed.
     * @param messageGroupType 11 for call; 10 for sms.
     * @return a new instance of the intent, or null for an unknown stage or type.
     */
    public static Intent createActionIntent(Context cx, int stage, int messageGroupType) {
        // Stage and type together pick the action. For example, stage 21 with type 10 gives
        // ACTION_AFTER_SMS_DONE, and stage 23 or type 12 gives null.
        String action;

        if (messageGroupType == GROUP_TYPE_CALL) {
            switch (stage) {
                case 20:
                    action = ACTION_AFTER_CALL;
                    break;

                case 21:
                    action = ACTION_AFTER_CALL_DONE;
                    break;

                case 22:
                    action = ACTION_AFTER_CALL_FAILED;
                    break;

                default:
                    action = null;
                    break;
            }
        } else if (messageGroupType == GROUP_TYPE_SMS) {
            switch (stage) {
                case 20:
                    action = ACTION_AFTER_SMS;
                    break;

                case 21:
                    action = ACTION_AFTER_SMS_DONE;
                    break;

                case 22:
                    action = ACTION_AFTER_SMS_FAILED;
                    break;

                default:
                    action = null;
                    break;
            }
        } else {
            action = null;
        }

        if (action != null) {
            final Intent i = new Intent(cx, PopupService.class);
            i.setAction(action);
            return i;
        }

        return null;
    }

    /**
     * The observer on the conversation content provider. It is used to wake this
     * service up as messages arrive.
     */
    ContentObserver smsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // The new message is not queued yet, so removeMessages drops only the older pending
            // query. A burst of changes less than 500 ms apart ends in a single query.
            final Message msg = getWorkerHandler(PopupService.this).obtainMessage();
            msg.what = PopupService.MSG_QUERY_SMS;

            // Drop a pending query and schedule a new one with a delay.
            getWorkerHandler(PopupService.this).removeMessages(PopupService.MSG_QUERY_SMS);
            getWorkerHandler(PopupService.this).sendMessageDelayed(msg, 500L);
        }
    };

    /**
     * Due when the count is a multiple of the interval. With interval 3, calls 3, 6, 9 are due.
     * The zero check keeps the long modulo from dividing by zero, and a credit of 0 or less is
     * never due.
     */
    private boolean isCallEndCreditDue() {
        double credit = AppPrefsProvider.getInstance().getDouble("double_call_end_credit");

        if (credit <= 0.0) {
            return false;
        }

        int count = AppPrefs.getInstance().getInt("pref_call_end_count", 0);
        // Treated as 0, the same way the increment wraps, so the check matches the stored count.
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }

        long interval = AppPrefsProvider.getInstance().getLong("long_call_end_interval");
        if (interval == 0L) {
            return false;
        }

        return count % interval == 0L;
    }

    private boolean isSmsOutCreditDue() {
        double credit = AppPrefsProvider.getInstance().getDouble("double_sms_out_credit");

        if (credit <= 0.0) {
            return false;
        }

        int count = AppPrefs.getInstance().getInt("pref_sms_out_count", 0);
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }

        long interval = AppPrefsProvider.getInstance().getLong("long_sms_out_interval");
        if (interval == 0L) {
            return false;
        }

        return count % interval == 0L;
    }

    /**
     * At Integer.MAX_VALUE the count restarts and stores 1 instead of overflowing to a negative
     * value.
     */
    private void incrementCallEndCount() {
        AppPrefs appPrefs = AppPrefs.getInstance();

        int count = appPrefs.getInt("pref_call_end_count", 0);
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }

        appPrefs.putInt("pref_call_end_count", count + 1);
    }

    private void incrementSmsOutCount() {
        AppPrefs appPrefs = AppPrefs.getInstance();

        int count = appPrefs.getInt("pref_sms_out_count", 0);
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }

        appPrefs.putInt("pref_sms_out_count", count + 1);
    }

    /**
     * Shows credit dialogs and reports finished calls.
     */
    private static class CreditHandler extends Handler {
        /**
         * Weak reference, so delayed messages in the queue do not keep a destroyed service
         * reachable. Messages that arrive after the service is collected are dropped.
         */
        final WeakReference serviceRef;

        CreditHandler(PopupService ps){
            serviceRef = new WeakReference(ps);
        }
        @Override
        public void handleMessage(Message msg) {
            final PopupService ps = (PopupService) serviceRef.get();

            if (ps == null) {
                return;
            }

            switch (msg.what) {
                case MSG_SHOW_CREDIT:
                    // arg1 is the message group type of the finished call or SMS.
                    sendEmptyMessage(msg.arg1 == GROUP_TYPE_CALL ? MSG_SHOW_CALL_END_CREDIT : MSG_SHOW_SMS_OUT_CREDIT);
                    break;

                case MSG_HANDLE_INTENT:
                    break;

                case MSG_REMOVE_CREDIT:
                    // The action is read when the message is handled, not when it was sent, so a
                    // newer start intent decides. The dial finish is posted only after a call,
                    // never after an SMS.
                    if (getAction((PopupService) serviceRef.get()).equals(PopupService.ACTION_AFTER_CALL_DONE)) {
                        CallManagerService.postDialFinish(((PopupService) serviceRef.get()).getBaseContext());
                    }

                    break;

                case MSG_SHOW_CALL_END_CREDIT:
                    double creditCallEnd = AppPrefsProvider.getInstance().getDouble("double_call_end_credit");

                    if (creditCallEnd > 0) {
                        String displayMessageCallEnd = ps.getApplicationContext().getResources()
                            .getString(R.string.get_credits_message_number,
                                CommonTools.formatCentsFromString(ps.getApplicationContext(),
                                    String.valueOf(creditCallEnd), false));

                        // Show Credit Dialog
                        Intent intentCallEnd = CreditDialogActivity.createCreditIntentWithAction(ps.getApplicationContext(),
                            ps.getApplicationContext().getResources().getString(R.string.get_credits_title_watch_ad),
                            displayMessageCallEnd,
                            creditCallEnd,
                            3);
                        // Required because the activity is started from the application context
                        // rather than from an activity.
                        intentCallEnd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        safeStartActivity(ps.getApplicationContext(), intentCallEnd);
                    }

                    break;

                case MSG_SHOW_SMS_OUT_CREDIT:
                    double creditSmsOut = AppPrefsProvider.getInstance().getDouble("double_sms_out_credit");

                    if (creditSmsOut > 0) {
                        String displayMessageSmsOut = ps.getApplicationContext().getResources()
                            .getString(R.string.get_credits_message_number,
                                CommonTools.formatCentsFromString(ps.getApplicationContext(),
                                    String.valueOf(creditSmsOut), false));

                        // Show Credit Dialog
                        Intent intentSmsOut = CreditDialogActivity.createCreditIntentWithAction(ps.getApplicationContext(),
                            ps.getApplicationContext().getResources().getString(R.string.get_credits_title_watch_ad),
                            displayMessageSmsOut,
                            creditSmsOut,
                            4);
                        intentSmsOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        safeStartActivity(ps.getApplicationContext(), intentSmsOut);
                    }

                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Handler for background tasks like querying SMS content provider.
     */
    class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_SMS:
                    refreshPopups();
                    break;
            }
        }
    }

    private void startForegroundCompat() {
        try {
            // Only API levels 26 through 33 get a foreground notification. Any exception is
            // swallowed so that a refused start does not abort onCreate or onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(100001, CommonTools.getForegroundNotification(this, "popup_service"));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (firstStart) {
            startForegroundCompat();
        }

        try {
            // Cancelled and set again so that each creation restarts the 12-hour cycle from now
            // under request code 102.
            CommonTools.cancelAlarm(getApplicationContext(), 102,
                    AlarmIntents.getPopupAlarmIntent(getApplicationContext()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            CommonTools.setRepeatingAlarm(getApplicationContext(),
                    System.currentTimeMillis(),
                    TimeUnit.HOURS.toMillis(12),
                    102,
                    AlarmIntents.getPopupAlarmIntent(getApplicationContext()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (SecurityException e) {
            Log.w("PopupService", "SecurityException happens when adding alarm.");
        }

        // Schedule the call/SMS tracker alarm one day ahead unless it was already put.
        if (!AppPrefs.getInstance().getBoolean("pref_put_tracker_call_sms", false)) {
            try {
                CommonTools.setAlarm(getApplicationContext(),
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1L),
                        104,
                        AlarmIntents.getTrackerAlarmIntent(getApplicationContext()));
            } catch (SecurityException e) {
                Log.w("PopupService", "SecurityException happens when adding alarm.");
            }
        }

        // Must be set before loadSmsIds reads from it.
        prefs = AppPrefs.getInstance().getPreferences(getPackageName());

        loadSmsIds();

        // The worker handler must exist before the observer is registered, because onChange posts
        // to it at once.
        HandlerThread thread = new HandlerThread("PopupService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        workerHandler = new WorkerHandler(looper);
        creditHandler = new CreditHandler(this);

        getContentResolver().registerContentObserver(
                Uri.parse("content://com.prinono.callfree.conv/"),
                false,
                smsObserver);
    }

    /**
     * Parses the "1, 2, 3" form written by saveSmsIds, and trim removes the spaces after commas.
     * An empty string means no ids, and a non-numeric entry throws NumberFormatException.
     */
    void loadSmsIds() {
        String savedIds = prefs.getString("sms_ids", "");

        if( !("").equals(savedIds) )  {
            String[] temp = savedIds.split(",");
            for(int i=0;i< temp.length;i++)
            {
                int j = Integer.valueOf(temp[i].trim()).intValue();
                popupIds.add(j);
            }
        }
    }

    /**
     * The list string is built before the thread starts, so later list changes do not alter what
     * gets written. Example: [5, 9] becomes "5, 9", and an empty list becomes "", which loadSmsIds
     * reads as no ids.
     */
    void saveSmsIds() {

        final String idsString = popupIds.toString();
        final String jsonFormat = idsString.substring(1, idsString.length() - 1);
        new Thread(){
            public void run() {
                super.run();
                prefs.edit()
                    .putString("sms_ids", jsonFormat)
                    .commit();
            };
        }.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending messages are removed and the observer unregistered before the looper quits, so
        // nothing is posted to a dead thread.
        creditHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        popupIds.clear();
        getContentResolver().unregisterContentObserver(smsObserver);
        looper.quit();

        try {
            stopForeground( true);
        } catch( Throwable e ) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!firstStart) {
            startForegroundCompat();
        }

        firstStart = false;

        // A null intent arrives when the system restarts this sticky service, and there is no
        // action to handle.
        if (intent == null) {
            return START_STICKY;
        }

        // Stored before the checks below. CreditHandler reads this field later when it handles
        // MSG_REMOVE_CREDIT.
        action = intent.getAction();
        if (TextUtils.isEmpty(action) || LocaleUtils.isChineseUser(getApplicationContext())) {
            return START_STICKY;
        }

        if (action.equals(PopupService.ACTION_AFTER_CALL)) {

            // Incremented before the due check, so the first call is checked with count 1. With
            // interval 5, the 5th and 10th calls are due.
            incrementCallEndCount();

            if (isCallEndCreditDue()) {
                creditHandler.removeMessages(PopupService.MSG_SHOW_CREDIT);
                creditHandler.obtainMessage(PopupService.MSG_SHOW_CREDIT, GROUP_TYPE_CALL, 0).sendToTarget();
            }
        }

        // At most one of these blocks matches, because the action strings are all different.
        if (action.equals(PopupService.ACTION_AFTER_CALL_DONE)) {
            creditHandler.removeMessages(PopupService.MSG_REMOVE_CREDIT);
            // Older copies are removed first, so repeated intents do not stack. MSG_HANDLE_INTENT
            // follows 3 s after a call and 5 s after an SMS.
            creditHandler.sendEmptyMessage(PopupService.MSG_REMOVE_CREDIT);
            creditHandler.removeMessages(PopupService.MSG_HANDLE_INTENT);
            creditHandler.sendEmptyMessageDelayed(PopupService.MSG_HANDLE_INTENT, 3000L);
        }

        if (action.equals(PopupService.ACTION_AFTER_SMS)) {

            incrementSmsOutCount();

            if (isSmsOutCreditDue()) {
                creditHandler.removeMessages(PopupService.MSG_SHOW_CREDIT);
                creditHandler.obtainMessage(PopupService.MSG_SHOW_CREDIT, GROUP_TYPE_SMS, 0).sendToTarget();
            }
        }

        if (action.equals(PopupService.ACTION_AFTER_SMS_DONE)) {
            creditHandler.removeMessages(PopupService.MSG_REMOVE_CREDIT);
            creditHandler.sendEmptyMessage(PopupService.MSG_REMOVE_CREDIT);
            creditHandler.removeMessages(PopupService.MSG_HANDLE_INTENT);
            creditHandler.sendEmptyMessageDelayed(PopupService.MSG_HANDLE_INTENT, 5000L);
        }

        if (action.equals(PopupService.ACTION_AFTER_CALL_FAILED)
                || action.equals(PopupService.ACTION_AFTER_SMS_FAILED)) {
            creditHandler.removeMessages(PopupService.MSG_HANDLE_INTENT);
            creditHandler.sendEmptyMessage(PopupService.MSG_HANDLE_INTENT);
        }

        return START_STICKY;
    }

    /**
     * Starts the activity unless the intent is null.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Queries unseen incoming messages, shows popups for new ones and saves
     * the ids of the messages found.
     */
    void refreshPopups() {
        queryUnseenSms();
        saveSmsIds();
    }

    /**
     * Queries unseen incoming messages.
     */
    void queryUnseenSms() {
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(this,
                    getContentResolver(),
                    OutboxManager.CONTENT_URI,
                    SMS_PROJECTION,
                    "(type = 1 AND seen = 0)",
                    null,
                    "date desc");
        }
        catch( Exception e ) {
            Log.w("PopupService", Log.getStackTraceString(e));
        }

        // A failed or null query returns here and leaves popupIds untouched.
        if (cursor == null) {
            return;
        }

        // Collects every unseen id, including skipped ones. It replaces popupIds at the end, so
        // ids no longer unseen drop out and the list stays bounded.
        ArrayList tempId = new ArrayList();

        while (cursor.moveToNext()) {
            /*
              0: thread id, 1: date, 2: date_sent, 3: address, 4: subject,
              5: body, 6: id, 7: sms sub type
             */
            int messageId = cursor.getInt(6 /* _id*/);
            String address = cursor.getString(3 /* address*/);
            String body = cursor.getString(5 /* body */);
            long threadId = cursor.getLong(0 /* thread_id*/);
            long date = cursor.getLong(1 /* date*/);
            int subtype = cursor.getInt(7 /* sms_sub_type */);

            tempId.add(messageId);

            // The int is boxed to Integer, so indexOf compares by value against the stored ids.
            if (popupIds.indexOf(messageId) != -1) {
                continue;
            }

            // A message with no address is still recorded in tempId, so it is never retried on
            // later queries.
            if( TextUtils.isEmpty( address)) {
                continue;
            }

            IncomingMessage message = new IncomingMessage(this, // context
                    messageId, threadId, date, address, body, cursor.getCount(),
                    0);

            final TelephonyManager  telephonyManager = CallFreeApplication.getInstance().getTelephonyManager();
            boolean isIdleState = false;
            // When that permission is missing, the call state is not read and the phone counts as
            // idle.
            if (PermissionUtils.hasPermissions(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                isIdleState = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            } else {
                isIdleState = true;
            }
            // Messages with these sub types never open a popup, but they still get a notification.
            boolean incomingMmsAction = (subtype == 203)
                    || (subtype == 208);

            // Show the popup and notification only when the app is not on top and the user is logged in.
            if( !CommonTools.isAppActivityOnTop( this) && User.getInstance().isLoggedIn() ) {
                if (MessagingPreferenceActivity.isPopupBackupEnabled(this) &&
                        !MessagingPreferenceActivity.isAutoMode(this) && isIdleState &&
                        !incomingMmsAction) {
                    safeStartActivity(this, message.toIntent());
                }

                MessagingNotification.updateNewMessageIndicator(this, threadId, false);
            }
            popupIds.add(messageId);
        }

        // Replaced rather than merged, so popupIds ends up matching the current unseen set.
        popupIds.clear();
        popupIds.addAll(tempId);
        cursor.close();
    }


}
