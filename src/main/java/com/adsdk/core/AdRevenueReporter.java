/*
 * Turns MAX and AdMob impression revenue into analytics events and persisted counters. Each report
 * logs an Ad_Impression_Revenue bundle and then calls accumulateIaaValue with the revenue in
 * micros. That call keeps a per-day micro total in the "MavlADSDK_sp" preferences and passes it to
 * checkTopPercentLtv, which fires each top-N% event once per day using pending flags stored as
 * LtvState JSON. It then feeds accumulateTroas, which buffers USD in the default preferences until
 * it reaches the threshold. The same revenue in USD then goes to AdLtvTracker.
 */
package com.adsdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reports ad revenue for MAX and AdMob impressions.
 *
 * <p>Each report:
 * <ul>
 *   <li>Builds and logs the standard {@code Ad_Impression_Revenue} event bundle</li>
 *   <li>Accumulates the IAA daily value and checks the top-N% user thresholds</li>
 *   <li>Accumulates the TROAS value and dispatches the {@code Total_Ads_Revenue_001} event</li>
 *   <li>Passes the revenue to {@link AdLtvTracker}</li>
 * </ul>
 */
public class AdRevenueReporter {

    // ─── AdMob ad revenue ───────────────────────────────────────────────────

    /**
     * Reports the revenue of an AdMob paid event.
     */
    public static void reportAdMobRevenue(String adUnitIdentifier, String adFormat, String networkName,
                                          AdValue adValue, @Nullable String placement) {
        Bundle bundle = new Bundle();
        // AdMob reports micros, so 1,500,000 micros becomes 1.5 USD.
        double revenue = adValue.getValueMicros() / 1000000d;
        bundle.putDouble("value", revenue);
        bundle.putDouble("revenue", revenue);
        bundle.putString("placement", placement);
        bundle.putString("currency", "USD");
        bundle.putString("precisionType", String.valueOf(adValue.getPrecisionType()));
        bundle.putString("networkName", networkName);
        bundle.putString("adUnitIdentifier", adUnitIdentifier);
        bundle.putString("adformat", adFormat);
        bundle.putString("ad_platform", "AdMob");
        // Reads the cached level from CoreLevelStore, which stays 0 if that store was never
        // initialized.
        bundle.putInt("core_level", CoreLevelStore.getInstance().getCoreLevel());

        AdLog.logDebugWithTag("OxAdValue", bundle.toString());

        AdEventLogger.logLeveledEvent("Ad_Impression_Revenue", bundle);

        // Add to overall and IAA daily revenue
        OxAdSdkManager adSdkManager = OxAdSdkManager.getInstance();
        Context context = adSdkManager.getContext();
        // The raw long micros are passed, not the USD value, so the daily total is kept in micros.
        accumulateIaaValue(context, adValue.getValueMicros());

        AdLtvTracker.addLtv(revenue);
    }

    // ─── MAX SDK ad revenue ─────────────────────────────────────────────────

