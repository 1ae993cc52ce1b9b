/*
 * Drives the credit screen's ads: at construction it starts loading an interstitial, a half-screen
 * native ad and a rewarded video through VideoDelegate. It destroys the interstitial and native
 * helpers when the owner reaches ON_DESTROY. Taps show whichever ad is ready, enforce a stored
 * minimum interval between rewards and ask the credits server to add credit. A server grant sets
 * creditPending and closing the last ad sets adDismissed; a credit refresh event is posted only
 * once both are set, so the balance updates after the ad is gone.
 */
package call.free.international.phone.callfree.module.credit.ad;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.credit.CreditFragment;
import call.free.international.phone.callfree.module.credit.bean.AddCreditBean;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;

import config.AppPrefsProvider;
import analytics.Analytics;
import toast.ToastUtils;

public class CreditAdManager {

    /**
     * Set when an ad is closed or a reward arrives, cleared when an ad or the native container
     * appears; volatile so writes from ad callbacks are visible across threads.
     */
    private volatile boolean adDismissed = false;
    private FragmentActivity activity;
    /**
     * Last amount passed to requestCredit, returned by getCreditAmount whether or not the server
     * accepted it.
     */
    private double creditAmount = 0.0;
    /**
     * Set only after the server grants credit; cleared when a new request starts and after the
     * refresh event is posted.
     */
    private volatile boolean creditPending = false;
    private TextView adTipView;
    private ImageView closeButton;
    private OxInterstitialAdHelper interstitialAd;
    /**
     * Toast anchor for callbacks that have no view of their own; taken from the first clicked view
     * and kept.
     */
    private View anchorView = null;
    private OxNativeAdHelper nativeAd;
    private ViewGroup nativeAdLayout;
    private ViewGroup nativeContainer;

    private VideoRewardCallback adCallback = new VideoRewardCallback() {

        @Override
        public void onReward(int adType, String currency, double amount) {
            if (adType == 100) {
                // A reward means the video is over, so the dismissed half of the refresh condition
                // is met here.
                adDismissed = true;
                SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
                long watchedTime = prefs.getLong("watched_video_ad_time", 0);
                final long nowTime = System.currentTimeMillis();
                // Rate limit: with an interval of 60000 ms and a last reward at T, a reward at
                // T+30000 gives 30000 > 60000, false, so only a toast shows; at T+61000 the
                // request goes out and T+61000 is stored.
                if (nowTime - watchedTime > AppPrefsProvider.getInstance().getLong("int_video_ads_interval")) {
                    Analytics.logEvent("tf_get_credits_video_earned");
                    // VideoDelegate reports a fixed amount of 10, which is passed with 10000 to
                    // CommonTools.divideDoubles before being sent as the dollar value.
                    double number = CommonTools.divideDoubles(amount, 10000d);
                    requestCredit("watch_video", number);
                    // Stored only on the allowed branch, so a throttled reward does not restart
                    // the window; commit writes synchronously.
                    prefs.edit().putLong("watched_video_ad_time", nowTime).commit();
                } else {
                    Analytics.logEvent("get_credits_video_time_limit");
                    ToastUtils.show(anchorView, activity.getString(R.string.get_credits_frequence));
                }
            }
        }

        @Override
        public void onVideoStarted() {
            // Covers the screen with the native ad as the video begins, if one is already in the
            // layout.
            showNativeContainer();
        }

        @Override
        public void onAdFailed(int adType, int errorCode) {
            if (adType == 100) {
                if (errorCode == 2) {
                    showNativeContainer();
                }
            }
        }
    };
    private CreditFragment fragment;

