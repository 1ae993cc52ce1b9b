/*
 * Wraps a Google Mobile Ads AdView as a banner behind the shared OxBannerAdHelper contract. Each
 * loadAdInternal call tears down the previous view, builds a new paused AdView, wires its listener
 * and paid-event handler, then starts the request. The listener sets the loaded flag and forwards
 * events to mInternalAdListener from the base class. showAd moves the current view into the
 * caller's container and resumes refresh only when autoRefresh is set. hidAd, stopAutoRefresh and
 * destroyAd pause or release the view.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdRevenueReporter;
import com.adsdk.core.AdEventLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class AdMobBannerHelper extends OxBannerAdHelper {

    /**
     * Current banner view; replaced on every load and set to null by destroyAd, which makes the
     * listener's null checks skip reporting.
     */
    public AdView adView;
    /**
     * Read by showAd to decide whether to resume the view; changed only through stopAutoRefresh
     * and startAutoRefresh.
     */
    public boolean autoRefresh = true;
    /**
     * Written from the ad callbacks and read by isReady; it is reset at the start of each load so
     * a pending request never reports ready.
     */
    public volatile boolean loaded = false;

    public AdMobBannerHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void loadAdInternal(String placement) {
        loaded = false;
        // The old view is detached from its parent and destroyed before the new one replaces it,
        // so a container never keeps a released view.
        if (adView != null) {
            ViewParent oldParent = adView.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(adView);
            }
            adView.destroy();
        }
        // Each load builds a fresh AdView; the callbacks below read the field, and onAdLoaded
        // ignores a view that is no longer current.
        final AdView view = new AdView(mContext);
        adView = view;
        // The new view starts paused and stays that way until showAd or startAutoRefresh calls
        // resume on it.
        pauseAd();
        adView.setAdSize(getAdSize(mContext));
        adView.setAdUnitId(mAdUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // The network name comes from the response's mediation adapter class name; the
                // format, waterfall, creative and revenue slots are filled with null or 0.
                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    mInternalAdListener.onAdClick(mAdUnitId, mShowPlacement, null, networkName,
                            null, 0, null, 0);
                }

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Clears readiness and reports the error with the time elapsed since
                // mRequestTimestamp.
                loaded = false;
                if (mInternalAdListener != null && adView != null) {
                    mInternalAdListener.onAdFailed(mAdUnitId, adError.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    // Same network lookup as the click path; the adPlacement slot is an empty
                    // string and the numeric slots are 0.
                    mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null, networkName, "", 0, 0, null, 0);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != view) {
                    return;
                }
                // Only the view from the latest load can mark the helper ready.
                loaded = true;
                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), null, networkName, null, 0, 0, null, 0);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdOpened();
                }
            }
        });
        // Revenue events go to onPaidEvent, which looks up the network from whatever view is
        // current when the event arrives.
        adView.setOnPaidEventListener(this::onPaidEvent);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The base records mRequestTimestamp and logs the request here, after the AdMob request
        // has been issued.
        super.loadAdInternal(placement);
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String showPlacement) {
        if (adView == null || adContainer == null) {
            clientInvokingShowAd(showPlacement, "AdView is null or AdContainer is null");
            return;
        }

        // When the memory limit is hit, the call returns before any show is logged or the view is
        // attached.
        boolean shouldHide = OxRemoteConfigHelper.isMemoryLimitReached("banner");
        if (shouldHide) {
            AdEventLogger.logMemoryLimited("banner", mAdUnitId, showPlacement);
            return;
        }

        // The show is logged as "Ad Not Ready" when no load has finished, but the view is still
        // attached so it can display once it loads.
        String showingLimitation = isReady() ? null : "Ad Not Ready";
        clientInvokingShowAd(showPlacement, showingLimitation);

        if (autoRefresh) {
            adView.resume();
        }
        adView.setVisibility(View.VISIBLE);
        // A view that already has a parent cannot be added to another ViewGroup, so it is detached
        // first; the container is then emptied so it holds only this banner.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, showPlacement);
    }

    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }

        // The view stays attached to its container; it is only made GONE and paused.
        adView.setVisibility(View.GONE);
        pauseAd();
    }

    @Override
    public boolean isReady() {
        return this.loaded;
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // Clearing the field makes later listener callbacks skip reporting; the base then drops
        // the client listener.
        adView = null;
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
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Adaptive sizing applies only when the context is an Activity and mAdaptive is set; otherwise
     * the fixed BANNER size is used. The width is converted from pixels to dp and truncated, e.g.
     * 1080 px at density 2.75 gives 392 dp for an anchored adaptive banner.
     */
    public final AdSize getAdSize(Context context) {
        if (context instanceof Activity && mAdaptive) {
            Activity activity = (Activity)context;

            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            int adWidth = (int) (widthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        } else {
            return AdSize.BANNER;
        }
    }

    public final void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Falls back to "unknown" when there is no view or no response info, so the revenue report
     * always gets a network label from this path.
     */
    private void onPaidEvent(AdValue adValue) {
        String networkName = "unknown";
        if (adView != null) {
            ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                networkName = responseInfo.getMediationAdapterClassName();
            }
        }

        AdRevenueReporter.reportAdMobRevenue(mAdUnitId, "banner", networkName, adValue, mShowPlacement);
    }
}
