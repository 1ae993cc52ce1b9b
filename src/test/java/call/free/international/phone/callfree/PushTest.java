/*
 * Feeds command pushes to the app's Firebase messaging service under Robolectric and checks what
 * each one leads to: the notification's tap target, a started service, or a started activity.
 * push() builds the message intent, starts the service and waits for it to stop itself. Then it
 * drains the main looper so that posted notifications and activity starts can be seen. tapOn()
 * finds a posted notification by title and returns the intent inside its content PendingIntent.
 * The credit test sets remote config through AppSession and clears it in a finally block.
 */
package call.free.international.phone.callfree;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.fcm.MyFirebaseMessagingService;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.module.push.CreditDialogActivity;
import call.free.international.phone.callfree.module.push.PushWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** FCM command pushes (those with a notification block), as the messaging service gets them. */
@RunWith(AppRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands a command push to the app's FCM service and waits until the service has handled it. */
    static void push(String... keysAndValues) throws InterruptedException {
        // Every push carries a gcm.n.title extra, which the messaging library reads as a
        // notification block; the command keys go in beside it as plain data extras.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("gcm.n.title", "push");
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Start id 7 is only a marker; the loop below waits for the service to stop itself with
        // it.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, intent)
                .create().startCommand(0, 7).get();
        // Polls at most 400 times with 25 ms sleeps, so the wait is capped at about 10 seconds.
        for (int i = 0; i < 400 && shadowOf(service).getStopSelfId() != 7; i++) {
            Thread.sleep(25);
        }
        assertEquals(7, shadowOf(service).getStopSelfId());
        // The service may post its work to the main looper, so that work must run before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where a tap on the push's notification, found by its title, leads. */
    private Intent tapOn(String title) {
        // The first notification whose title matches wins; String.valueOf turns a missing title
        // into "null" instead of throwing.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void upgradePushNotifiesAndATapOpensTheForcedUpgradeWindow() throws Exception {
        // The content holds two lines joined by ';', which the window shows as separate lines.
        push("msg_type", "upgrade", "title", "New version", "content", "Faster calls;Fewer drops", "force_update", "1");
        Intent tap = tapOn("New version");
        assertEquals(PushWindowActivity.class.getName(), tap.getComponent().getClassName());

        PushWindowActivity window = Robolectric.buildActivity(PushWindowActivity.class, tap).setup().get();
        assertEquals("New version", ((TextView) window.findViewById(R.id.push_title)).getText().toString());
        assertEquals("Faster calls\nFewer drops", ((TextView) window.findViewById(R.id.push_content)).getText().toString());
        // Forced: no close button, and Back does not leave.
        assertEquals(View.GONE, window.findViewById(R.id.iv_close_pushpage).getVisibility());
        window.onBackPressed();
        assertFalse(window.isFinishing());
    }

    @Test
    public void otherCommandPushesLeadWhereTheirTypeSays() throws Exception {
        push("msg_type", "recommend_app", "title", "Try it", "package_name", "org.example.app");
        // For recommend_app, the tap opens a market: details link built from package_name.
        assertEquals("market://details?id=org.example.app", tapOn("Try it").getDataString());
        push("msg_type", "emergency", "title", "Outage", "link_url", "https://status.example/");
        assertEquals("https://status.example/", tapOn("Outage").getDataString());
        push("msg_type", "theme", "title", "New look", "theme_id", "3");
        assertEquals(MainActivity.class.getName(), tapOn("New look").getComponent().getClassName());

        // A number taken back becomes a team message (type 2, sub type 207) from the app.
        push("msg_type", "notify_recycle_num");
        // This push produces no notification to check; the service it starts with an SMS_DELIVER
        // action is what gets checked.
        Intent deliver = AppSession.startedService(SmsReceiverService.class);
        assertEquals("android.provider.Telephony.SMS_DELIVER", deliver.getAction());
        assertEquals("2", deliver.getStringExtra("msg_sms_type"));
        assertEquals("207", deliver.getStringExtra("msg_sms_sub_type"));
        assertEquals(app.getString(R.string.noti_body_pretext_recycle_num), deliver.getStringExtra("body"));
    }

    @Test
    public void creditPushIsHonouredOnlyWhenItsAuthMatchesRemoteConfig() throws Exception {
        // The try/finally clears this config, so other tests never see string_push_auth.
        AppSession.remoteConfig("string_push_auth", "k1");
        try {
            // Without an auth the service drops it.
            push("msg_type", "credit", "push_credit_title", "Credits", "push_credit_credit", "5");
            // A credit push without string_push_auth starts no activity at all.
            assertNull(shadowOf(app).getNextStartedActivity());

            // With one it goes to MainActivity, which opens the credit dialog only when the auth
            // matches remote config's string_push_auth.
            assertNull(creditDialogAfterPushWithAuth("k0"));
            Intent dialog = creditDialogAfterPushWithAuth("k1");
            assertEquals("Credits", dialog.getStringExtra("push_credit_title"));
            // The credit is sent as the string "5" and reaches the dialog as the double 5.0; a
            // delta of 0 requires an exact match.
            assertEquals(5.0, dialog.getDoubleExtra("push_credit_credit", 0), 0);
        } finally {
            AppSession.clearRemoteConfig();
        }
    }

    /** The credit dialog that MainActivity starts for a credit push with that auth, or null. */
    private Intent creditDialogAfterPushWithAuth(String auth) throws Exception {
        push("msg_type", "credit", "push_credit_title", "Credits", "push_credit_credit", "5", "string_push_auth", auth);
        // The service itself never opens the dialog: it starts MainActivity and passes the auth
        // along.
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(auth, toMain.getStringExtra("string_push_auth"));
        // MainActivity makes the auth check during setup and the looper idle that follows.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = null;
        // Drains every started activity and keeps the last credit dialog, so nothing is left over
        // to confuse the next call in the same test (k0 then k1).
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (CreditDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
                dialog = started;
            }
        }
        return dialog;
    }
}
