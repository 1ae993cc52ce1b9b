/*
 * Runs queued database sync jobs on a background HandlerThread and announces completion with a
 * SYNC_FINISHED broadcast limited to this package. onStartCommand turns each code in the db_action
 * list into a message delayed by 500 ms that carries the condition extras, the start id and the
 * original intent. SyncHandler pairs a RemoteSyncWorker with a ThreadsSyncProvider for codes 1001
 * and 1002, with their roles swapped between the two codes, and performSync drives the provider.
 * When no 1001 or 1002 message remains queued, the handler broadcasts completion and releases the
 * start id through RecipientsHelper. On Android 8 to 13 it also enters the foreground.
 */
package call.free.international.phone.callfree.tools.dao.providers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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

import app.data.RecipientsHelper;

import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.dao.providers.local.ThreadsSyncProvider;
import call.free.international.phone.callfree.tools.Logger2;

import remote.RemoteSyncWorker;

import java.util.ArrayList;

public class SyncService extends Service {

    private Looper looper;
    private SyncHandler handler;
    private Context context;
    private long lastSyncTime = 0;
    private int syncCount = 0;
    /**
     * Cleared by the first onStartCommand, so foreground promotion comes from onCreate for a fresh
     * instance and from onStartCommand for every later start.
     */
    private volatile boolean isFirstStart = true;
    /**
     * Returned from onBind; LocalBinder declares no methods.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * fillIn copies the request's data URI and merges its extras into the SYNC_FINISHED broadcast,
     * which only this app receives.
     */
    private void sendSyncFinishedBroadcast(Intent intent) {
        Intent result = new Intent("android.intent.action.SYNC_FINISHED");
        result.fillIn(intent, Intent.FILL_IN_DATA);
        result.setPackage(getPackageName());
        this.sendBroadcast(result);
    }

    private void startForegroundCompat() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O && sdk < 34) {
                startForeground(100001, CommonTools.buildForegroundNotification(this, "sync_service"));
            }
        } catch (Exception e) {
            // 忽略异常，不阻塞流程
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        if (isFirstStart) {
            startForegroundCompat();
        }
        context = this;
        // Jobs run one at a time, in queue order, on this background-priority thread.
        HandlerThread thread = new HandlerThread("PopupService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new SyncHandler(looper);

    }

    @Override
    public void onDestroy() {
        // Pending delayed jobs are cleared before the looper stops, so requests that were not yet
        // handled never run and send no finished broadcast.
        handler.removeCallbacksAndMessages(null);
        looper.quit();
        try {
            stopForeground(true);
        } catch (Throwable e) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!isFirstStart) {
            startForegroundCompat();
        }
        isFirstStart = false;
        if (intent != null) {
            ArrayList<Integer> list = intent.getIntegerArrayListExtra("db_action");
            if (list != null && list.size() > 0) {
                for (int what : list) {
                    // Removing queued messages with the same code first coalesces requests: a
                    // second start asking for 1001 within 500 ms replaces the first one, which is
                    // still pending.
                    handler.removeMessages(what);

                    // Missing extras default to tag 31, action 0x0e and time 0; the thread and
                    // address are copied only when they are non-empty.
                    int tag = intent.getIntExtra("condition_tag", 31);
                    String threadId = intent.getStringExtra("condition_thread");
                    String address = intent.getStringExtra("condition_address");
                    long postTime = intent.getLongExtra("condition_time", 0);
                    int action = intent.getIntExtra("condition_action", 0x0e);
                    Bundle data = new Bundle();
                    if (!TextUtils.isEmpty(threadId)) {
                        data.putString("condition_thread", threadId);
                    }
                    if (!TextUtils.isEmpty(address)) {
                        data.putString("condition_address", address);
                    }
                    data.putLong("condition_time", postTime);
                    data.putInt("condition_tag", tag);
                    data.putInt("condition_action", action);
                    Message message = new Message();
                    message.what = what;
                    message.arg1 = startId;
                    // The intent travels with the message so that the finished broadcast can copy
                    // its data.
                    message.obj = intent;
                    message.setData(data);
                    handler.sendMessageDelayed(message, 500);
                }
            } else {
                // No actions were requested, so this start is released at once.
                RecipientsHelper.stopServiceAndRelease(this, startId);
            }
        } else {
            RecipientsHelper.stopServiceAndRelease(this, startId);
        }


        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {

    }

    private final class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        /**
         * The handler counts as idle when no job with code 1001 or 1002 is queued; other codes are
         * not counted.
         */
        private boolean isIdle() {
            return !hasMessages(1001) && !hasMessages(1002);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            Bundle bundle = null;
            switch (msg.what) {
                case 1001:

                    bundle = msg.getData();
                    RemoteSyncWorker remoteSyncWorker = new RemoteSyncWorker(context);
                    ThreadsSyncProvider provider = new ThreadsSyncProvider(context);
                    // For 1001 the remote worker is the query and the local thread provider
                    // performs the sync; 1002 swaps these two roles.
                    performSync(remoteSyncWorker, provider, bundle);
                    break;

                case 1002:
                    bundle = msg.getData();
                    ThreadsSyncProvider threadsSyncProvider = new ThreadsSyncProvider(context);
                    RemoteSyncWorker remote = new RemoteSyncWorker(context);
                    performSync(threadsSyncProvider, remote, bundle);
                    break;
            }

            // This check runs after every message. With db_action [1001, 1002] from one start, the
            // first message still finds 1002 queued and does nothing, and only the second
            // broadcasts and releases, using the start id of the message that ran last.
            if (isIdle()) {
                sendSyncFinishedBroadcast(intent);
                RecipientsHelper.stopServiceAndRelease(SyncService.this, startId);
            }

        }
    }

    /**
     * Calls setQuery, setCondition, execute and finish in that order, and only when the provider
     * reports canSync. Any exception is printed and swallowed, so the handler still reaches its
     * idle check.
     */
    private void performSync(ProviderBase2.Query query, ProviderBase2 provider,
                             Bundle bundle) {
        try {
            System.gc();
            if (provider.canSync()) {

                provider.setQuery(query);
                provider.setCondition(bundle);


                provider.execute();

                provider.finish();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // The finally block logs a fixed warning banner after every attempt, whether the sync
            // ran, was skipped or threw.
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "##########################################################");
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "## 2020/6/13 11:01 AM");
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "## SyncService --> 240");
            Logger2.logWarning(">>>⚠️注意⚠️<<<", "##########################################################");
        }
    }
}