    /**
     * Reports the revenue of a MAX ad impression.
     *
     * @param ad               MaxAd containing impression data
     * @param defaultPlacement fallback placement string when ad.getPlacement() is empty
     */
    public static void reportMaxAdRevenue(@NonNull MaxAd ad, @Nullable String defaultPlacement) {
        // MAX reports USD, so it is scaled to micros to match the AdMob path. For example, 0.0025
        // becomes 2500.0.
        double valueMicros = ad.getRevenue() * 1000000;
        String countryCode =
                AppLovinSdk.getInstance(OxAdSdkManager.getInstance().getContext())
                        .getConfiguration()
                        .getCountryCode();

        String adUnitId = ad.getAdUnitId();
        String networkName = ad.getNetworkName();
        String networkPlacement = ad.getNetworkPlacement();
        String creativeId = ad.getCreativeId();
        // An empty or null MAX placement falls back to the caller's default placement.
        String placement =
                !TextUtils.isEmpty(ad.getPlacement()) ? ad.getPlacement() : defaultPlacement;
        MaxAdFormat format = ad.getFormat();

        Bundle revenueEvent = new Bundle();
        revenueEvent.putString("adUnitIdentifier", adUnitId);
        revenueEvent.putString("networkName", networkName);
        revenueEvent.putString("networkPlacement", networkPlacement);
        revenueEvent.putString("creativeIdentifier", creativeId);
        revenueEvent.putString("placement", placement);
        revenueEvent.putDouble("value", valueMicros / 1000000);
        revenueEvent.putDouble("revenue", valueMicros / 1000000);
        revenueEvent.putString("adformat", format.getDisplayName());
        revenueEvent.putString("country", countryCode);
        revenueEvent.putString("ad_platform", "MAX");
        revenueEvent.putString("currency", "USD");
        revenueEvent.putInt("core_level", CoreLevelStore.getInstance().getCoreLevel());

        AdLog.logDebugWithTag("OxAdValue", revenueEvent.toString());

        AdEventLogger.logLeveledEvent("Ad_Impression_Revenue", revenueEvent);

        // Add to overall and IAA daily revenue
        OxAdSdkManager adSdkManager = OxAdSdkManager.getInstance();
        Context myContext = adSdkManager.getContext();
        // Converting from double to long truncates fractional micros, so 2500.7 is stored as 2500.
        accumulateIaaValue(myContext, Double.valueOf(valueMicros).longValue());

        // Passes USD directly, the same unit as the AdMob path's revenue variable.
        AdLtvTracker.addLtv(ad.getRevenue());
    }

    // ─── IAA daily LTV accumulator ───────────────────────────────────────────

    /**
     * Accumulate IAA revenue for daily LTV tracking.
     * Resets at the start of each calendar day; checks top-N% user thresholds.
     */
    public static void accumulateIaaValue(Context context, long iaaValue) {
        // Today's running total in micros, or 0 if nothing has been stored yet.
        long currentDayIaaValue = getLongPref(context, "pref_iaa_value", 0L);

        AdLog.logDebugWithTag("OxAdValue", " currentDayIaaValue " + currentDayIaaValue + " iaaValue " + iaaValue);
        long targetIaaValue;

        // True means the last recorded time is today, or that no time was ever stored, so the
        // impression is added to the total. The sum saturates instead of wrapping: with a stored
        // Long.MAX_VALUE - 10 and an input of 50, the result stays Long.MAX_VALUE.
        if (isNewIaaDay(context)) {
            // Prevent Long Type Value overflow
            long freeSize = Long.MAX_VALUE - currentDayIaaValue;
            if (freeSize >= iaaValue)
                targetIaaValue = currentDayIaaValue + iaaValue;
            else
                targetIaaValue = Long.MAX_VALUE;
        } else {
            // A different day clears the stored threshold flags so that each top-N% event can fire
            // again. The total then restarts at this impression's value.
            saveLtvState(context, null);
            targetIaaValue = iaaValue;
        }
        AdLog.logDebugWithTag("OxAdValue", " targetIaaValue " + (targetIaaValue / 1000000d));
        // The new total is stored before the threshold check, which receives the same value as an
        // argument.
        putLongPref(context, "pref_iaa_value", targetIaaValue);

        // Check top-N% user thresholds and dispatch events / update KeywordsManager
        checkTopPercentLtv(context, targetIaaValue);

        // Accumulate total ads revenue
        accumulateTroas(context, iaaValue);
    }

