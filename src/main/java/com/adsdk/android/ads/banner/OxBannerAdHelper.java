/*
 * Holds the banner logic shared by the MAX and AdMob helpers and picks between them in createAd
 * from the mediation platform value. The subclasses feed network events into mInternalAdListener.
 * It updates the shared status fields, calls the client's BannerAdListener, and sends each event
 * to AdEventLogger. The @CallSuper methods keep that shared state in step: loadAdInternal sets
 * mRequestTimestamp, showAd sets mShowPlacement, and destroyAd drops the client listener. Subclass
 * callbacks then read these values when they report.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.BaseAd;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdStateListener;

import listener.AdListenerDefaults;

public abstract class OxBannerAdHelper extends BaseAd implements IBannerAd {

    private static final String TAG = "OxBannerAd";
    /**
     * Client callback target; null until setAdListener is called and cleared again by destroyAd,
     * so every forward checks it first.
     */
    private BannerAdListener mAdListener;
    /**
     * Read when a load builds its view (AdMob sizing or the MAX "adaptive_banner" parameter), so a
     * change takes effect from the next load.
     */
    protected boolean mAdaptive = true;

    /**
     * Shared sink for both network helpers: each callback records state, notifies the client
     * listener if one is set, and logs an analytics event.
     */
    protected AdStateListener mInternalAdListener = new AdStateListener() {
        @Override
        public void onAdLoaded(@NonNull String adUnitId, @Nullable String placement, long loadTimeMillis, @Nullable String adFormat, @Nullable String adNetwork, @Nullable String adPlacement, int retryAttempt, long waterfallLatencyMillis, @Nullable String adCreativeId, double revenue) {
            AdLog.logDebugWithTag(TAG, "Ad loaded for " + adUnitId);
            // The network and creative stored here are logged with later showAd calls.
            mNetworkName = adNetwork;
            mCreativeId = adCreativeId;
            mAdStatus = "Ad load success";
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            AdEventLogger.logAdLoaded("banner", adUnitId, placement, loadTimeMillis, adFormat, adNetwork, adPlacement, retryAttempt, waterfallLatencyMillis, adCreativeId, revenue);

            // If the memory limit is reached after loading, the banner is hidden right away
            // through the subclass's hidAd, and the limit is logged.
            boolean shouldHide = OxRemoteConfigHelper.isMemoryLimitReached("banner");
            if (shouldHide) {
                OxBannerAdHelper.this.hidAd();
                AdEventLogger.logMemoryLimited("banner", adUnitId, placement);
            }
        }

        @Override
        public void onAdFailed(@NonNull String adUnitId, String adError, @Nullable String placement, long duration) {
            AdLog.logDebugWithTag(TAG, "Ad failed to load for " + adUnitId + ", error info: " + adError);
            mAdStatus = "Ad load failed";
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(adUnitId, adError);
            }
            // Logs the helper's own ad unit id, while the client listener gets the id the network
            // reported.
            AdEventLogger.logAdFailed("banner", mAdUnitId, placement, adError, duration);
        }

        @Override
        public void onAdImpression(@NonNull String adUnitId, @Nullable String placement, @Nullable String adFormat, @Nullable String adNetwork, @Nullable String adPlacement, int retryAttempt, long waterfallLatencyMillis, @Nullable String adCreativeId, double revenue) {
            AdLog.logDebugWithTag(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }
            AdEventLogger.logAdImpression("banner", mAdUnitId, placement, adFormat, adNetwork, adPlacement, retryAttempt, waterfallLatencyMillis, adCreativeId, revenue);
        }

        @Override
        public void onAdClick(@NonNull String adUnitId, @Nullable String placement, @Nullable String adFormat, @Nullable String adNetwork, @Nullable String adPlacement, int retryAttempt, @Nullable String adCreativeId, double revenue) {
            AdLog.logDebugWithTag(TAG, "Ad clicked for " + adUnitId);
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }

            AdEventLogger.logAdClick("banner", mAdUnitId, placement, adFormat, adNetwork, adPlacement, retryAttempt, adCreativeId, revenue);
        }

        @Override
        public void onAdReady() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdFailed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed(String adUnitId, String placement, String adFormat, String adNetwork,
                               String adPlacement, int retryAttempt,
                               long waterfallLatencyMillis, String adCreativeId, double revenue,
                               long duration) {
            // Closed and show-failed events are passed to the shared defaults together with this
            // listener.
            AdListenerDefaults.onAdClosed(this, adUnitId, placement, adFormat,
                    adNetwork, adPlacement, retryAttempt, waterfallLatencyMillis, adCreativeId,
                    revenue, duration);
        }

        @Override
        public void onAdShowFailed(String adUnitId, String placement, String adFormat, String adNetwork,
                                   String adPlacement, String adUnit, int retryAttempt, String error,
                                   long waterfallLatencyMillis) {
            AdListenerDefaults.onAdShowFailed(this, adUnitId, placement, adFormat,
                    adNetwork, adPlacement, adUnit,
                    retryAttempt, error, waterfallLatencyMillis);
        }

    };

    public static OxBannerAdHelper createAd(Activity activity, String adUnitId) {
        // A platform value of 0 selects MAX; every other value selects AdMob.
        int platform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        return platform == 0 ? new MaxBannerHelper(activity, adUnitId) : new AdMobBannerHelper(activity, adUnitId);
    }

    public OxBannerAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public void setAdListener(BannerAdListener adListener) {
        this.mAdListener = adListener;
    }

    public void setAdaptive(boolean adaptive) {
        this.mAdaptive = adaptive;
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement) {
        AdLog.logDebugWithTag(TAG, "Loading ad for "+ mAdUnitId);
        mAdStatus = "Ad is loading";
        // Start time for the load; the subclass callbacks pass it to getDuration to report load
        // time.
        mRequestTimestamp = System.currentTimeMillis();
        AdEventLogger.logAdRequest("banner", mAdUnitId, placement);
    }

    @CallSuper
    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        AdLog.logDebugWithTag(TAG, "show ad for "+ mAdUnitId);
        // Stored so click, impression and revenue reports made after the show carry this
        // placement.
        mShowPlacement = placement;
        AdEventLogger.logAdShowing("banner", mAdUnitId, placement, mNetworkName, mCreativeId);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String showingLimitation) {
        // Only the "Ad Not Ready" reason is extended through appendLimitation before it is logged
        // and passed on; other reasons and null are logged unchanged.
        if ("Ad Not Ready".equals(showingLimitation)) {
            showingLimitation = appendLimitation(showingLimitation);
        }
        AdEventLogger.logAdShow("banner", mAdUnitId, placement, showingLimitation);

        super.clientInvokingShowAd(placement, showingLimitation);
    }

    @Override
    public void onClientShowingLimitation(@NonNull String showingLimitation) {
        onClientShowingLimitation(null, showingLimitation);
    }

    @Override
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String showingLimitation) {
        // Here the reason is extended whenever the ad is not ready, whatever its text.
        if (!isReady()) {
            showingLimitation = appendLimitation(showingLimitation);
        }
        AdEventLogger.logAdShow("banner", mAdUnitId, placement, showingLimitation);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        AdLog.logDebugWithTag(TAG, "destroy ad for "+ mAdUnitId);
        // Dropping the client listener stops any later network callback from reaching the client.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }
}
