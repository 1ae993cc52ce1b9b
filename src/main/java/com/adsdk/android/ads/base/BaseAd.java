package com.adsdk.android.ads.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * State and bookkeeping shared by every ad helper: the ad unit, its status text, the load/show
 * placements and timestamps, and the network and creative of the last loaded ad. mContext is kept
 * as given (full-screen helpers get an Activity and cast it back).
 */
public abstract class BaseAd {

    private static final String TAG = "OxBaseAd";

    protected final Context mContext;
    protected final String mAdUnitId;

    /** Readable status ("Ad is loading", "Ad load failed", ...), appended to show limitations. */
    protected String mAdStatus = "Ad is idle";
    protected long mRequestTimestamp;
    protected long mShowingTimestamp;
    protected String mLoadPlacement;
    protected String mShowPlacement;
    protected String mNetworkName;
    protected String mCreativeId;
    /** Set when the ad network reports the impression of a shown ad. */
    protected boolean mDisplayCalled;
    /** MAX extra parameters, replayed onto each new MAX ad object. */
    protected final Map<String, String> mMaxExtraParameterMap = new HashMap<>();

    public BaseAd(Context context, String adUnitId) {
        this.mContext = context;
        this.mAdUnitId = adUnitId;
    }

    public void loadAd(String placement) {
        loadAdInternal(placement);
    }

    public abstract void loadAdInternal(String placement);

    public abstract boolean isReady();

    public abstract void destroyAd();

    /**
     * Logs that the client could not show an ad for a reason of its own (no network, a cap...).
     */
    public abstract void onClientShowingLimitation(@NonNull String errorInfo);

    public abstract void onClientShowingLimitation(@Nullable String placement, @NonNull String errorInfo);

    /**
     * Records a show call from the client; errorInfo is null when the show went ahead.
     */
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String errorInfo) {
        AdLog.logDebugWithTag(TAG, "Show called for " + mAdUnitId + " at " + placement
                + (errorInfo == null ? "" : ", not shown: " + errorInfo));
    }

    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        mMaxExtraParameterMap.put(key, value);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * Milliseconds since the given timestamp.
     */
    public long getDuration(long sinceTimestamp) {
        return System.currentTimeMillis() - sinceTimestamp;
    }

    /**
     * Adds the ad's current status to a reason, e.g. "Ad Not Ready (Ad is loading)".
     */
    public String appendLimitation(String errorInfo) {
        return errorInfo + " (" + mAdStatus + ")";
    }
}
