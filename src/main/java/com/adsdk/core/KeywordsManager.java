/*
 * Keeps two targeting values, a daily level and a deep-user flag, and saves them as JSON in the
 * OxSDK_keywords_and_user_properties preferences. init restores them once, and each setter saves
 * only on a real change. For mediation platform 0, refreshMediationKeywords resets the daily level
 * on a new UTC day. It then builds AppLovin targeting keywords from the remote-config list, those
 * values and the stored ad LTV.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordsManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a complete instance.
     */
    public volatile static KeywordsManager instance;

    /**
     * This flag is set once saved values are restored, so later init calls keep in-memory values.
     */
    public boolean initialized;

    public int dailyLevel = 0;
    public boolean deepUser = false;


    public static KeywordsManager getInstance() {
        if (instance == null) {
            synchronized (KeywordsManager.class) {
                if (instance == null) {
                    instance = new KeywordsManager();
                }
            }
        }
        return instance;
    }

    public void init(@NonNull Context applicationContext) {
        if (initialized) {
            return;
        }

        SharedPreferences preferences =
            applicationContext.getSharedPreferences("OxSDK_keywords_and_user_properties", Context.MODE_PRIVATE);

        restoreKeywords(preferences);
        initialized = true;
    }

    public final void saveKeywords() {
        // Saving goes through the SDK manager's context, not the one given to init; when that
        // context is null the change stays in memory only.
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("daily_level", dailyLevel);
            json.put("deep_user", deepUser);

            String jsonString = json.toString();
            SharedPreferences preferences =
                context.getSharedPreferences("OxSDK_keywords_and_user_properties", Context.MODE_PRIVATE);
            preferences.edit().putString("keywords_json", jsonString).apply();

            AdLog.logVerbose("Applovin Keywords Changing:" + jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void restoreKeywords(SharedPreferences preferences) {
        String jsonString = preferences.getString("keywords_json", null);
        // Null or empty JSON is skipped. If parsing fails, fields read before the error keep their
        // new values and the rest stay unchanged.
        if (!TextUtils.isEmpty(jsonString)) {
            AdLog.logVerbose("Applovin Keywords Initialize:" + jsonString);
            try {
                JSONObject json = new JSONObject(jsonString);
                if (json.has("daily_level")) {
                    dailyLevel = json.getInt("daily_level");
                }
                if (json.has("deep_user")) {
                    deepUser = json.getBoolean("deep_user");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean resetIfNewDay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("OxSDK_keywords_and_user_properties", Context.MODE_PRIVATE);
        // The key holds a day count since the Unix epoch; its 0 default makes the first call on a
        // device count as a new day.
        long cachedDateInDays = preferences.getLong("last_load_timestamp", 0);

        long seconds =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // Days are whole UTC days since the epoch, so the reset happens at UTC midnight. For
        // example, 172,800,000 ms gives 172,800 s and day 2.
        long dateInDays = TimeUnit.SECONDS.toDays(seconds);
        if (cachedDateInDays == dateInDays) {
            return false;
        }

        // setDailyLevel saves only when the level was not already 0.
        setDailyLevel(0);
        preferences.edit().putLong("last_load_timestamp", dateInDays).apply();
        return true;
    }

    public void setDailyLevel(int dailyLevel) {
        if (dailyLevel == this.dailyLevel) {
            return;
        }

        this.dailyLevel = dailyLevel;
        saveKeywords();
    }

    public void refreshMediationKeywords() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }

        // Keywords are built only for mediation platform 0; other platforms leave AppLovin
        // targeting untouched.
        if (OxAdSdkManager.getInstance().getMediationPlatform(context) == 0) {
            boolean isNewDay = resetIfNewDay(context);
            applyKeywords(context, isNewDay);
        }
    }


    public void setDeepUser(boolean deepUser) {
        if (this.deepUser == deepUser) {
            return;
        }

        this.deepUser = deepUser;
        saveKeywords();
    }

    public final void applyKeywords(@NonNull Context context, boolean isNewDay) {
        // Entries are appended to this returned list, so it must support add.
        List<String> keywords = OxRemoteConfigHelper.getKeywords();

        // bit flags of the allowed keyword types: 4 user group, 8 deep user, 16 LTV level
        if (isKeywordEnabled(4)) {
            String userGroup = "unknown";
            // Level 0 gives Medium on a new day and Low otherwise, 1 gives Medium, 2 gives High,
            // and anything else gives unknown. Because resetIfNewDay has just set level 0 on a new
            // day, a new day always yields Medium.
            switch (dailyLevel) {
                case 0:
                    if (isNewDay) {
                        userGroup = "Medium";
                    } else {
                        userGroup = "Low";
                    }
                    break;
                case 1:
                    userGroup = "Medium";
                    break;
                case 2:
                    userGroup = "High";
                    break;
            }

            keywords.add("UserGroup:" + userGroup);
        }

        if (deepUser) {
            // A false deepUser adds nothing even when bit 8 is allowed.
            if (isKeywordEnabled(8)) {
                keywords.add("DepthUser:true");
            }
        }

        if (isKeywordEnabled(16)) {
            double userLTV = AdLtvTracker.getStoredLtv();
            double maxMedium = OxRemoteConfigHelper.getAdLtvMedium();
            double maxHigh = OxRemoteConfigHelper.getAdLtvHigh();

            // The thresholds must rise strictly; otherwise only the error is logged and no LTV
            // keyword is added.
            if (maxMedium >= maxHigh) {
                AdLog.logError("High ltv should be bigger than medium ltv");
            } else {
                // With medium 0.5 and high 2.0, an LTV of 0.3 is Low, 1.0 is Medium and 2.0 is
                // High, since each bound belongs to the higher band.
                if (userLTV < maxMedium) {
                    keywords.add("LTV:LTV_Low");
                } else if (userLTV < maxHigh) {
                    keywords.add("LTV:LTV_Medium");
                } else {
                    keywords.add("LTV:LTV_High");
                }
            }
        }

        AppLovinSdk.getInstance(context).getTargetingData().setKeywords(keywords);
    }

    public final boolean isKeywordEnabled(int keywordKPI) {
        // Every bit of keywordKPI must be set; for example, allowed type 20 enables 4 and 16 but
        // not 8.
        return (OxRemoteConfigHelper.getAllowedKeywordType() & keywordKPI) == keywordKPI;
    }

    public void setLtvUserProperty(Context context, @NonNull String userLTV) {

        FirebaseAnalytics firebaseAnalytics =
            FirebaseAnalytics.getInstance(context);
        // The value is passed through exactly as given, and no method in this class calls this
        // one.
        firebaseAnalytics.setUserProperty("lt_ad_value", userLTV);

        AdLog.logVerbose("Setting Analytics User Property:" + "lt_ad_value" + "," + userLTV);
    }
}
