/*
 * Turns ad lifecycle events into analytics events: each log method builds a fresh Bundle with the
 * format, ad unit and placement, adds the fields of that event (network and waterfall details,
 * timings, errors, revenue) and passes it under a fixed ox_ad_ name to AdEventDispatcher.
 * Impressions also push their uptime into a shared deque, kept to one day, which getEventFrequency
 * counts under the same lock. Two further methods add the core level or device data to events
 * named by the caller.
 */
package com.adsdk.core;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Builds the ad lifecycle events (request, load, failure, show, impression, click, close, reward)
 * and hands each to AdEventDispatcher, which passes it to the app's AdEventCallback.
 */
public class AdEventLogger {

    /** Uptime of each impression, for getEventFrequency; only the last day is kept. */
    private static final Deque<Long> IMPRESSION_TIMES = new ArrayDeque<>();

    public static void logAdRequest(String format, String adUnitId, @Nullable String placement) {
        AdEventDispatcher.trackEvent("ox_ad_request", baseBundle(format, adUnitId, placement));
    }

    public static void logAdLoaded(String format, String adUnitId, @Nullable String placement, long costTime,
                                   @Nullable String adapterName, @Nullable String networkName,
                                   @Nullable String waterfallName, int waterfallSize, long waterfallLatency,
                                   @Nullable String creativeId, double revenue) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        bundle.putLong("cost_time", costTime);
        putNetwork(bundle, adapterName, networkName, waterfallName, waterfallSize, creativeId, revenue);
        // putNetwork takes no latency, so the load, impression and close events add
        // waterfall_latency themselves after it.
        bundle.putLong("waterfall_latency", waterfallLatency);
        AdEventDispatcher.trackEvent("ox_ad_loaded", bundle);
    }

    public static void logAdFailed(String format, String adUnitId, @Nullable String placement,
                                   @Nullable String errorInfo, long costTime) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        bundle.putString("error", errorInfo);
        bundle.putLong("cost_time", costTime);
        AdEventDispatcher.trackEvent("ox_ad_failed", bundle);
    }

    /**
     * The client asked to show an ad; errorInfo is null when the show went ahead.
     */
    public static void logAdShow(String format, String adUnitId, @Nullable String placement,
                                 @Nullable String errorInfo) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        // Both keys come from errorInfo alone: null gives ready=true and an error key holding
        // null, while any text gives ready=false with that text as the error.
        bundle.putBoolean("ready", errorInfo == null);
        bundle.putString("error", errorInfo);
        AdEventDispatcher.trackEvent("ox_ad_show", bundle);
    }

    public static void logAdShowing(String format, String adUnitId, @Nullable String placement,
                                    @Nullable String networkName, @Nullable String creativeId) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        bundle.putString("network", networkName);
        bundle.putString("creative_id", creativeId);
        AdEventDispatcher.trackEvent("ox_ad_showing", bundle);
    }

    public static void logAdImpression(String format, String adUnitId, @Nullable String placement,
                                       @Nullable String networkName, @Nullable String adapterName,
                                       @Nullable String waterfallName, int waterfallSize, long waterfallLatency,
                                       @Nullable String creativeId, double revenue) {
        // The uptime is read inside the lock, so entries enter the deque in nondecreasing order,
        // which trimImpressions needs in order to stop at the first recent entry.
        synchronized (IMPRESSION_TIMES) {
            IMPRESSION_TIMES.addLast(SystemClock.elapsedRealtime());
            // Trimming happens only here, on a new impression; after a quiet spell, older entries
            // stay until the next impression, but getEventFrequency filters by time, so they are
            // not counted in short windows.
            trimImpressions(TimeUnit.DAYS.toMillis(1));
        }
        Bundle bundle = baseBundle(format, adUnitId, placement);
        putNetwork(bundle, adapterName, networkName, waterfallName, waterfallSize, creativeId, revenue);
        bundle.putLong("waterfall_latency", waterfallLatency);
        AdEventDispatcher.trackEvent("ox_ad_impression", bundle);
    }

    public static void logAdShowFailed(String format, String adUnitId, @Nullable String placement,
                                       @Nullable String networkName, @Nullable String adapterName,
                                       @Nullable String waterfallName, int waterfallSize,
                                       @Nullable String creativeId, @Nullable String errorInfo, long costTime) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        // A failed show is sent with revenue 0 because this method takes no revenue from its
        // caller.
        putNetwork(bundle, adapterName, networkName, waterfallName, waterfallSize, creativeId, 0d);
        bundle.putString("error", errorInfo);
        bundle.putLong("cost_time", costTime);
        AdEventDispatcher.trackEvent("ox_ad_show_failed", bundle);
    }

    public static void logAdClick(String format, String adUnitId, @Nullable String placement,
                                  @Nullable String networkName, @Nullable String adapterName,
                                  @Nullable String waterfallName, int waterfallSize,
                                  @Nullable String creativeId, double revenue) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        putNetwork(bundle, adapterName, networkName, waterfallName, waterfallSize, creativeId, revenue);
        AdEventDispatcher.trackEvent("ox_ad_click", bundle);
    }

    public static void logAdClose(String format, String adUnitId, @Nullable String placement,
                                  @Nullable String networkName, @Nullable String adapterName,
                                  @Nullable String waterfallName, int waterfallSize, long waterfallLatency,
                                  @Nullable String creativeId, double revenue, long showDuration) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        putNetwork(bundle, adapterName, networkName, waterfallName, waterfallSize, creativeId, revenue);
        bundle.putLong("waterfall_latency", waterfallLatency);
        // show_duration is sent only on close, next to the same network fields as the impression.
        bundle.putLong("show_duration", showDuration);
        AdEventDispatcher.trackEvent("ox_ad_close", bundle);
    }

    /**
     * The user earned the reward of a rewarded ad.
     */
    public static void logAdGottenCredit(String format, String adUnitId, @Nullable String placement,
                                         @Nullable String networkName, @Nullable String adapterName,
                                         @Nullable String waterfallName, int waterfallSize,
                                         @Nullable String creativeId, double revenue) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        putNetwork(bundle, adapterName, networkName, waterfallName, waterfallSize, creativeId, revenue);
        AdEventDispatcher.trackEvent("ox_ad_reward", bundle);
    }

    /**
     * A loaded ad was not shown because the app's memory use is over the remote-config limit.
     */
    public static void logMemoryLimited(String format, String adUnitId, @Nullable String placement) {
        Bundle bundle = baseBundle(format, adUnitId, placement);
        Runtime runtime = Runtime.getRuntime();
        // Both values are in bytes; used memory is the allocated heap minus its free part, the
        // same measure that isMemoryLimitReached compares with the remote limit.
        bundle.putLong("used_memory", runtime.totalMemory() - runtime.freeMemory());
        bundle.putLong("max_memory", runtime.maxMemory());
        AdEventDispatcher.trackEvent("ox_ad_memory_limited", bundle);
    }

    /**
     * Sends an event with the user's core level added (unless the bundle already has one).
     */
    public static void logLeveledEvent(@NonNull String eventName, @Nullable Bundle params) {
        // The copy leaves the caller's Bundle unchanged, and a core_level the caller already set
        // takes precedence over the stored level.
        Bundle bundle = params == null ? new Bundle() : new Bundle(params);
        if (!bundle.containsKey("core_level")) {
            bundle.putInt("core_level", CoreLevelStore.getInstance().getCoreLevel());
        }
        AdEventDispatcher.trackEvent(eventName, bundle);
    }

    /**
     * Sends an event with the device's make, model and Android version added.
     */
    public static void logEventWithDeviceInfo(@NonNull String eventName, @Nullable Bundle params) {
        Bundle bundle = params == null ? new Bundle() : new Bundle(params);
        // Unlike core_level above, these keys overwrite any caller values of the same names.
        bundle.putString("device_brand", Build.BRAND);
        bundle.putString("device_model", Build.MODEL);
        bundle.putInt("os_api_level", Build.VERSION.SDK_INT);
        AdEventDispatcher.trackEvent(eventName, bundle);
    }

    /**
     * Number of ad impressions in the last given minutes (of this process, at most one day).
     */
    public static int getEventFrequency(int minutes) {
        synchronized (IMPRESSION_TIMES) {
            // Example: minutes 30 at uptime 5,000,000 gives since 3,200,000; entries 3,100,000 and
            // 4,000,000 yield a count of 1. A negative minutes value puts since in the future and
            // gives 0.
            long since = SystemClock.elapsedRealtime() - TimeUnit.MINUTES.toMillis(minutes);
            int count = 0;
            for (Long time : IMPRESSION_TIMES) {
                // The window is inclusive, so an impression exactly minutes old still counts.
                if (time >= since) {
                    count++;
                }
            }
            return count;
        }
    }

    private static void trimImpressions(long keepMillis) {
        long since = SystemClock.elapsedRealtime() - keepMillis;
        Iterator<Long> it = IMPRESSION_TIMES.iterator();
        // Stops at the first entry inside the window, since all later entries are newer. Example:
        // keepMillis 86,400,000 at uptime 90,000,000 gives since 3,600,000, so 1,000,000 and
        // 3,000,000 go while 3,600,000 stays.
        while (it.hasNext() && it.next() < since) {
            it.remove();
        }
    }

    private static Bundle baseBundle(String format, String adUnitId, @Nullable String placement) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_format", format);
        bundle.putString("ad_unit_id", adUnitId);
        // A null placement is stored as a key with a null value, so the placement key is present
        // in every event.
        bundle.putString("placement", placement);
        return bundle;
    }

    private static void putNetwork(Bundle bundle, @Nullable String adapterName, @Nullable String networkName,
                                   @Nullable String waterfallName, int waterfallSize,
                                   @Nullable String creativeId, double revenue) {
        // These keys are shared by the load, impression, show-failure, click, close and reward
        // events; a null name is stored as a null value, not left out.
        bundle.putString("adapter", adapterName);
        bundle.putString("network", networkName);
        bundle.putString("waterfall", waterfallName);
        bundle.putInt("waterfall_size", waterfallSize);
        bundle.putString("creative_id", creativeId);
        bundle.putDouble("revenue", revenue);
    }
}
