package call.free.international.phone.callfree;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.calllog.CallLogDao;
import call.free.international.phone.call.R;
import dialog.MaterialDialog;
import call.free.international.phone.callfree.module.dial.calling.CallResultActivity;
import call.free.international.phone.callfree.module.dial.calling.CallingActivity;
import call.free.international.phone.callfree.module.dial.calling.FlashMainService;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import server.ApiServer;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VoIP calls: dialling out from the Dial tab, and a call push ringing in. */
@RunWith(AppRunner.class)
public class CallsTest extends AppSession {
    private static final String NUMBER = "+12025550143";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device plays the ringtone (a long one: a short looping one floods Robolectric's queue).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    /**
     * Opens MainActivity, which wakes the call service and logs the device in, until the service is
     * registered; the service is bound as the calling screen binds it. The system would run the
     * service at once, before the login's reply arrives; Robolectric runs none, so the test starts
     * it first, as MainActivity does, and hands it the app's later starts.
     */
    private ActivityController<MainActivity> loginWithCallService() {
        CallManagerService service = startService(CallManagerService.class, new Intent(app, CallManagerService.class));
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        waitFor(() -> {
            serve(CallManagerService.class);
            return AppPrefs.getInstance().getSettingPrefs().getBoolean("pref_call_reg_ready", false);
        });
        Intent bind = new Intent(app, CallManagerService.class).setAction("com.prinono.callfree.BIND_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CallManagerService.class), service.onBind(bind));
        return main;
    }

    /** The app's last call log row for NUMBER: {type, duration}. */
    private long[] logged() {
        try (Cursor c = app.getContentResolver().query(CallLogDao.callLogUri, new String[]{"type", "duration"},
                "number = ?", new String[]{NUMBER}, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return new long[]{c.getLong(0), c.getLong(1)};
        }
    }

    /** How many calls to NUMBER the app's call log holds. */
    private int callsLogged() {
        try (Cursor c = app.getContentResolver().query(CallLogDao.callLogUri, null, "number = ?", new String[]{NUMBER}, null)) {
            return c.getCount();
        }
    }

    private static String callTime(CallingActivity calling) {
        return ((TextView) calling.findViewById(R.id.call_time)).getText().toString();
    }

    @Test
    public void dialTabCallsANumberWithCreditAndTheCallIsLogged() throws Exception {
        ActivityController<MainActivity> main = loginWithCallService();
        // Without credit for one minute the low-balance dialog shows instead of a call.
        EventMessenger.post("messenger_jump", ValueBox.of(5, NUMBER));
        settle(500);
        assertNull(started(CallingActivity.class));
        MaterialDialog lowBalance = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(lowBalance.isShowing());
        assertTrue(((TextView) lowBalance.getCustomView()).getText().toString().startsWith("Your balance is too low. A call costs"));
        lowBalance.dismiss();

        // Credit bought in the store is verified when the app next comes to the front.
        ApiServer.registerPurchase("iap_callfree_1000", "GPA.1", "token-1");
        PlayStoreStandIn.addPurchase(BillingClient.ProductType.INAPP, new Purchase("{\"orderId\":\"GPA.1\","
                + "\"productId\":\"iap_callfree_1000\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1}", ""));
        EventMessenger.post("messenger_start_iap", ValueBox.of("iap_callfree_1000"));
        leaveAndReturn(main);
        waitFor(() -> User.getInstance().getCredits() > 0);

        EventMessenger.post("messenger_jump", ValueBox.of(5, NUMBER));
        settle(500);
        Intent call = started(CallingActivity.class);
        assertEquals("com.prinono.callfree.MAKE_CALL", call.getAction());
        assertEquals(NUMBER, call.getStringExtra("number"));

        CallingActivity calling = open(CallingActivity.class, call).get();
        waitFor(() -> callTime(calling).matches("\\d\\d:\\d\\d"));
        // The call lasts a second or more (the app times it by the wall clock).
        waitFor(() -> !callTime(calling).equals("00:00"));
        calling.findViewById(R.id.hang_up).performClick();
        assertTrue(calling.isFinishing());
        // The app's own call log holds the outgoing call (type 2) with its length.
        waitFor(() -> logged()[1] >= 1);
        assertEquals(2, logged()[0]);
        // The phone's own call log gets the number too.
        waitFor(() -> shadowOf(app.getContentResolver()).getInsertStatements().stream().anyMatch(s ->
                CallLog.Calls.CONTENT_URI.equals(s.getUri()) && NUMBER.equals(s.getContentValues().getAsString(CallLog.Calls.NUMBER))));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void theDialTabTakesItsCountryFromTheSimRatherThanTheLanguage() {
        // A British SIM (the phone reports its country in lower case) in a phone set to US English.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        waitForLogin();
        // The user opens the Dial tab: the number is dialled in the SIM's country.
        EventMessenger.post("messenger_jump", ValueBox.of(2));
        settle(100);
        assertEquals("United Kingdom", ((TextView) main.get().findViewById(R.id.tv_country_code_title)).getText().toString());
        assertEquals("+44", ((TextView) main.get().findViewById(R.id.area_et)).getText().toString());
    }

    /** A call push from NUMBER arrives; returns the call screen it rings. */
    private Intent ringIn() throws Exception {
        // FCM starts its service with the push's data as extras.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo fcm = app.getPackageManager().resolveService(push, 0);
        Bundle data = new Bundle();
        data.putString("sinch", "call");
        data.putString("name", NUMBER);
        push.putExtras(data).setClassName(app, fcm.serviceInfo.name);
        Robolectric.buildService(Class.forName(fcm.serviceInfo.name).asSubclass(android.app.Service.class), push)
                .create().startCommand(0, 1);

        Intent[] ring = new Intent[1];
        waitFor(() -> (ring[0] = started(CallingActivity.class)) != null);
        return ring[0];
    }

    @Test
    public void callPushRingsTheCallScreenToAnswer() throws Exception {
        loginWithCallService();
        Intent ring = ringIn();
        assertEquals("com.prinono.callfree.ANWSER_CALL", ring.getAction());
        assertEquals(NUMBER, ring.getStringExtra("number"));
        CallingActivity calling = open(CallingActivity.class, ring).get();
        settle(500);
        calling.findViewById(R.id.answer).performClick();
        waitFor(() -> callTime(calling).matches("\\d\\d:\\d\\d"));
        assertEquals(1, logged()[0]);
    }

    @Test
    public void aCallPushDuringACellularCallCanBeDeclinedAndIsLoggedAsMissed() throws Exception {
        loginWithCallService();
        // The user is on a call of the phone's own when the app call comes in.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        CallingActivity calling = open(CallingActivity.class, ringIn()).get();
        settle(500);
        // The screen offers to answer or decline; the user declines, and the call is logged as missed (type 3).
        assertEquals(View.VISIBLE, calling.findViewById(R.id.hang_up_or_answer_layout).getVisibility());
        calling.findViewById(R.id.receiver_reject).performClick();
        settle(500);
        assertEquals(3, logged()[0]);
    }

    @Test
    public void aCellularCallThatEndsOpensTheCallResultScreen() throws Exception {
        remoteConfig("boolean_call_result_enable", "true");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        open(MainActivity.class, new Intent());
        settle(100);
        serve(FlashMainService.class);
        // The phone's own call: off hook without ringing (dialled out), then idle again.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
            settle(50);
        }
        Intent shown = started(CallResultActivity.class);
        assertNotNull(shown);
        // The phone's clock is on India's time, half an hour off a whole-hour zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            CallResultActivity result = open(CallResultActivity.class, shown).get();
            assertEquals(NUMBER, ((TextView) result.findViewById(R.id.tv_result_phone_code)).getText().toString());
            assertEquals("Call End", ((TextView) result.findViewById(R.id.tv_type)).getText().toString());
            // The phone's own log holds no length for the call, so it shows 00:00 in any zone.
            assertEquals("00:00", ((TextView) result.findViewById(R.id.tv_result_call_time)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deletingAGroupedCallLogRowDeletesAllItsCalls() throws Exception {
        // Two calls to one number, a minute apart: the Dial tab's log shows them as one row.
        for (long ago : new long[]{120_000, 60_000}) {
            ContentValues call = new ContentValues();
            call.put("number", NUMBER);
            call.put("type", 2);
            call.put("date", System.currentTimeMillis() - ago);
            call.put("duration", 30);
            app.getContentResolver().insert(CallLogDao.callLogUri, call);
        }
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        EventMessenger.post("messenger_jump", ValueBox.of(2));
        RecyclerView list = main.get().findViewById(R.id.call_log_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        // The user taps the row, its trash button, then "Delete this call".
        list.getChildAt(0).findViewById(R.id.primary_action_view).performClick();
        settle(50);
        list.getChildAt(0).findViewById(R.id.delete_action).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.delete_one_calllog).performClick();

        // Both calls go, and the row with them.
        waitFor(() -> callsLogged() < 2);
        assertEquals(0, callsLogged());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }
}
