/*
 * Drives an AppLovin MAX banner view behind the shared OxBannerAdHelper contract. Each
 * loadAdInternal call first logs the request through the base, destroys the previous view and
 * builds a new one. The new view gets the stored extra parameters, a listener that forwards events
 * to mInternalAdListener, and a layout height. It optionally waits for an Amazon APS bid before
 * calling loadMaxAd. Extra parameters are kept in mMaxExtraParameterMap so they carry over to
 * every new view. showAd, hidAd and the auto-refresh methods control the MAX view's own refresh
 * through startAutoRefresh and stopAutoRefresh.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.adsdk.core.ApsAdHelper;
import com.adsdk.core.PubMaticHelper;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.Map;

public class MaxBannerHelper extends OxBannerAdHelper {

    /**
     * Current MAX view; replaced on every load and set to null by destroyAd, which makes the APS
     * callbacks skip loading.
     */
    public MaxAdView maxAdView;
    /**
     * Consulted by showAd and loadMaxAd to decide whether the view may refresh on its own.
     */
    public boolean autoRefresh = true;
    /**
     * Set by the load callbacks and read by isReady; reset at the start of each load.
     */
    public volatile boolean loaded = false;

    public MaxBannerHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void loadAdInternal(String placement) {
        // Calling the base first sets mRequestTimestamp before any load starts, so getDuration in
        // the callbacks measures the whole load.
        super.loadAdInternal(placement);
        loaded = false;
        if (maxAdView != null) {
            SpecialsBridge.maxAdViewDestroy(maxAdView);
        }
        maxAdView = new MaxAdView(mAdUnitId, mContext);
        pauseAd();
        // A fresh view has none of the earlier settings, so every stored extra parameter is
        // applied again.
        applyExtraParameters(maxAdView);

        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                loaded = true;
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName = waterfallInfo == null ? null : waterfallInfo.getName();
                    // retryAttempt is the number of network responses in the waterfall, e.g. three
                    // networks tried gives 3; it and the latency are -1 when MAX returns no
                    // waterfall info.
                    int retryAttempt = waterfallInfo == null ? -1 : waterfallInfo.getNetworkResponses().size();
                    long waterfallLatencyMillis = waterfallInfo == null ? -1 : waterfallInfo.getLatencyMillis();
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                            retryAttempt, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                // The failure reports the ad unit id that MAX passes in, with the elapsed time
                // since mRequestTimestamp.
                loaded = false;
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdFailed(s, maxError.getMessage(), placement, getDuration(mRequestTimestamp));
                }

            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName = waterfallInfo == null ? null : waterfallInfo.getName();
                    int retryAttempt = waterfallInfo == null ? -1 : waterfallInfo.getNetworkResponses().size();
                    long waterfallLatencyMillis = waterfallInfo == null ? -1 : waterfallInfo.getLatencyMillis();
                    // A MAX display event is reported as the banner impression, using the
                    // placement from the last showAd call.
                    mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                            retryAttempt, waterfallLatencyMillis, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName = waterfallInfo == null ? null : waterfallInfo.getName();
                    int retryAttempt = waterfallInfo == null ? -1 : waterfallInfo.getNetworkResponses().size();
                    mInternalAdListener.onAdClick(mAdUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName,
                            retryAttempt, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
                if (mInternalAdListener != null) {
                    // An expand is routed through the internal onAdReady callback, which the base
                    // turns into the client's onAdExpanded.
                    mInternalAdListener.onAdReady();
                }
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                if (mInternalAdListener != null) {
                    // A collapse is routed through the no-argument internal onAdFailed callback,
                    // which the base turns into the client's onAdCollapsed.
                    mInternalAdListener.onAdFailed();
                }
            }
        });
        maxAdView.setRevenueListener(this::onRevenue);
        // Casts mContext to Activity, so this load path needs the helper's context to be an
        // Activity. The adaptive banner height in dp is converted to pixels and used as a fixed
        // height, with width matching the parent.
        int height = MaxAdFormat.BANNER.getAdaptiveSize((Activity) mContext).getHeight();
        int maxAdviewHeight = AppLovinSdkUtils.dpToPx(mContext, height);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxAdviewHeight
        ));
        maxAdView.setExtraParameter("adaptive_banner", String.valueOf(mAdaptive));
        // An empty or null placement leaves the view's placement unset.
        if (!TextUtils.isEmpty(placement)) {
            maxAdView.setPlacement(placement);
        }
        PubMaticHelper.applyBannerTestMode(maxAdView, OxAdSdkManager.getInstance().isDebugEnabled());
        // When an APS banner slot resolves, the MAX load waits for the Amazon bid. Either the bid
        // response or the error is attached as a local extra parameter, so MAX loads in both
        // cases.
        boolean hasLoadedApsAd = ApsAdHelper.resolveBannerSlot(OxAdSdkManager.getInstance().getContext());
        if (hasLoadedApsAd) {
            ApsAdHelper.loadBannerAd(OxAdSdkManager.getInstance().getContext(), new ApsAdHelper.ApsAdCallback() {
                @Override
                public void onSuccess(@NonNull DTBAdResponse response) {
                    // The null check stops a load after destroyAd has cleared the view while the
                    // bid was pending.
                    if (maxAdView != null) {
                        maxAdView.setLocalExtraParameter("amazon_ad_response", response);
                        loadMaxAd();
                    }
                }

                @Override
                public void onFailure(@NonNull AdError adError) {
                    if (maxAdView != null) {
                        maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                        loadMaxAd();
                    }
                }
            });
        } else {
            loadMaxAd();
        }
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String showPlacement) {
        if (maxAdView == null || adContainer == null) {
            clientInvokingShowAd(showPlacement, "AdView is null or AdContainer is null");
            return;
        }

        boolean shouldHide = OxRemoteConfigHelper.isMemoryLimitReached("banner");
        if (shouldHide) {
            AdEventLogger.logMemoryLimited("banner", mAdUnitId, showPlacement);
            return;
        }

        String showingLimitation = isReady() ? null : "Ad Not Ready";
        clientInvokingShowAd(showPlacement, showingLimitation);

        // Refresh restarts only when auto-refresh is enabled; otherwise the view stays paused from
        // load time.
        if (autoRefresh) {
            maxAdView.startAutoRefresh();
        }
        maxAdView.setVisibility(View.VISIBLE);
        // A view that already has a parent cannot be added to another ViewGroup, so it is detached
        // first, and the container is emptied to hold only this banner.
        ViewParent parent = maxAdView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(maxAdView);
        }
        adContainer.removeAllViews();
        adContainer.addView(maxAdView);

        super.showAd(adContainer, showPlacement);
    }

    @Override
    public void hidAd() {
        if (maxAdView == null) {
            return;
        }

        // The view stays attached to its container; it is only made GONE and its refresh is
        // stopped.
        maxAdView.setVisibility(View.GONE);
        pauseAd();
    }

    @Override
    public boolean isReady() {
        return this.loaded;
    }

    @Override
    public void destroyAd() {
        if (maxAdView != null) {
            SpecialsBridge.maxAdViewDestroy(maxAdView);
        }
        maxAdView = null;
        super.destroyAd();
    }

    @Override
    public void stopAutoRefresh() {
        autoRefresh = false;
        pauseAd();
    }

    @Override
    public void startAutoRefresh() {
        autoRefresh = true;
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    /**
     * Expects maxAdView to be non-null. The view is paused again before the request when
     * auto-refresh is off.
     */
    public final void loadMaxAd() {
        if (!autoRefresh) {
            pauseAd();
        }
        maxAdView.loadAd();
    }
    public final void pauseAd() {
        if (maxAdView != null) {
            // let the banner pause auto refresh immediately
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    public void applyExtraParameters(@NonNull MaxAdView adView) {
        // Copies every stored key and value onto the given view; an empty map leaves the view
        // unchanged.
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                adView.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        // Applies the parameter to the live view right away and stores it so applyExtraParameters
        // sets it on views built by later loads.
        if (maxAdView != null) {
            maxAdView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    private void onRevenue(MaxAd ad) {
        // Forwards MAX revenue with the placement from the latest showAd call.
        AdRevenueReporter.reportMaxAdRevenue(ad, mShowPlacement);
    }
}
