/*
 * Runs as a started service that turns each start intent into a message handled one at a time on a
 * background HandlerThread. onStartCommand maps the intent action to a message code and copies the
 * code, file, thread id, type and save flag extras into the message bundle. The handler reacts to
 * the message code and then separately to the code extra, broadcasting restore or sync results or
 * starting SyncService for a full sync. Each handled message stops the service for its own start
 * id, and on Android O and later a foreground notification is shown while it runs.
 */
package com.prinono.callfree.dao.providers;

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

import analytics.core.event.EventLogger;
import com.prinono.callfree.utils.AppUtils;

import java.util.ArrayList;

public class ProviderService extends Service {

    /**
     * Column name lists for queries over message threads; RECIPIENT_PROJECTION is the same list
     * without sys_id.
     */
    public static final String[] SYS_PROJECTION = new String[] {
            "_id", "sys_id", "recipient_ids"
    };
    public static final String[] RECIPIENT_PROJECTION = new String[] {
            "_id", "recipient_ids"
    };
    private int pendingCount = 0;
    private int retryCount = 0;

    ServiceHandler serviceHandler;
    private Looper looper;

    @Override
    public IBinder onBind(android.content.Intent intent) {
        return null;
    }

    private int fallbackFlags = 4;
    
    /**
     * True until the first onStartCommand; onCreate shows the notification while it is true, and
     * each later start shows it again.
     */
    private volatile boolean firstStart = true;

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(100001, AppUtils.createNotification(this, "provider_service"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (firstStart){
            startForegroundNotification();
        }

        // All request handling runs on this thread's looper, so it never blocks the main thread.
        HandlerThread thread = new HandlerThread("ProviderService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        initState();
    }

    @Override
    public void onDestroy() {

        // Quitting the looper discards messages still queued, so pending requests are dropped on
        // destroy.
        looper.quit();
        releaseState();
        
        try {
            // Any error from leaving the foreground state is ignored so that super.onDestroy still
            // runs.
            stopForeground(true);
        } catch (Throwable e) {
        } 
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!firstStart) {
            startForegroundNotification();
        }
        firstStart = false;
        // The start id rides in arg1 so the handler can stop the service for exactly this request;
        // what stays 0 when the intent has no action.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        
        if (intent != null) {

            if (!TextUtils.isEmpty(intent.getAction())) {
                msg.what = actionToWhat(intent.getAction());
            }
            String threadId = intent.getStringExtra("threadid");
            Bundle data = new Bundle();
            if (!TextUtils.isEmpty(threadId)) {
                data.putString("threadid", threadId);
            }
            String filePath = intent.getStringExtra("file");
            if (!TextUtils.isEmpty(filePath)) {
                data.putString("file", filePath);

            }
            // A code of 0 or less, including the -1 default for a missing extra, is left out, so
            // the handler reads -1 for it.
            int code = intent.getIntExtra("code", -1);
            if (code > 0) {
                data.putInt("code", code);
            }
            int type = intent.getIntExtra("type", -1);
            if (type > 0) {

                    // map the incoming type bits to the internal ones
                    int realType = 0;
                    // Example: an incoming type of 6 has bits 2 and 4 set and becomes 4 | 8 = 12;
                    // a type of 1 sets neither bit and is stored as 0.
                    if ((type & 2) == 2) {
                        realType = 4;
                    }
                    if ((type & 4) == 4) {
                        realType |= 8;
                    }
                data.putInt("type", realType);
            }
            // Defaults to true when the extra is absent, matching the default the handler uses
            // when reading it back.
            data.putBoolean("save_local", intent.getBooleanExtra("save_local", true));
            msg.setData(data);

        }
        // A null intent still sends a message with what 0 and an empty bundle, which does nothing
        // but stop the service for this start id.
        serviceHandler.sendMessage(msg);
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Maps each known action string to its message code; any other action gives 0, which the
     * handler's switch ignores.
     */
    private int actionToWhat(String act) {
        if ("com.prinono.callfree.action.ACTION_NORMAL_TO_PRIVATE".equals(act)) {
            return 2001;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_NORMAL".equals(act)) {
            return 2003;
        } else if ("com.prinono.callfree.action.ACTION_NORMAL_TO_BLOCKER".equals(act)) {
            return 2005;
        } else if ("com.prinono.callfree.action.ACTION_BLOCKER_TO_NORMAL".equals(act)) {
            return 2007;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_BLOCKER".equals(act)) {
            return 2009;
        } else if ("com.prinono.callfree.action.ACTION_BLOCKER_TO_PRIVATE".equals(act)) {
            return 2011;
        } else if ("com.prinono.callfree.action.ACTION_LOCAL_BACKUP".equals(act)) {
            return 3001;
        } else if ("com.prinono.callfree.action.ACTION_LOCAL_RESTORE".equals(act)) {
            return 3003;
        } else if ("com.prinono.callfree.action.ACTION_GOOGLE_BACKUP".equals(act)) {
            return 3005;
        } else if ("com.prinono.callfree.action.ACTION_GOOGLE_RESTORE".equals(act)) {
            return 3007;
        } else if ("com.prinono.callfree.action.ACTION_BK_TO_PRIVATE".equals(act)) {
            return 2013;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_BK".equals(act)) {
            return 2015;
        } else if ("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA".equals(act)) {
            return 4001;
        }
        return 0;
    }

    // observer
    private final ContentObserver smsObserver = new SmsObserver(this, new Handler());

    /**
     * These Handlers are built while the service object is constructed, so observer callbacks
     * arrive on the constructing thread's looper, not on the worker thread.
     */
    private final ContentObserver mmsObserver = new MmsObserver(this, new Handler());

    private final ContentObserver threadObserver = new ThreadObserver(this, new Handler());

    private final ContentObserver recipientObserver = new RecipientObserver(this, new Handler());

    // init
    private void initState() {}

    private void releaseState() {}

    // handler & dispatch
    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Missing entries fall back to defaults here: code -1, save_local true, type -1, and
            // null file and thread id.
            Bundle data = msg.getData();
            int code = data.getInt("code", -1);
            String bkFile = data.getString("file");
            String threadId = data.getString("threadid");
            boolean saveLocal = data.getBoolean("save_local", true);
            int type = data.getInt("type", -1);
            // msg.what comes from the intent action while dispatchMessage acts on the separate
            // code extra, so one message can trigger both; a sync action with code 4001 both
            // starts SyncService and broadcasts the sync action.
            switch (msg.what) {
                case 101:
                    sendLocalAddressChange();
                    break;
                case 4001:
                    startSync(getBaseContext());
                    break;
                default:
                    break;
            
            }
            ProviderService.this.dispatchMessage(code, bkFile, threadId, saveLocal);
            // Stops the service once the latest start request has been handled.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Acts on the code extra: both restore codes run prepareRestore and then broadcast the
     * matching restore action with the backup file path, 4001 broadcasts the sync action, and
     * every other code, including the backup codes 3001 and 3005, does nothing.
     */
    private void dispatchMessage(int msg, String bkFile, String threadId, boolean saveLocal) {
        StringBuilder builder = new StringBuilder();
        switch (msg) {

            case 3001:
                break;
            case 3003:
                prepareRestore();
                sendActionWithValue("com.prinono.callfree.action.ACTION_LOCAL_RESTORE", bkFile);
                break;
            case 3005:
                break;
            case 3007:
                prepareRestore();
                sendActionWithValue("com.prinono.callfree.action.ACTION_GOOGLE_RESTORE", bkFile);
                break;
            case 4001:
                sendAction("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA");
                break;
            default:
                break;
        
        }
    }

    private void prepareRestore() {

    }
    
    private void sendAction(String action) {
        sendActionWithValue(action, null);
    }
    
    /**
     * Logs the same analytics event for every action before broadcasting; the value is attached
     * only when non-empty, so a null or empty file path sends an intent without that extra.
     */
    private void sendActionWithValue(String action, String value) {
        EventLogger.logEvent(this, "action_insert_system_sms_done");
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra("action_move_result_value", value);
        }
        sendBroadcast(intent);
    }


    private void sendLocalAddressChange() {
        Intent intent = new Intent("com.prinono.callfree.action.ACTION_LOCAL_ADDRESS_CHANGE");
        sendBroadcast(intent);
    }
    
    /**
     * Requests the single database action 1001 from SyncService with condition action 10, tag 31
     * and code 4001; starting the service is left to ServiceLauncher.
     */
    public void startSync(Context context){
        Intent intent = new Intent(context, SyncService.class);
        ArrayList<Integer> actions = new ArrayList<Integer>();
        actions.add(Integer.valueOf(1001));
        intent.putIntegerArrayListExtra("db_action", actions);
        intent.putExtra("condition_action", 10);
        intent.putExtra("condition_tag", 31);

        intent.putExtra("code", 4001);
        ServiceLauncher.launch(context, intent);
    }
}
