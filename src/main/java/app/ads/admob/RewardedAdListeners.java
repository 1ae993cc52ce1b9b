/*
 * Holds the two callback objects a rewarded ad needs, one for loading and one for showing, and
 * routes their events to the h_2 event handler. On a successful load, the load callback gives the
 * handler the RewardedAd passed at construction and also tells the optional AdEventCallback2 set
 * through setCallback. The show callback reports opening, closing, an earned reward and failure to
 * show. The reward item itself is not passed on.
 */
package app.ads.admob;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.scar.adapter.common.h_2;

import adapter.AdEventCallback2;

/**
 * This class hold some listener instance, which are used during show/load ad.
 */
public class RewardedAdListeners {

    private RewardedAd rewardedAd;
    private h_2 eventHandler;
    private AdEventCallback2 callback;

    private RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            eventHandler.onAdLoaded(rewardedAd);
            // callback is null until setCallback runs, so a load finished before then is reported
            // to eventHandler alone.
            if (callback != null) {
                callback.onAdLoaded();
            }
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // A load failure reaches only eventHandler, as a load failure with the error code; the
            // callback is not told.
            eventHandler.onAdFailedToLoad(errorCode, String.valueOf(errorCode));
        }
    };

    private RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            eventHandler.onAdOpened();
        }

        @Override
        public void onRewardedAdClosed() {
            eventHandler.onAdClosed();
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            eventHandler.onUserEarnedReward();
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            // The show error code is passed through unchanged; unlike a load failure, no text form
            // is built for it.
            eventHandler.onRewardedAdFailedToShow(errorCode);
        }
    };

    public RewardedAdListeners(RewardedAd rewardedAd, h_2 eventHandler) {
        this.rewardedAd = rewardedAd;
        this.eventHandler = eventHandler;
    }

    public RewardedAdCallback getRewardedCallback() {
        return rewardedCallback;
    }

    public RewardedAdLoadCallback getLoadCallback() {
        return loadCallback;
    }

    public void setCallback(AdEventCallback2 callback) {
        this.callback = callback;
    }
}
