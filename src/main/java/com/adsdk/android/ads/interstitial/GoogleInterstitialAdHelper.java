/*
 * Loads, caches and shows a Google Mobile Ads interstitial, passing each lifecycle event to the
 * base class's mInternalAdListener. loadAdInternal starts an asynchronous load.
 * InterstitialLoadCallback stores the result in interstitialAd and attaches show and revenue
 * callbacks; on failure it queues exponential-backoff reloads on the main-thread handler. showAd
 * checks network, readiness and memory before handing the cached ad to the SDK. A
 * ConnectivityMonitor cancels queued reloads when the network drops, and on reconnect it restarts
 * loading if a retry was pending.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.adsdk.core.ConnectivityMonitor;
import com.adsdk.core.NetworkUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.TimeUnit;

public class GoogleInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Holds only the delayed reload runnables, so removeCallbacksAndMessages(null) cancels every
     * queued retry.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public InterstitialAd interstitialAd;
    /**
     * Counts consecutive load failures since the last success or reconnect. It sets the backoff
     * delay and caps retries at six, and a nonzero value tells onNetworkStateChanged that a retry
     * chain was cut off.
     */
    public int retryCount;
    public final ConnectivityMonitor connectivityMonitor;

    public GoogleInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        connectivityMonitor = new ConnectivityMonitor(activity);
        connectivityMonitor.registerListener(this::onNetworkStateChanged);
    }

    /**
     * Clears the ad and queued retries and unregisters the network listener before base cleanup,
     * so no reload fires after teardown.
     */
    @Override
    public void destroyAd() {
        interstitialAd = null;
        handler.removeCallbacksAndMessages(null);
        connectivityMonitor.unregisterListener();
        super.destroyAd();
    }

    /**
     * Requires a cached ad and a live network. Dismissal and load failures null the ad, so this
     * stays false until the next onAdLoaded.
     */
    @Override
    public boolean isReady() {
        return interstitialAd != null && NetworkUtils.isNetworkAvailable(mContext);
    }

    /**
     * The SDK load returns at once and answers later through InterstitialLoadCallback. The base
     * call records the placement and request time that the callback uses for its duration.
     */
    @Override
    public void loadAdInternal(String placement) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(mContext, mAdUnitId, adRequest, new InterstitialLoadCallback(this, placement));
        super.loadAdInternal(placement);
    }


    /**
     * Network and readiness rejections log the attempt through clientInvokingShowAd, and only the
     * network one also reports onAdShowFailed. The memory rejection reports through
     * notifyShowFailure. On success, super.showAd stores mShowPlacement and arms the display
     * watchdog before the SDK shows the ad, so the ad's callbacks report the new placement.
     */
    @Override
    public void showAd(@NonNull Activity activity, String placement) {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(mContext);
        if (!isNetworkAvailable) {
            String reason = "Network unavailable";
            clientInvokingShowAd(placement, reason);
            if (mInternalAdListener != null) {
                ResponseInfo responseInfo = interstitialAd == null ? null : interstitialAd.getResponseInfo();
                String mediationId = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                mInternalAdListener.onAdShowFailed(mAdUnitId, reason, placement, null, mediationId, null, 0, null, getDuration(mRequestTimestamp));
            }
            return;
        }
        // The network is known to be up here, so this fails only when no ad is cached. The exact
        // "Ad Not Ready" text is what clientInvokingShowAd matches on.
        if (!isReady()) {
            String reason = "Ad Not Ready";
            clientInvokingShowAd(placement, reason);
            return;
        }
        // Check memory before showing the ad
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventLogger.logMemoryLimited("interstitial", mAdUnitId, placement);
            notifyShowFailure(placement, "Memory limit reached");
            return;
        }
        String reason = null;
        clientInvokingShowAd(placement, reason);
        super.showAd(activity, placement);
        interstitialAd.show(activity);
    }

    @Override
    public void showAd(@NonNull Activity activity) {
        showAd(activity, null);
    }

    private class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        private final GoogleInterstitialAdHelper helper;
        private final String loadPlacement;

        private InterstitialLoadCallback(GoogleInterstitialAdHelper helper, String loadPlacement) {
            this.helper = helper;
            this.loadPlacement = loadPlacement;
        }

        /**
         * With reloading on, failure n waits 2^n seconds: failures 1 to 6 wait 2, 4, 8, 16, 32 and
         * 64 s. The seventh queues nothing, which leaves retryCount above 6 until a success or
         * reconnect resets it.
         */
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            interstitialAd = null;
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdFailed(mAdUnitId, adError.getMessage(), loadPlacement, getDuration(mRequestTimestamp));
            }
            //补发广告
            if (mReload) {
                ++retryCount;
                //最多加载6次
                if (retryCount <= 6) {
                    long duration = TimeUnit.SECONDS.toMillis((long) Math.pow(2, retryCount));
                    handler.postDelayed(() -> reloadAd(loadPlacement), duration);
                }
            }
        }

        /**
         * Resets the backoff and wires the ad's show and paid callbacks before notifying the
         * listener, so an ad shown from that notification already has them.
         */
        @Override
        public void onAdLoaded(@NonNull InterstitialAd ad) {
            super.onAdLoaded(ad);
            retryCount = 0;
            interstitialAd = ad;
            interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(this, ad));
            interstitialAd.setOnPaidEventListener(this::onPaidEvent);
            if (mInternalAdListener != null) {
                String mediationId = ad.getResponseInfo().getMediationAdapterClassName();
                mInternalAdListener.onAdLoaded(mAdUnitId, loadPlacement, getDuration(mRequestTimestamp), null, mediationId, null, 0, 0L, null, 0d);
            }
        }

        /**
         * Revenue is attributed to the last shown placement. If the cached ad is already cleared,
         * the mediation name is "unknown".
         */
        private void onPaidEvent(AdValue adValue) {
            String mediationId = interstitialAd == null ? "unknown" :
                    interstitialAd.getResponseInfo().getMediationAdapterClassName();
            AdRevenueReporter.reportAdMobRevenue(mAdUnitId, "interstitial", mediationId, adValue, mShowPlacement);
        }

        private void reloadAd(String placement) {
            helper.loadAdInternal(placement);
        }

        /**
         * Keeps its own ad, so mediation names still resolve after interstitialAd is cleared on
         * dismissal.
         */
        private class InterstitialFullScreenCallback extends FullScreenContentCallback {
            private final InterstitialAd ad;
            private final InterstitialLoadCallback loadCallback;

            private InterstitialFullScreenCallback(InterstitialLoadCallback loadCallback, InterstitialAd ad) {
                this.loadCallback = loadCallback;
                this.ad = ad;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (helper.mInternalAdListener != null) {
                    String mediationId = ad.getResponseInfo().getMediationAdapterClassName();
                    helper.mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null, mediationId, null, 0, 0L, null, 0d);
                }
            }

            /**
             * When reloading is on, this reloads at once for the original load placement, without
             * the backoff used for load failures.
             */
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                if (helper.mInternalAdListener != null) {
                    String mediationId = ad.getResponseInfo().getMediationAdapterClassName();
                    helper.mInternalAdListener.onAdShowFailed(mAdUnitId, adError.getMessage(), mShowPlacement, null, mediationId, null, 0, null, getDuration(mRequestTimestamp));
                }
                if (helper.mReload) {
                    helper.loadAdInternal(loadCallback.loadPlacement);
                }
            }

            /**
             * The reported show duration runs from mShowingTimestamp, which the impression
             * callback set.
             */
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                interstitialAd = null;
                if (helper.mInternalAdListener != null) {
                    String mediationId = ad.getResponseInfo().getMediationAdapterClassName();
                    helper.mInternalAdListener.onAdClosed(mAdUnitId, mShowPlacement, null, mediationId, null, 0, 0L, null, 0d,
                            getDuration(mShowingTimestamp));
                }
            }

            /**
             * Unlike its siblings, this reads the helper's interstitialAd, so the mediation name
             * is null once that field is cleared.
             */
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (helper.mInternalAdListener != null) {
                    ResponseInfo responseInfo = interstitialAd == null ? null : interstitialAd.getResponseInfo();
                    String mediationId = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                    helper.mInternalAdListener.onAdClick(mAdUnitId, mShowPlacement, null, mediationId, null, 0, null, 0d);
                }
            }
        }
    }

    /**
     * A disconnect cancels queued retries but keeps retryCount. The next reconnect therefore sees
     * a nonzero count and starts a fresh load for mLoadPlacement with the backoff reset.
     * Reconnects with retryCount 0 do nothing.
     */
    private void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            handler.removeCallbacksAndMessages(null);
        } else if (retryCount != 0) {
            handler.removeCallbacksAndMessages(null);
            if (mReload) {
                retryCount = 0;
                //用户显示失败时网络断开，广告加载失败，网络重新连接后自动再次加载
                loadAdInternal(mLoadPlacement);
            }
        }
    }

    /**
     * The mediation name is null when no ad is cached, and the duration runs from the last load
     * request.
     */
    public final void notifyShowFailure(String placement, String message) {
        if (mInternalAdListener != null) {
            ResponseInfo responseInfo = interstitialAd == null ? null : interstitialAd.getResponseInfo();
            String mediationId = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
            mInternalAdListener.onAdShowFailed(mAdUnitId, message, placement, null, mediationId, null, 0, null, getDuration(mRequestTimestamp));
        }

    }
}