    /**
     * Check if the current day's cumulative ad revenue crosses top-N% thresholds
     * and fire {@code AdLTV_OneDay_TopXXPercent} events accordingly.
     */
    public static void checkTopPercentLtv(Context context, long iaaLtvValue) {
        // The config array must hold at least six USD values: index 0 is top10 and index 5 is
        // top60.
        double[] topValuesConfig = OxRemoteConfigHelper.getTopValuesConfig();
        double top10Value = topValuesConfig[0];
        double top20Value = topValuesConfig[1];
        double top30Value = topValuesConfig[2];
        double top40Value = topValuesConfig[3];
        double top50Value = topValuesConfig[4];
        double top60Value = topValuesConfig[5];

        // A zero or negative total fires nothing and leaves the stored flags untouched.
        if (iaaLtvValue <= 0) {
            return;
        }

        LtvState ltvState = loadLtvState(context);

        Bundle bundle = new Bundle();
        double revenue = iaaLtvValue / 1000000d;
        bundle.putDouble("Ad_User_Revenue", revenue);
        bundle.putDouble("value", revenue);
        bundle.putDouble("revenue", revenue);
        bundle.putString("currency", "USD");

        // Thresholds are in USD and are compared in micros with a strict greater-than, so a 0.5
        // USD threshold needs more than 500,000. A threshold of 0 disables its check. The checks
        // run from top60 down to top10, so the last crossing wins the daily level. If one call
        // crosses both 60% and 30%, two events fire and the level is set to 1 and then 2.
        if (top60Value != 0 && iaaLtvValue > top60Value * 1000000d && ltvState.isTop60Pending()) {
            AdEventLogger.logLeveledEvent("AdLTV_OneDay_Top60Percent", bundle);
            ltvState.setTop60Pending(false);
            // The flags are persisted right after each crossing, so the event does not repeat on
            // later impressions that day.
            saveLtvState(context, ltvState);
            KeywordsManager.getInstance().setDailyLevel(1);
        }

        if (top50Value != 0 && iaaLtvValue > top50Value * 1000000d && ltvState.isTop50Pending()) {
            AdEventLogger.logLeveledEvent("AdLTV_OneDay_Top50Percent", bundle);
            ltvState.setTop50Pending(false);
            saveLtvState(context, ltvState);
            KeywordsManager.getInstance().setDailyLevel(1);
        }

        if (top40Value != 0 && iaaLtvValue > top40Value * 1000000d && ltvState.isTop40Pending()) {
            AdEventLogger.logLeveledEvent("AdLTV_OneDay_Top40Percent", bundle);
            ltvState.setTop40Pending(false);
            saveLtvState(context, ltvState);
            KeywordsManager.getInstance().setDailyLevel(1);
        }

        if (top30Value != 0 && iaaLtvValue > top30Value * 1000000d && ltvState.isTop30Pending()) {
            AdEventLogger.logLeveledEvent("AdLTV_OneDay_Top30Percent", bundle);
            ltvState.setTop30Pending(false);
            saveLtvState(context, ltvState);
            KeywordsManager.getInstance().setDailyLevel(2);
        }

        if (top20Value != 0 && iaaLtvValue > top20Value * 1000000d && ltvState.isTop20Pending()) {
            AdEventLogger.logLeveledEvent("AdLTV_OneDay_Top20Percent", bundle);
            ltvState.setTop20Pending(false);
            saveLtvState(context, ltvState);
            KeywordsManager.getInstance().setDailyLevel(2);
        }

        if (top10Value != 0 && iaaLtvValue > top10Value * 1000000d && ltvState.isTop10Pending()) {
            AdEventLogger.logLeveledEvent("AdLTV_OneDay_Top10Percent", bundle);
            ltvState.setTop10Pending(false);
            saveLtvState(context, ltvState);
            KeywordsManager.getInstance().setDailyLevel(2);
        }
    }

    /**
     * Reads the stored JSON with an empty default. If Gson returns null or throws, a freshly
     * constructed LtvState with its constructor's defaults is returned.
     */
    public static LtvState loadLtvState(Context context) {
        try {
            String ltvJsonState = getStringPref(context, "pref_iaa_ltv_value", "");
            Gson gson = new Gson();
            LtvState ltvState = gson.fromJson(ltvJsonState, LtvState.class);
            if (ltvState == null) {
                ltvState = new LtvState();
            }
            return ltvState;

        } catch (Exception e) {
            return new LtvState();
        }
    }

