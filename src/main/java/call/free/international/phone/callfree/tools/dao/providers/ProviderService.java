/*
 * Turns start intents into messages for a background HandlerThread and stops the service for each
 * start id once its message is handled. onStartCommand maps the intent action to a message code
 * through actionToCode and copies the thread id, file path, code, remapped type and save_local
 * extras into the message bundle. ServiceHandler reacts to the message code, with 101 sending an
 * address-change broadcast and 4001 starting SyncService, and then passes the bundle's code to
 * handleAction, which sends restore or sync broadcasts. Four content observers post delayed,
 * coalesced messages to the same handler. On Android 8 to 13 the service also runs in the
 * foreground under notification id 100001.
 */
package call.free.international.phone.callfree.tools.dao.providers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import app.data.RecipientsHelper;

import call.free.international.phone.callfree.tools.CommonTools;

import java.util.ArrayList;

public class ProviderService extends Service {

    private ServiceHandler serviceHandler;
    private Looper looper;
    private int pendingCount = 0;
    private int failCount = 0;
    private int maxRetries = 4;
    /**
     * The first onStartCommand sets this to false, so startForegroundCompat runs once per start:
     * from onCreate for a fresh instance and from onStartCommand for every later start on the same
     * instance.
     */
    private volatile boolean isFirstStart = true;

    /**
     * Column names for thread queries: a local id, a system-side id and the recipient ids;
     * SIMPLE_THREAD_COLUMNS is the same list without sys_id.
     */
    public static final String[] SMS_THREAD_COLUMNS = {
            "_id",
            "sys_id",
            "recipient_ids",
    };

    public static final String[] SIMPLE_THREAD_COLUMNS = {
            "_id",
            "recipient_ids",
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so work arrives only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isFirstStart) {
            startForegroundCompat();
        }
        // All messages are handled on this background-priority thread. The looper must exist
        // before serviceHandler is built, and onStartCommand relies on serviceHandler already
        // being set here.
        HandlerThread thread = new HandlerThread("ProviderService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();


        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);

