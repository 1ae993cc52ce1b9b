package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import call.free.international.phone.callfree.CallFreeApplication;

/**
 * Reads and writes the default preferences file through the Application (so the local store
 * applies); getPrefsByName opens another named file. The put methods ending in 2 write with
 * commit(), the others with apply().
 */
public final class PreferenceHelper {
    private static volatile PreferenceHelper instance;

    private final Context context;

    private PreferenceHelper(Context context) {
        this.context = context;
    }

    public static PreferenceHelper getInstance() {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    instance = new PreferenceHelper(CallFreeApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPreferences() {
        return getPrefs();
    }

    public SharedPreferences getPrefsByName(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return getPrefs().getFloat(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public boolean putString2(String key, String value) {
        return getPrefs().edit().putString(key, value).commit();
    }

    public boolean putBoolean2(String key, boolean value) {
        return getPrefs().edit().putBoolean(key, value).commit();
    }
}
