/*
 * Wraps one AppLovin MAX interstitial ad unit and forwards its loading, showing and revenue events
 * to the internal listener held by the superclass. The first loadAdInternal creates the ad,
 * installs the event and revenue listeners and may wait for an Amazon bid before the first loadAd;
 * later loads call loadAd directly. Failed loads retry through mainHandler with growing delays,
 * while display failures reload at once. showAd checks the network, readiness and a memory limit
 * before it shows. destroyAd tears everything down and sets needsAdCreation, so the next load
 * builds the ad and its listeners again.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.adsdk.core.ApsAdHelper;
import com.adsdk.core.NetworkUtils;
import com.adsdk.core.PubMaticHelper;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Counts consecutive load failures and sets the backoff delay. onAdLoaded resets it to 0, and
     * display-failure reloads leave it unchanged.
     */
    public int retryCount;
    /**
     * Bound to the main looper so that delayed retries run there. destroyAd clears all its pending
     * messages, so no queued retry fires after teardown.
     */
    public final Handler mainHandler;
    /**
     * Null until the first loadAdInternal creates it, and null again after destroyAd.
     */
    public MaxInterstitialAd interstitialAd;
    /**
     * The ad from the latest successful load, or null. It is cleared at the start of every load
     * and on destroy, and it adds network and waterfall details to show-failure reports.
     */
    public MaxAd lastAd;
    /**
     * While true, the next loadAdInternal installs the listeners and does the first-load setup.
     * Only destroyAd sets it back to true.
     */
    public boolean needsAdCreation = true;

    public MaxInterstitialAdHelper(Activity context, String adUnitId) {
        super(context, adUnitId);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Pending retry callbacks are removed here together with the ad. needsAdCreation is set again
     * so that a later load installs a fresh listener that holds the new placement.
     */
    @Override
    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        needsAdCreation = true;
        interstitialAd = null;
        mainHandler.removeCallbacksAndMessages(null);
        lastAd = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Ready only when the ad exists, MAX reports it loaded and a network is available. showAd
        // depends on this check.
        return interstitialAd != null && interstitialAd.isReady() && NetworkUtils.isNetworkAvailable(mContext);
    }

    @Override
    public void loadAdInternal(final String placement) {
        super.loadAdInternal(placement);
        // Cleared so that a show failure before this load finishes does not report details of an
        // earlier ad.
        lastAd = null;

        if (needsAdCreation) {
            // The listener below is installed only here. It keeps the placement from this first
            // call, and later loads reuse it in every callback.
            needsAdCreation = false;

            if (interstitialAd == null) {
                // Extra parameters set before the ad existed were only stored in the map, so they
                // are copied onto the new instance here.
                interstitialAd = new MaxInterstitialAd(mAdUnitId, (Activity) mContext);
                applyExtraParameters(interstitialAd);
            }

            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    lastAd = ad;
                    retryCount = 0;

                    if (mInternalAdListener != null) {

                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        // When MAX gives no waterfall, the name is null and the size and latency
                        // are sent as -1.
                        int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMs = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), null,
                                ad.getNetworkName(), waterfallName, waterfallSize, latencyMs,
                                ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdLoadFailed(String failedAdUnitId, final MaxError error) {
                    if (mInternalAdListener != null) {
                        // Reports the ad unit id passed by the callback rather than mAdUnitId.
                        mInternalAdListener.onAdFailed(failedAdUnitId, error.getMessage(), placement, getDuration(mRequestTimestamp));
                    }

                    if (mReload) {
                        mIsReloadingInLoadFailed = true;
                        retryCount++;
                        // Exponential backoff, capped at 2^6 seconds
                        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
                        // Posted on mainHandler rather than called directly, so destroyAd can
                        // cancel a retry that has not run yet.
                        mainHandler.postDelayed(() -> reloadAdFromCallback(placement), delayMillis);
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    if (mInternalAdListener != null) {

                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMs = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        // Impression, close and click events carry mShowPlacement, while load
                        // events carry the placement captured when the listener was built.
                        mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null,
                                ad.getNetworkName(), waterfallName, waterfallSize, latencyMs,
                                ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, final MaxError error) {
                    if (mInternalAdListener != null) {

                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        mInternalAdListener.onAdShowFailed(ad.getAdUnitId(), error.getMessage(), mShowPlacement, null,
                                ad.getNetworkName(), waterfallName, waterfallSize, ad.getCreativeId(), getDuration(mRequestTimestamp));
                    }

                    if (mReload) {
                        mIsReloadingInDisplayFailed = true;
                        // Reloads at once with no delay and leaves retryCount unchanged.
                        reloadAdFromCallback(placement);
                    }
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    if (mInternalAdListener != null) {

                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMs = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        mInternalAdListener.onAdClosed(mAdUnitId, mShowPlacement, null,
                                ad.getNetworkName(), waterfallName, waterfallSize, latencyMs,
                                ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    if (mInternalAdListener != null) {

                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        mInternalAdListener.onAdClick(mAdUnitId, mShowPlacement, null,
                                ad.getNetworkName(), waterfallName, waterfallSize,
                                ad.getCreativeId(), ad.getRevenue());
                    }
                }
            });

            // Set a revenue listener
            interstitialAd.setRevenueListener(this::trackRevenue);

            // Test mode follows the SDK manager's debug flag.
            PubMaticHelper.applyInterstitialTestMode(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());

            // When an Amazon slot resolves, the first loadAd waits for the bid callback. Both
            // success and failure store their result under a local extra parameter and then load,
            // so the load goes ahead either way.
            if (ApsAdHelper.resolveInterstitialSlot(mContext)) {
                ApsAdHelper.loadInterstitialAd(OxAdSdkManager.getInstance().getContext(), new ApsAdHelper.ApsAdCallback() {
                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        // The ad may have been destroyed while the bid was pending. In that case
                        // nothing is loaded.
                        if (interstitialAd != null) {
                            interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                            interstitialAd.loadAd();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        if (interstitialAd != null) {
                            interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                            interstitialAd.loadAd();
                        }
                    }
                });
            } else {
                interstitialAd.loadAd();
            }
        } else {
            // Later loads skip the listener, test-mode and Amazon setup and request a new ad
            // directly.
            if (interstitialAd != null) {
                interstitialAd.loadAd();
            }
        }
    }

    /**
     * Calls the superclass loadAdInternal rather than this class's override. So a retry does not
     * clear lastAd, does not rebuild the listener and does not request another Amazon bid. It does
     * nothing when the ad has been destroyed.
     */
    public final void reloadAdFromCallback(String placement) {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
            super.loadAdInternal(placement);
        }
    }

    @Override
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {

        if (interstitialAd != null) {
            // An ad that already exists receives the value now. The map keeps it too, so an ad
            // created after destroyAd gets it through applyExtraParameters.
            interstitialAd.setExtraParameter(key, value);
        }

        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd(@NonNull Activity activity) {
        showAd(activity, null);
    }

    @Override
    public void showAd(@NonNull Activity activity, @Nullable String showPlacement) {
        // Network is checked first. The caller is told through clientInvokingShowAd and the
        // internal listener gets a show failure, built the same way as in notifyFailure.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            clientInvokingShowAd(showPlacement, "Network unavailable");

            if (mInternalAdListener != null) {
                if (lastAd == null) {
                    mInternalAdListener.onAdShowFailed(mAdUnitId,"Network unavailable", showPlacement, null, null, null, -1, null, getDuration(mRequestTimestamp));
                } else {
                    MaxAdWaterfallInfo waterfall = lastAd.getWaterfall();
                    String waterfallName = waterfall != null ? waterfall.getName() : null;
                    int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                    mInternalAdListener.onAdShowFailed(mAdUnitId,"Network unavailable", showPlacement, null, lastAd.getNetworkName(), waterfallName, waterfallSize, lastAd.getCreativeId(), getDuration(mRequestTimestamp));
                }
            }
            return;
        }

        // A not-ready ad is reported only through clientInvokingShowAd and does not reach the
        // internal listener.
        if (!isReady()) {
            clientInvokingShowAd(showPlacement, "Ad Not Ready");
            return;
        }

        // A memory limit for interstitials blocks the show. It is logged and sent to the internal
        // listener as a show failure.
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventLogger.logMemoryLimited("interstitial", mAdUnitId, showPlacement);
            notifyFailure(showPlacement, "Memory limit reached");
            return;
        }

        // A null message reports that the show was accepted. The client is notified, then the
        // superclass showAd runs, then MAX shows the ad with the placement.
        clientInvokingShowAd(showPlacement, null);
        super.showAd(activity, showPlacement);
        interstitialAd.showAd(showPlacement);
    }

    /**
     * Sends a show failure to the internal listener. It uses lastAd's network, waterfall and
     * creative when a loaded ad is known, and nulls and -1 otherwise.
     */
    public final void notifyFailure(String showPlacement, String message) {
        if (mInternalAdListener != null) {
            if (lastAd == null) {
                mInternalAdListener.onAdShowFailed(mAdUnitId,message, showPlacement, null, null, null, -1, null, getDuration(mRequestTimestamp));
            } else {
                MaxAdWaterfallInfo waterfall = lastAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int waterfallSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                mInternalAdListener.onAdShowFailed(mAdUnitId,message, showPlacement, null, lastAd.getNetworkName(), waterfallName, waterfallSize, lastAd.getCreativeId(), getDuration(mRequestTimestamp));
            }
        }
    }

    /**
     * Copies every stored MAX extra parameter onto the given ad. Entries whose value is null are
     * passed on as they are.
     */
    public void applyExtraParameters(@NonNull MaxInterstitialAd interstitialAd) {

        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                interstitialAd.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    private void trackRevenue(MaxAd ad) {
        // Revenue is attributed to mShowPlacement, which is the show placement and not the load
        // placement.
        AdRevenueReporter.reportMaxAdRevenue(ad, mShowPlacement);
    }
}
