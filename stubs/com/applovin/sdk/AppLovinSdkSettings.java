/*
 * Stand-in for the AppLovin MAX SDK: SDK settings, kept as plain values.
 */
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Here the values are only stored and read back, while the SDK acts on them by logging verbosely
 * and muting ad audio.
 */
public class AppLovinSdkSettings {

    private boolean verboseLogging;
    private boolean muted;
    private final Map<String, String> extraParameters = new HashMap<>();

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }
}
