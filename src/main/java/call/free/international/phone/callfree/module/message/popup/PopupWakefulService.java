package call.free.international.phone.callfree.module.message.popup;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.cysabex.localpreferences.components.LocalIntentService;

/**
 *
 * Intent service whose callers hold a short wake lock while the intent is delivered
 *
 */
public abstract class PopupWakefulService extends LocalIntentService {
	/**
	 * Constructor
	 *
	 * @param name Used to name the worker thread, important only for debugging
	 *             (identifier).
	 */
	public PopupWakefulService(String name) {
		super(name);
		// Together with START_REDELIVER_INTENT, an intent whose work was cut off by the process
		// dying is delivered again.
		setIntentRedelivery(true);
	}

	/**
	 * One lock shared by all callers. It is created lazily under the class lock so concurrent
	 * callers never create two.
	 */
	private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
			// Counted: each send adds its own 1 s hold. Three sends in quick succession keep the
			// CPU awake until the last one expires.
			wakeLock.setReferenceCounted(true);

		}
		return (wakeLock);
	}

	/**
	 * Acquire a short wake lock and start the service with the intent
	 *
	 * @param context Context of caller
	 * @param intent  Intent to be used when sending to service.
	 */
	public static void sendWakefulIntent(Context context, Intent intent) {
		// Acquired before startService so the CPU stays awake until the service runs. The 1000 ms
		// timeout is its only release.
		getWakeLock(context.getApplicationContext()).acquire(1000);

		context.startService(intent);
	}

	/**
	 * Handle the intent in the worker thread
	 *
	 * @param intent the intent being dispatched to the service
	 */
	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			handleWakefulIntent(intent);
		} finally {
			PowerManager.WakeLock lock = getWakeLock(getApplicationContext());

			// release the hold taken in onStartCommand once the work is done
			lock.release();
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager.WakeLock lock = getWakeLock(getApplicationContext());

		// held until onHandleIntent releases it
		lock.acquire();

		super.onStartCommand(intent, flags, startId);

		// Returned regardless of what super returns.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Do the work on the background thread
	 *
	 * @param intent The Intent that got here
	 */
	abstract protected void handleWakefulIntent(Intent intent);

	private static volatile PowerManager.WakeLock wakeLock = null;

}
