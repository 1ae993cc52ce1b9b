/*
 * Base class for background services that keep the CPU awake while a queued intent waits and runs.
 * startWakefully takes a short timed hold on a shared partial wake lock before starting the
 * service, and onStartCommand adds an untimed hold for each start. onHandleIntent releases one
 * hold after the subclass's handleIntent returns or throws. Intent redelivery is on, so an intent
 * whose process is killed during the work is delivered again.
 */
package com.prinono.callfree.modules.msg.popup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public abstract class WakefulIntentService extends IntentService {

	// WakeLock
	private volatile static WakeLock wakeLock = null;

	public WakefulIntentService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	private synchronized static WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
			// Reference counted, so each acquire needs its own release before the CPU may sleep.
			wakeLock.setReferenceCounted(true);

		}

		return wakeLock;
	}

	@Override
    protected final void onHandleIntent(Intent intent) {
		try {
			handleIntent(intent);

		} finally {
			// release the hold taken in onStartCommand once the work is done
			getWakeLock(getApplicationContext()).release();
		}
	}


	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		getWakeLock(getApplicationContext()).acquire();

		super.onStartCommand(intent, flags, startId);

		return START_REDELIVER_INTENT;
	}

	public static void startWakefully(Context context, Intent intent) {
		// The one-second timed hold covers the gap until onStartCommand takes its own hold.
		getWakeLock(context.getApplicationContext()).acquire(1000);
		context.startService(intent);
	}

	protected abstract void handleIntent(Intent intent);
}
