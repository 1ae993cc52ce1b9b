/*
 * Base class for native ad implementations. It holds the app's NativeAdListener, the ViewBinder,
 * and the mInternalAdListener forwarder that subclasses call for each SDK event. Each forwarder
 * method updates state shared through BaseAd (mAdStatus, mNetworkName, mCreativeId,
 * mShowingTimestamp), passes the event to the app listener if one is set, and logs it with
 * AdEventLogger under the type "native". createAd picks the concrete class from the configured
 * mediation platform. Overrides of loadAdInternal, showAd, destroyAd and clientInvokingShowAd must
 * call super, because these methods set the timestamps, status and placement that later events
 * read.
 */
package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.BaseAd;
import com.adsdk.core.AdEventForwarder;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;

public abstract class OxNativeAdHelper extends BaseAd implements INativeViewAd {

    private static final String TAG = "OxNativeAd";

    /**
     * Receives normalized events from subclasses; it reads mAdListener at each call, so events
     * arriving after destroyAd are still logged but no longer reach the app.
     */
    protected AdEventForwarder mInternalAdListener = new AdEventForwarder() {

        @Override
        public void onAdLoaded(@NonNull String adUnitId, @Nullable String placement, long costTime, @Nullable String adapterName, @Nullable String mediatedNetworkName, @Nullable String waterfallName, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue) {
            AdLog.logDebugWithTag(TAG, "Ad loaded for " + adUnitId);

            // The network name and creative id are kept so that the showing log in showAd can
            // include them.
            mNetworkName = mediatedNetworkName;
            mCreativeId = creativeId;

            mAdStatus = "Ad load success";

            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }

            AdEventLogger.logAdLoaded("native", adUnitId, placement, costTime, adapterName, mediatedNetworkName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdFailed(@NonNull String adUnitId, String errorInfo, @Nullable String placement, long costTime) {
            AdLog.logDebugWithTag(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);

            mAdStatus = "Ad load failed";

            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(adUnitId, errorInfo);
            }

            AdEventLogger.logAdFailed("native", mAdUnitId, placement, errorInfo, costTime);
        }

        @Override
        public void onAdImpression(@NonNull String adUnitId, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue) {
            AdLog.logDebugWithTag(TAG, "Ad displayed for " + adUnitId);

            mAdStatus = "Ad has already shown";
            // This timestamp is where the show duration reported with onAdClosed starts.
            mShowingTimestamp = System.currentTimeMillis();

            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }

            AdEventLogger.logAdImpression("native", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue);
        }

        @Override
        public void onAdShowFailed(@NonNull String adUnitId, @Nullable String errorInfo, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, @Nullable String creativeId, long costTime) {
            if (mAdListener != null) {
                mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
            }
            AdEventLogger.logAdShowFailed("native", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, errorInfo, costTime);
        }

        @Override
        public void onAdClick(@NonNull String adUnitId, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, @Nullable String creativeId, double revenue) {
            AdLog.logDebugWithTag(TAG, "Ad clicked for " + adUnitId);

            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }

            AdEventLogger.logAdClick("native", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, creativeId, revenue);
        }

        @Override
        public void onAdClosed(@NonNull String adUnitId, @Nullable String placement, @Nullable String networkName, @Nullable String adapterName, @Nullable String waterfallName, int waterfallSize, long waterfallLatency, @Nullable String creativeId, double revenue, long showDuration) {
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }

            AdEventLogger.logAdClose("native", mAdUnitId, placement, networkName, adapterName, waterfallName, waterfallSize, waterfallLatency, creativeId, revenue, showDuration);
        }
    };

    protected ViewBinder mViewBinder;

    private NativeAdListener mAdListener;

    public OxNativeAdHelper(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    /**
     * A mediation platform of 0 gives a MaxNativeAdHelper; any other value gives an AdMobNativeAd.
     */
    public static OxNativeAdHelper createAd(Context context, String adUnitId) {
        //SDK类型判断
        int SDK_TYPE = OxAdSdkManager.getInstance().getMediationPlatform(context);
        //内部创建SDK渠道的广告实例
        return SDK_TYPE == 0 ?
                new MaxNativeAdHelper(context, adUnitId)
                : new AdMobNativeAd(context, adUnitId);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String definedPlacement, @Nullable String errorInfo) {
        // Only the exact "Ad Not Ready" error gets the limitation text appended. Other errors are
        // logged as given, and null logs a successful attempt.
        if ("Ad Not Ready".equals(errorInfo)) {
            errorInfo = appendLimitation(errorInfo);
        }
        AdEventLogger.logAdShow("native", mAdUnitId, definedPlacement, errorInfo);
        super.clientInvokingShowAd(definedPlacement, errorInfo);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        AdLog.logDebugWithTag(TAG, "destroy ad for " + mAdUnitId);

        // Clearing the app listener stops later SDK callbacks from reaching the app; subclasses
        // release their own ad objects before calling this.
        mAdListener = null;

        mAdStatus = "Ad is idle";
    }

    @CallSuper
    @Override
    public void loadAdInternal(String definedPlacement) {
        AdLog.logDebugWithTag(TAG, "Loading ad for " + mAdUnitId);

        mAdStatus = "Ad is loading";

        // Load and failure cost times are measured from here.
        mRequestTimestamp = System.currentTimeMillis();

        AdEventLogger.logAdRequest("native", mAdUnitId, definedPlacement);
    }

    @Override
    public void onClientShowingLimitation(@NonNull String errorInfo) {
        // Reports the limitation without a placement.
        onClientShowingLimitation(null, errorInfo);
    }

    @Override
    public void onClientShowingLimitation(@Nullable String definedPlacement, @NonNull String errorInfo) {
        // The limitation text is appended only when the ad isn't ready. Unlike
        // clientInvokingShowAd, this logs the attempt without calling super.
        if (!isReady()) {
            errorInfo = appendLimitation(errorInfo);
        }
        AdEventLogger.logAdShow("native", mAdUnitId, definedPlacement, errorInfo);
    }

    public void setAdListener(NativeAdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void setViewBinder(ViewBinder viewBinder) {
        this.mViewBinder = viewBinder;
    }

    @CallSuper
    @Override
    public void showAd(ViewGroup viewGroup, String definedPlacement) {
        AdLog.logDebugWithTag(TAG, "show ad for " + mAdUnitId);

        // Saved for later events; AdMobNativeAd reports paid revenue against it.
        mShowPlacement = definedPlacement;
        AdEventLogger.logAdShowing("native", mAdUnitId, mShowPlacement, mNetworkName, mCreativeId);
    }
}
