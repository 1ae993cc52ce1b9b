/*
 * Loads and displays a medium-rectangle ad through a Google Mobile Ads AdView;
 * OxMrecAdHelper.createAd picks this variant when the mediation platform is not 0. loadAdInternal
 * discards any earlier view, builds a fresh one with refresh paused and starts the request. The
 * AdListener then passes load, click, impression, open and failure events to the inherited
 * mInternalAdListener, and paid events go to AdRevenueReporter. showAd moves the view into the
 * caller's container and resumes refresh only while autoRefresh is set; hidAd, stopAutoRefresh and
 * destroyAd undo those steps.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class AdMobMrecAd extends OxMrecAdHelper {

    /**
     * Replaced on every load and nulled by destroyAd; every method and callback that uses it
     * checks for null first, so calls made before a load or after destroyAd skip the view work.
     */
    public AdView adView;
    /**
     * Volatile so that a write from an SDK callback is visible to any thread calling isReady; it
     * is false from the start of each load until onAdLoaded.
     */
    public volatile boolean adReady;
    /**
     * Decides whether showAd and startAutoRefresh let the view refresh; it is kept across reloads,
     * unlike the view itself.
     */
    public boolean autoRefresh = true;

    public AdMobMrecAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        super.destroyAd();
    }

    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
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
        // The previous view is destroyed rather than reused, so each load gets a new AdView whose
        // listener is bound to this load's placement.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(mContext);
        // Refresh starts paused, and only showAd (while autoRefresh is true) or startAutoRefresh
        // resumes it, so the view stays paused until it is shown.
        pauseAutoRefresh();
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(mAdUnitId);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adReady = true;
                // mRequestTimestamp was set by the super call at the top of loadAdInternal, so
                // getDuration yields the load time; the network name is the mediation adapter
                // class name, or null when there is no response info.
                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responsesInfo = adView.getResponseInfo();
                    String networkClass = responsesInfo != null ? responsesInfo.getMediationAdapterClassName() : null;
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), null, networkClass, null, 0, 0L, null, 0.0);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responsesInfo = adView.getResponseInfo();
                    String networkClass = responsesInfo != null ? responsesInfo.getMediationAdapterClassName() : null;
                    mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, null, networkClass, null, 0, null, 0.0);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responsesInfo = adView.getResponseInfo();
                    String networkClass = responsesInfo != null ? responsesInfo.getMediationAdapterClassName() : null;
                    // An impression is reported as a display, with an empty variant and the
                    // network count and latency set to zero.
                    mInternalAdListener.onAdDisplayed(mAdUnitId, mShowPlacement, null, networkClass, "", 0, 0L, null, 0.0);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdOpened();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adReady = false;
                // This also requires a live adView, so a failure that arrives after destroyAd is
                // not forwarded.
                if (mInternalAdListener != null && adView != null) {
                    mInternalAdListener.onAdLoadFailed(mAdUnitId, loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

            }
        });
        adView.setOnPaidEventListener(this::reportPaidEvent);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        if (adView == null || adContainer == null) {
            clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventLogger.logMemoryLimited("mrec", mAdUnitId, placement);
            return;
        }
        // The show continues even when the ad is not ready. The reason is null when isReady is
        // true and Ad Not Ready otherwise, and clientInvokingShowAd extends the second case
        // through appendLimitation.
        clientInvokingShowAd(placement, isReady() ? null : "Ad Not Ready");
        if (autoRefresh) {
            adView.resume();
        }
        adView.setVisibility(View.VISIBLE);
        // A View can have only one parent, so it is detached from any earlier container before the
        // target container is cleared and receives it.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, placement);
    }

    @Override
    public void startAutoRefresh() {
        autoRefresh = true;
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void stopAutoRefresh() {
        autoRefresh = false;
        pauseAutoRefresh();
    }

    public final void pauseAutoRefresh() {
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Takes the adapter class name of the current response, or unknown when there is none, and
     * tags the revenue with the placement of the latest show.
     */
    private void reportPaidEvent(AdValue adValue) {
        String adNetwork = "unknown";
        if (adView != null && adView.getResponseInfo() != null) {
            adNetwork = adView.getResponseInfo().getMediationAdapterClassName();
        }
        AdRevenueReporter.reportAdMobRevenue(mAdUnitId, "banner", adNetwork, adValue, mShowPlacement);
    }
}
