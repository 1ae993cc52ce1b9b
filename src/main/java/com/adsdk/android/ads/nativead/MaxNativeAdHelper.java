/*
 * Loads and renders one native ad unit through MaxNativeAdLoader and reports load, click,
 * show-failure and revenue events to the inherited internal listener. Each loadAdInternal releases
 * the previous loader and ad, builds a fresh loader with the stored extra parameters, and starts a
 * load; the load callback keeps the MaxAd and sets ready. showAd checks its prerequisites in
 * order, builds a view from mViewBinder's ids, renders the stored ad into it, puts it in the
 * container and clears ready. Extra parameters live in mMaxExtraParameterMap so they carry over to
 * every new loader, and destroyAd releases the loader and ad and drops all references.
 */
package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.Map;

public class MaxNativeAdHelper extends OxNativeAdHelper {
    /**
     * Most recently loaded ad, kept until the next load or destroyAd; showAd renders it with the
     * same loader that loaded it.
     */
    private MaxAd maxAd;
    /**
     * Replaced on every load, so it is always the loader whose listener reports into this helper.
     */
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Volatile, so a value written in a loader callback is seen by any thread calling isReady.
     */
    private volatile boolean ready;
    /**
     * Last view built by showAd; hidAd acts on it.
     */
    private MaxNativeAdView adView;