        onStartup();
    }

    private void onStartup() {
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any messages still queued, including delayed observer
        // messages, so requests not yet handled at destroy time never run.
        looper.quit();
        onShutdown();
        try {
            // Any Throwable is swallowed so that a failure to leave the foreground cannot keep
            // super.onDestroy from running.
            stopForeground(true);
        } catch (Throwable e) {
        }


        super.onDestroy();
    }

    private void onShutdown() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!isFirstStart) {
            startForegroundCompat();
        }
        isFirstStart = false;
        // arg1 carries the start id so the handler can pass it to stopSelf for this exact request.
        // If the intent has no action, what stays 0 and the handler's switch matches nothing.
        Message message = serviceHandler.obtainMessage();
        message.arg1 = startId;


        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                int code = actionToCode(intent.getAction());
                message.what = code;
            }

            String threadId = intent.getStringExtra("threadid");
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(threadId)) {
                bundle.putString("threadid", threadId);
            }

            String path = intent.getStringExtra("file");
            if (!TextUtils.isEmpty(path)) {
                bundle.putString("file", path);
            }

            // Only positive codes are stored; otherwise the handler reads its default of -1 and
            // handleAction does nothing.
            int code = intent.getIntExtra("code", -1);
            if (code > 0) {
                bundle.putInt("code", code);
            }

            int type = intent.getIntExtra("type", -1);
            if (type > 0) {
                // request flag 0x02 maps to 0x04, flag 0x04 maps to 0x08
                int realType = 0;
                // Example: type 6 (0x02|0x04) becomes 0x04|0x08 = 12, and type 2 becomes 4. Type 1
                // sets neither bit, so 0 is still stored.
                realType = ((type & 0x02) == 0x02) ? 0x04 : realType;
                realType = ((type & 0x04) == 0x04) ? (realType | 0x08) : realType;
                bundle.putInt("type", realType);
            }

            // save_local is always written and defaults to true when the extra is absent.
            bundle.putBoolean("save_local", intent.getBooleanExtra("save_local", true));
            message.setData(bundle);
        }
        // Every start, including one with a null intent, queues exactly one message, so every
        // start id reaches stopSelf.
        serviceHandler.sendMessage(message);
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Maps each known action string to a numeric code, and unknown actions give 0. The moves
     * between normal, private, blocker and bk use odd codes from 2001 to 2015, the backup and
     * restore actions use 3001 to 3007, and full sync uses 4001.
     */
    private int actionToCode(String action) {
        int code = 0;
        if ("com.prinono.callfree.action.ACTION_NORMAL_TO_PRIVATE".equals(action)) {
            code = 2001;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_NORMAL".equals(action)) {
            code = 2003;
        } else if ("com.prinono.callfree.action.ACTION_NORMAL_TO_BLOCKER".equals(action)) {
            code = 2005;
        } else if ("com.prinono.callfree.action.ACTION_BLOCKER_TO_NORMAL".equals(action)) {
            code = 2007;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_BLOCKER".equals(action)) {
            code = 2009;
        } else if ("com.prinono.callfree.action.ACTION_BLOCKER_TO_PRIVATE".equals(action)) {
            code = 2011;
        } else if ("com.prinono.callfree.action.ACTION_LOCAL_BACKUP".equals(action)) {
            code = 3001;
        } else if ("com.prinono.callfree.action.ACTION_LOCAL_RESTORE".equals(action)) {
            code = 3003;
        } else if ("com.prinono.callfree.action.ACTION_GOOGLE_BACKUP".equals(action)) {
            code = 3005;
        } else if ("com.prinono.callfree.action.ACTION_GOOGLE_RESTORE".equals(action)) {
            code = 3007;
        } else if ("com.prinono.callfree.action.ACTION_BK_TO_PRIVATE".equals(action)) {
            code = 2013;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_BK".equals(action)) {
            code = 2015;
        } else if ("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA".equals(action)) {
            code = 4001;
        }
        return code;
    }

    /**
     * Dispatches on the code taken from the "code" extra, not on the action code. Only the two
     * restore codes and 4001 act, and the restore cases pass the file path along as the
     * broadcast's result value.
     */
    private void handleAction(int code, String filePath, String threadId, boolean saveLocal) {
        switch (code) {
            case 3003:
                prepareBackup();
                sendActionBroadcast("com.prinono.callfree.action.ACTION_LOCAL_RESTORE", filePath);
                break;

            case 3007:
                prepareBackup();
                sendActionBroadcast("com.prinono.callfree.action.ACTION_GOOGLE_RESTORE", filePath);
                break;

            case 4001:
                broadcastAction("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA");
                break;
        }
    }

    private void prepareBackup() {
    }

    private void broadcastAction(String action) {
        sendActionBroadcast(action, null);
    }

    /**
     * Logs the analytics event on every call and then broadcasts the action. The result extra is
     * added only for a non-empty key, so broadcastAction's null key sends a bare intent.
     */
    private void sendActionBroadcast(String action, String actionKey) {
        analytics.Analytics.logEvent("action_insert_system_sms_done");
        Intent it = new Intent(action);
        if (!TextUtils.isEmpty(actionKey)) {
            it.putExtra("action_move_result_value", actionKey);
        }
        this.sendBroadcast(it);

    }


    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {


            // getData creates an empty bundle when none was set, so observer messages and
            // null-intent starts fall back to code -1, a null path and thread id, and save_local
            // true.
            Bundle bundle = msg.getData();
            int code = bundle.getInt("code", -1);
            String filePath = bundle.getString("file");
            String threadId = bundle.getString("threadid");
            boolean saveLocal = bundle.getBoolean("save_local", true);
            bundle.getInt("type", -1);

            // msg.what is either the action code or an observer code; only 101 and 4001 have work
            // here, and handleAction still runs after the switch for every message. Example:
            // ACTION_SYNC_ALL_DATA with no code extra sets what to 4001, so SyncService is started
            // while handleAction gets -1 and sends nothing.
            switch (msg.what) {

                case 101:
                    sendAddressChangeBroadcast();
                    break;

                case 4001:
                    startSyncService(getBaseContext());
                    break;
            }

            handleAction(code, filePath, threadId, saveLocal);
            // Stops the service once the latest start request has been handled.
            stopSelf(msg.arg1);
        }
    }

    private void sendAddressChangeBroadcast() {
        sendBroadcast(new Intent("com.prinono.callfree.action.ACTION_LOCAL_ADDRESS_CHANGE"));
    }

    /**
     * Each observer debounces change notifications: it removes any queued message with its code
     * before posting a new one 500 ms later, so a burst of changes yields one message. Their own
     * Handler is created at field initialization on the looper of the thread that constructs the
     * service.
     */
    private final ContentObserver contactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Message message = serviceHandler.obtainMessage();
            message.what = 104;
            serviceHandler.removeMessages(104);
            serviceHandler.sendMessageDelayed(message, 500);
        }
    };
    private final ContentObserver draftObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Message message = serviceHandler.obtainMessage();
            message.what = 102;
            serviceHandler.removeMessages(102);
            serviceHandler.sendMessageDelayed(message, 500);
        }
    };

    private final ContentObserver conversationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Message message = serviceHandler.obtainMessage();
            message.what = 103;
            serviceHandler.removeMessages(103);
            serviceHandler.sendMessageDelayed(message, 500);
        }
    };

    /**
     * Code 101 posted here is the code that ServiceHandler turns into the local address-change
     * broadcast.
     */
    private final ContentObserver threadsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            serviceHandler.removeMessages(101);
            Message message = serviceHandler.obtainMessage();
            message.what = 101;
            serviceHandler.sendMessageDelayed(message, 500);
        }
    };

    /**
     * Asks SyncService for db action 1001 with condition action 0x0a, tag 31 and code 4001. The
     * start goes through RecipientsHelper's wake-lock helper.
     */
    public void startSyncService(Context context) {
        Intent it = new Intent(context, SyncService.class);
        ArrayList<Integer> list = new ArrayList<>();
        list.add(1001);
        it.putIntegerArrayListExtra("db_action", list);
        it.putExtra("condition_action", 0x0a);
        it.putExtra("condition_tag", 31);
        it.putExtra("code", 4001);
        RecipientsHelper.startServiceWithWakeLock(context, it);
    }

    /**
     * Foreground promotion is applied only on API levels 26 through 33. Any exception from it is
     * ignored so that the start is still handled, and id 100001 is also used by SyncService.
     */
    private void startForegroundCompat() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O && sdk < 34) {
                startForeground(100001, CommonTools.buildForegroundNotification(this, "provider_service"));
            }
        } catch (Exception e) {
            // 忽略异常，不阻塞流程
        }
    }
}
