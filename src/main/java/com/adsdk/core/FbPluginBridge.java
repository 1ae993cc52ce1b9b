/*
 * Forwards analytics events through reflection to an optional plugin class. The class is looked up
 * once, when the lazily created singleton is constructed. If it is absent, trackEvent returns
 * without doing anything.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FbPluginBridge {
    public static volatile FbPluginBridge instance;

    @Nullable
    public Class<?> pluginClass;

    public FbPluginBridge() {
        try {
            // A lookup failure leaves pluginClass null and logs only when AdLog debugging is on.
            pluginClass = Class.forName("com.adsdk.oxfbplugin.OxFBPlugin");
        } catch (ClassNotFoundException e) {
            AdLog.logVerbose("OxFBPlugin not found");
        }
    }

    public static FbPluginBridge getInstance() {
        if (instance == null) {
            synchronized (FbPluginBridge.class) {
                if (instance == null) {
                    instance = new FbPluginBridge();
                }
            }
        }
        return instance;
    }

    public void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        try {
            if (pluginClass == null) return;

            Context context = OxAdSdkManager.getInstance().getContext();
            // Reads the plugin's static INSTANCE field and invokes its trackEvent(Context, String,
            // Bundle) method, repeating both lookups on every call. Missing members, access
            // failures and exceptions thrown inside the plugin are reduced to a single error log.
            Object instance = pluginClass.getField("INSTANCE").get(null);
            Method method = pluginClass.getDeclaredMethod("trackEvent", Context.class, String.class, Bundle.class);
            method.invoke(instance, context, eventName, params);

        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            AdLog.logError("Internal error in OxFBPlugin");
        }
    }
}
