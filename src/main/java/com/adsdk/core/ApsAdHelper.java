/*
 * Reads the APS app ID and slot IDs from manifest meta-data, initializes the APS SDK for MAX
 * mediation, and sends size-specific bid requests whose results go to an ApsAdCallback. The calls
 * must run in order. initAps posts a task that sets apsEnabled, each resolve*Slot returns false
 * until that task has run, and each load* reads the static slot field that its resolve method
 * filled in. When resolve was skipped or found nothing, the request is built with a null slot ID.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Handles Amazon Publisher Services (APS) bid requests for MAX ads.
 */
public class ApsAdHelper {
    /**
     * Set only inside initAps's posted task, and only when an app ID is present.
     */
    public static boolean apsEnabled = false;
    /**
     * These fields stay null until their resolve method runs, and remain null when the meta-data
     * key is missing.
     */
    public static String bannerSlotId;
    public static String mrecSlotId;
    public static String rewardedSlotId;
    public static String interstitialSlotId;

    // ─── Callback interface ────────────────────────────────────────────────────

    public interface ApsAdCallback {
        void onSuccess(@NonNull DTBAdResponse response);

        void onFailure(@NonNull AdError error);
    }

    public static void loadBannerAd(Context context, ApsAdCallback callback) {
        // Tablets request the MAX LEADER size and phones the BANNER size. The width and height
        // come from MaxAdFormat.
        MaxAdFormat adFormat = AppLovinSdkUtils.isTablet(context) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
        AppLovinSdkUtils.Size size = adFormat.getSize();
        DTBAdSize dtbAdSize = new DTBAdSize(size.getWidth(), size.getHeight(), bannerSlotId);

        DTBAdRequest dtbAdLoader = new DTBAdRequest();
        dtbAdLoader.setSizes(dtbAdSize);
        // A null callback is allowed; in that case the result is simply dropped.
        dtbAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                if (callback != null)
                    callback.onFailure(adError);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                if (callback != null)
                    callback.onSuccess(dtbAdResponse);
            }
        });
    }

    // ─── Public API ────────────────────────────────────────────────────────────

    /**
     * Reads the Aps App ID.
     *
     * @return App ID string, or empty string if not present.
     */
    public static String getApsAppId(Context context) {
        // A missing meta-data value becomes "", which initAps treats as APS not being configured.
        Object appId = NetworkUtils.getMetaDataValue(context, "aps.appid");
        return appId == null ? "" : String.valueOf(appId);
    }

    public static void loadMrecAd(Context context, ApsAdCallback callback) {
        MaxAdFormat adFormat = MaxAdFormat.MREC;
        AppLovinSdkUtils.Size size = adFormat.getSize();
        DTBAdSize dtbAdSize = new DTBAdSize(size.getWidth(), size.getHeight(), mrecSlotId);

        DTBAdRequest dtbAdLoader = new DTBAdRequest();
        dtbAdLoader.setSizes(dtbAdSize);
        dtbAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                if (callback != null)
                    callback.onFailure(adError);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                if (callback != null)
                    callback.onSuccess(dtbAdResponse);
            }
        });
    }

    /**
     * Initializes Aps on the main thread. No-op if Aps App ID is not present.
     *
     * @param context Application or Activity context.
     */
    public static void initAps(Context context) {
        // The work is posted to the main looper, so it runs later even when initAps is called on
        // the main thread. apsEnabled stays false until then.
        new Handler(Looper.getMainLooper()).post(() -> {
            // verify that Aps App ID is available
            String apsAppId = ApsAdHelper.getApsAppId(context);
            if (TextUtils.isEmpty(apsAppId)) {
                return;
            }
            apsEnabled = true;

            // initialize Aps Sdk
            AdRegistration.getInstance(apsAppId, context);
            // Declares MAX as the mediating network and allows MRAID 1.0–3.0 under the CUSTOM
            // policy.
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
            AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        });
    }

    /**
     * Reads the Aps Banner Slot ID.
     *
     * @return true if the slot id was found
     */
    public static boolean resolveBannerSlot(Context context) {
        if (!apsEnabled) {
            return false;
        }

        // readMetaString returns null when the key is absent, and TextUtils.isEmpty treats null as
        // empty.
        bannerSlotId = readMetaString(context, "aps.banner.slotid");
        return !TextUtils.isEmpty(bannerSlotId);
    }

    public static boolean resolveInterstitialSlot(Context context) {
        if (!apsEnabled) {
            return false;
        }

        interstitialSlotId = readMetaString(context, "aps.interstitial.slotid");
        return !TextUtils.isEmpty(interstitialSlotId);
    }

    /**
     * Reads the Aps MREC Slot ID.
     *
     * @return true if the slot id was found
     */
    public static boolean resolveMrecSlot(Context context) {
        if (!apsEnabled) {
            return false;
        }

        mrecSlotId = readMetaString(context, "aps.mrec.slotid");
        return !TextUtils.isEmpty(mrecSlotId);
    }

    /**
     * Reads the Aps Rewarded Slot ID.
     *
     * @return true if the slot id was found
     */
    public static boolean resolveRewardedSlot(Context context) {
        if (!apsEnabled) {
            return false;
        }

        rewardedSlotId = readMetaString(context, "aps.rewarded.slotid");
        return !TextUtils.isEmpty(rewardedSlotId);
    }
    public static void loadRewardedAd(Context context, ApsAdCallback callback) {
        // Rewarded bids are always video requests of 320x480.
        DTBAdSize dtbAdSize = new DTBAdSize.DTBVideo(320, 480, rewardedSlotId);

        DTBAdRequest dtbAdLoader = new DTBAdRequest();
        dtbAdLoader.setSizes(dtbAdSize);
        dtbAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                if (callback != null)
                    callback.onFailure(adError);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                if (callback != null)
                    callback.onSuccess(dtbAdResponse);
            }
        });
    }

    public static void loadInterstitialAd(Context context, ApsAdCallback callback) {
        DTBAdSize dtbAdSize = null;

        // Style 1 requests the APS interstitial display size and style 2 a 320x480 video. Any
        // other value throws before a request is made, and a missing key already throws inside
        // getInterstitialStyle.
        int style = getInterstitialStyle(context);
        if (style == 1) {
            dtbAdSize = new DTBAdSize.DTBInterstitialAdSize(interstitialSlotId);
        }
        else if (style == 2) {
            dtbAdSize = new DTBAdSize.DTBVideo(320, 480, interstitialSlotId);
        }
        else {
            throw new IllegalArgumentException("Unknown Aps Interstitial Style");
        }

        DTBAdRequest dtbAdLoader = new DTBAdRequest();
        dtbAdLoader.setSizes(dtbAdSize);
        dtbAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull AdError adError) {
                if (callback != null)
                    callback.onFailure(adError);
            }

            @Override
            public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                if (callback != null)
                    callback.onSuccess(dtbAdResponse);
            }
        });
    }

    public static int getInterstitialStyleRaw(Context context) {
        Object apsInterstitialStyleRawValue = NetworkUtils.getMetaDataValue(context, "aps.interstitial.style");
        if (apsInterstitialStyleRawValue == null) {
            return -1;
        }

        // A meta-data value such as integer 2 or string "2" gives 2. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(String.valueOf(apsInterstitialStyleRawValue));
    }
    public static int getInterstitialStyle(Context context) {
        int style = getInterstitialStyleRaw(context);
        // -1 is the "absent" sentinel, so an explicit manifest value of -1 throws this same
        // exception.
        if (style == -1) {
            throw new IllegalArgumentException("aps.interstitial.style must be declared in AndroidManifest.xml");
        }

        return style;
    }

    /**
     * Returns the meta-data value as a string, or null when it is missing.
     */
    public static String readMetaString(Context context, String key) {
        Object value = NetworkUtils.getMetaDataValue(context, key);
        return value == null ? null : String.valueOf(value);
    }
}
