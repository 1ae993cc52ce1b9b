/*
 * Stand-in for the Unity Ads SDK: metadata (such as gdpr.consent) that the app hands to Unity Ads.
 * commit keeps the values in the stand-in's own preferences file; no server is contacted.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private static final String PREFS_NAME = "unityads_standin_metadata";

    private final Context context;
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