    /**
     * The fragment must be attached, since its activity is captured once here and later cast to
     * MainActivity.
     */
    public CreditAdManager(CreditFragment fragment, LifecycleOwner lifecycleOwner) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> onLifecycleEvent(source, event));
        loadAds();
    }

    /**
     * Needs initNativeContainer first, since closeButton and nativeAdLayout come from it. Both
     * close handlers end the ad the same way: tear down, mark dismissed, maybe refresh credit,
     * preload the next native ad.
     */
    private void showNativeAd() {
        if (nativeAd != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideNativeAd();
                    adDismissed = true;
                    refreshCreditIfReady();
                    loadNativeAd();
                }
            });
            nativeAd.showAd(nativeAdLayout, "CF_N_for Credits");
            // Looked up after showAd because the close view lives inside the layout showAd fills;
            // if absent, only the container button closes the ad.
            View closeView = nativeAdLayout.findViewById(R.id.tv_close);
            if (closeView != null) {
                closeView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hideNativeAd();
                        adDismissed = true;
                        refreshCreditIfReady();
                        loadNativeAd();
                    }
                });
            }
        }
    }

    /**
     * Returns false and changes nothing when the layout is missing or empty, which callers use as
     * a fallback signal; otherwise shows the container and clears adDismissed so credit waits for
     * its close.
     */
    private boolean showNativeContainer() {
        if (nativeAdLayout == null || nativeAdLayout.getChildCount() <= 0) {
            return false;
        }
        Analytics.logEvent("ad_impression_unit");
        nativeContainer.setVisibility(View.VISIBLE);
        adDismissed = false;
        return true;
    }

    /**
     * Works in either order: credit granted while the interstitial is up sets creditPending, and
     * the later close sets adDismissed and posts. Both flags reset so the next grant waits again.
     */
    private void refreshCreditIfReady() {
        if (creditPending && adDismissed) {
            EventMessenger.post("messenger_refresh_credit", ValueBox.of(1, "success"));
            creditPending = false;
            adDismissed = false;
        }
    }

    /**
     * Type picks the endpoint (any other value keeps the interstitial URL) and is also sent as
     * sku.
     */
    private void requestCredit(String type, double amount) {

        String apiUrl = "https://credits.example/interstitial.php";
        // Cleared up front so no refresh fires for an earlier grant while this request is in
        // flight.
        creditPending = false;
        creditAmount = amount;
        switch (type) {
            case "watch_video":
                apiUrl = "https://credits.example/video.php";
                break;
            case "interstitial":
                apiUrl = "https://credits.example/interstitial.php";
                break;
        }
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addUid(User.getInstance().getUid())
                .url(apiUrl)
                .checkParam("area", User.getInstance().getRegion())
                .checkParam("uid", User.getInstance().getUid())
                .checkParam("time", CommonTools.formatCurrentTime("yyyyMMddHHmmss"))
                .checkParam("sku", type)
                .checkParam("dollar", String.valueOf(amount))
                .checkParam("packagename", activity.getPackageName())
                .checkFingerprintWithCredential(User.getInstance().getCredential());

        NetHunter.getInstance().execute(paramsBuilder, new DataCallback<AddCreditBean>(AddCreditBean.class) {
            @Override
            public void onLoading(String msg) {
            }

            @Override
            public void onSuccess(AddCreditBean addCreditBean) {
                handleCredit(addCreditBean);
            }

            // Updates the balance from the response, then marks credit pending; the event posts
            // now only if the ad is already dismissed.
            void handleCredit(AddCreditBean addCreditBean) {
                Analytics.logEvent("tap_to_get_coins_earned");
                User.getInstance().refreshCredit(addCreditBean.credit);
                creditPending = true;
                refreshCreditIfReady();
            }

            @Override
            public void onError(int errorCode, String msg) {
                Analytics.logEvent("tap_to_get_coins_fail");
                // credit add limit exceeded
                if (errorCode == 10212) {
                    ToastUtils.show(anchorView, activity.getString(R.string.get_credits_frequence));
                }
            }
        });
    }

    /**
     * Uses its own stored timestamp, separate from the video one. Passing stores now and returns
     * true; failing shows a toast and leaves the time unchanged.
     */
    private boolean checkWatchInterval(View view) {
        if (anchorView == null) {
            anchorView = view;
        }
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        long watchedTime = prefs.getLong("watched_credit_ad_time", 0);
        final long nowTime = System.currentTimeMillis();
        if (nowTime - watchedTime > AppPrefsProvider.getInstance().getLong("int_interstitial_ads_task_interval")) {
            prefs.edit().putLong("watched_credit_ad_time", nowTime).commit();
            return true;
        }
        ToastUtils.show(view, activity.getString(R.string.get_credits_watch_free));
        return false;
    }

    private void destroyAds() {
        if (interstitialAd != null) {
            interstitialAd.destroyAd();
            interstitialAd = null;
        }
        if (nativeAd != null) {
            nativeAd.destroyAd();
            nativeAd = null;
        }
    }

    /**
     * Unlike destroyAds, keeps the nativeAd reference; emptying the layout makes
     * showNativeContainer report nothing until a new ad is bound.
     */
    private void hideNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroyAd();
        }
        if (nativeContainer != null) {
            nativeAdLayout.removeAllViews();
            nativeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the container once from the activity's ViewStub, or uses the view if already
     * inflated, and caches its children.
     */
    private void initNativeContainer() {
        if (nativeContainer == null) {
            MainActivity mainActivity = (MainActivity) activity;
            View stub = mainActivity.findViewById(R.id.vs_native_container);
            nativeContainer = (ViewGroup) (stub instanceof ViewStub ? ((ViewStub) stub).inflate() : stub);
            // Consumes every touch so taps do not reach the screen beneath the container.
            nativeContainer.setOnTouchListener((view, event) -> true);
            closeButton = nativeContainer.findViewById(R.id.native_half_close);
            adTipView = nativeContainer.findViewById(R.id.tv_ad_tip);
            nativeAdLayout = nativeContainer.findViewById(R.id.native_half_ad_layout);
        }
    }

    private void onLifecycleEvent(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            destroyAds();
        }
    }

    /**
     * The callback is registered after binding the activity, which requestVideoAd needs before it
     * will load.
     */
    private void loadAds() {
        Analytics.logEvent("ad_request_unit");
        loadInterstitialAd();
        loadNativeAd();
        VideoDelegate.getInstance().bindActivity(activity);
        VideoDelegate.getInstance().requestVideoAd();
        VideoDelegate.getInstance().setCallback(adCallback);
    }

    /**
     * Replaces any previous helper reference without destroying it, then loads into the
     * half-screen layout ids.
     */
    private void loadNativeAd() {
        nativeAd = OxNativeAdHelper.createAd(activity.getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
        nativeAd.setViewBinder(new ViewBinder.Builder()
                .setLayoutId(R.layout.native_ad_half_screen)
                .setMediaId(R.id.ad_image)
                .setIconId(R.id.ad_icon)
                .setTitleId(R.id.ad_headline)
                .setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action)
                .setOptionViewId(R.id.ad_options_view)
                .build());
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdLoadFailed(String error, String message) {
                super.onAdLoadFailed(error, message);
            }
        });
        nativeAd.loadAd("CF_N_for Credits");
        Analytics.logEvent("ad_request_unit");
    }

    /**
     * True only means an ad was handed to the layout, not that it has content, so callers also
     * check showNativeContainer.
     */
    private boolean ensureNativeAd() {
        initNativeContainer();
        if (nativeAd == null) {
            loadNativeAd();
            return false;
        }
        showNativeAd();
        return true;
    }

    /**
     * A missing helper triggers a new load; a present but not-ready one does not.
     */
    public boolean showInterstitialAd() {
        if (interstitialAd == null) {
            Analytics.logEvent("turn_credit_get_ads_failed");
            loadInterstitialAd();
            return false;
        }
        if (interstitialAd.isReady()) {
            interstitialAd.showAd(activity, "CF_I_for Credits");
            return true;
        }
        Analytics.logEvent("turn_credit_get_ads_failed");
        return false;
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    /**
     * Network check first, then the interstitial is preferred with the native ad prepared behind
     * it; otherwise the native container must show, or the tap ends with a toast. Only then is the
     * interval checked and, with isAdFree, the configured bonus requested.
     */
    public void onEarnCreditClick(View view, boolean isAdFree) {

        if (!CommonTools.isNetworkConnected(activity)) {
            ToastUtils.show(view, activity.getString(R.string.net_unavailable));
            return;
        }
        if (showInterstitialAd()) {
            ensureNativeAd();
            if (checkWatchInterval(view)) {
                if (isAdFree) {
                    requestCredit("interstitial", AppPrefsProvider.getInstance().getDouble("double_interstitial_ads_task_bonus"));
                } else {
                    Analytics.logEvent("tap_to_get_coins_impression");
                }
            }
            return;
        }
        // Short-circuits: when ensureNativeAd returns false the container is not tried.
        if (!ensureNativeAd() || !showNativeContainer()) {
            ToastUtils.show(view, activity.getString(R.string.get_credits_frequence));
            return;
        }

        if (checkWatchInterval(view)) {
            if (isAdFree) {
                requestCredit("interstitial", AppPrefsProvider.getInstance().getDouble("double_interstitial_ads_task_bonus"));
            } else {
                Analytics.logEvent("tap_to_get_coins_impression");
            }
        }
    }

    public void onWatchVideoClick(View view) {
        if (anchorView == null) {
            anchorView = view;
        }

        // With no video ready, the native container is tried and a toast shown.
        if (!VideoDelegate.getInstance().showVideoAd()) {
            showNativeContainer();
            ToastUtils.show(view, activity.getString(R.string.get_credits_frequence));
        }
    }

    public boolean isInterstitialReady() {
        return interstitialAd != null && interstitialAd.isReady();
    }

    public void loadInterstitialAd() {
        interstitialAd = OxInterstitialAdHelper.createAd(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdDisplayed() {
                super.onAdDisplayed();
                // A visible interstitial holds back the credit refresh until it closes.
                adDismissed = false;
            }

            @Override
            public void onAdLoadFailed(String errorMsg, String msg) {
                super.onAdLoadFailed(errorMsg, msg);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // If the native ad can be shown, dismissal waits for its close; otherwise it is
                // recorded now. A new interstitial then loads.
                if (!ensureNativeAd() || !showNativeContainer()) {
                    adDismissed = true;
                    refreshCreditIfReady();
                }
                loadInterstitialAd();
            }

        });
        interstitialAd.loadAd("CF_I_for Credits");
    }
}
