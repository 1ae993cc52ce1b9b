/*
 * Drives received texts end to end under Robolectric. receive() starts MyFirebaseMessagingService
 * with an in_sms push, waits for it to stop itself, runs SmsReceiverService, then polls the
 * message provider until the text's row has a thread id. The tests then read the message
 * notification by its id, follow its PendingIntents into MainActivity or ComposeMessageActivity,
 * flip settings with tap() on the preference screen, read the rows of an open conversation, and
 * fire the AlarmManager alarms aimed at AlarmReceiver. Most tests open MainActivity and wait for
 * login before any text arrives.
 */
package call.free.international.phone.callfree;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;

import alarm.AlarmReceiver;
import alarm.PendingFlags;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.fcm.MyFirebaseMessagingService;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.message.adapter.item.MessageListItem;
import call.free.international.phone.callfree.module.message.popup.PopupService;
import call.free.international.phone.callfree.module.message.popup.SmsPopupActivity;
import call.free.international.phone.callfree.module.message.popup.SmsPopupUtilsService;
import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import notification.NotificationHelper;
import telephony.OutboxManager;

import server.ApiServer;
import server.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Texts received from the server: their notification, the message settings, the rows, the alarms. */
@RunWith(AppRunner.class)
public class MessagingTest extends AppSession {
    /**
     * The id the message notification is posted under, for one sender and for several alike, so
     * each test looks it up by this id alone.
     */
    private static final int MESSAGE_NOTIFICATION = 123;
    private static final String ANN = "+12025550143";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A text that the server pushes to the signed-in app, handed on as the app hands it on. */
    private void receive(String from, String body) {
        // The extras are those an incoming text push carries: its type "in_sms", the sender, the
        // recipient and the body.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("msg_type", "in_sms")
                .putExtra("fromNum", from).putExtra("toNUm", "+12025550100").putExtra("body", body);
        // The start id 3 is what getStopSelfId is compared with below: the wait ends once the
        // service has stopped itself for this start, that is, once it has handled the push.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class, push)
                .create().startCommand(0, 3).get();
        waitFor(() -> shadowOf(fcm).getStopSelfId() == 3);
        serve(SmsReceiverService.class);
        // The text counts as received only when the provider holds its row with a thread, since
        // threadOf gives 0 until then.
        waitFor(() -> threadOf(body) > 0);
    }

