/*
 * Runs the app's start as the system would, first the launcher's splash and then MainActivity, and
 * checks whether the consent screen follows. When the consent property is "true", answerAtStart
 * expects CustomConsentActivity to be started next, builds it, clicks the given button of its
 * dialog and returns the app. The tests then read AppLovin's privacy settings and the gdpr.consent
 * entry of the unityads_standin_metadata preferences. The property is cleared after each test so
 * the next one starts where consent does not apply.
 */
package call.free.international.phone.callfree;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adsdk.android.ads.gdpr.custom.CustomConsentActivity;
import com.adsdk.core.ConsentManager;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkConfiguration;

import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.realization.ad.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GDPR consent from the app's start: where consent applies (the stand-ins' setting), the main
 * screen opens the consent dialog and its answer reaches AppLovin's and Unity's consent.
 */
@RunWith(AppRunner.class)
public class ConsentTest {

    @After
    public void clear() {
        // System properties live for the whole JVM, so without this a "true" left by an answering
        // test would reach noDialogWhereConsentDoesNotApply.
        System.clearProperty(AppLovinSdkConfiguration.CONSENT_PROPERTY);
    }

    @Test
    public void agreeAtStartReachesAppLovinAndUnity() {
        Application app = answerAtStart(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app));
        assertEquals("true", unityMetaData(app).getString("gdpr.consent", null));
    }

    @Test
    public void disagreeAtStartReachesAppLovinAndUnity() {
        Application app = answerAtStart(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(app));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app));
        assertEquals("false", unityMetaData(app).getString("gdpr.consent", null));
    }

    @Test
    public void noDialogWhereConsentDoesNotApply() {
        Application app = RuntimeEnvironment.getApplication();
        startMain(app);
        Intent next;
        // Drains every activity the start launched, one at a time, until the queue returns null,
        // and none may be the consent screen.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(CustomConsentActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /** Starts the app where consent applies and gives the first-time dialog that answer. */
    private static Application answerAtStart(int button) {
        // The property must be set before startMain runs, because the start decides there whether
        // to open the consent screen.
        System.setProperty(AppLovinSdkConfiguration.CONSENT_PROPERTY, "true");
        // A new process has no consent manager yet; Robolectric keeps the last test's one.
        ConsentManager.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        startMain(app);
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertNotNull(consent);
        assertEquals(CustomConsentActivity.class.getName(), consent.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, which shows its dialog, so
        // the latest alert dialog is the consent one.
        Robolectric.buildActivity(CustomConsentActivity.class, consent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling runs the work that the click posts, so the dialog is closed and the answer is
        // passed on before the checks read it.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return app;
    }

    /** The launcher's splash runs into the main screen, which the test starts as the system would. */
    private static void startMain(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // Seven seconds of main-looper time let the splash's delayed hand-off to the main screen
        // run.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only MainActivity is started by the splash. The consent screen that answerAtStart reads
        // next is started later, from MainActivity's own setup.
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Another second lets MainActivity's delayed work run, including starting the consent
        // screen where it applies.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static SharedPreferences unityMetaData(Application app) {
        // The tests read gdpr.consent from these preferences as the string "true" or "false", with
        // null when it is absent.
        return app.getSharedPreferences("unityads_standin_metadata", Context.MODE_PRIVATE);
    }
}