    /**
     * Returns true when the last recorded IAA time is on the current day (or none was recorded);
     * otherwise stores the current time and returns false.
     */
    public static boolean isNewIaaDay(Context context) {
        // The first call ever stores the current time and reports the same day, so the total
        // starts accumulating from 0.
        long now_time = System.currentTimeMillis();
        long last_iaa_time = getLongPref(context, "pref_iaa_last_time", -1);
        if (last_iaa_time == -1) {
            putLongPref(context, "pref_iaa_last_time", now_time);
            return true;
        }

        try {
            // Formatting and then parsing with a date-only pattern drops the time of day in the
            // device's default time zone. Only year, month and day are compared after that.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date lastDate = sdf.parse(sdf.format(new Date(last_iaa_time)));

            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(lastDate);

            Date nowDate = sdf.parse(sdf.format(new Date()));
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(nowDate);

            if (nowCalendar.get(Calendar.YEAR) == lastCalendar.get(Calendar.YEAR) && nowCalendar.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH) && nowCalendar.get(Calendar.DAY_OF_MONTH) == lastCalendar.get(Calendar.DAY_OF_MONTH)) {
                // Same day
                return true;
            } else {
                // The stored time changes only when the day changes, so within one day it keeps
                // the first time recorded that day.
                putLongPref(context, "pref_iaa_last_time", now_time);
                return false;
            }
        } catch (Exception ex) {
            // A parse failure is treated as a new day, which makes the caller reset the flags and
            // the total.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Passing null removes the key, and loadLtvState then falls back to a new LtvState.
     */
    public static void saveLtvState(Context context, LtvState ltvState) {
        if (ltvState != null) {
            Gson gson = new Gson();
            String ltvJsonStr = gson.toJson(ltvState);
            putStringPref(context, "pref_iaa_ltv_value", ltvJsonStr);
        } else {
            removePref(context, "pref_iaa_ltv_value");
        }
    }

    // ─── TROAS accumulator ───────────────────────────────────────────────────

    /** Threshold in USD: $0.01. */
    private static final double TROAS_REPORT_THRESHOLD_USD = 0.01;

    /**
     * Buffers revenue in USD as a float in the default SharedPreferences, which is separate from
     * "MavlADSDK_sp". For example, a cache of 0.004 plus 3000 micros gives 0.007, which is stored.
     * The next 4000 micros gives 0.011, which is reported whole and resets the cache to 0. Float
     * storage adds small rounding to the cached sum.
     */
    public static void accumulateTroas(Context context, long iaaValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        float accumulateValue = (float) (prefs.getFloat("pref_TaichiTroasCache", 0) + iaaValue / 1000000d);

        double troasValue = accumulateValue;
        if (troasValue >= TROAS_REPORT_THRESHOLD_USD) {
            reportTotalRevenue(troasValue);
            prefs.edit().putFloat("pref_TaichiTroasCache", 0).apply();
        } else {
            prefs.edit().putFloat("pref_TaichiTroasCache", accumulateValue).apply();
        }
    }

    // ─── Total Revenue analytics event ────────────────────────────────────────

    public static void reportTotalRevenue(double value) {
        // Sends the whole buffered amount as both value and revenue, in USD.
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putDouble("revenue", value);
        bundle.putString("currency", "USD");

        AdEventLogger.logLeveledEvent("Total_Ads_Revenue_001", bundle);
    }

    // ─── SharedPreferences helpers ────────────────────────────────────────────

    public static void putStringPref(Context context, String key, String value) {
        // Every helper below uses the private "MavlADSDK_sp" file and writes with apply(). Values
        // are visible in memory at once, while the disk write happens in the background.
        SharedPreferences prefs =
                context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringPref(Context context, String key, String value) {
        SharedPreferences prefs =
                context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        return prefs.getString(key, value);
    }

    public static long getLongPref(Context context, String key, long value) {
        SharedPreferences prefs =
                context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        return prefs.getLong(key, value);
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences prefs =
                context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void removePref(Context context, String key) {
        SharedPreferences prefs =
                context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }
}
