package prefstore;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

/**
 * Keeps each named preferences file in an MMKV store of the same name. A name counts as migrated
 * once its platform file has been copied in; the flag lives in the default MMKV store, so it holds
 * across launches.
 */
public final class PreferenceStore {
    private static final String KEY_MIGRATED_PREFIX = "local_key_migrated_";
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    public boolean hasMigrated(String name) {
        return MMKV.defaultMMKV().getBoolean(KEY_MIGRATED_PREFIX + name, false);
    }

    public SharedPreferences getPreferences(String name, int mode) {
        return MMKV.mmkvWithID(name);
    }

    /**
     * Copies the platform file's entries into the store once, then serves the store.
     */
    public synchronized SharedPreferences migrate(String name, int mode, SharedPreferences source) {
        MMKV store = MMKV.mmkvWithID(name);
        if (!hasMigrated(name)) {
            store.importFromSharedPreferences(source);
            MMKV.defaultMMKV().putBoolean(KEY_MIGRATED_PREFIX + name, true);
        }
        return store;
    }
}
