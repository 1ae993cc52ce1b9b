/*
 * Loads and displays an MREC through an AppLovin MAX MaxAdView; OxMrecAdHelper.createAd picks this
 * variant when the mediation platform is 0. Each loadAdInternal destroys the old view, builds a
 * new one, reapplies stored extra parameters, wires the listeners and sizes the view to 300 by 250
 * dp. When ApsAdHelper resolves a slot, it first fetches a bid and attaches the response or error
 * to the view; otherwise it goes straight to loadMaxAd. Load, click, display, expand and collapse
 * events go to the inherited mInternalAdListener, and revenue goes to AdRevenueReporter. Refresh
 * follows the autoRefresh flag through loadMaxAd, showAd and pauseAutoRefresh.
 */
package com.adsdk.android.ads.mrec;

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

public class AppLovinMrecAd extends OxMrecAdHelper {

    /**
     * Null before the first load and after destroyAd; the bid callbacks and
     * setExtraParametersForMax check it because they can run when no view exists.
     */
    public MaxAdView maxAdView;
    public volatile boolean adReady;
    /**
     * Read by loadMaxAd and showAd; it stays true until stopAutoRefresh is called and is kept
     * across reloads.
     */
    public boolean autoRefresh = true;

    public AppLovinMrecAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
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
    public void hidAd() {
        if (maxAdView == null) {
            return;
        }
        maxAdView.setVisibility(View.GONE);
        pauseAutoRefresh();
    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    @Override
    public void loadAdInternal(final String placement) {
        super.loadAdInternal(placement);
        adReady = false;
        if (maxAdView != null) {
            SpecialsBridge.maxAdViewDestroy(maxAdView);
        }
        // A new view is built for every load; applyExtraParameters runs right after construction
        // so that values stored through setExtraParametersForMax before or between loads reach it.
        maxAdView = new MaxAdView(mAdUnitId, MaxAdFormat.MREC, mContext);
        applyExtraParameters(maxAdView);
        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(final MaxAd ad) {
                adReady = true;
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallTitle = waterfallInfo != null ? waterfallInfo.getName() : null;
                    // Without waterfall info the title is null and the count and latency are -1,
                    // which keeps them distinct from a real zero.
                    int networkCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterfallTitle, networkCount, latencyMillis, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                adReady = false;
                if (mInternalAdListener != null) {
                    // Forwards the unit id that the SDK reports with the failure, not mAdUnitId.
                    mInternalAdListener.onAdLoadFailed(adUnitId, error.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onAdClicked(final MaxAd ad) {
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallTitle = waterfallInfo != null ? waterfallInfo.getName() : null;
                    int networkCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallTitle, networkCount, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallTitle = waterfallInfo != null ? waterfallInfo.getName() : null;
                    int networkCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    long latencyMillis = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
                    mInternalAdListener.onAdDisplayed(mAdUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallTitle, networkCount, latencyMillis, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdHidden(final MaxAd ad) {
            }

            @Override
            public void onAdExpanded(final MaxAd ad) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdExpanded();
                }
            }

            @Override
            public void onAdCollapsed(final MaxAd ad) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdCollapsed();
                }
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            }
        });
        maxAdView.setRevenueListener(this::reportRevenue);
        // The size is converted from dp to pixels for the current screen; for example, at density
        // 2 the 300 by 250 dp size becomes 600 by 500 px.
        int width = AppLovinSdkUtils.dpToPx(mContext, 300);
        int height = AppLovinSdkUtils.dpToPx(mContext, 250);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The placement is set only when it is non-empty; null or empty leaves the view's
        // placement unset.
        if (!TextUtils.isEmpty(placement)) {
            maxAdView.setPlacement(placement);
        }
        boolean isDebugMode = OxAdSdkManager.getInstance().isDebugEnabled();
        // The banner test mode follows the SDK-wide debug flag.
        PubMaticHelper.setBannerTestMode(maxAdView, isDebugMode);
        // When a slot resolves, the MAX load waits for the bid. Both success and error end in
        // loadMaxAd, with the response or error stored under its own local extra key.
        if (ApsAdHelper.resolveMrecSlot(mContext)) {
            ApsAdHelper.loadMrecAd(OxAdSdkManager.getInstance().getContext(), new ApsAdHelper.ApsAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    // The view may have been destroyed while the bid was pending; in that case no
                    // load is started.
                    if (maxAdView != null) {
                        maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                        loadMaxAd();
                    }
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse adResponse) {
                    if (maxAdView != null) {
                        maxAdView.setLocalExtraParameter("amazon_ad_response", adResponse);
                        loadMaxAd();
                    }
                }
            });
        } else {
            loadMaxAd();
        }
    }

    @Override
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        if (maxAdView != null) {
            maxAdView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void startAutoRefresh() {
        autoRefresh = true;
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    @Override
    public void stopAutoRefresh() {
        autoRefresh = false;
        pauseAutoRefresh();
    }

    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        if (maxAdView == null || adContainer == null) {
            clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventLogger.logMemoryLimited("mrec", mAdUnitId, placement);
            return;
        }
        // Only the null cases above report through clientInvokingShowAd; a normal show is logged
        // by super.showAd.
        if (autoRefresh) {
            maxAdView.startAutoRefresh();
        }
        maxAdView.setVisibility(View.VISIBLE);
        // A View can have only one parent, so it is detached from any earlier container before the
        // target container is cleared and receives it.
        ViewParent parent = maxAdView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(maxAdView);
        }
        adContainer.removeAllViews();
        adContainer.addView(maxAdView);
        super.showAd(adContainer, placement);
    }

    private void reportRevenue(MaxAd ad) {
        AdRevenueReporter.reportMaxAdRevenue(ad, mShowPlacement);
    }

    public final void pauseAutoRefresh() {
        if (maxAdView != null) {
            // Sets the allow_pause_auto_refresh_immediately extra parameter to true before
            // stopping refresh; the parameter stays on the view afterwards.
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    public final void loadMaxAd() {
        // Stops refresh before loadAd when autoRefresh is off, so a reload does not restart
        // refresh after stopAutoRefresh. maxAdView must be non-null here; each caller either
        // checks it or has just created it.
        if (!autoRefresh) {
            pauseAutoRefresh();
        }
        maxAdView.loadAd();
    }

    public void applyExtraParameters(@NonNull MaxAdView adView) {
        // Copies every stored pair onto the given view; the isEmpty check only skips an empty
        // loop.
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                adView.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }
}
