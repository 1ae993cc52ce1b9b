/*
 * Base for rewarded ad helpers; createAd returns a MaxRewardedAdHelper when the mediation platform
 * is 0 and a GoogleRewardedAdHelper otherwise. Subclasses report SDK events into
 * mInternalAdListener, which updates shared status fields, forwards to the app's
 * RewardedAdListener and logs through AdEventLogger. The two reload flags keep load-failed and
 * display-failed callbacks from the listener while set, though logging still happens. showAd
 * starts a 10000 ms check: if no impression has set mDisplayCalled by then, the activity is
 * relaunched to the front and a display failure is sent. Impression, show failure, close and
 * destroyAd cancel that check, and loadAd resets the flags before delegating to BaseAd.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.BaseAd;
import com.adsdk.android.ads.base.IFullScreenAd;
import com.adsdk.core.AbstractAdListener;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;

/**
 * Rewarded ad
 */
public abstract class OxRewardedAdHelper extends BaseAd implements IFullScreenAd {
    private static final String TAG = "OxRewardedAd";

    /**
     * Set through setReloadAfterFailed, defaults to true, and is not read in this class.
     */
    protected boolean mReload = true;

    private RewardedAdListener mAdListener;

    /**
     * Set while reloading after a load failure; suppresses the load-failed callback to the listener
     */
    protected boolean mIsReloadingInLoadFailed = false;
    /**
     * Set while reloading after a display failure; suppresses the display-failed callback to the listener
     */
    protected boolean mIsReloadingInDisplayFailed = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the helper must
     * be built on a thread that has one, such as the main thread.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    /**
     * Subclasses send SDK events here; it is the one route from those events to the app listener
     * and the event log.
     */
    protected AbstractAdListener mInternalAdListener;

    public OxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        mInternalAdListener = new AbstractAdListener() {
            @Override
            public void onAdLoaded(@NonNull String adUnit, @Nullable String loadPlacement, long requestTime, @Nullable String adSourceId, @Nullable String networkName, @Nullable String waterfallAdSource, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "Ad loaded for " + adUnit);
                // Kept so showAd can log the network and creative of the ad being shown.
                mNetworkName = networkName;
                mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                AdEventLogger.logAdLoaded("rewarded", adUnit, loadPlacement, requestTime, adSourceId, networkName, waterfallAdSource, waterfallSize, waterfallLatency, creativeId, revenue);
            }

            @Override
            public void onAdClosed() {
                // The no-argument close event is forwarded as onRewardedVideoCompleted.
                super.onAdClosed();
                AdLog.logDebugWithTag(TAG, "onRewardedVideoCompleted: " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onRewardedVideoCompleted();
                }
            }

            @Override
            public void onAdCompleted() {
                // The completion event is forwarded as onRewardedVideoStarted.
                super.onAdCompleted();
                AdLog.logDebugWithTag(TAG, "onRewardedVideoStarted: " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onRewardedVideoStarted();
                }
            }

            @Override
            public void onAdFailed(@NonNull String adUnit, String errorInfo, @Nullable String loadPlacement, long requestTime) {
                AdLog.logDebugWithTag(TAG, "Ad failed to load for " + adUnit + ", error info: " + errorInfo);
                mAdStatus = "Ad load failed";
                // Skipped while reloading after a load failure; the event is still logged below.
                if (mAdListener != null && !mIsReloadingInLoadFailed) {
                    mAdListener.onAdLoadFailed(adUnit, errorInfo);
                }
                AdEventLogger.logAdFailed("rewarded", mAdUnitId, loadPlacement, errorInfo, requestTime);
            }

