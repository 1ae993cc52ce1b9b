/*
 * Shows the after-call summary screen for one call-log record, chosen by the "log_id" intent
 * extra. It shows the call's duration and, when the intent reports a successful result, the cost
 * and remaining balance. It can also place a native ad into a popup container. onCreate fixes the
 * order: it loads the record, then initViews binds views, starts the loading animations and may
 * load the ad, then showCallResult fills views that must already be bound. The new balance is
 * written into the current CommonUser and announced on the EventBus, and onDestroy releases the
 * dialog, the ad and pending handler posts.
 */
package com.prinono.callfree.modules.calling;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import base.lib.analytics.core.manager.AnalyticsManager;
import base.lib.utils.EventLogger;
import base.lib.utils.Logger;
import base.lib.utils.TimeFormatter;
import com.adsdk.ads.AdListener;
import com.adsdk.ads.AdManager;
import com.adsdk.ads.AdPlacement;
import com.common.firebase.database.CommonUser;
import com.prinono.callfree.dao.CallLogDao2;
import com.prinono.callfree.dao.data.CallLog2;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ad.PreAdConfig;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.popup.ActivityGate;
import com.mopub.nativeads.NativeAd;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

/**
 * Acts as the ad library's listener provider, but hands out a listener only for the
 * ENUM_CF_CALL_RESULT placement.
 */
