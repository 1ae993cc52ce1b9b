package config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import call.free.international.phone.callfree.module.event.EventMessenger;

/**
 * Reads the app's remote settings from Firebase Remote Config. The first use fetches and
 * activates the config, and its completion is posted as "messenger_remote_config" so screens
 * reload their values. Without a remote config each getter gives Remote Config's default.
 */
public final class AppPrefsProvider {
    private static volatile AppPrefsProvider instance;

    private final FirebaseRemoteConfig remoteConfig;

    private AppPrefsProvider() {
        FirebaseRemoteConfig config = null;
        try {
            config = FirebaseRemoteConfig.getInstance();
        } catch (IllegalStateException e) {
            // Firebase is not initialized in this process.
        }
        remoteConfig = config;
        if (remoteConfig != null) {
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> EventMessenger.post("messenger_remote_config"));
        }
    }

    public static AppPrefsProvider getInstance() {
        if (instance == null) {
            synchronized (AppPrefsProvider.class) {
                if (instance == null) {
                    instance = new AppPrefsProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Null when Firebase is not initialized in this process.
     */
    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public FirebaseRemoteConfig getConfig() {
        return remoteConfig;
    }

    public boolean getBoolean(String key) {
        return remoteConfig != null && remoteConfig.getBoolean(key);
    }

    public long getLong(String key) {
        return remoteConfig == null ? 0L : remoteConfig.getLong(key);
    }

    public double getDouble(String key) {
        return remoteConfig == null ? 0D : remoteConfig.getDouble(key);
    }

    public String getString(String key) {
        return remoteConfig == null ? "" : remoteConfig.getString(key);
    }
}