    /**
     * Looks up the thread of the first row whose body matches exactly; a null cursor and no row
     * both give 0, which callers treat as "not yet".
     */
    private long threadOf(String body) {
        try (Cursor c = app.getContentResolver().query(OutboxManager.CONTENT_URI, new String[]{"thread_id"},
                "body = ?", new String[]{body}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private Notification notification(int id) {
        // Null when nothing is posted under the id or the notification has been cancelled; the
        // tests check both cases.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of failing, but the notification
        // itself must not be null.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Taps the row of the setting on the screen, as the user would; fails when it is not shown. */
    private static void tap(PreferenceActivity screen, String key) {
        // Walks the adapter's items rather than the laid-out children, so a setting below the
        // visible rows is found too. Only the first row with the key is clicked, and for a
        // two-state setting each tap flips it.
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                return;
            }
        }
        // Reached only when no row of the list holds a Preference with this key.
        fail(key + " is not on the screen");
    }

    /**
     * Collects every MessageListItem under the view, depth first and in layout order, and does not
     * look inside a row once it is found.
     */
    private static void rows(View view, List<MessageListItem> out) {
        if (view instanceof MessageListItem) {
            out.add((MessageListItem) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Reads the body of each message row now shown under the history view. Rows not yet bound are
     * missing, so callers poll with waitFor.
     */
    private static List<String> shownBodies(ComposeMessageActivity compose) {
        List<MessageListItem> found = new ArrayList<>();
        rows(compose.findViewById(R.id.history), found);
        List<String> bodies = new ArrayList<>();
        for (MessageListItem row : found) {
            bodies.add(((TextView) row.findViewById(R.id.text_view)).getText().toString());
        }
        return bodies;
    }

    @Test
    public void aReceivedTextShowsItsNotificationAndATapOpensItsConversation() {
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        waitForLogin();
        receive(ANN, "Hello from Ann");
        waitFor(() -> notification(MESSAGE_NOTIFICATION) != null);
        Notification one = notification(MESSAGE_NOTIFICATION);
        assertEquals("Hello from Ann", text(one));
        // getSavedIntent gives the intent wrapped in the notification's tap PendingIntent, so the
        // test can check where a tap leads without sending it.
        Intent tap = shadowOf(one.contentIntent).getSavedIntent();
        assertEquals(ComposeMessageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(threadOf("Hello from Ann"), tap.getLongExtra("thread_id", 0));

        // Texts from two senders: one notification counting them; a tap opens the conversation list.
        receive("+12025550177", "Hi from Bob");
        // The notification is already shown for Ann. The wait ends once its text contains a comma,
        // which the test takes as the two-sender form.
        waitFor(() -> text(notification(MESSAGE_NOTIFICATION)).contains(","));
        Notification both = notification(MESSAGE_NOTIFICATION);
        // The title is the count string formatted with 2, one for each sender's text.
        assertEquals(app.getString(R.string.message_count_notification, 2),
                String.valueOf(both.extras.getCharSequence(Notification.EXTRA_TITLE)));
        Intent list = shadowOf(both.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        // The tap shows the Messages tab with both conversations: with the app open on the Dial tab, and at a new start.
        main.newIntent(list);
        settle(50);
        assertMessagesTabListsBoth(main.get());
        // The first instance is taken down fully so that the next open is a genuine new start.
        main.pause().stop().destroy();
        assertMessagesTabListsBoth(open(MainActivity.class, list).get());

        // Dismissing it marks both texts as seen. CommonInitializer registers the receiver at start, for the
        // JVM's first Application only (androidx.startup runs once a JVM): register it for this one.
        MessagingNotification.registerDeletedReceiver(app);
        // Before the dismissal both texts are unseen, so the drop to 0 below is the dismissal's
        // effect.
        assertEquals(2, unseen());
        try {
            // Sending the delete intent stands for the user swiping the notification away; a
            // cancelled PendingIntent ends the test as a failure.
            both.deleteIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> unseen() == 0);
    }

    private void assertMessagesTabListsBoth(MainActivity main) {
        settle(50);
        assertEquals(R.id.navigation_message, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        ListView threads = main.findViewById(R.id.main_conversation_list);
        // Header views are subtracted so that only conversation rows are counted: one for Ann, one
        // for Bob.
        waitFor(() -> threads.getAdapter().getCount() - threads.getHeaderViewsCount() == 2);
    }

    private int unseen() {
        try (Cursor c = app.getContentResolver().query(OutboxManager.CONTENT_URI, null, "seen = 0", null, null)) {
            // A null cursor gives -1, not 0, so the wait for 0 unseen texts cannot pass merely
            // because the query failed.
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void aReplyFromTheWatchActionGoesOutThroughTheServer() throws Exception {
        // The server is given a rate entry for the US before any reply is sent.
        ApiServer.putSmsRate("US", "1", "United States", "", 0, 0);
        open(MainActivity.class, new Intent());
        waitForLogin();
        receive(ANN, "Coffee?");
        waitFor(() -> notification(MESSAGE_NOTIFICATION) != null);
        // The reply is taken from the watch actions of the message notification, the first of
        // them.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(notification(MESSAGE_NOTIFICATION))
                .getActions().get(0);
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        // The typed text is stored under the remote input's result key, and addResultsToIntent
        // packs it into the answer intent as the system does for a reply typed into a
        // notification.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "On my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        // The answer is sent as the fill-in intent of the action's PendingIntent, so the receiving
        // side reads the typed text from it.
        reply.getActionIntent().send(app, 0, answer);
        // Both services are served on every poll, because the reply passes from one to the other
        // before it reaches the server.
        waitFor(() -> {
            serve(SmsPopupUtilsService.class, SmsReceiverService.class);
            return !ApiServer.getSentMessages().isEmpty();
        });
        Backend.SentSms sent = ApiServer.getSentMessages().get(0);
        assertEquals(ANN, sent.to);
        assertEquals("On my way", sent.body);
    }

    @Test
    public void notificationsAndPopupsTurnedOffInMessageSettingsAreObeyed() {
        open(MainActivity.class, new Intent());
        waitForLogin();
        // PopupService is started before the settings change, so its handling of later texts can
        // be checked.
        startService(PopupService.class, new Intent(app, PopupService.class));
        MessagingPreferenceActivity settings = open(MessagingPreferenceActivity.class, new Intent()).get();
        settle(50);
        tap(settings, "pref_key_enable_notifications");
        // Both settings start on, so these taps turn notifications and popups off, as the check on
        // the notifications setting confirms.
        tap(settings, "pref_key_enable_popup");
        assertFalse(((TwoStatePreference) settings.findPreference("pref_key_enable_notifications")).isChecked());
        started(SmsPopupActivity.class); // passes over what was started before

        receive(ANN, "Quiet one");
        // With both off, nothing is awaited, so a fixed settle gives a notification or popup the
        // time to appear before the checks that none did.
        settle(1500);
        assertNull(notification(MESSAGE_NOTIFICATION));
        assertNull(started(SmsPopupActivity.class));

        // The second taps turn both settings back on, and the next text must again post a
        // notification and start a popup.
        tap(settings, "pref_key_enable_notifications");
        tap(settings, "pref_key_enable_popup");
        receive(ANN, "Loud one");
        waitFor(() -> notification(MESSAGE_NOTIFICATION) != null);
        waitFor(() -> started(SmsPopupActivity.class) != null);
    }

    @Test
    public void theNewMessageShortcutIsKeptWhereTheStartReadsIt() {
        MessagingPreferenceActivity settings = open(MessagingPreferenceActivity.class, new Intent()).get();
        settle(50);
        // Turning the shortcut on posts it under its own notification id and stores the setting.
        tap(settings, "pref_key_notification_new");
        assertNotNull(notification(NotificationHelper.NEW_MESSAGE_NOTIFICATION_ID));
        // CommonInitializer shows the shortcut at the next start when this reads true.
        assertTrue(AppPrefs.getInstance().getPrefs().getBoolean("pref_key_notification_new", false));

        tap(settings, "pref_key_notification_new");
        assertNull(notification(NotificationHelper.NEW_MESSAGE_NOTIFICATION_ID));
        // The default passed here is true, so the check passes only when false is actually stored.
        assertFalse(AppPrefs.getInstance().getPrefs().getBoolean("pref_key_notification_new", true));
    }

    @Test
    public void theOpenConversationShowsItsTextsAsRowsWithoutANotification() {
        open(MainActivity.class, new Intent());
        waitForLogin();
        receive(ANN, "First text");
        waitFor(() -> notification(MESSAGE_NOTIFICATION) != null);
        ComposeMessageActivity compose = open(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(app, threadOf("First text"))).get();
        waitFor(() -> shownBodies(compose).contains("First text"));
        // The conversation on screen is read: its notification goes.
        waitFor(() -> notification(MESSAGE_NOTIFICATION) == null);

        receive(ANN, "Second text");
        waitFor(() -> shownBodies(compose).contains("Second text"));
        // A fixed settle gives a notification time to appear before the check that the second
        // text, arriving in the open conversation, posted none.
        settle(500);
        assertNull(notification(MESSAGE_NOTIFICATION));
    }

    @Test
    public void theAppsAlarmsReachAlarmReceiver() {
        open(MainActivity.class, new Intent());
        // An array, so the anonymous observer can count refreshes into a variable the test reads
        // afterwards.
        int[] refreshes = {0};
        // Counts each messenger_refresh_remote_bc event, the refresh the remote broadcast alarms
        // cause.
        EventMessenger.observeForever(new GeneralLetter("messenger_refresh_remote_bc", null) {
            @Override
            public void onReceived(ValueBox box) {
                refreshes[0]++;
            }
        });
        // The time is a minute ahead only so the alarms can be scheduled; the test fires them
        // directly and does not wait for it.
        long later = System.currentTimeMillis() + 60_000;
        // The remote broadcast alarms of the Messages tab (105) and of the Dial tab (103).
        CommonTools.scheduleAlarm(app, later, 105, PendingFlags.createIntent(app));
        CommonTools.setAlarm(app, later, 103, AlarmReceiver.remoteBcIntent(app));
        // PopupService's wake-up (102) and its one-day call/SMS tracker (104).
        startService(PopupService.class, new Intent(app, PopupService.class));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms whose PendingIntent targets AlarmReceiver are fired; any other scheduled
            // alarm is left alone.
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
            }
        }
        settle(50);
        // Two refreshes, one from each remote broadcast alarm. The tracker alarm's effect is
        // checked through its stored flag instead.
        assertEquals(2, refreshes[0]);
        assertTrue(AppPrefs.getInstance().getBoolean("pref_put_tracker_call_sms", false));
    }
}
