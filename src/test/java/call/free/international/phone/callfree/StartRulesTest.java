/*
 * Checks three start-up rules under Robolectric. onCreateImpl fills GlobalProperties only in the
 * main process. Settings2 keeps the push token and password from register() for a later login().
 * Local mode copies a platform preferences file into the PreferenceStore once. runAs replaces the
 * shadow ActivityManager's process list, empties GlobalProperties.values and reruns onCreateImpl,
 * so each check sees only that run's writes. The tests share the static GlobalProperties and
 * Settings2 state.
 */
package call.free.international.phone.callfree;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import prefstore.PreferenceStore;
import sip.SinchCall;
import sip.TwilioCall;
import voip.GlobalProperties;
import voip.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the start rests on: the main-process check, Settings2 and GlobalProperties, local preferences. */
@RunWith(AppRunner.class)
public class StartRulesTest {

    private CallFreeApplication app() {
        return (CallFreeApplication) RuntimeEnvironment.getApplication();
    }

    private void runAs(List<ActivityManager.RunningAppProcessInfo> processes) {
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(processes);
        // Clearing has to come before onCreateImpl, or an empty map afterwards would prove
        // nothing.
        GlobalProperties.values.clear();
        CallFreeApplication.onCreateImpl(app());
    }

    @Test
    public void onlyTheMainProcessInitializes() {
        // The runner already created the application in the main process, so "context" and
        // "sharedContext" both hold the application context.
        assertSame(app().getApplicationContext(), GlobalProperties.values.get("context"));
        assertSame(app().getApplicationContext(), GlobalProperties.values.get("sharedContext"));
        assertSame(Settings2.getInstance(), app().getSettings());

        // Same pid, but the name carries a ":filedownloader" suffix, so it is not the main process
        // and nothing is written.
        runAs(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                app().getPackageName() + ":filedownloader", Process.myPid(), null)));
        assertTrue(GlobalProperties.values.isEmpty());

        // A process name that cannot be found counts as the main process.
        runAs(Collections.emptyList());
        assertSame(app().getApplicationContext(), GlobalProperties.values.get("context"));
    }

    @Test
    public void settingsKeepThePushTokenAndPasswordOfTheLastRegistration() {
        // A one-element array lets the anonymous listener record the result; null means onLogin
        // has not been called.
        final Boolean[] login = new Boolean[1];
        Settings2 settings = Settings2.getInstance();
        settings.setListener(new Settings2.SettingsListener() {
            public void onLoggedOut() { }
            public void onHeaders(HashMap map) { }
            public void onMessage(String s) { }
            public void onLogin(boolean ok) { login[0] = ok; }
            public void onOutgoingCallStatus(TwilioCall call, Settings2.CallStatus status) { }
            public void onIncomingCallStatus(SinchCall call, Settings2.CallStatus status) { }
        });
        assertNull(GlobalProperties.getToken());
        settings.register("1001", "sip.example", "push-token", "secret");
        // The login result arrives through the main looper, so it must be idled before the
        // listener's value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("push-token", GlobalProperties.getToken());
        assertEquals(Boolean.TRUE, login[0]);

        // A later login reuses the password of the registration.
        login[0] = null;
        // login() takes no password, yet it succeeds because Settings2 kept "secret" from
        // register().
        settings.login("1001", "sip.example", "push-token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, login[0]);
    }

    @Test
    public void localModeKeepsPreferencesInTheLocalStoreAndMigratesOnce() {
        CallFreeApplication app = app();
        // A fresh install (no default preferences yet) turns local mode on.
        assertTrue(app.getLocalModeEnabled());

        // getBaseContext() bypasses the application's override and writes straight to the platform
        // file.
        SharedPreferences platform = app.getBaseContext().getSharedPreferences("legacy", 0);
        platform.edit().putString("a", "1").commit();
        // The first read through the application copies "legacy" into the local store, so it
        // returns "1".
        assertEquals("1", app.getSharedPreferences("legacy", 0).getString("a", null));
        assertTrue(PreferenceStore.getInstance().hasMigrated("legacy"));
        // Migrated once: later writes go to the local store, not the platform file, and back.
        platform.edit().putString("a", "2").commit();
        // The platform file now says "2", but the local store still answers "1", because the
        // migration ran only once.
        assertEquals("1", app.getSharedPreferences("legacy", 0).getString("a", null));
        app.getSharedPreferences("legacy", 0).edit().putString("b", "3").commit();
        assertNull(platform.getString("b", null));
    }
}
