package call.free.international.phone.callfree.module.overlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import call.free.international.phone.callfree.module.event.OnReturnAppEvent;
import permission.PermissionUtils;

/**
 * Runs while the user is in the system's overlay settings: it checks twice a second whether the
 * overlay permission is granted and then posts OnReturnAppEvent, which brings the call screen
 * back to the front. It gives up after two minutes.
 */
public class ReturnService extends Service {
    private static final long CHECK_INTERVAL_MS = 500;
    private static final long GIVE_UP_MS = 2 * 60 * 1000;
    private static ReturnService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (PermissionUtils.hasOverlayPermission(ReturnService.this)) {
                EventBus.getDefault().post(new OnReturnAppEvent());
                stopSelf();
            } else if (System.currentTimeMillis() - startedAt > GIVE_UP_MS) {
                stopSelf();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, ReturnService.class));
        } catch (IllegalStateException e) {
            // the app is in the background and may not start services
        }
    }

    public static void stop() {
        if (running != null) {
            running.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startedAt = System.currentTimeMillis();
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_INTERVAL_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
