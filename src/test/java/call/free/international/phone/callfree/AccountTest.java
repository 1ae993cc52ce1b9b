/*
 * Drives the app's account flows against the ApiServer test server under AppRunner, with
 * AppSession resetting the User singleton and the server before each test. Each test opens
 * MainActivity and waits for the silent device login. The tests then check the issued uid, token
 * and credits, a login refused for a wrong signing key that succeeds on the next resume, phone
 * verification with the logged code, and the per-number limit on code requests. requestCode and
 * signIn type into the login screens and click, and the tests then run the main looper with settle
 * or waitFor until the result shows.
 */
package call.free.international.phone.callfree;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.login.LoginInputNumActivity;
import call.free.international.phone.callfree.module.login.LoginVerifyCodeActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.user.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device account (silent login and token) and phone verification, against the server stand-in. */
@RunWith(AppRunner.class)
public class AccountTest extends AppSession {

    @Test
    public void mainScreenLogsTheDeviceInAndGetsItsToken() {
        open(MainActivity.class, new Intent());
        waitForLogin();
        User user = User.getInstance();
        String uid = user.getUid();
        assertFalse(uid.isEmpty());
        assertFalse(user.getAccessToken().isEmpty());
        assertTrue(user.isNewUser());
        // A new device's balance in the app must equal the server's record for that uid exactly
        // (delta 0).
        assertEquals(ApiServer.getCredit(uid), user.getCredits(), 0);
    }

    @Test
    public void aRefusedSignatureLeavesTheUserLoggedOutUntilTheNextResume() {
        // The server checks with another key than the one the app signs with.
        System.setProperty(ApiServer.KEY_PROPERTY, "other-key");
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        // A short run of the looper lets the first, refused attempt start before polling.
        settle(20);
        // A login in flight is not asked for again; once refused, it may be.
        waitFor(() -> User.getInstance().shallUserLogin());
        assertFalse(User.getInstance().isLoggedIn());
        assertEquals("", User.getInstance().getAccessToken());

        // Restores the key the app signs with, so the login that the resume triggers is accepted.
        System.setProperty(ApiServer.KEY_PROPERTY, appKey());
        leaveAndReturn(main);
        waitForLogin();
        assertFalse(User.getInstance().getAccessToken().isEmpty());
    }

    @Test
    public void theNumberIsVerifiedWithTheIssuedCodeOnlyAndBound() {
        open(MainActivity.class, new Intent());
        waitForLogin();
        LoginInputNumActivity input = open(LoginInputNumActivity.class, new Intent()).get();
        ShadowActivity.IntentForResult request = requestCode(input, "2015550123");
        assertNotNull(request);
        // 1000 is the request code the input screen starts verification with; the same intent is
        // handed back below as its result.
        assertEquals(1000, request.requestCode);
        LoginVerifyCodeActivity verify = open(LoginVerifyCodeActivity.class, request.intent).get();
        settle(100);
        // The sign-in stand-in "sends" its code to Logcat, where the user reads it.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String message = sent.get(sent.size() - 1).msg;
        assertTrue(message.contains("+12015550123"));
        // The code is the last six characters of the message, e.g. a message ending in 482913
        // gives 482913.
        String code = message.substring(message.length() - 6);

        // A wrong code that is sure to differ from the issued one: 111111 if the issued code is
        // 000000, else 000000.
        signIn(verify, code.equals("000000") ? "111111" : "000000");
        waitFor(() -> shows(verify, R.string.verification_code_error));
        assertFalse(verify.isFinishing());

        signIn(verify, code);
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // The bound number drops the plus of the sent +12015550123.
        assertEquals("12015550123", User.getInstance().getBindNumber());
        shadowOf(input).receiveResult(request.intent, Activity.RESULT_OK, null);
        // A RESULT_OK from verification closes the number input screen.
        assertTrue(input.isFinishing());
    }

    @Test
    public void codesForANumberStopAtTheDailyLimit() {
        open(MainActivity.class, new Intent());
        waitForLogin();
        // The remote config arrives (the stand-in has only its defaults) and MainActivity loads
        // the verification limits from it.
        EventMessenger.post("messenger_remote_config");
        LoginInputNumActivity input = open(LoginInputNumActivity.class, new Intent()).get();
        ShadowActivity.IntentForResult first = requestCode(input, "2015550124");
        assertNotNull(first);
        open(LoginVerifyCodeActivity.class, first.intent);
        settle(100);

        // A second request for the same number starts no verification screen (null) and shows the
        // limit hint instead.
        assertNull(requestCode(input, "2015550124"));
        assertTrue(shows(input, R.string.reached_limit_hint));
        // The limit counts per number.
        assertNotNull(requestCode(input, "2015550125"));
    }

    private static ShadowActivity.IntentForResult requestCode(LoginInputNumActivity input, String number) {
        ((EditText) input.findViewById(R.id.num_et)).setText(number);
        input.findViewById(R.id.continue_layout).performClick();
        settle(50);
        ShadowActivity.IntentForResult next;
        // Drains the started-for-result queue up to the first LoginVerifyCodeActivity intent,
        // skipping others; null when the queue runs out first.
        while ((next = shadowOf(input).getNextStartedActivityForResult()) != null
                && !LoginVerifyCodeActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
        }
        return next;
    }

    private static void signIn(LoginVerifyCodeActivity verify, String code) {
        ((EditText) verify.findViewById(R.id.num_et)).setText(code);
        // Only clicks; callers run the looper to see the outcome.
        verify.findViewById(R.id.signin_layout).performClick();
    }
}
