package com.prinono.callfree.modules.msg.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Telephony;

import com.prinono.callfree.utils.IntentLauncher;

/**
 * Non-privileged SMS receiver. Forwards received SMS intents to {@link SmsReceiverService}
 * while holding a wake lock.
 */
public class SmsReceiverManager extends BroadcastReceiver {
    static final Object lock = new Object();
    private static SmsReceiverManager instance;
    /**
     * Shared by beginStartingService and finishStartingService, guarded by lock and created on
     * first use.
     */
    static PowerManager.WakeLock wakeLock;

    public static SmsReceiverManager getInstance() {
        if (instance == null)
            instance = new SmsReceiverManager();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatchSms(context, intent, false);
    }

    protected void dispatchSms(Context context, Intent intent, boolean replaceIntent) {
        // SMS_DELIVER is only handled by the privileged receivers
        if (replaceIntent || !intent.getAction().equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
            // The broadcast intent itself is redirected to the service and carries the receiver's
            // result code as "result".
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());

            beginStartingService(context, intent);
        }
    }

    public static void beginStartingService(Context context, Intent intent) {
        try {
            synchronized (lock) {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                    // Not reference counted: several acquires are all undone by a single release.
                    wakeLock.setReferenceCounted(false);
                }
                // Held from here until finishStartingService releases it, so the device stays
                // awake while the service starts.
                wakeLock.acquire();
                IntentLauncher.startService(context, intent, "SRM - 88");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called back by the service when it's finished processing a message,
     * to help release the WakeLock.
     *
     * @param service The calling service.
     * @param startId The service start id provided to that service when it was started from the start intent.
     */
    public static void finishStartingService(Service service, int startId) {
        synchronized (lock) {
            if (wakeLock != null) {
                // Released only when stopSelfResult succeeds, meaning startId is the latest start;
                // an older id keeps the lock for pending work.
                if (service.stopSelfResult(startId))
                    wakeLock.release();

            }
        }
    }
}
