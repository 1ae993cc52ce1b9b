/*
 * Holds one rewarded-video ad for the app, reached through a lazily created instance and tied to
 * an activity held weakly. adState follows the load cycle: requestVideoAd proceeds only from 1,
 * sets -1 once loading starts, and onAdLoaded sets 0. Load failure, display failure, close and
 * activity destroy return it to 1, and display failure and close immediately request again. SDK
 * events are forwarded to the one VideoRewardCallback set through setCallback.
 */
package call.free.international.phone.callfree.module.credit.ad;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.adsdk.android.ads.rewarded.RewardedAdListener;

import java.lang.ref.WeakReference;

public class VideoDelegate {

    private static final String TAG = VideoDelegate.class.getSimpleName();
    private static VideoDelegate instance;
    private VideoRewardCallback callback;
    /**
     * Weak so the shared instance does not keep the activity alive after it is gone.
     */
    private WeakReference activityRef = new WeakReference(null);

    private OxRewardedAdHelper rewardedAdHelper;
    private volatile int adState = 1;

    VideoDelegate() {
    }

    public static VideoDelegate getInstance() {
        if (instance == null) {
            instance = new VideoDelegate();
        }
        return instance;
    }

    private Lifecycle lifecycle = null;

    private void onCreate(Activity activity) {
    }

    /**
     * Keeps the helper reference; resetting adState to 1 lets the next bound activity request
     * again.
     */
    private void releaseAd(Activity activity) {
        if (rewardedAdHelper != null) {
            rewardedAdHelper.destroyAd();
        }
        adState = 1;
    }

    private void onPause(Activity activity) {
    }

    private void onResume(Activity activity) {
    }

    private void onStart(Activity activity) {
    }

    private void onStop(Activity activity) {

    }

    public void requestVideoAd() {
        Activity activity = (Activity) activityRef.get();
        // Skips when no activity is bound or when adState is not 1, that is while a load is
        // running or an ad is loaded.
        if (activity == null || adState != 1) {
            Log.w(TAG, "requestVideoAds, activity is null, skip");
            return;
        }
        rewardedAdHelper = OxRewardedAdHelper.createAd(activity, "YOUR_REWARDED_AD_UNIT_ID");
        rewardedAdHelper.setAdListener(new RewardedAdListener() {
            @Override
            public void onRewardedVideoStarted() {
                super.onRewardedVideoStarted();
                if (callback != null) {
                    callback.onVideoStarted();
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                super.onRewardedVideoCompleted();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adState = 0;
            }

            @Override
            public void onAdDisplayed() {
                super.onAdDisplayed();
            }

            @Override
            public void onAdDisplayFailed(String error, String message) {
                super.onAdDisplayFailed(error, message);
                adState = 1;
                // Re-requests at once so a fresh ad is loading for the next tap.
                requestVideoAd();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adState = 1;
                requestVideoAd();
            }

            @Override
            public void onAdLoadFailed(String error, String message) {
                super.onAdLoadFailed(error, message);
                if (activityRef.get() != null) {
                    if (callback != null) {
                        // 100: video ad, 2: load failed
                        callback.onAdFailed(100, 2);
                    }
                }
                // Returns to 1 without reloading; the next load needs another requestVideoAd call.
                adState = 1;
            }

            @Override
            public void onUserRewarded(AdReward reward) {
                super.onUserRewarded(reward);
                // Forwarded as type 100 with the reward label as currency.
                if (activityRef.get() != null && reward != null) {
                    String type = reward.getLabel();
                    // fixed reward amount, the reward's own value is not used
                    double number = 10 * 1.0;
                    if (callback != null) {
                        callback.onReward(100, type, number);
                    }
                }
            }
        });
        rewardedAdHelper.loadAd("CF_RV_for Credits");
        // Set once loading has started, so further requestVideoAd calls skip until a callback
        // resets it.
        adState = -1;
    }

    public boolean showVideoAd() {
        if (rewardedAdHelper != null && rewardedAdHelper.isReady()) {
            rewardedAdHelper.showAd((Activity) activityRef.get(), "CF_RV_for Credits");
            return true;
        }
        return false;
    }

    /**
     * Replaces the bound activity on each call but adds an observer only when the lifecycle
     * differs from the last one, so rebinding the same activity does not stack observers; only
     * ON_DESTROY does work.
     */
    public void bindActivity(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
        if (lifecycle != activity.getLifecycle()) {
            lifecycle = activity.getLifecycle();
            lifecycle.addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                public void create() {
                    onCreate(activity);
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void destroy() {
                    releaseAd(activity);
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                public void pause() {
                    onPause(activity);
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void resume() {
                    onResume(activity);
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                public void start() {
                    onStart(activity);
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                public void stop() {
                    onStop(activity);
                }
            });
        }
    }

    public void setCallback(VideoRewardCallback callback) {
        this.callback = callback;
    }
}