    public MaxNativeAdHelper(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    @Override
    public void destroyAd() {
        // The ad is released before its loader, and each call sits in its own try, so a throw from
        // one still lets the other run and the fields below get cleared.
        if (nativeAdLoader != null) {
            if (maxAd != null) {
                try {
                    nativeAdLoader.destroy(maxAd);
                } catch (Exception ignored) {
                }
            }
            try {
                nativeAdLoader.destroy();
            } catch (Exception ignored) {
            }
        }
        // With these null, a later showAd stops at the "Ad Not Ready" check until a new load
        // completes.
        nativeAdLoader = null;
        maxAd = null;
        adView = null;
        super.destroyAd();
    }

    @Override
    public void hidAd() {
        // Only hides an attached view; GONE keeps it in its container and destroys nothing.
        if (adView != null) {
            if (adView.getParent() != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAdInternal(String loadPlacement) {
        super.loadAdInternal(loadPlacement);
        // Cleared before teardown so isReady reports false for the whole new load.
        ready = false;
        // Unlike destroyAd, these releases are not wrapped in try, so an exception here stops the
        // new load from starting.
        if (nativeAdLoader != null) {
            if (maxAd != null) {
                nativeAdLoader.destroy(maxAd);
                maxAd = null;
            }
            nativeAdLoader.destroy();
        }
        nativeAdLoader = new MaxNativeAdLoader(mAdUnitId, mContext);
        // A new loader starts without the parameters set earlier through setExtraParametersForMax,
        // so they are applied again here.
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdClicked(MaxAd ad) {
                super.onNativeAdClicked(ad);
                if (mInternalAdListener != null) {
                    // With no waterfall info the name stays null and size stays -1.
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName = null;
                    if (waterfallInfo != null) {
                        waterfallName = waterfallInfo.getName();
                    }
                    int size = -1;
                    if (waterfallInfo != null) {
                        size = waterfallInfo.getNetworkResponses().size();
                    }
                    mInternalAdListener.onAdClick(mAdUnitId, loadPlacement, null, ad.getNetworkName(), waterfallName, size, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                super.onNativeAdLoadFailed(adUnitId, error);
                ready = false;
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdFailed(adUnitId, error.getMessage(), loadPlacement, getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                super.onNativeAdLoaded(nativeAdView, ad);
                // Releases an ad still held before the reference is overwritten by the new one.
                if (nativeAdLoader != null && maxAd != null) {
                    nativeAdLoader.destroy(maxAd);
                }
                ready = true;
                maxAd = ad;
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName = null;
                    if (waterfallInfo != null) {
                        waterfallName = waterfallInfo.getName();
                    }
                    int size = -1;
                    if (waterfallInfo != null) {
                        size = waterfallInfo.getNetworkResponses().size();
                    }
                    // Same -1 fallback as size when no waterfall info exists.
                    long waterfallLatency = -1;
                    if (waterfallInfo != null) {
                        waterfallLatency = waterfallInfo.getLatencyMillis();
                    }
                    mInternalAdListener.onAdLoaded(mAdUnitId, loadPlacement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, size, waterfallLatency, ad.getCreativeId(), ad.getRevenue());
                }
            }
        });
        // Revenue is reported with mShowPlacement, the placement of the latest show, not
        // loadPlacement.
        nativeAdLoader.setRevenueListener(this::onAdRevenuePaid);
        // A null or empty placement leaves the loader's placement unset.
        if (!TextUtils.isEmpty(loadPlacement)) {
            nativeAdLoader.setPlacement(loadPlacement);
        }
        nativeAdLoader.loadAd();
    }

    @Override
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        // Applied at once to the live loader and also stored, so later loads get it too; a null
        // value is stored as given.
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String showPlacement) {
        // The checks run in this order, and each failure reports its reason through
        // clientInvokingShowAd and returns before the container is touched.
        if (maxAd == null || nativeAdLoader == null) {
            clientInvokingShowAd(showPlacement, "Ad Not Ready");
            return;
        }
        if (mViewBinder == null) {
            clientInvokingShowAd(showPlacement, "ViewBinder not set");
            return;
        }
        if (adContainer == null) {
            clientInvokingShowAd(showPlacement, "Ad Container Not Found");
            return;
        }
        // This path reports through reportError, a show failure, and never calls
        // clientInvokingShowAd.
        if (OxRemoteConfigHelper.isMemoryLimitReached("native")) {
            AdEventLogger.logMemoryLimited("native", mAdUnitId, showPlacement);
            reportError(showPlacement, "Memory limit reached");
            return;
        }
        // A null error records a valid show attempt.
        clientInvokingShowAd(showPlacement, null);
        adView = createAdView();
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Clears every child, including a view from an earlier show, so the container holds only
        // the new ad view.
        adContainer.removeAllViews();
        nativeAdLoader.render(adView, maxAd);
        adContainer.addView(adView);
        adView.setVisibility(View.VISIBLE);
        // ready goes false but maxAd and the loader stay, so isReady is false until the next load,
        // yet another showAd passes the first check and renders the same ad again.
        ready = false;
        super.showAd(adContainer, showPlacement);
    }

    private void onAdRevenuePaid(final MaxAd ad) {
        AdRevenueReporter.reportMaxAdRevenue(ad, mShowPlacement);
    }

    public final MaxNativeAdView createAdView() {
        // Requires mViewBinder to be set; showAd checks that before calling.
        final MaxNativeAdViewBinder viewBinder = new MaxNativeAdViewBinder.Builder(mViewBinder.getLayoutId())
                .setTitleTextViewId(mViewBinder.getTitleId())
                .setBodyTextViewId(mViewBinder.getBodyId())
                .setIconImageViewId(mViewBinder.getIconId())
                .setMediaContentViewGroupId(mViewBinder.getMediaId())
                .setCallToActionButtonId(mViewBinder.getActionId())
                .setAdvertiserTextViewId(mViewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(mViewBinder.getOptionViewId())
                .setStarRatingContentViewGroupId(mViewBinder.getStarRatingViewId())
                .build();

        return new MaxNativeAdView(viewBinder, mContext);
    }

    public final void reportError(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            // With no loaded ad, network, waterfall and creative are passed as null and size as
            // -1.
            if (maxAd == null) {
                mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
                return;
            }
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            String waterfallName = null;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }
            int size = -1;
            if (waterfallInfo != null) {
                size = waterfallInfo.getNetworkResponses().size();
            }
            mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null, maxAd.getNetworkName(), waterfallName, size, maxAd.getCreativeId(), getDuration(mRequestTimestamp));
        }
    }

    public void applyExtraParameters(@NonNull MaxNativeAdLoader adLoader) {
        // Copies every stored key and value onto the given loader.
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                adLoader.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }
}
