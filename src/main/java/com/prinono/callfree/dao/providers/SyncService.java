/*
 * Runs requested sync actions between a system helper and a local helper on a background
 * HandlerThread, merging repeated requests. Each start intent lists action codes, and every code
 * becomes a message delayed by 500 ms that replaces any pending message with the same code. Codes
 * 1001 and 1002 call runSync with the two helpers in opposite roles. Once neither code is queued,
 * the service broadcasts a finished intent and reports the start id to ServiceLauncher. On Android
 * O and later a foreground notification is shown while it runs.
 */
package com.prinono.callfree.dao.providers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.prinono.callfree.dao.providers.local.LocalSyncHelper;
import com.prinono.callfree.dao.providers.sys.SysSyncHelper;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;

import java.util.List;

public class SyncService extends Service {

    private Looper looper;

    private SyncHandler handler;
    
    /**
     * Written to preferences by runSync after every sync attempt, whether or not the sync
     * succeeded.
     */
    private long gatherSyncTime = 0l;
    private int gatherSyncCount = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding returns a LocalBinder, which declares no members of its own.
        return binder;
    }
    
    private Context context;
    
    @Override
    public void onCreate() {
        if (firstStart){
            startForegroundNotification();
        }
        
        context = this;
        HandlerThread thread = new HandlerThread("PopupService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        
        handler = new SyncHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Clearing queued sync messages before quitting the looper means no delayed request runs
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        looper.quit();
        try {
            stopForeground(true);
        } catch (Throwable e) {
        } 
        super.onDestroy();
    }
    
    /**
     * True until the first onStartCommand; onCreate shows the notification while it is true, and
     * each later start shows it again.
     */
    private volatile boolean firstStart = true;

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(100001, AppUtils.createNotification(this, "sync_service"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!firstStart){
            startForegroundNotification();
        }
        firstStart = false;

        if (intent != null) {
            List<Integer> actions = intent
                    .getIntegerArrayListExtra("db_action");
            if (actions != null && actions.size() > 0) {
                for (Integer action : actions) {
                    // Removing a pending message with the same code first makes a burst of
                    // requests within 500 ms collapse into the last one, which carries the newest
                    // intent and start id.
                    handler.removeMessages(action);
                    // The condition extras are the same for every action in one intent, so each
                    // message from that intent gets an identical bundle; the defaults are tag 31,
                    // action 14 and time 0.
                    int tag = intent.getIntExtra("condition_tag", 31);
                    String threadId = intent.getStringExtra("condition_thread");
                    String address = intent.getStringExtra("condition_address");
                    long date = intent.getLongExtra("condition_time", 0L);
                    int ac = intent.getIntExtra("condition_action",
                            14);
                    Bundle data = new Bundle();
                    if (!TextUtils.isEmpty(threadId)) {
                        data.putString("condition_thread", threadId);
                    }
                    if (!TextUtils.isEmpty(address)) {
                        data.putString("condition_address", address);
                    }
                    data.putLong("condition_time", date);
                    data.putInt("condition_tag", tag);
                    data.putInt("condition_action", ac);
                    Message msg = new Message();
                    msg.what = action;
                    msg.arg1 = startId;
                    // The whole intent travels with the message so that the finished broadcast can
                    // copy its data and extras.
                    msg.obj = intent;
                    msg.setData(data);
                    handler.sendMessageDelayed(msg,
                            500L);
                }
            } else {
                // No actions were requested, so this start is finished at once.
                ServiceLauncher.finish(this, startId);
            }
        } else {
            // A null intent carries no actions, so it is finished right away too.
            ServiceLauncher.finish(this, startId);
        }

        return Service.START_NOT_STICKY;
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }


    private final class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Idle means no message for either sync code is still queued; the message being handled
         * has already left the queue.
         */
        private boolean isIdle() {
            return !hasMessages(1001)
                    && !hasMessages(1002);
        }
        
        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            // Code 1001 makes the local helper run against the system target, and 1002 does the
            // reverse; other codes go straight to the idle check.
            switch (msg.what) {
                case 1001:
                    runSync(new SysSyncHelper(context),
                            new LocalSyncHelper(context), msg.getData());
                    break;
                case 1002:
                    runSync(new LocalSyncHelper(context), new SysSyncHelper(
                                    context), msg.getData());
                    break;
                default:
                    break;
            }
            // Only the message that drains the queue broadcasts and finishes, using its own start
            // id and intent; messages handled while others still wait do neither.
            if (isIdle()) {
                broadcastSyncFinished(intent);
                ServiceLauncher.finish(SyncService.this, startId);
            }
        }
        
    }

    // Sync
    private void runSync(SyncHelper.SyncTarget target,
            SyncHelper helper, Bundle data) {
        try {
            System.gc();
            // An unavailable helper skips the sync entirely, but the preference write in finally
            // still runs.
            if (helper.isAvailable()) {
                helper.setTarget(target);
                helper.setArguments(data);
                helper.execute();
                helper.close();
            }
        } catch (Exception e) {
            // Any failure during setup or execution is printed and swallowed, so the handler still
            // reaches its idle check.
            e.printStackTrace();
        }finally {
            AppPreferences preferences = AppPreferences.getInstance();
            SharedPreferences sp = preferences.getPreferences();
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("gather_sync_msgs_numbers", gatherSyncCount);
            editor.putLong("gather_sync_msgs_time", gatherSyncTime);
            // commit writes synchronously, which does not block the main thread because runSync
            // runs on the worker thread.
            editor.commit();
        }
    }
    
    private void broadcastSyncFinished(Intent intent) {
        Intent i = new Intent("android.intent.action.SYNC_FINISHED");
        // Flag 2 is Intent.FILL_IN_DATA: the request's data URI and type are copied in and its
        // extras are merged, while the action stays SYNC_FINISHED because it is already set.
        i.fillIn(intent, 2);
        // Setting the package limits delivery to receivers inside this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }
}
