/*
 * Robolectric tests of MainActivity's bottom-navigation tabs, driven by the app-wide
 * "messenger_jump" event and checked through what each tab's views show. openMain builds the
 * activity and drains the main looper, jump posts a flag and its data and drains it again, and tab
 * finds the fragment now in front. Work that answers on other threads is awaited with waitFor,
 * which keeps draining the looper while it polls. List contents are compared as visible text
 * through rows and texts. The contacts test registers DeviceContacts first, so the contacts tab
 * reads that fixed data.
 */
package call.free.international.phone.callfree;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.contact.ContactFragment;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.message.emoji.EmojiManagerActivity;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.module.mine.AboutActivity;
import call.free.international.phone.callfree.module.mine.FAQActivity;
import call.free.international.phone.callfree.module.mine.SMSRatesActivity;
import call.free.international.phone.callfree.module.mine.recharge.RechargeRecordActivity;
import call.free.international.phone.callfree.module.mine.ringtone.RingtoneActivity;
import call.free.international.phone.callfree.module.mine.wallpaper.WallpaperActivity;
import call.free.international.phone.callfree.module.widgets.EmptyContentView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.calllog.CallLogDao;
import messaging.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's tabs, as the app moves between them and as each tab shows its data. */
@RunWith(AppRunner.class)
public class TabsTest {

    /**
     * JUnit runs this before each test, so only the MainActivity a test opens itself reacts to the
     * flags it posts with jump.
     */
    @Before
    public void dropJumpObserversOfEarlierTests() {
        // Activities of earlier tests stay created and would still follow the app-wide event.
        EventMessenger.getInstance().remove("messenger_jump");
    }

