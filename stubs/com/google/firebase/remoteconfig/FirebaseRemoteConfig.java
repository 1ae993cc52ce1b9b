/*
 * Stand-in for Firebase Remote Config: there is no config server. What its console would hold
 * comes from a setting instead: the system property "callfree.remoteconfig" names a properties
 * file of keys and values. fetchAndActivate reads that file and activates its values, as the real
 * service activates what it fetched; before that, and with the setting unset, every key reads as
 * Remote Config's static default (false, 0, 0.0, ""). The getters type a value as Remote Config
 * does: getBoolean is true for 1, true, t, yes, y or on (any case); getLong and getDouble parse
 * the number; a value that does not fit the type reads as the default.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    /** The setting: the path of a properties file with the values the console would hand out. */
    public static final String CONFIG_PROPERTY = "callfree.remoteconfig";
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private volatile Properties active = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Completes with true when the setting's file was read and its values activated, with false
     * when the setting is unset (nothing to fetch); a file that cannot be read fails the task and
     * the active values stay.
     */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(CONFIG_PROPERTY, "");
        if (path.isEmpty()) {
            return Tasks.forResult(false);
        }
        Properties fetched = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            fetched.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        active = fetched;
        return Tasks.forResult(true);
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
