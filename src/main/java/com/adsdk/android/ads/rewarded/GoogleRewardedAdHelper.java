/*
 * Loads and shows Google Mobile Ads rewarded ads behind the OxRewardedAdHelper API and forwards
 * each lifecycle event to mInternalAdListener. A load goes from loadAdInternal to a
 * RewardedLoadCallback, which either stores the ad and attaches full-screen and paid-event
 * listeners, or clears it and schedules a backoff retry on the main-thread handler. The ad, retry
 * counter and handler are shared by the helper, its callbacks and the connectivity listener. Going
 * offline cancels queued retries, and coming back online restarts loading if a backoff was
 * running. destroyAd must be called to release the cached ad, the pending retries and the
 * connectivity listener.
 */
package com.adsdk.android.ads.rewarded;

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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.TimeUnit;

/**
 * Google Mobile Ads implementation of OxRewardedAdHelper.
 */
public class GoogleRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Set in onAdLoaded and cleared on load failure, dismissal and destroyAd; together with
     * network availability it decides isReady.
     */
    private RewardedAd rewardedAd;
    /**
     * Count of consecutive failed loads since the last success; it sets the backoff delay and is
     * reset by a successful load or a reconnect reload.
     */
    private int retryCount;
    /**
     * Holds only the delayed retry runnables, so removeCallbacksAndMessages(null) drops every
     * pending retry at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectivityMonitor networkMonitor;

    public GoogleRewardedAdHelper(Activity context, String adUnitId) {
        super(context, adUnitId);
        networkMonitor = new ConnectivityMonitor(context);
        // Registered for the helper's lifetime and unregistered only in destroyAd.
        networkMonitor.registerListener(this::onNetworkStateChanged);
    }

    @Override
    public void showAd(@NonNull Activity activity) {
        showAd(activity, null);
    }

    /**
     * Shows the ad if it is ready.
     */
    @Override
    public void showAd(@NonNull Activity activity, String placement) {
        // Connectivity is checked before readiness, so an offline device reports both the client
        // call and onAdShowFailed even when an ad is cached; adapterName stays null if there is no
        // ad or no response info.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            clientInvokingShowAd(placement, "Network unavailable");
            if (mInternalAdListener != null) {
                String adapterName = rewardedAd == null ? null :
                        (rewardedAd.getResponseInfo() != null ?
                                rewardedAd.getResponseInfo().getMediationAdapterClassName() : null);

                mInternalAdListener.onAdShowFailed(
                        mAdUnitId,
                        "Network unavailable",
                        placement,
                        null,
                        adapterName,
                        null, 0, null, getDuration(mRequestTimestamp));
            }
            return;
        }

        // Unlike the offline and memory-limit branches, this case raises no onAdShowFailed and
        // only reports the client call with its reason.
        if (!isReady()) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        // Even a loaded ad is refused while the shared rewarded memory limit is hit, and the
        // refusal is logged and sent to the listener.
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventLogger.logMemoryLimited("rewarded", mAdUnitId, placement);
            notifyShowError(placement, "Memory limit reached");
            return;
        }

        // A null reason marks the attempt that goes on to the SDK, unlike the failure branches
        // above.
        clientInvokingShowAd(placement, null);

        // Base-class bookkeeping runs before the SDK show call, so anything it records is in place
        // when the full-screen callbacks and reward listener fire.
        super.showAd(activity, placement);
        rewardedAd.show(activity, this::onUserEarnedReward);
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && NetworkUtils.isNetworkAvailable(mContext);
    }

    @Override
    public void loadAdInternal(String placement) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; the callback keeps this request's placement, so later backoff
        // retries reuse it.
        RewardedAd.load(mContext, mAdUnitId, adRequest,
                new RewardedLoadCallback(this, placement));
        super.loadAdInternal(placement);
    }

    @Override
    public void destroyAd() {
        // Pending retries are removed so none can start a load after destruction.
        rewardedAd = null;
        handler.removeCallbacksAndMessages(null);
        networkMonitor.unregisterListener();
        super.destroyAd();
    }

    /**
     * Handles network connectivity changes.
     */
    private void onNetworkStateChanged(boolean isConnected) {
        // retryCount is left as it is here, so a later reconnect can see that a backoff was under
        // way.
        if (!isConnected) {
            // Cancel pending retries while offline
            handler.removeCallbacksAndMessages(null);
            return;
        }
        // Kick off a reload immediately if we were backing off
        if (retryCount != 0) {
            handler.removeCallbacksAndMessages(null);
            // The count is reset before reloading, so a failure after reconnecting starts again at
            // the shortest delay. This path loads with mLoadPlacement, while timed retries use the
            // placement saved in their callback.
            if (this.mReload) {
                retryCount = 0;
                loadAdInternal(this.mLoadPlacement);
            }
        }
    }

    // ============================================================
    // == Rewarded ad callback ==
    // ============================================================

    private static class RewardedLoadCallback extends RewardedAdLoadCallback {
        private final GoogleRewardedAdHelper helper;
        private final String loadPlacement;

        public RewardedLoadCallback(GoogleRewardedAdHelper helper, String placement) {
            this.helper = helper;
            this.loadPlacement = placement;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            helper.rewardedAd = null;
            if (helper.mInternalAdListener != null) {
                helper.mInternalAdListener.onAdFailed(
                        helper.mAdUnitId,
                        loadAdError.getMessage(),
                        loadPlacement,
                        helper.getDuration(helper.mRequestTimestamp));
            }
            // Retry only when reload is enabled
            if (helper.mReload) {
                // Backoff trace: failures 1 to 6 wait 2, 4, 8, 16, 32 and 64 seconds, 126 seconds
                // in all. The seventh failure schedules nothing, and loading resumes only through
                // a reconnect, since retryCount is then non-zero.
                helper.retryCount += 1;
                if (helper.retryCount <= 6) {
                    // Exponential backoff: 2^retryCount seconds
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, helper.retryCount));
                    // The runnable is bound to this callback, so the retry loads with the same
                    // loadPlacement.
                    helper.handler.postDelayed(this::retryLoad, delayMillis);
                }
            }
        }

        private void retryLoad() {
            helper.loadAdInternal(this.loadPlacement);
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            helper.rewardedAd = rewardedAd;

            // Reset retry attempt
            helper.retryCount = 0;
            // The ad instance is passed on so the full-screen callbacks can still read its adapter
            // name after helper.rewardedAd is cleared on dismissal.
            helper.rewardedAd.setFullScreenContentCallback(new FullScreenCallback(this, rewardedAd));

            helper.rewardedAd.setOnPaidEventListener(this::reportPaidEvent);

            if (helper.mInternalAdListener != null) {
                String adapterClassName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                helper.mInternalAdListener.onAdLoaded(helper.mAdUnitId, loadPlacement,
                        helper.getDuration(helper.mRequestTimestamp),
                        null, adapterClassName, null, 0, 0L, null, 0.0);
            }
        }

        private void reportPaidEvent(@NonNull AdValue adValue) {
            // Reads the helper's current ad rather than the one this callback loaded, and reports
            // "unknown" as the network when that field is null.
            String network = (helper.rewardedAd != null)
                    ? helper.rewardedAd.getResponseInfo().getMediationAdapterClassName()
                    : "unknown";
            AdRevenueReporter.reportAdMobRevenue(helper.mAdUnitId, "rewarded", network, adValue, helper.mShowPlacement);
        }

        /**
         * Reaches the helper through the load callback and reports every event with the current
         * mShowPlacement.
         */
        private static class FullScreenCallback extends FullScreenContentCallback {
            private final RewardedLoadCallback loadCallback;
            private final RewardedAd ad;

            public FullScreenCallback(RewardedLoadCallback loadCallback, RewardedAd ad) {
                super();
                this.loadCallback = loadCallback;
                this.ad = ad;
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (loadCallback.helper.mInternalAdListener != null) {
                    String adapterClassName = ad.getResponseInfo()
                            .getMediationAdapterClassName();
                    loadCallback.helper.mInternalAdListener.onAdClick(
                            loadCallback.helper.mAdUnitId, loadCallback.helper.mShowPlacement,
                            null, adapterClassName, null, 0, null, 0.0);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // The ad is cleared before the listener is notified, so isReady is already false
                // during onAdClosed; no reload is started from here.
                loadCallback.helper.rewardedAd = null;
                if (loadCallback.helper.mInternalAdListener != null) {
                    String adapterClassName = ad.getResponseInfo()
                            .getMediationAdapterClassName();
                    // Close duration is measured from mShowingTimestamp, while the show-failure
                    // duration below uses mRequestTimestamp.
                    loadCallback.helper.mInternalAdListener.onAdClosed(
                            loadCallback.helper.mAdUnitId, loadCallback.helper.mShowPlacement,
                            null, adapterClassName, null, 0, 0L,
                            null, 0.0, loadCallback.helper.getDuration(loadCallback.helper.mShowingTimestamp)
                    );
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                if (loadCallback.helper.mInternalAdListener != null) {
                    String adapterClassName = ad.getResponseInfo()
                            .getMediationAdapterClassName();
                    loadCallback.helper.mInternalAdListener.onAdShowFailed(
                            loadCallback.helper.mAdUnitId, adError.getMessage(), loadCallback.helper.mShowPlacement, null,
                            adapterClassName, null, 0, null,
                            loadCallback.helper.getDuration(loadCallback.helper.mRequestTimestamp));
                }
                // rewardedAd is not cleared here; with reload enabled a new load starts with the
                // original load placement, and its result replaces the stored ad.
                if (loadCallback.helper.mReload) {
                    // Reload ad if failed on display
                    loadCallback.helper.loadAdInternal(loadCallback.loadPlacement);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (loadCallback.helper.mInternalAdListener != null) {
                    String adapterClassName = ad.getResponseInfo()
                            .getMediationAdapterClassName();

                    // An impression is reported when the SDK confirms the full-screen content is
                    // showing, not when show() is called.
                    loadCallback.helper.mInternalAdListener.onAdImpression(
                            loadCallback.helper.mAdUnitId,
                            loadCallback.helper.mShowPlacement,
                            null,
                            adapterClassName, null, 0, 0L, null, 0.0);
                }
            }
        }
    }

    /**
     * Maps the SDK reward to AdReward, with the reward type as the label, and reads the adapter
     * name null-safely because the ad may already be cleared.
     */
    private void onUserEarnedReward(RewardItem item) {
        if (mInternalAdListener != null) {
            AdReward reward = new AdReward();
            reward.setAmount(item.getAmount());
            reward.setLabel(item.getType());
            String adapterClassName = rewardedAd == null ? null :
                    (rewardedAd.getResponseInfo() != null
                            ? rewardedAd.getResponseInfo().getMediationAdapterClassName()
                            : null);
            mInternalAdListener.onAdRewarded(reward, mAdUnitId, mShowPlacement, adapterClassName, null, 0,
                    null, 0.0);
        }
    }

    /**
     * Used for the memory-limit refusal; the duration it reports is measured from the last load
     * request.
     */
    private void notifyShowError(String placement, String message) {
        if (mInternalAdListener != null) {
            String adapterName = (rewardedAd == null) ? null :
                    (rewardedAd.getResponseInfo() != null
                            ? rewardedAd.getResponseInfo().getMediationAdapterClassName()
                            : null);
            mInternalAdListener.onAdShowFailed(
                    mAdUnitId,
                    message,
                    placement,
                    null,
                    adapterName,
                    null,
                    0,
                    null,
                    getDuration(mRequestTimestamp)
            );
        }
    }
}
