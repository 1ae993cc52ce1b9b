package call.free.international.phone.callfree;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.user.User;

import com.android.billingclient.api.PlayStoreStandIn;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.cysabex.nethunter.NetHunter;
import com.evroria.billing.BillingManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import config.AppPrefsProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the tests that run the app against the server stand-in: each test starts it as a new
 * process would start it; with ways to run its activities and services and to read what a screen
 * shows. Robolectric keeps static state from one test to the next, while the app keeps its account
 * (User), its store connection and the process lifecycle in singletons; start() puts those back to
 * a new process's state.
 */
abstract class AppSession {
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();

    /** Before the app starts: the key the app signs with (read once at start) and the server checks. */
    @BeforeClass
    public static void setKey() {
        System.setProperty(ApiServer.KEY_PROPERTY, "test-key");
    }

    /**
     * The key the app signs with. The startup initializers run once in a JVM, for its first
     * Application, so an earlier test class may have started the app with another key.
     */
    static String appKey() {
        return NetHunter.getInstance().getApiKey();
    }

    @Before
    public void start() throws Exception {
        User user = User.getInstance();
        set(user, "mUser", null);
        set(user, "mUserState", -1);
        set(user, "mSharedPreferences", null);
        set(user, "mFirebaseToken", "");
        Object process = ProcessLifecycleOwner.get();
        set(process, "mStartedCounter", 0);
        set(process, "mResumedCounter", 0);
        set(process, "mPauseSent", true);
        set(process, "mStopSent", true);
        if (BillingManager.INSTANCE.isConnected()) {
            BillingManager.INSTANCE.disconnect();
        }
        EventMessenger.getInstance().removeAll();
        PlayStoreStandIn.reset();
        ApiServer.start();
        System.setProperty(ApiServer.KEY_PROPERTY, appKey());
        System.setProperty(ApiServer.HOST_PROPERTY, ApiServer.getHost());
    }

    @After
    public void stop() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).close();
            }
        }
        opened.clear();
        services.clear();
        startIds.clear();
        ApiServer.stop();
        System.clearProperty(ApiServer.HOST_PROPERTY);
        System.setProperty(ApiServer.KEY_PROPERTY, appKey());
        PlayStoreStandIn.reset();
        clearRemoteConfig();
        System.clearProperty(MaxInterstitialAd.FILL_PROPERTY);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        setField(target.getClass(), target, name, value);
    }

    private static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Before the app starts: the values that the Remote Config console holds, in a properties file
     * that the stand-in's setting names. The app's config objects are dropped, so its first use
     * fetches and activates them, as in a new process.
     */
    static void remoteConfig(String... keysAndValues) throws Exception {
        Properties values = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = File.createTempFile("remoteconfig", ".properties");
        file.deleteOnExit();
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
            values.store(out, null);
        }
        System.setProperty(FirebaseRemoteConfig.CONFIG_PROPERTY, file.getPath());
        dropRemoteConfig();
    }

    /** Unsets the setting and drops the app's config objects: the next start reads the defaults. */
    static void clearRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.CONFIG_PROPERTY);
        dropRemoteConfig();
    }

    private static void dropRemoteConfig() {
        try {
            setField(AppPrefsProvider.class, null, "instance", null);
            setField(FirebaseRemoteConfig.class, null, "instance", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Runs a start of the service as the system does, on the one instance of its class, with the
     * next start id. An instance that stopped itself with the id of its latest start
     * (stopSelfResult) is destroyed, and the next start creates a new one.
     */
    @SuppressWarnings("unchecked")
    static <S extends Service> S startService(Class<S> cls, Intent intent) {
        ServiceController<S> service = (ServiceController<S>) services.get(cls);
        if (service != null && shadowOf(service.get()).getStopSelfResultId() == startIds.get(cls)) {
            service.destroy();
            service = null;
        }
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls, service);
            startIds.put(cls, 0);
        }
        return service.withIntent(intent).startCommand(0, startIds.merge(cls, 1, Integer::sum)).get();
    }

    /** Runs the starts of those services that the app made, in order; the other starts are passed over. */
    @SafeVarargs
    static void serve(Class<? extends Service>... classes) {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Class<? extends Service> cls : classes) {
                if (cls.getName().equals(start.getComponent().getClassName())) {
                    startService(cls, start);
                }
            }
        }
    }

    /** The user leaves the app and comes back (the process lifecycle sees a pause, then a resume). */
    static void leaveAndReturn(ActivityController<?> front) {
        front.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        front.resume();
    }

    /** The next activity the app started of that class; the others started before it are passed over. */
    static Intent started(Class<? extends Activity> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The next start of that service the app made; the other starts made before it are passed over. */
    static Intent startedService(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Runs the main looper (server replies arrive on it) until the condition holds, at most 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            settle(20);
        }
    }

    /** Runs the main looper for a while (its clock with it, 10 ms a step), for what must not happen. */
    static void settle(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.nanoTime() < end);
    }

    static void waitForLogin() {
        waitFor(() -> User.getInstance().isLoggedIn() && !User.getInstance().getCredential().isEmpty());
    }

    /** The text view under root that shows exactly this text (a Snackbar's too), or null. */
    static TextView find(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity activity, int stringRes) {
        return find(activity.getWindow().getDecorView(), activity.getString(stringRes)) != null;
    }
}
