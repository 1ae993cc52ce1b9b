/*
 * Base class of the two MREC variants: createAd picks the AppLovin MAX or AdMob subclass from the
 * mediation platform, and the subclasses call the @CallSuper methods here for shared logging and
 * status. Network callbacks reach mInternalAdListener, which records the network name, creative id
 * and a status string, forwards the event to the app's MrecAdListener and logs it through
 * AdEventLogger. loadAdInternal must run before those callbacks so that mRequestTimestamp holds
 * the request time. showAd later reads the network name and creative id stored by onAdLoaded.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.BaseAd;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;

public abstract class OxMrecAdHelper extends BaseAd implements IBannerAd {

    private static final String TAG = "OxMrecAd";
    /**
     * App-facing listener; destroyAd clears it, so later callbacks reach only the loggers.
     */
    private MrecAdListener mAdListener;

    public OxMrecAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }


    public static OxMrecAdHelper createAd(Activity activity, String adUnitId) {
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        // Platform 0 uses AppLovin MAX, any other value uses AdMob
        if (mediationPlatform == 0) {
            return new AppLovinMrecAd(activity, adUnitId);
        } else {
            return new AdMobMrecAd(activity, adUnitId);
        }

    }

    @CallSuper
    @Override
    public void destroyAd() {
        AdLog.logDebugWithTag(TAG, "destroy ad for " + mAdUnitId);
        // Subclasses release their view before calling this; the status returns to idle.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }


    @CallSuper
    @Override
    public void loadAdInternal(String placement) {
        AdLog.logDebugWithTag(TAG, "Loading ad for " + mAdUnitId);
        mAdStatus = "Ad is loading";
        // Start time that getDuration uses in the load and failure callbacks; it is set before the
        // subclass starts its SDK request, so the measured duration covers the whole load.
        mRequestTimestamp = System.currentTimeMillis();
        AdEventLogger.logAdRequest("mrec", mAdUnitId, placement);
    }

    @Override
    public void onClientShowingLimitation(@NonNull String threshold) {
        onClientShowingLimitation(null, threshold);
    }

    @Override
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String threshold) {
        // When the ad is not ready, the threshold is passed through appendLimitation; a ready ad
        // logs the threshold unchanged.
        String reason = !isReady() ? appendLimitation(threshold) : threshold;
        AdEventLogger.logAdShow("mrec", mAdUnitId, placement, reason);
    }

    public void setAdListener(MrecAdListener listener) {
        mAdListener = listener;
    }

    @CallSuper
    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        AdLog.logDebugWithTag(TAG, "show ad for " + mAdUnitId);
        // Stored so that click, impression and revenue reports, which arrive later, carry the
        // placement of the latest show.
        mShowPlacement = placement;
        AdEventLogger.logAdShowing("mrec", mAdUnitId, mShowPlacement, mNetworkName, mCreativeId);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String reason) {
        // Only the exact Ad Not Ready reason is extended; null, which means the ad was ready, and
        // any other reason are logged unchanged.
        if ("Ad Not Ready".equals(reason)) {
            reason = appendLimitation(reason);
        }
        AdEventLogger.logAdShow("mrec", mAdUnitId, placement, reason);
        super.clientInvokingShowAd(placement, reason);
    }

    /**
     * Created with each instance; both subclasses route their SDK callbacks here, passing null,
     * zero or -1 where their SDK gives no data.
     */
    protected AdEventListener mInternalAdListener = new AdEventListener() {
        @Override
        public void onAdLoaded(@NonNull String unit, @Nullable String placement, long displayDuration, @Nullable String format, @Nullable String family, @Nullable String variant, int networkCount, long latencyMs, @Nullable String creativeId, double revenueUsd) {
            AdLog.logDebugWithTag(TAG, "Ad loaded for " + unit);

            // Saved for logAdShowing in showAd; until a load succeeds, these fields hold earlier
            // values or none.
            mNetworkName = family;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            AdEventLogger.logAdLoaded("mrec", unit, placement, displayDuration, format, family, variant, networkCount, latencyMs, creativeId, revenueUsd);
            // A successful load is hidden immediately when the mrec memory limit is reached, and
            // hidAd in both subclasses also pauses refresh.
            if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
                hidAd();
                AdEventLogger.logMemoryLimited("mrec", unit, placement);
            }
        }

        @Override
        public void onAdLoadFailed(@NonNull String unit, String errorMessage, @Nullable String placement, long loadDuration) {
            AdLog.logDebugWithTag(TAG, "Ad failed to load for " + unit + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(unit, errorMessage);
            }
            // Logged under mAdUnitId, while the app listener receives the unit that the callback
            // passed.
            AdEventLogger.logAdFailed("mrec", mAdUnitId, placement, errorMessage, loadDuration);
        }

        @Override
        public void onAdDisplayed(@NonNull String adUnit, @Nullable String placement, @Nullable String format, @Nullable String family, @Nullable String variant, int networkCount, long latencyMs, @Nullable String creativeId, double revenueUsd) {
            AdLog.logDebugWithTag(TAG, "Ad displayed for " + adUnit);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }
            AdEventLogger.logAdImpression("mrec", mAdUnitId, placement, format, family, variant, networkCount, latencyMs, creativeId, revenueUsd);
        }

        @Override
        public void onAdClicked(@NonNull String adUnit, @Nullable String placement, @Nullable String format, @Nullable String family, @Nullable String variant, int networkCount, @Nullable String creativeId, double revenueUsd) {
            AdLog.logDebugWithTag(TAG, "Ad clicked for " + adUnit);
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
            AdEventLogger.logAdClick("mrec", mAdUnitId, placement, format, family, variant, networkCount, creativeId, revenueUsd);
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdExpanded() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdCollapsed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }
    };
}
