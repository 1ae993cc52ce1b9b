/*
 * Lazily created singleton that caches an int core level persisted under "core_level" in the
 * "OxSDK_common_key_values" preferences. init loads the value once, getCoreLevel reads the cached
 * copy, and setCoreLevel updates both memory and disk.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class CoreLevelStore {
    public static volatile CoreLevelStore instance;
    public SharedPreferences prefs;
    public boolean initialized;
    public int coreLevel = 0;

    /**
     * Double-checked locking on the volatile instance field, so only one store is ever created.
     */
    public static CoreLevelStore getInstance() {
        if (instance == null) {
            synchronized (CoreLevelStore.class) {
                if (instance == null) {
                    instance = new CoreLevelStore();
                }
            }
        }
        return instance;
    }

    public void init(@NonNull Context context) {
        // Repeated calls do nothing, so the first context passed decides which preferences are
        // used.
        if (initialized) {
            return;
        }

        prefs = context.getSharedPreferences("OxSDK_common_key_values", Context.MODE_PRIVATE);
        loadCoreLevel();

        initialized = true;
    }

    /////////////////////////////////////////////////////////////
    //                    CORE LEVEL
    /////////////////////////////////////////////////////////////
    public final void loadCoreLevel() {
        coreLevel = prefs.getInt("core_level", 0);
    }

    public void setCoreLevel(int coreLevel) {
        // An unchanged value skips the write. Before init, prefs is null, so the new level is
        // ignored and getCoreLevel keeps returning 0.
        if (this.coreLevel == coreLevel) {
            return;
        }

        if (prefs != null) {
            this.coreLevel = coreLevel;
            prefs.edit().putInt("core_level", coreLevel).apply();
        }
    }

    public int getCoreLevel() {
        return coreLevel;
    }
}
