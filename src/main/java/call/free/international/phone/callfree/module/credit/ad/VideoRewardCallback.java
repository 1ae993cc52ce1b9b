/*
 * Callback from VideoDelegate for rewards, video start and load failures.
 */
package call.free.international.phone.callfree.module.credit.ad;

public interface VideoRewardCallback {

    void onReward(int type, String currency, double amount);

    void onVideoStarted();

    void onAdFailed(int adType, int errorCode);
}