            @Override
            public void onAdImpression(@NonNull String adUnit, @Nullable String showPlacement, @Nullable String adSourceId, @Nullable String networkName, @Nullable String waterfallAdSource, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "Ad displayed for " + adUnit);
                // Set before the timer is cancelled; the timer's runnable reads this flag to
                // decide whether the display failed.
                mDisplayCalled = true;
                cancelDisplayCheckTimer();
                mAdStatus = "Ad has already shown";
                // Records when the ad began showing.
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    mAdListener.onAdDisplayed();
                }
                AdEventLogger.logAdImpression("rewarded", mAdUnitId, showPlacement, adSourceId, networkName, waterfallAdSource, waterfallSize, waterfallLatency, creativeId, revenue);
            }

            @Override
            public void onAdShowFailed(@NonNull String adUnit, @Nullable String errorInfo, @Nullable String showPlacement, @Nullable String adSourceId, @Nullable String networkName, @Nullable String waterfallAdSource, int waterfallSize, @Nullable String creativeId, long requestTime) {
                AdLog.logDebugWithTag(TAG, "Ad display failed for " + adUnit + ", error info: " + errorInfo);
                cancelDisplayCheckTimer();
                // Skipped while reloading after a display failure; the timer is still cancelled
                // and the event logged.
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    mAdListener.onAdDisplayFailed(adUnit, errorInfo);
                }
                AdEventLogger.logAdShowFailed("rewarded", mAdUnitId, showPlacement, adSourceId, networkName, waterfallAdSource, waterfallSize, creativeId, errorInfo, requestTime);
            }

            @Override
            public void onAdClick(@NonNull String adUnit, @Nullable String showPlacement, @Nullable String adSourceId, @Nullable String networkName, @Nullable String waterfallAdSource, int waterfallSize, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "Ad clicked for " + adUnit);
                if (mAdListener != null) {
                    mAdListener.onAdClicked();
                }
                AdEventLogger.logAdClick("rewarded", mAdUnitId, showPlacement, adSourceId, networkName, waterfallAdSource, waterfallSize, creativeId, revenue);
            }

            @Override
            public void onAdClosed(@NonNull String adUnit, @Nullable String showPlacement, @Nullable String adSourceId, @Nullable String networkName, @Nullable String waterfallAdSource, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue, long showTime) {
                AdLog.logDebugWithTag(TAG, "Ad closed for " + adUnit);
                // Closing also stops a pending display check, so a closed ad never triggers the
                // forced relaunch.
                cancelDisplayCheckTimer();
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
                AdEventLogger.logAdClose("rewarded", mAdUnitId, showPlacement, adSourceId, networkName, waterfallAdSource, waterfallSize, waterfallLatency, creativeId, revenue, showTime);
            }

            @Override
            public void onAdRewarded(AdReward reward, @NonNull String adUnit, @Nullable String placement, @Nullable String networkName, @Nullable String waterfallAdSource, int waterfallSize, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "onUserRewarded: " + adUnit);
                if (mAdListener != null) {
                    mAdListener.onUserRewarded(reward);
                }
                // Logged with a null ad source id, unlike the other events.
                AdEventLogger.logAdGottenCredit("rewarded", adUnit, placement, null, networkName, waterfallAdSource, waterfallSize, creativeId, revenue);
            }
        };
    }

    /**
     * Cancel ad display check
     */
    private void cancelDisplayCheckTimer() {
        // Passing null removes every pending callback and message on this handler, not only the
        // display check.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLog.logDebugWithTag(TAG, "cancel ads display check timer.");
    }

    /**
     * Check whether the display callback arrives within the timeout. If it does not, the ad is
     * treated as a black or white screen and the activity is brought back to the front.
     *
     * @param activity Activity
     */
    private void checkAdDisplayCallback(@NonNull Activity activity) {
        // Cancelling first keeps at most one check pending when showAd is called repeatedly.
        cancelDisplayCheckTimer();
        AdLog.logDebugWithTag(TAG, "Check if ads are black or white after " + 10000L + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLog.logDebugWithTag(TAG, "mDisplayCalled: " + mDisplayCalled);
            // mDisplayCalled is reset only in loadAd, so an impression from the current load
            // suppresses the relaunch.
            if (!mDisplayCalled) {
                // CLEAR_TOP with SINGLE_TOP brings the running instance of this activity class to
                // the front, finishing activities stacked above it, and delivers the intent to
                // that instance instead of creating a new one.
                Intent intent = new Intent(activity, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                AdLog.logDebugWithTag(TAG, "Ad display failed for " + mAdUnitId + ", error info: Ads black screen or white screen, forced to close.");
                // This failure goes straight to the app listener, ignores
                // mIsReloadingInDisplayFailed and is not logged through AdEventLogger.
                if (mAdListener != null) {
                    mAdListener.onAdDisplayFailed(mAdUnitId, "Ads black screen or white screen, forced to close.");
                }
            }
        }, 10000L);
    }

    public static OxRewardedAdHelper createAd(Activity activity, String adUnitId) {
        // Only platform value 0 chooses the MAX helper; any other value chooses the Google helper.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
            return new MaxRewardedAdHelper(activity, adUnitId);
        }
        return new GoogleRewardedAdHelper(activity, adUnitId);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String showPlacement, @Nullable String errorInfo) {
        // Only the exact "Ad Not Ready" error gets limitation details appended; null and other
        // errors pass unchanged.
        if ("Ad Not Ready".equals(errorInfo)) {
            errorInfo = appendLimitation(errorInfo);
        }
        AdEventLogger.logAdShow("rewarded", mAdUnitId, showPlacement, errorInfo);
        super.clientInvokingShowAd(showPlacement, errorInfo);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        AdLog.logDebugWithTag(TAG, "destroy ad for " + mAdUnitId);
        // With the listener gone, callbacks that arrive later are still logged but reach no app
        // code.
        mAdListener = null;
        mAdStatus = "Ad is idle";
        cancelDisplayCheckTimer();
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String loadPlacement) {
        AdLog.logDebugWithTag(TAG, "Loading ad for " + mAdUnitId);
        this.mLoadPlacement = loadPlacement;
        mAdStatus = "Ad is loading";
        // Start time that later durations such as load time are measured from.
        mRequestTimestamp = System.currentTimeMillis();
        AdEventLogger.logAdRequest("rewarded", mAdUnitId, loadPlacement);
    }

    @Override
    public void onClientShowingLimitation(@NonNull String errorInfo) {
        onClientShowingLimitation(null, errorInfo);
    }

    /**
     * Set ad listener
     *
     * @param adListener Ad listener
     */
    public void setAdListener(RewardedAdListener adListener) {
        mAdListener = adListener;
    }

    @Override
    public void setReloadAfterFailed(boolean reload) {
        this.mReload = reload;
    }

    @CallSuper
    @Override
    public void showAd(@NonNull Activity activity, String showPlacement) {
        AdLog.logDebugWithTag(TAG, "show ad for " + mAdUnitId);
        // Subclasses must call this through super, since it arms the display check that catches a
        // blank ad screen.
        checkAdDisplayCallback(activity);
        this.mShowPlacement = showPlacement;
        AdEventLogger.logAdShowing("rewarded", mAdUnitId, showPlacement, this.mNetworkName, this.mCreativeId);
    }

    /**
     * Start loading the ad
     */
    @Override
    public void loadAd(String loadPlacement) {
        // Cleared before the load starts, so a fresh load reports its failures and begins with no
        // impression recorded.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(loadPlacement);
    }

    @Override
    public void onClientShowingLimitation(@Nullable String showPlacement, @NonNull String errorInfo) {
        // Limitation details are appended only when no ad is ready; otherwise errorInfo is logged
        // as given.
        if (!isReady()) {
            errorInfo = appendLimitation(errorInfo);
        }
        AdEventLogger.logAdShow("rewarded", mAdUnitId, showPlacement, errorInfo);
    }
}
