/*
 * Forwards broadcasts to SmsReceiverService while holding a partial wake lock, so the device stays
 * awake until the service has taken the work. A static lock object guards one shared wake lock.
 * Because the lock is not reference counted, beginStartingService may acquire it many times and a
 * single release in finishStartingService frees it. The singleton from getInstance is also the
 * receiver that the service registers for service-state broadcasts.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import call.free.international.phone.callfree.tools.ServiceStarter;

public class SmsReceiverManager extends BroadcastReceiver {

	private static SmsReceiverManager instance;
	static final Object lock = new Object();
	static PowerManager.WakeLock wakeLock;

	public static void beginStartingService(Context context, Intent intent) {
		try {
			synchronized (lock) {
				if (wakeLock == null) {
					PowerManager powerManager = (PowerManager) context
							.getSystemService(Context.POWER_SERVICE);
					wakeLock = powerManager.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK,
							"StartingAlertService");
					wakeLock.setReferenceCounted(false);
				}
				wakeLock.acquire();
				ServiceStarter.startServiceCompat(context, intent, "SRM - 88");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void finishStartingService(Service service, int startId) {
		synchronized (lock) {
			if (wakeLock != null) {
				if (service.stopSelfResult(startId)) {
					wakeLock.release();
				}
			}
		}
	}

	public static SmsReceiverManager getInstance() {
		if (instance == null) {
			instance = new SmsReceiverManager();
		}
		return instance;
	}

	protected void handleReceive(Context context, Intent intent,
			boolean fromAppBoot) {
		String action = intent.getAction();

		// SMS_DELIVER arriving through onReceive is always dropped, because onReceive passes
		// fromAppBoot as false; every other action is sent on to the service.
		if (!fromAppBoot
				&& action.equals("android.provider.Telephony.SMS_DELIVER")) {
			return;
		}

		intent.setClass(context, SmsReceiverService.class);
		// The broadcast result code travels as the "result" extra, which handleSmsSent reads as
		// the send status.
		intent.putExtra("result", getResultCode());
		beginStartingService(context, intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		handleReceive(context, intent, false);
	}
}
