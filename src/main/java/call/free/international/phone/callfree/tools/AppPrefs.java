/*
 * A lazily created singleton holding the application context from CallFreeApplication. Each call
 * fetches the SharedPreferences file again rather than keeping a reference. The typed get and put
 * methods all use the default preferences file; named files are reached only through
 * getSettingPrefs and getPreferences. Methods that return boolean pass on commit()'s result, true
 * when the write reached storage, while the void ones return at once and write in the background.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import call.free.international.phone.callfree.CallFreeApplication;

/**
 * The app's preferences, read and written through the Application (so the local store applies).
 * getPrefs() is the default preferences file, getSettingPrefs() the "settings" file. The plain
 * put/remove methods write with apply(), the ones ending in 2 with commit(), and putInt2Async
 * with apply().
 */
public final class AppPrefs {
    private static final String SETTING_PREFS = "settings";
    /**
     * volatile so that a thread reading a non-null instance sees it fully constructed, as the
     * double-checked lock below needs.
     */
    private static volatile AppPrefs instance;

    private final Context context;

    private AppPrefs(Context context) {
        this.context = context;
    }

    /**
     * Usable from attachBaseContext on, so also in the startup initializers.
     */
    public static AppPrefs getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the second check
        // inside stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    // The application context outlives activities, so the singleton holds no
                    // activity.
                    instance = new AppPrefs(CallFreeApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getSettingPrefs() {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(SETTING_PREFS, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }

    public boolean putBoolean2(String key, boolean value) {
        // commit() blocks the calling thread until the write is stored and returns false if it
        // fails.
        return getPrefs().edit().putBoolean(key, value).commit();
    }

    public boolean putString2(String key, String value) {
        return getPrefs().edit().putString(key, value).commit();
    }

    public boolean putInt2(String key, int value) {
        return getPrefs().edit().putInt(key, value).commit();
    }

    public void putInt2Async(String key, int value) {
        // Writes the same way as putInt: apply() updates the in-memory values at once, writes to
        // disk later and returns no result.
        getPrefs().edit().putInt(key, value).apply();
    }

    public boolean putLong2(String key, long value) {
        return getPrefs().edit().putLong(key, value).commit();
    }

    public boolean remove2(String key) {
        return getPrefs().edit().remove(key).commit();
    }
}
