/*
 * Starts the app as the launcher would and follows the splash to the main screen. It first checks
 * the application class and, on API 26 and above, that start-up has already created notification
 * channels. It then advances the main looper clock through WelcomeActivity's one-second countdown.
 * It checks that MainActivity is opened exactly once and shows its bottom navigation with the
 * first item selected.
 */
package call.free.international.phone.callfree;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.realization.ad.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void launcherSplashOpensMainActivityWithBottomNavigation() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CallFreeApplication);
        // The startup initializer ran: the notification channels exist before any screen.
        if (Build.VERSION.SDK_INT >= 26) {
            assertFalse(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        // Five one-second ticks only count; the sixth finishes the splash and opens MainActivity once.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // One more second takes the clock to 6.5 seconds, past the sixth tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Finishing the splash again must not start a second MainActivity.
        splash.finish();
        assertNull(shadowOf(app).getNextStartedActivity());

        // MainActivity is built from the exact intent that the splash started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertNotNull(nav);
        Menu menu = nav.getMenu();
        assertTrue(menu.size() > 0);
        // With no saved selection, the first menu item is the selected one.
        assertEquals(menu.getItem(0).getItemId(), nav.getSelectedItemId());
    }
}
