/*
 * A single eager instance forwards each call to AppPrefs.getInstance(), which is looked up anew on
 * every call rather than stored. getPreferences is another name for getPrefs. getFloat is the one
 * getter that reads the SharedPreferences object directly instead of going through an AppPrefs
 * getter.
 */
package call.free.international.phone.callfree.tools;

import android.content.SharedPreferences;

/**
 * The default preferences file, read and written through AppPrefs (so the local store applies);
 * getPrefsByName opens another named file. The put methods ending in 2 write with commit(), the
 * others with apply().
 */
public final class PreferenceHelper {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final PreferenceHelper instance = new PreferenceHelper();

    private PreferenceHelper() {
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    public SharedPreferences getPrefs() {
        return AppPrefs.getInstance().getPrefs();
    }

    public SharedPreferences getPreferences() {
        return getPrefs();
    }

    /**
     * Reaches a file chosen by name, separate from the one getPrefs returns.
     */
    public SharedPreferences getPrefsByName(String name) {
        return AppPrefs.getInstance().getPreferences(name);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return AppPrefs.getInstance().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return AppPrefs.getInstance().getInt(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return getPrefs().getFloat(key, defValue);
    }

    public String getString(String key, String defValue) {
        return AppPrefs.getInstance().getString(key, defValue);
    }

    public void putInt(String key, int value) {
        AppPrefs.getInstance().putInt(key, value);
    }

    public void putString(String key, String value) {
        AppPrefs.getInstance().putString(key, value);
    }

    /**
     * Returns what AppPrefs.putString2 reports, unlike putString, which returns nothing.
     */
    public boolean putString2(String key, String value) {
        return AppPrefs.getInstance().putString2(key, value);
    }

    public boolean putBoolean2(String key, boolean value) {
        return AppPrefs.getInstance().putBoolean2(key, value);
    }
}
