/*
 * Loads native ads one at a time ahead of the scroll position and queues finished ones for the
 * placer to take. loadAdIfNeeded compares the last visible position with the next slot from
 * AdPlacerData, creates a helper and registers this object as that helper's listener. onAdLoaded
 * and onAdLoadFailed clear the loading flag and call loadAdIfNeeded again, so loads chain until
 * the next slot is ahead of the scroll. readyAds, loading and adsRequested are shared under lock
 * between these callbacks and the caller's pollAd, reset and clearReadyAds.
 */
package com.adsdk.android.ads.adPlacer;

import android.content.Context;

import androidx.annotation.Nullable;

import com.adsdk.core.AdPlacerData;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;

import java.util.LinkedList;
import java.util.Queue;

public class NativeAdLoader extends NativeAdListener {
    public interface NativeAdLoaderListener {
        void onNativeAdLoaded();
        void onNativeAdLoadFailed(String errorCode);
        void onNativeAdClicked();
    }

    public final String adUnitId;
    public final String placement;
    public final AdPlacerData positionCalculator;
    public final Queue<OxNativeAdHelper> readyAds = new LinkedList<>();
    @Nullable public NativeAdLoaderListener listener;
    @Nullable public OxNativeAdHelper currentAd;

    public final Context context;
    /**
     * True while one helper's load is in flight, so at most one request is open at a time;
     * currentAd refers to that helper.
     */
    public boolean loading = false;
    public int visibleEndPosition;
    /**
     * Index of the next slot to ask AdPlacerData for. It counts requests started, not ads loaded,
     * and goes back to 0 in clearReadyAds.
     */
    public int adsRequested;
    public ViewBinder viewBinder;
    public final Object lock = new Object();

    public NativeAdLoader(OxAdPlacerSettings settings, AdPlacerData positionCalculator, Context context, NativeAdLoaderListener listener) {
        this.adUnitId = settings.getAdUnitId();
        this.placement = settings.getPlacement();
        this.positionCalculator = positionCalculator;
        this.context = context;
        this.listener = listener;
    }

    /**
     * 延迟设置 ViewBinder。更新后会继续传播到之后创建的 helper。
     */
    public void setViewBinder2(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public void destroy() {
        // The listener is dropped first so callbacks from a helper that is still loading no longer
        // reach the caller after destroy.
        listener = null;
        clearReadyAds();
        if (currentAd != null) {
            currentAd.destroyAd();
        }
    }

    @Nullable
    public OxNativeAdHelper pollAd() {
        synchronized (lock) {
            // Queue.remove throws NoSuchElementException on an empty queue, so a ready ad must
            // exist; taking one also gives loadAdIfNeeded a chance to request the next.
            OxNativeAdHelper ad = readyAds.remove();
            loadAdIfNeeded();
            return ad;
        }
    }

    public boolean hasReadyAd() {
        synchronized (lock) {
            return !readyAds.isEmpty();
        }
    }

    /**
     * 判断是否需要加载下一条广告：若玩家已滚动超过下一个广告插入位置+1，则提前预加载。
     */
    public void loadAdIfNeeded() {
        synchronized (lock) {
            // Example: with adsRequested 0 and slot 3 returned, a load starts once
            // visibleEndPosition is 5 or more, i.e. two rows past the slot; -1 means there is no
            // further slot and nothing loads.
            int nextAdPosition = positionCalculator.getPositionAt(adsRequested);
            boolean shouldLoad = (nextAdPosition != -1)
                    && (visibleEndPosition > nextAdPosition + 1);
            if (!loading && shouldLoad) {
                AdLog.logDebugWithTag("OxAdPlacer", "Loading ads");
                loading = true;
                // Counted before the load finishes, so after a failed load the next check moves on
                // to the following slot instead of retrying the same one.
                adsRequested++;
                currentAd = OxNativeAdHelper.createAd(context, adUnitId);
                currentAd.setViewBinder(viewBinder);
                currentAd.setAdListener(NativeAdLoader.this);
                currentAd.loadAd(this.placement);
            }
        }
    }

    public void reset() {
        // Like clearReadyAds, this destroys queued helpers before dropping them.
        clearReadyAds();
        loadAdIfNeeded();
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        if (listener != null) listener.onNativeAdClicked();
    }

    @Override
    public void onAdLoadFailed(String errorCode, String errorMessage) {
        super.onAdLoadFailed(errorCode, errorMessage);
        synchronized (lock) {
            loading = false;
            loadAdIfNeeded();
        }
        if (listener != null) listener.onNativeAdLoadFailed(errorMessage);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        synchronized (lock) {
            // currentAd is still the helper that just loaded, because no new load can start while
            // loading is true.
            readyAds.add(currentAd);
            loading = false;
            loadAdIfNeeded();
        }
        // The caller's listener is invoked only after the lock is released.
        if (listener != null) listener.onNativeAdLoaded();
    }

    public void setVisibleEndPosition(int visibleEndPosition) {
        this.visibleEndPosition = visibleEndPosition;
        loadAdIfNeeded();
    }

    public void destroyHelper(OxNativeAdHelper helper) {
        helper.destroyAd();
    }

    public void clearReadyAds() {
        synchronized (lock) {
            for (OxNativeAdHelper helper : this.readyAds) {
                destroyHelper(helper);
            }
            this.readyAds.clear();
            // Resetting the count makes the next loadAdIfNeeded measure from the first slot again.
            this.adsRequested = 0;
        }
    }
}