    static MainActivity openMain() {
        // setup() takes the activity through create, start, resume and visible. The idle that
        // follows runs the work it queued on the main looper, so callers find the first tab's
        // views in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Runs only the main-looper tasks that are due now and does not advance the clock, so
        // delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of the tab in front. */
    static Fragment tab(MainActivity main) {
        // The navigation host's child fragment manager marks the shown destination as its primary
        // navigation fragment, so this follows each tab switch.
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static void jump(int flag, String data) {
        // Idling after the post lets any observer's tab switch finish before the caller asserts on
        // the navigation bar.
        EventMessenger.post("messenger_jump", ValueBox.of(flag, data));
        idle();
    }

    /** Loaders, query handlers and services answer on their own threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 rounds with 25 ms sleeps give about 10 seconds. Each round first runs main-looper
        // work, so results posted back from other threads are delivered, and then checks the
        // condition before sleeping, so a condition that is already true returns at once.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** The rows of a list below its headers, each as the texts it shows. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter's count includes the header views, so starting at getHeaderViewsCount makes
        // the first entry the first data row. getView with a null convertView inflates a fresh
        // row, so reading never touches the rows on screen.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    static String texts(View view) {
        // Hidden views, whether INVISIBLE or GONE, add nothing, and neither do their children.
        // This is why a section letter appears only on the first row of its group, as in "A Alice"
        // followed by "Anna".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text is followed by one space, so a header "A" and a name "Alice" give "A Alice
            // ", which rows trims to "A Alice".
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        // Views that are neither text nor a group, such as images, add an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The device's contacts, as its contacts provider lists them in sort-key order. */
    public static class DeviceContacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The uri, selection, arguments and sort order are all ignored, so every query returns the
         * same three rows, already in name order.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String[] names = {"Alice", "Anna", "Bob"};
            for (int i = 0; i < names.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // _ID gets 1, 2 and 3, PHOTO_THUMBNAIL_URI gets null, and every other
                    // projected column gets the name. Whichever name columns the fragment asks for
                    // therefore read "Alice", "Anna" or "Bob".
                    row[c] = projection[c].equals(Contacts._ID) ? (Object) (i + 1)
                            : projection[c].equals(Contacts.PHOTO_THUMBNAIL_URI) ? null : names[i];
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void jumpFlagsMoveTheBottomNavigation() {
        MainActivity main = openMain();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // Each pair holds a jump flag and the navigation item it should select. The order makes
        // every jump land on a different tab from the one before, and flag 7 after the mine tab
        // shows that it also selects dial.
        int[][] flagToTab = {{0, R.id.navigation_contact}, {2, R.id.navigation_dial},
                {1, R.id.navigation_message}, {3, R.id.navigation_credit}, {4, R.id.navigation_mine},
                {7, R.id.navigation_dial}};
        for (int[] row : flagToTab) {
            jump(row[0], "");
            assertEquals("flag " + row[0], row[1], nav.getSelectedItemId());
        }
        // Flag 5 hands a number to the dial page in front (the dial search posts it there).
        jump(5, "15551234567");
        assertEquals(R.id.navigation_dial, nav.getSelectedItemId());
        // The leading 1 of "15551234567" becomes "+1" in the area field, and the remaining ten
        // digits "5551234567" fill the digits field.
        View view = tab(main).getView();
        assertEquals("+1", ((TextView) view.findViewById(R.id.area_et)).getText().toString());
        assertEquals("5551234567", ((TextView) view.findViewById(R.id.digits)).getText().toString());
    }

    @Test
    public void contactsTabAsksForThePermissionThenListsContactsUnderLetterHeaders() throws Exception {
        // This must come before openMain, so that the contacts tab's queries to the
        // ContactsContract authority reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = openMain();
        jump(0, "");
        ContactFragment contacts = (ContactFragment) tab(main);
        EmptyContentView empty = contacts.getView().findViewById(R.id.empty_list_view);
        // Without READ_CONTACTS the tab shows its empty view and lists no rows.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, rows(contacts.getListView()).size());

        empty.getActionView().performClick();
        // Robolectric records the permission request instead of showing a system dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        // Robolectric does not deliver the result itself, so the test grants the permissions and
        // calls onRequestPermissionsResult by hand. A new int array is all zeros, which equals
        // PERMISSION_GRANTED for every permission.
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // The contacts load off the main thread, so the test polls until all three rows appear.
        waitFor("contacts", () -> rows(contacts.getListView()).size() == 3);
        // Alice and Anna share the letter A, so only Alice's row shows the header letter, and
        // Bob's row shows B.
        assertEquals(Arrays.asList("A Alice", "Anna", "B Bob"), rows(contacts.getListView()));
        assertEquals(View.GONE, empty.getVisibility());
        // The address book is not empty, so no message says it is.
        assertNull(AppSession.find(main.getWindow().getDecorView(), "You've got no contacts in your address book."));
    }

    @Test
    public void messagesTabListsAnArrivedMessageAndDeletesTheSelectedThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openMain();
        jump(1, "");
        ListView list = tab(main).getView().findViewById(R.id.main_conversation_list);
        // Waiting for the invite layout in the list's empty view means the list has loaded once,
        // empty, before any message arrives.
        waitFor("empty list", () -> list.getEmptyView().findViewById(R.id.invite_friends_layout).getVisibility() == View.VISIBLE);

        // A message arrives as the FCM service hands it on: an SMS_DELIVER intent to the service.
        Map<String, String> push = new HashMap<>();
        push.put("msg_type", "in_sms");
        push.put("fromNum", "+15550001111");
        push.put("toNUm", "+15559990000");
        push.put("body", "See you at eight");
        CallLogDao.dispatchInSms(app, push);
        // Robolectric records services that are started instead of running them, so the test
        // builds SmsReceiverService itself and feeds it the start intent. startCommand passes
        // flags 0 and start id 1.
        Robolectric.buildService(SmsReceiverService.class, AppSession.startedService(SmsReceiverService.class)).create().startCommand(0, 1);
        waitFor("the thread", () -> rows(list).size() == 1);
        // The row text is also the assertion message, so a failure shows what the row held.
        assertTrue(rows(list).get(0), rows(list).get(0).contains("See you at eight"));

        // Long press selects the thread, the delete action asks, and confirming deletes it.
        int position = list.getHeaderViewsCount();
        View row = list.getAdapter().getView(position, null, list);
        // The long-click listener is called directly, with the row view and the adapter's id for
        // that position.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        // Sends the delete item through the activity's menu handling, as a tap on that menu item
        // would.
        shadowOf(main).clickMenuItem(R.id.conversation_delete);
        // The dialog can appear only after queued work has run, and an earlier dialog may still be
        // the latest one. The test therefore waits until the latest dialog holds the confirm
        // button.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_confirm).performClick();
        waitFor("the deletion", () -> rows(list).isEmpty());
        // An empty inbox in the app's provider shows that the deletion reached the message store
        // and not only the list.
        try (Cursor left = app.getContentResolver().query(Uri.parse("content://com.prinono.callfree.sms/inbox"), null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void aThreadHoldingOnlyADraftShowsTheDraftInTheMessagesList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ComposeMessageActivity> compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createComposeIntent(app, 0)).setup();
        ((EditText) compose.get().findViewById(R.id.recipients_editor)).setText("+15550002222");
        ((EditText) compose.get().findViewById(R.id.embedded_text_editor)).setText("Running late");
        // Leaving the compose screen keeps the unsent text as the new thread's draft.
        compose.pause().stop().destroy();

        MainActivity main = openMain();
        jump(1, "");
        ListView list = tab(main).getView().findViewById(R.id.main_conversation_list);
        // The compose screen is destroyed before MainActivity opens, so the single thread row
        // comes from the saved draft.
        waitFor("the thread", () -> rows(list).size() == 1);
        // The draft row shows the has_draft string directly followed by the draft text.
        assertTrue(rows(list).get(0), rows(list).get(0).contains(app.getString(R.string.has_draft) + "Running late"));

        // A text that arrives in the thread later leaves the draft as the thread's snippet.
        ContentValues arrived = new ContentValues();
        arrived.put("address", "+15550002222");
        arrived.put("body", "Where are you?");
        app.getContentResolver().insert(Uri.parse("content://com.prinono.callfree.sms/inbox"), arrived);
        try (Cursor thread = app.getContentResolver().query(Conversation.CONVERSATIONS_URI,
                new String[]{"message_count", "snippet"}, null, null, null)) {
            // moveToFirst returns false on an empty cursor, so this first checks that the thread
            // exists at all.
            assertTrue(thread.moveToFirst());
            // A message_count of 1 counts only the received text, so the draft is not counted as a
            // message.
            assertEquals(1, thread.getInt(0));
            assertEquals("Running late", thread.getString(1));
        }
    }

    @Test
    public void mineRowsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openMain();
        jump(4, "");
        ViewGroup panel = tab(main).getView().findViewById(R.id.ll_bottom_panel);
        // Each entry pairs a row's view tag with the activity that tapping the row should start.
        Object[][] rowToScreen = {{"wallpaper", WallpaperActivity.class}, {"ringtone", RingtoneActivity.class},
                {"emoji", EmojiManagerActivity.class}, {"setting", MessagingPreferenceActivity.class},
                {"recharge", RechargeRecordActivity.class}, {"faq", FAQActivity.class},
                {"rate", SMSRatesActivity.class}, {"about", AboutActivity.class}};
        // getNextStartedActivity removes one recorded intent per call and gives null once none are
        // left. Draining the queue makes the first call after each click return that click's
        // intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Screens the main screen itself opened at start.
        }
        for (Object[] entry : rowToScreen) {
            // findViewWithTag searches the panel and all of its descendants for a view whose tag
            // equals the string.
            panel.findViewWithTag(entry[0]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            // Starting the recorded intent as a real activity and checking isFinishing shows that
            // the screen does not close itself as soon as it opens.
            Activity screen = Robolectric.buildActivity(((Class<?>) entry[1]).asSubclass(Activity.class), next).setup().get();
            idle();
            assertFalse((String) entry[0], screen.isFinishing());
        }
        // "Get credits" moves to the credit tab.
        panel.findViewWithTag("credit").performClick();
        // The credit row switches tabs instead of starting an activity, so the test idles and then
        // checks the navigation bar.
        idle();
        assertEquals(R.id.navigation_credit, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
