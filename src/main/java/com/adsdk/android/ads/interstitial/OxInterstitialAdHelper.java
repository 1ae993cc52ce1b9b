/*
 * Base for interstitial helpers. createAd picks the Max or Google subclass from the configured
 * mediation platform, and subclasses call these @CallSuper methods around their own SDK work.
 * Subclasses send load, impression, show-failure, click and close events to the AdEventForwarder
 * in mInternalAdListener, which updates status fields, forwards each event to the app's
 * InterstitialAdListener and logs an analytics event. showAd arms a ten-second watchdog that
 * relaunches the host activity and reports a display failure if no impression arrives; impression,
 * show failure, close and destroy cancel it.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.BaseAd;
import com.adsdk.android.ads.base.IFullScreenAd;
import com.adsdk.core.AdEventForwarder;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;
import com.safedk.android.utils.Logger;

public abstract class OxInterstitialAdHelper extends BaseAd implements IFullScreenAd {
    private final static String TAG = "OxInterstitialAd";
    /**
     * Delay before the display watchdog fires: 10 * 1000 = 10000 ms.
     */
    private static final long FORCE_DESTROY_INTERVAL_AFTER_AD_DISPLAYED = 10 * 1000L;
    /**
     * Set in the constructor to a forwarder that updates status, notifies mAdListener and logs
     * each subclass event.
     */
    protected AdEventForwarder mInternalAdListener;
    /**
     * 是否加载失败后自动重试并加载下一个广告
     */
    protected boolean mReload = true;
    /**
     * 是否正在因为广告加载失败以至于在重新请求
     */
    protected boolean mIsReloadingInLoadFailed = false;
    /**
     * 是否正在因为广告展示失败以至于在重新请求
     */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * 检查广告展示回调的handler（防止广告展示但是没有回调）
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();
    /**
     * The app-facing listener. It is null until setAdListener and is reset to null by destroyAd,
     * so every use is null-checked.
     */
    private InterstitialAdListener mAdListener;

    /**
     * 根据聚合平台创建不同的广告实例
     *
     * @param activity   activity
     * @param adUnitId   广告位id
     * @return 相应的广告类别实例
     */
    public static OxInterstitialAdHelper createAd(Activity activity, String adUnitId) {
        int mediation = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        OxInterstitialAdHelper adapter;
        // Platform 0 selects the Max helper, and any other value falls through to the Google
        // helper.
        if (mediation == 0) {
            adapter = new MaxInterstitialAdHelper(activity, adUnitId);
        } else {//admob
            adapter = new GoogleInterstitialAdHelper(activity, adUnitId);
        }
        return adapter;
    }

    public OxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);

        mInternalAdListener = new AdEventForwarder() {
            @Override
            public void onAdLoaded(@NonNull String adUnitId, @Nullable String placement, long costTime,
                                   @Nullable String adapterName, @Nullable String networkName, @Nullable String waterfallName,
                                   int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "Ad loaded for " + adUnitId);
                // The load's network and creative are kept for the showing log written in showAd.
                mNetworkName = networkName;
                mCreativeId = creativeId;
                mAdStatus = "Ad load success";
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                AdEventLogger.logAdLoaded("interstitial", adUnitId, placement, costTime,
                        adapterName, networkName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
            }

            @Override
            public void onAdFailed(@NonNull String adUnitId, String errorInfo, @Nullable String placement,
                                   long costTime) {
                AdLog.logDebugWithTag(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);
                mAdStatus = "Ad load failed";
                // While mIsReloadingInLoadFailed is set, load failures are logged but not passed
                // to the app; loadAd clears the flag.
                if (mAdListener != null && !mIsReloadingInLoadFailed) {
                    mAdListener.onAdLoadFailed(adUnitId, errorInfo);
                }
                AdEventLogger.logAdFailed("interstitial", mAdUnitId, placement, errorInfo, costTime);
            }

            @Override
            public void onAdImpression(@NonNull String adUnitId, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "Ad displayed for " + adUnitId);
                // Marks the impression for the watchdog, which is also cancelled here.
                // mShowingTimestamp becomes the start of the show duration reported on close.
                mDisplayCalled = true;
                cancelDisplayCheckTimer();
                mAdStatus = "Ad has already shown";
                mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    mAdListener.onAdDisplayed();
                }
                AdEventLogger.logAdImpression("interstitial", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
            }

            @Override
            public void onAdShowFailed(@NonNull String adUnitId, @Nullable String errorInfo, @Nullable String placement,
                                       String networkName, String adapterName, String waterfallName, int waterfallSize, String creativeId, long costTime) {
                AdLog.logDebugWithTag(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorInfo);
                // Stopping the watchdog keeps the app from being told of the same failure twice.
                // The app callback is skipped while mIsReloadingInDisplayFailed is set.
                cancelDisplayCheckTimer();
                if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                    mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
                }
                AdEventLogger.logAdShowFailed("interstitial", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, errorInfo, costTime);
            }

            @Override
            public void onAdClick(@NonNull String adUnitId, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, @Nullable String creativeId, double revenue) {
                AdLog.logDebugWithTag(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onAdClicked();
                }
                AdEventLogger.logAdClick("interstitial", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, revenue);
            }

            @Override
            public void onAdClosed(@NonNull String adUnitId, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue, long showDuration) {
                AdLog.logDebugWithTag(TAG, "Ad closed for " + adUnitId);
                // Closing also cancels the watchdog, which covers a close that arrives without an
                // impression.
                cancelDisplayCheckTimer();
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
                AdEventLogger.logAdClose("interstitial", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue, showDuration);
            }
        };
    }

    /**
     * Removes every pending runnable on the watchdog handler, which only ever holds the display
     * check.
     */
    private void cancelDisplayCheckTimer() {
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLog.logDebugWithTag(TAG, "cancel ads display check timer.");
    }

    /**
     * Restarts the watchdog by cancelling any earlier check and then queuing one check 10000 ms
     * later. mDisplayCalled is cleared only by loadAd(placement) and set only by the impression
     * callback.
     */
    private void checkAdDisplayCallback(@NonNull Activity activity) {
        cancelDisplayCheckTimer();
        AdLog.logDebugWithTag(TAG, "Check if ads are black or white" + " after " + FORCE_DESTROY_INTERVAL_AFTER_AD_DISPLAYED + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(
                () -> {
                    AdLog.logDebugWithTag(TAG, "mDisplayCalled: " + mDisplayCalled);
                    if (!mDisplayCalled) {
                        // CLEAR_TOP with SINGLE_TOP brings the existing host activity forward and
                        // finishes activities above it, which removes the stuck ad screen. The
                        // failure goes straight to the app listener rather than through
                        // mInternalAdListener, so no show-failed analytics event is logged.
                        String msg = "Ads black screen or white screen, forced to close.";
                        // bring the host activity back to the top, closing the ad screen above it
                        startActivitySafely(activity, new Intent(activity, activity.getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        AdLog.logDebugWithTag(TAG, "Ad display failed for " + mAdUnitId
                                + ", error info: " + msg);
                        if (mAdListener != null) {
                            mAdListener.onAdDisplayFailed(mAdUnitId, msg);
                        }
                    }
                }, FORCE_DESTROY_INTERVAL_AFTER_AD_DISPLAYED);
    }

    /**
     * Only the exact text "Ad Not Ready" gets the limitation detail appended. Other reasons,
     * including null for a real show, are logged unchanged before the base call.
     */
    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String reason) {
        if ("Ad Not Ready".equals(reason)) {
            reason = appendLimitation(reason);
        }
        AdEventLogger.logAdShow("interstitial", mAdUnitId, placement, reason);
        super.clientInvokingShowAd(placement, reason);
    }

    /**
     * Public entry for a fresh load. It clears both reload-suppression flags and the impression
     * marker, none of which retries through loadAdInternal reset.
     */
    @Override
    public void loadAd(String placement) {
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(placement);
    }

    /**
     * Subclasses call this after starting their SDK request. It records the placement that
     * reconnect reloads reuse and the request time from which load and show-failure durations are
     * measured.
     */
    @CallSuper
    @Override
    public void loadAdInternal(String placement) {
        AdLog.logDebugWithTag(TAG, "Loading ad for " + mAdUnitId);
        mLoadPlacement = placement;
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        AdEventLogger.logAdRequest("interstitial", mAdUnitId, placement);
    }

    /**
     * Dropping mAdListener stops further app callbacks, while the forwarder and its logging stay
     * in place.
     */
    @CallSuper
    @Override
    public void destroyAd() {
        AdLog.logDebugWithTag(TAG, "destroy ad for " + mAdUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        cancelDisplayCheckTimer();
    }

    /**
     * Arms the watchdog and stores mShowPlacement, which the later impression, click, close and
     * revenue callbacks report.
     */
    @CallSuper
    @Override
    public void showAd(@NonNull Activity activity, String placement) {
        AdLog.logDebugWithTag(TAG, "show ad for " + mAdUnitId);
        checkAdDisplayCallback(activity);
        mShowPlacement = placement;
        AdEventLogger.logAdShowing("interstitial", mAdUnitId, placement, mNetworkName,
                mCreativeId);
    }

    @Override
    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    /**
     * Limitations are logged as show attempts. When no ad is ready, the reason passes through
     * appendLimitation first.
     */
    @Override
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String reason) {
        if (!isReady()) {
            reason = appendLimitation(reason);
        }
        AdEventLogger.logAdShow("interstitial", mAdUnitId, placement, reason);
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.mAdListener = adListener;
    }

    /**
     * When false, the Google helper schedules no backoff retries, does not reload after a show
     * failure and does not reload on reconnect.
     */
    @Override
    public void setReloadAfterFailed(boolean reload) {
        this.mReload = reload;
    }

    /**
     * 加载广告
     *
     */
    @Override
    public void loadAd() {
        loadAd(null);
    }

    /**
     * Does nothing for a null intent; otherwise it starts the intent from the given activity.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
