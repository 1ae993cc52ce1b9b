package com.adsdk.android.ads.rewarded;

import com.adsdk.android.ads.interstitial.InterstitialAdListener;

/**
 * Every callback has an empty default, so subclasses override only the ones they need.
 */
public abstract class RewardedAdListener extends InterstitialAdListener {

    /**
     * Called when the rewarded video completes.
     */
    public void onRewardedVideoCompleted() {
    }

    /**
     * Called when the rewarded video starts.
     */
    public void onRewardedVideoStarted() {
    }

    /**
     * Notify that the user should be rewarded.
     *
     * @param item The reward to grant.
     */
    public void onUserRewarded(AdReward item) {
    }

}
