/*
 * Wraps one AppLovin MAX rewarded ad unit and sends its load, show, click, reward and close
 * callbacks to mInternalAdListener, with waterfall name, network count and latency attached. The
 * first loadAdInternal call creates the MaxRewardedAd, installs the listener and revenue listener,
 * and may wait for an APS bid before the first loadAd; later loads reuse that instance. Load
 * failures retry on a main-thread handler with exponential backoff. showAd resets rewardGranted
 * and videoStartTime, and onAdHidden reads them to decide whether to grant a fallback reward when
 * onUserRewarded never fired. destroyAd releases the instance and cancels pending retries.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.adsdk.core.ApsAdHelper;
import com.adsdk.core.NetworkUtils;
import com.adsdk.core.PubMaticHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Created lazily by the first loadAdInternal call and set back to null by destroyAd, so every
     * use checks it for null first.
     */
    public MaxRewardedAd rewardedAd;
    /**
     * The ad from the latest successful load, cleared when a new load starts and on destroy.
     * Failure reports use it for network and waterfall details, and fall back to nulls and -1 when
     * it is null.
     */
    public MaxAd lastAd;

    /**
     * Counts consecutive load failures to set the backoff delay; onAdLoaded resets it to 0.
     */
    public int retryCount;
    /**
     * Runs delayed retry loads on the main thread; destroyAd removes all of its pending callbacks
     * so no retry fires after teardown.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once false, loadAdInternal only calls loadAd on the existing instance and never sets up the
     * listener or the APS bid again.
     */
    public boolean isFirstLoad = true;

    /**
     * Set by onUserRewarded and cleared by showAd. onAdHidden grants a fallback reward only while
     * it is still false, which avoids rewarding twice.
     */
    public volatile boolean rewardGranted = false;
    /**
     * Uptime in ms when the current show's video started; 0 means it has not started since showAd
     * reset it.
     */
    public long videoStartTime = 0;

    public MaxRewardedAdHelper(Activity context, String adUnitId) {
        super(context, adUnitId);
    }

    @Override
    public void destroyAd() {
        // The MAX instance is destroyed before the reference is dropped, then pending retries are
        // removed so retryLoad cannot run against a torn-down helper.
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        rewardedAd = null;
        handler.removeCallbacksAndMessages(null);
        lastAd = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // All three conditions must hold; showAd depends on this check before it calls
        // rewardedAd.showAd.
        return rewardedAd != null && rewardedAd.isReady() && NetworkUtils.isNetworkAvailable(mContext);
    }

    @Override
    public void loadAdInternal(final String placement) {
        super.loadAdInternal(placement);
        // Cleared so that a failure reported during this load does not carry the previous ad's
        // network or creative details.
        lastAd = null;
        // The listener, revenue listener, test mode and APS bid are set up once, on the first load
        // only. Later loads just call loadAd, so placement inside the listener is always the one
        // passed to this first call.
        if (isFirstLoad) {
            isFirstLoad = false;
            // Create a new rewarded ad instance
            if (rewardedAd == null) {
                // Casts mContext to Activity, so the context held by the base class must be an
                // Activity here.
                rewardedAd = MaxRewardedAd.getInstance(mAdUnitId, (Activity) mContext);
                // Replays extra parameters that setExtraParametersForMax stored before the
                // instance existed.
                applyExtraParameters(rewardedAd);
            }
            // Set listener
            rewardedAd.setListener(new MaxRewardedAdListener() {
                // Ad display events
                @Override
                public void onAdDisplayed(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        // The waterfall may be null; in that case the count and latency are sent
                        // as -1 and the name as null.
                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        mInternalAdListener.onAdImpression(
                                mAdUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkCount,
                                latencyMillis, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        // Fallback reward for when MAX never called onUserRewarded. For Google
                        // networks the video must have started and played at least 15000 ms: with
                        // a start at 10000 and a hide at 22000, playTime is 12000 and no reward is
                        // given; a hide at 26000 gives 16000 and a reward. Other networks always
                        // get a default AdReward here.
                        if (!rewardGranted) {
                            String networkName = ad.getNetworkName();
                            long playTime = SystemClock.uptimeMillis() - videoStartTime;
                            if (isGoogleNetwork(networkName)) {
                                // 谷歌系要播放够 15s 才发放
                                if (videoStartTime > 0 && playTime >= TimeUnit.SECONDS.toMillis(15)) {
                                    mInternalAdListener.onAdRewarded(new AdReward(), mAdUnitId, mShowPlacement,
                                            ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(), ad.getRevenue());
                                }
                            } else {
                                // 非谷歌系直接发放
                                mInternalAdListener.onAdRewarded(new AdReward(), mAdUnitId, mShowPlacement,
                                        ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(), ad.getRevenue());
                            }
                        }
                        // Close is reported after the reward decision, so a listener sees any
                        // reward before the close; the duration is measured from
                        // mShowingTimestamp.
                        mInternalAdListener.onAdClosed(
                                mAdUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkCount,
                                latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        mInternalAdListener.onAdClick(
                                mAdUnitId, mShowPlacement, null, ad.getNetworkName(), waterfallName, networkCount,
                                ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        // Uses the ad's own unit id and measures the duration from the request
                        // time, not the show time.
                        mInternalAdListener.onAdShowFailed(ad.getAdUnitId(), error.getMessage(),
                                mShowPlacement, null, ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(),
                                getDuration(mRequestTimestamp));
                    }

                    // 是否开启重试的逻辑
                    if (mReload) {
                        // Reloads at once, without backoff; placement is the one captured on the
                        // first load.
                        mIsReloadingInDisplayFailed = true;
                        reloadAd(placement);
                    }
                }

                // Ad load events
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Saved for later failure reports, and the counter is reset so the next
                    // failure starts again at a 2 s delay.
                    lastAd = ad;
                    retryCount = 0;
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        mInternalAdListener.onAdLoaded(
                                mAdUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(),
                                waterfallName, networkCount, latencyMillis, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, MaxError error) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdFailed(adUnitId, error.getMessage(), placement, getDuration(mRequestTimestamp));
                    }

                    // 是否开启重试的逻辑
                    if (mReload) {
                        mIsReloadingInLoadFailed = true;
                        retryCount++;

                        // 重试
                        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
                        handler.postDelayed(() -> {
                            retryLoad(placement);
                        }, delayMillis);
                    }
                }

                /*
                 * 相关重试请求
                 */
                private void retryLoad(String placement) {
                    // Skips the retry if destroyAd ran after the retry was posted.
                    if (rewardedAd != null) {
                        reloadAd(placement);
                    }
                }

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    // Set before the listener check so onAdHidden skips the fallback reward even
                    // when no listener is attached.
                    rewardGranted = true;
                    if (mInternalAdListener != null) {
                        AdReward adReward = new AdReward();
                        adReward.setLabel(reward.getLabel());
                        adReward.setAmount(reward.getAmount());
                        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        mInternalAdListener.onAdRewarded(adReward, mAdUnitId, mShowPlacement,
                                ad.getNetworkName(), waterfallName, networkCount, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                    // uptimeMillis is monotonic, so the play time computed in onAdHidden is not
                    // affected by changes to the wall clock.
                    videoStartTime = SystemClock.uptimeMillis();
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdCompleted(); // video start
                    }
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdClosed(); // video finished
                    }
                }
            });

            // Every paid event is reported against the current show placement through
            // trackRevenue.
            rewardedAd.setRevenueListener(ad -> {
                trackRevenue(ad);
            });
            PubMaticHelper.applyRewardedTestMode(rewardedAd, OxAdSdkManager.getInstance().isDebugEnabled());

            // With an APS slot, the first loadAd waits for the bid. Both success and failure then
            // load, passing either the response or the error as a local extra parameter. The null
            // checks cover a destroy that happens before the bid returns.
            if (ApsAdHelper.resolveRewardedSlot(mContext)) {
                ApsAdHelper.loadRewardedAd(OxAdSdkManager.getInstance().getContext(), new ApsAdHelper.ApsAdCallback() {
                    @Override
                    public void onSuccess(@NonNull DTBAdResponse adResponse) {
                        if (rewardedAd != null) {
                            rewardedAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                            rewardedAd.loadAd();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull AdError error) {
                        if (rewardedAd != null) {
                            rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                            rewardedAd.loadAd();
                        }
                    }
                });
            } else {
                rewardedAd.loadAd();
            }
        } else if (rewardedAd != null) {
            // When the instance has been destroyed, nothing is loaded.
            rewardedAd.loadAd();
        }
    }

    @Override
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        // Applied at once if the instance exists, and always stored so applyExtraParameters can
        // replay it when the instance is created.
        if (rewardedAd != null) {
            rewardedAd.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd(@NonNull Activity activity) {
        // Shows with a null placement.
        showAd(activity, null);
    }

    @Override
    public void showAd(@NonNull Activity activity, String placement) {
        // Checks run in order: network, readiness, memory limit, and each returns early. No
        // network reports both the client call and onAdShowFailed; not-ready only records the
        // client call with its reason.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            clientInvokingShowAd(placement, "Network unavailable");
            if (mInternalAdListener != null) {
                if (lastAd == null) {
                    mInternalAdListener.onAdShowFailed(mAdUnitId, "Network unavailable", placement, null, null, null, -1,
                            null, getDuration(mRequestTimestamp));
                } else {
                    MaxAdWaterfallInfo waterfall = lastAd.getWaterfall();
                    String waterfallName = waterfall != null ? waterfall.getName() : null;
                    int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                    mInternalAdListener.onAdShowFailed(mAdUnitId, "Network unavailable", placement, null,
                            lastAd.getNetworkName(), waterfallName, networkCount, lastAd.getCreativeId(),
                            getDuration(mRequestTimestamp));
                }
            }
            return;
        }

        if (!isReady()) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        // The memory limit goes through notifyAdFailure, which reports onAdShowFailed with the
        // last ad's details when there is one.
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventLogger.logMemoryLimited("rewarded", mAdUnitId, placement);
            notifyAdFailure(placement, "Memory limit reached");
            return;
        }

        // Resets the reward state so that values from an earlier show cannot affect this show's
        // onAdHidden decision.
        rewardGranted = false;
        videoStartTime = 0;

        // 上报当前客户端调用了show方法
        clientInvokingShowAd(placement, null);

        super.showAd(activity, placement);
        // The placement is also passed to MAX, so its own callbacks and revenue are tagged with
        // it.
        rewardedAd.showAd(placement);
    }

    /**
     * Calls the base loadAdInternal directly, so lastAd is kept and the listener is not installed
     * again; it does nothing once the ad has been destroyed.
     */
    public final void reloadAd(String placement) {
        if (rewardedAd != null) {
            rewardedAd.loadAd();
            super.loadAdInternal(placement);
        }
    }

    private void trackRevenue(MaxAd ad) {
        // Revenue is tied to the show placement, not the load placement.
        AdRevenueReporter.reportMaxAdRevenue(ad, mShowPlacement);
    }

    public final boolean isGoogleNetwork(String networkName) {
        // A null or empty name counts as non-Google, so it takes the immediate-reward path in
        // onAdHidden.
        if (TextUtils.isEmpty(networkName)) {
            return false;
        }
        // Case-insensitive substring match: "Google AdMob" and "Google Ad Manager" both match,
        // while "AppLovin" does not.
        return networkName.toLowerCase().contains("google") || networkName.toLowerCase().contains("admob");
    }

    /**
     * showAd passes its placement here.
     */
    public final void notifyAdFailure(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            // Same shape as the no-network report in showAd: nulls and -1 when no ad has loaded
            // yet.
            if (lastAd == null) {
                mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null, null, null, -1, null,
                        getDuration(mRequestTimestamp));
            } else {
                MaxAdWaterfallInfo waterfall = lastAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int networkCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null, lastAd.getNetworkName(), waterfallName,
                        networkCount, lastAd.getCreativeId(), getDuration(mRequestTimestamp));
            }
        }
    }

    public void applyExtraParameters(@NonNull MaxRewardedAd maxRewardedAd) {
        if (!mMaxExtraParameterMap.isEmpty()) {
            // Each stored key and value is set as given, including null values.
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                maxRewardedAd.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

}