public class EndCallingActivity extends BaseActivity implements View.OnClickListener
        , AdManager.AdListenerProvider {
    private final static String TAG = EndCallingActivity.class.getSimpleName();
    private final static Boolean DEBUG = false;
    /**
     * Built at field initialization, so it already exists when initViews may start an ad load.
     */
    private AdListener adListener = new AdListenerImpl(this);
    NativeAd nativeAd;
    private TextView timeView;
    private TextView costView;
    private TextView leftView;
    private ImageView costLoadingView;
    private ImageView leftLoadingView;
    private AnimationDrawable costAnimation;
    private AnimationDrawable leftAnimation;
    private ViewGroup adLayout;
    private ViewGroup popupAdLayout;
    private CallLog2 callLog;
    private AnalyticsManager analyticsManager;
    private Dialog loadingDialog;
    /**
     * Pixel height set by computeAdHeight in onPostCreate and passed to the overlay permission
     * tip; it is 0 until then.
     */
    private int adViewHeight = 0;
    /**
     * Throttle state for requestOverlayPermission. The value -1 means the tip has never been
     * shown, so the first call always passes the 5-second check.
     */
    long lastExitTime = -1;
    int throttleSeconds = 5;
    private Handler mHandler;

    /**
     * Does nothing until both the ad and the popup container exist; the container is bound in
     * initViews. The ad view is created, rendered and prepared before it replaces whatever the
     * container held, so only one ad view is ever shown. It also reveals adLayout, which initViews
     * left INVISIBLE.
     */
    final void showNativeAd() {
        if (nativeAd == null) {
            return;
        }
        if (popupAdLayout == null) {
            return;
        }

        View mopubNativeView = nativeAd.createAdView(EndCallingActivity.this, null);
        nativeAd.renderAdView(mopubNativeView);
        nativeAd.prepare(mopubNativeView);

        popupAdLayout.setVisibility(View.VISIBLE);
        popupAdLayout.removeAllViews();
        popupAdLayout.addView(mopubNativeView);
        adLayout.setVisibility(View.VISIBLE);

        nativeAd.setMoPubNativeEventListener(new NativeAdEventListener(this));
    }

    private void initViews() {
        // Duration is stored in seconds and formatted from milliseconds; for example, 75 becomes
        // 75000 ms. Zero or negative durations show "00:00" instead.
        long callDurationSec = callLog.getDuration();
        String callDuration = null;
        if (callDurationSec > 0) {
            callDuration = TimeFormatter.formatDuration(callDurationSec * 1000);
        } else {
            callDuration = "00:00";
        }
        timeView = (TextView) findViewById(R.id.finish_content_time);
        timeView.setText(callDuration);
        costView = (TextView) findViewById(R.id.finish_content_cost);
        costLoadingView = (ImageView) findViewById(R.id.cost_loading_iv);
        leftView = (TextView) findViewById(R.id.finish_content_left);
        leftLoadingView = (ImageView) findViewById(R.id.left_loading_iv);

        // The record row is shown unless the "pref_boolean_record" preference is set to false, and
        // its click listener is only attached when the row is visible.
        boolean recordEnable = AppPreferences.getInstance().getBoolean(
                "pref_boolean_record", true);
        findViewById(R.id.record_layout).setVisibility(recordEnable ? View.VISIBLE : View.GONE);
        if (recordEnable) {
            TextView recordTime = (TextView) findViewById(R.id.record_duration);
            recordTime.setText(callDuration);
            findViewById(R.id.record_tv).setOnClickListener(this);
        }

        // Both loading images use the same drawable, cast to AnimationDrawable. The animations
        // keep running until showCallResult stops them on a successful result.
        costLoadingView.setImageResource(R.drawable.end_cost_loading);
        leftLoadingView.setImageResource(R.drawable.end_cost_loading);
        costAnimation = (AnimationDrawable) costLoadingView.getDrawable();
        leftAnimation = (AnimationDrawable) leftLoadingView.getDrawable();
        costAnimation.start();
        leftAnimation.start();
        findViewById(R.id.finish_low_btn).setOnClickListener(this);
        findViewById(R.id.popup_action_bar_close_icon).setOnClickListener(this);
        adLayout = (ViewGroup) findViewById(R.id.ad_layout);
        // INVISIBLE keeps the ad area's space in the layout until showNativeAd makes it visible.
        adLayout.setVisibility(View.INVISIBLE);
        popupAdLayout = (ViewGroup) findViewById(R.id.popup_ad_mopub);

        String path = getString(R.string.finish_search_number_des, callLog.getNumber());
        SpannableString ss = new SpannableString(path);
        applyHighlight(ss, path,
                callLog.getNumber(), getResources().getColor(R.color.primary_color));

        // No ad is loaded here while another popup ad is showing.
        if (!ActivityGate.isPopupAdShowing(this)) {
            loadNativeAd();
        }

    }

    /**
     * Reads the "result", "credit" and "TotalCost" extras. It returns early, leaving the loading
     * animations running, if the user is disabled, the result is false or the credit is NaN. If
     * the new balance equals the stored balance, the cost is shown as 0; for example, stored 1.50
     * with credit 1.50 shows 0 even when TotalCost is 0.20.
     */
    private void showCallResult() {
        EventLogger.logEvent(this, "action_result_display");
        final CommonUser currentUser = CommonUser.getCurrentUser();
        if (!currentUser.isEnable()) {
            return;
        }
        boolean result = getIntent().getBooleanExtra("result", false);
        Double nowDollars = getIntent().getDoubleExtra("credit", 0.0);
        Double costDollars = getIntent().getDoubleExtra("TotalCost", 0.0);

        if (!result) {
            return;
        }
        if (nowDollars.isNaN()) {
            return;
        }

        if (costView != null) {
            if (nowDollars.doubleValue() == currentUser.getDollars())
                costDollars = 0d;
            if (costDollars > 0) {
                EventLogger.logEvent(this, "action_after_call_cost");
            } else {
                EventLogger.logEvent(this, "action_after_call_not_cost");
            }
            costView.setText(AppUtils.formatDollars(this, costDollars, true));
        }
        if (leftView != null) {
            leftView.setText(AppUtils.formatDollars(this, nowDollars,
                    true));
        }

        // Updates the cached balance before posting change type 1, so subscribers read the new
        // value.
        currentUser.setDollars(nowDollars);
        CommonUserDataChangedEvent userDataChangedEvent = new CommonUserDataChangedEvent();
        userDataChangedEvent.setChangeType(1);
        EventBus.getDefault().post(userDataChangedEvent);
        // Swapping the spinners for the values needs every view and animation; they are bound in
        // initViews, which onCreate runs first.
        if (costView == null || costAnimation == null || costLoadingView == null
                || leftView == null || leftAnimation == null || leftLoadingView == null) {
            return;
        }

        costView.setVisibility(View.VISIBLE);
        costAnimation.stop();
        costLoadingView.setVisibility(View.GONE);
        leftView.setVisibility(View.VISIBLE);
        leftAnimation.stop();
        leftLoadingView.setVisibility(View.GONE);
    }

    /**
     * The event is always logged, but the tip appears at most once per throttleSeconds. A call
     * within 5000 ms of the last shown tip is dropped.
     */
    final void requestOverlayPermission() {
        EventLogger.logEvent(this, "action_endcall_pop");
        if (System.currentTimeMillis() - lastExitTime > TimeUnit.SECONDS.toMillis(throttleSeconds)) {
            lastExitTime = System.currentTimeMillis();
            ToastUtil.showPermissionTip(this, new OverlayPermissionCallback(this), R.string.permission_overlay_tip, 0, adViewHeight);
        }
    }

    private void loadNativeAd() {
        // AdManager returns null when no ad is ready; otherwise the result is cast to a MoPub
        // NativeAd and shown right away.
        Object adContainer = AdManager.getNativeAd(PreAdConfig.ENUM_CF_CALL_RESULT, this);
        if (adContainer == null) {
            return;
        } else {
            nativeAd = (NativeAd) adContainer;
            showNativeAd();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The bottom button opens MainActivity with the show-credit action and closes this screen.
        // The close icon only finishes. The record text asks for storage permission first.
        switch (v.getId()) {
            case R.id.finish_low_btn: {
                //直接启动主页
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setAction("com.prinono.callfree.ACTION_SHOW_CREDIT");
                startActivity(intent);
                finish();
                break;
            }
            case R.id.popup_action_bar_close_icon: {
                finish();
                break;
            }
            case R.id.record_tv:
                performCodeWithPermission(new PermissionCallback(this),
                        getResources().getString(R.string.dialog_storage_perm_title),
                        getResources().getString(R.string.dialog_storage_perm_des),
                        getResources().getString(R.string.dialog_storage_perm_grant),
                        true, "tap_to_listen_record_storage_req", UIConstant.g);
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_action_tips_dialog);
        // Bound to the main looper so posted runnables run on the UI thread and can all be
        // cancelled in onDestroy.
        mHandler = new Handler(getMainLooper());
        analyticsManager = AnalyticsManager.getInstance();

        long logID = getIntent().getLongExtra("log_id", -1);
        // A missing or negative id finishes at once. The return keeps initViews from running
        // without a call log.
        if (logID < 0) {
            finish();
            return;
        }
        callLog = loadCallLog(logID);

        initViews();
        showCallResult();
        // Once the result is shown, the calling sid preference is cleared; commit writes it
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString("pref_key_calling_sid", "").commit();
    }

    @Override
    protected void onDestroy() {
        // Clears the dialog and the ad, then drops pending handler work such as the delayed
        // post-layout runnable, so nothing runs after destruction.
        dismissLoadingDialog();
        releaseAd();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // adViewHeight is computed before the runnable is posted, so it is set when that runnable
        // runs 200 ms later.
        computeAdHeight();
        mHandler.postDelayed(new PostLayoutRunnable(this), 200L);
    }

    private void computeAdHeight() {
        // Sum of 48dp, 298dp and 8dp (354dp) in pixels; at density 2.0 that is 96 + 596 + 16 = 708
        // px.
        int adHeight = getResources().getDimensionPixelSize(R.dimen.dp_48);
        int imageSize = getResources().getDimensionPixelSize(R.dimen.dp_298);
        int space = getResources().getDimensionPixelSize(R.dimen.dp_8);
        adViewHeight = adHeight + imageSize + space;
    }

    final void releaseAd() {
        // Nulling nativeAd makes later showNativeAd calls return early. The placement is then
        // released in AdManager as well.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (popupAdLayout != null) {
            popupAdLayout.removeAllViews();
        }
        AdManager.destroyAd(PreAdConfig.ENUM_CF_CALL_RESULT);
    }

    private void dismissLoadingDialog() {
        // dismiss can throw if the window is already gone; the exception is logged, and in that
        // case the field keeps its reference.
        if (this.loadingDialog != null) {
            try {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            } catch (Exception e) {
                Logger.e(TAG, "mLoadingDialog exception: " + e.getMessage());
            }
        }
    }

    @Override
    public com.adsdk.ads.AdListener getAdListener(AdPlacement adPlacement) {
        if (adPlacement == PreAdConfig.ENUM_CF_CALL_RESULT) {
            return adListener;
        }
        return null;
    }

    /**
     * NEW_TASK allows starting this screen from a non-activity context, and the screen is kept out
     * of the recents list.
     */
    public static Intent newIntent(Context context, long logID) {
        Intent intent = new Intent();
        intent.setClass(context, EndCallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("log_id", logID);
        return intent;
    }

    private CallLog2 loadCallLog(long logID) {
        return CallLogDao2.getCallLogById(this, logID);
    }

    /**
     * Styles the first occurrence of highlightText within srcText as italic, colored and
     * underlined. The spans are exclusive, so text inserted at either edge is not styled. For
     * example, "Search 123" with "123" spans indexes 7 to 10.
     */
    public void applyHighlight(SpannableString spannableString, final String srcText,
                               final String highlightText, final int highlightColor) {
        int highlightTextColorIndex = srcText.indexOf(highlightText);
        int hightlightTextColorEndIndex =
                highlightTextColorIndex + highlightText.length();
        StyleSpan span =
                new StyleSpan(Typeface.ITALIC);
        spannableString.setSpan(span, highlightTextColorIndex,
                hightlightTextColorEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan colorSpan =
                new ForegroundColorSpan(highlightColor);
        spannableString.setSpan(colorSpan, highlightTextColorIndex,
                hightlightTextColorEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, highlightTextColorIndex,
                hightlightTextColorEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
