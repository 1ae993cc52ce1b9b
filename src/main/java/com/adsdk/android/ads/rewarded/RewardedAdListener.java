package com.adsdk.android.ads.rewarded;

import com.adsdk.core.InterstitialAdListener2;

/**
 * Every callback has an empty default, so subclasses override only the ones they need.
 */
public abstract class RewardedAdListener extends InterstitialAdListener2 {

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
