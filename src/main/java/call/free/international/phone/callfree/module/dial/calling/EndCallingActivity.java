/*
 * Shows the result of an ended call: its duration from the local call log, plus the cost and
 * remaining credit passed in by whoever built the intent with newIntent. onCreate reads "log_id"
 * and finishes at once when it is missing or negative. Otherwise it loads the record, builds the
 * views with spinning loading icons, and lets showCallResult replace the spinners with text when a
 * successful result arrived. A native ad is loaded and revealed once ready unless
 * LocaleUtils.isChineseUser is true, and 200 ms after creation an overlay-permission tip may
 * appear. The recording link opens the record list after the storage-permission flow, and
 * onDestroy releases the ad and any pending handler tasks.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.record.RecordListActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.overlay.OverlayReminderActivity;
import call.free.international.phone.callfree.module.overlay.ReturnService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.FormatUtils;
import call.free.international.phone.callfree.tools.LocaleUtils;
import call.free.international.phone.callfree.tools.Logger2;
import call.free.international.phone.callfree.tools.PreferenceHelper;
import call.free.international.phone.callfree.tools.dao.data.CallLogItem;
import app.calllog.CallLogDao;
import permission.PermissionUtils;
import constants.PermissionConstants;
import analytics.Analytics;
import toast.ToastUtils;

import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;

import java.util.concurrent.TimeUnit;

public class EndCallingActivity extends PermissionActivity implements View.OnClickListener {
    private static final String TAG = EndCallingActivity.class.getSimpleName();
    /**
     * -1 means no tip has been shown yet, so the first interval check always passes; afterwards it
     * holds the epoch millis of the last tip.
     */
    long lastTipTime = -1;
    private static final Boolean DEBUG = false;
    int tipIntervalSeconds = 5;//how many seconds between 2 overlay tips
    private TextView timeText;
    private TextView costText;
    private TextView leftText;
    private ImageView costLoadingIcon;
    private ImageView leftLoadingIcon;
    private ViewGroup adLayout;
    /**
     * Made visible together with the ad, and emptied in releaseAd.
     */
    private ViewGroup popupAdLayout;
    private CallLogItem callRecord;
    /**
     * Null until loadNativeAd runs and again after releaseAd; showAd relies on that null check.
     */
    private OxNativeAdHelper nativeAdHelper;
    private Dialog loadingDialog;
    /**
     * Main-looper handler for the delayed overlay check; onDestroy clears it.
     */
    private Handler handler;

    /**
     * Taken from the loading icons in initViews and null before that, which is why showCallResult
     * checks for null.
     */
    private AnimationDrawable costLoadingAnim;
    private AnimationDrawable leftLoadingAnim;

    /**
     * Must run after setContentView, with callRecord already loaded; a null record leaves the time
     * at "00:00" and skips the number text.
     */
    private void initViews() {
        String time = "00:00";
        if (callRecord != null) {
            long duration = callRecord.getDuration();
            if (duration > 0) {
                // The stored duration is scaled by 1000 before formatting, e.g. 95 becomes 95000;
                // zero or negative keeps "00:00".
                time = FormatUtils.formatDuration(duration * 1000);
            }
        }
        timeText = findViewById(R.id.finish_content_time);
        timeText.setText(time);
        costText = findViewById(R.id.finish_content_cost);
        costLoadingIcon = findViewById(R.id.cost_loading_iv);
        leftText = findViewById(R.id.finish_content_left);
        leftLoadingIcon = findViewById(R.id.left_loading_iv);
        // The recording section appears unless the preference is explicitly false, and its link is
        // wired only in that case.
        boolean recordOn = PreferenceHelper.getInstance().getBoolean("pref_boolean_record", true);
        findViewById(R.id.record_layout).setVisibility(recordOn ? View.VISIBLE : View.GONE);
        if (recordOn) {
            TextView durationView = findViewById(R.id.record_duration);
            durationView.setText(time);
            findViewById(R.id.record_tv).setOnClickListener(this);
        }
        costLoadingIcon.setImageResource(R.drawable.end_cost_loading);
        leftLoadingIcon.setImageResource(R.drawable.end_cost_loading);


        // The casts require end_cost_loading to be an AnimationDrawable. The spinners keep running
        // until showCallResult stops them, and it does so only for a successful result.
        costLoadingAnim = (AnimationDrawable) costLoadingIcon.getDrawable();
        leftLoadingAnim = (AnimationDrawable) leftLoadingIcon.getDrawable();
        costLoadingAnim.start();
        leftLoadingAnim.start();

        findViewById(R.id.finish_low_btn).setOnClickListener(this);
        findViewById(R.id.popup_action_bar_close_icon).setOnClickListener(this);

        adLayout = (ViewGroup)findViewById(R.id.ad_layout);
        // INVISIBLE keeps the slot's space; showAd makes it visible once an ad is ready.
        adLayout.setVisibility(View.INVISIBLE);
        popupAdLayout = ((ViewGroup)findViewById(R.id.popup_ad_mopub));

        // callRecord is dereferenced here, so this runs only when the record was loaded in onCreate.
        if (callRecord != null) {
            String searchNumberDes = getString(R.string.finish_search_number_des, callRecord.getNumber());
            SpannableString spannableString = new SpannableString(searchNumberDes);
            int color = getResources().getColor(R.color.primary_color);
            highlightText(spannableString, searchNumberDes, callRecord.getNumber(), color);
        }
        // The same check decides the ad flag that FlashMainService passes to the result screen.
        if (!LocaleUtils.isChineseUser(this)) {
            loadNativeAd();
        }
    }

    //highlight specified text in text view:italic+underlined+custom color
    public void highlightText(SpannableString spannableString, String allText, String targetStr,  int color) {
        // Styles only the first occurrence of targetStr, which must occur in allText; otherwise
        // indexOf gives -1 and setSpan rejects a range starting there. Example: in "Find 12345
        // online" with target "12345", index 5 and len 5 give spans over 5..10.
        int index = allText.indexOf(targetStr);
        int len = targetStr.length();
        //Set italic style
        StyleSpan span = new StyleSpan(Typeface.ITALIC);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range out of the span.
        spannableString.setSpan(span, index, index+len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //Set the color of the target text
        ForegroundColorSpan span2 = new ForegroundColorSpan(color);
        spannableString.setSpan(span2, index, index+len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //Set underline style
        UnderlineSpan span3 = new UnderlineSpan();
        spannableString.setSpan(span3, index, index + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadNativeAd() {
        String adUnitId = "YOUR_NATIVE_AD_UNIT_ID";
        nativeAdHelper = OxNativeAdHelper.createAd(getApplicationContext(), adUnitId);
        ViewBinder admobViewBinder = new ViewBinder.Builder()
                .setLayoutId(R.layout.end_call_native_ad_view)
                .setMediaId(R.id.ad_image)
                .setIconId(R.id.ad_icon)
                .setTitleId(R.id.ad_headline)
                .setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action)
                .setOptionViewId(R.id.ad_options_view)
                .build();
        nativeAdHelper.setViewBinder(admobViewBinder);
        // A loaded ad is shown at once; a failed load gets only the default handling.
        nativeAdHelper.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showAd();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // leave the page once the ad is clicked
                try {
                    // EndCallingActivity.super goes straight to the superclass back handling; if
                    // that throws, finish() closes the screen instead.
                    EndCallingActivity.super.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            }

            @Override
            public void onAdLoadFailed(String errorCode, String errorMsg) {
                super.onAdLoadFailed(errorCode, errorMsg);
            }
        });
        // This placement name matches the one passed to showAd.
        nativeAdHelper.loadAd("CF_N_after Call");
    }

    private void showAd() {
        // isReady guards against showing an ad before it loads, and the null check guards against
        // showing one after releaseAd cleared the helper.
        if(nativeAdHelper != null && nativeAdHelper.isReady()) {
            popupAdLayout.setVisibility(View.VISIBLE);
            adLayout.setVisibility(View.VISIBLE);
            nativeAdHelper.showAd(adLayout, "CF_N_after Call");
        }
    }

    /**
     * Destroys the ad and nulls the helper so no later showAd call uses it, then clears the popup
     * ad container.
     */
    private void releaseAd() {
        if (nativeAdHelper != null) {
            nativeAdHelper.destroyAd();
            nativeAdHelper = null;
        }
        if (popupAdLayout != null) {
            popupAdLayout.removeAllViews();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the low button and the close icon just finish the screen; the low button first logs
        // a fixed banner.
        if (id == R.id.finish_low_btn) {
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<",
                    "##########################################################");
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/17 4:33 PM");
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## EndCallingActivity --> 229");
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<",
                    "##########################################################");
            finish();
        } else if (id == R.id.popup_action_bar_close_icon) {
            finish();
        } else if (id == R.id.record_tv) {
            // Asks for storage permission with the given dialog texts and analytics tag.
            // hasPermission and allowPermission both open the record list and finish this screen,
            // while noPermission leaves it open.
            performCodeWithPermission(new PermissionCallback() {
                private void openRecordList() {
                    Analytics.logEvent("click_tap_to_listen");
                    Intent i = new Intent(EndCallingActivity.this, RecordListActivity.class);
                    startActivity(i);
                    finish();
                }

                @Override
                public void hasPermission() {
                    openRecordList();
                }

                @Override
                public void noPermission() {
                }

                @Override
                public void allowPermission() {
                    openRecordList();
                }

            }, getResources().getString(R.string.dialog_storage_perm_title), getResources().getString(R.string.dialog_storage_perm_des), getResources().getString(R.string.dialog_storage_perm_grant), true, "tap_to_listen_record_storage_req", PermissionConstants.STORAGE_PERMISSIONS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any view is looked up.
        setContentView(R.layout.finish_action_tips_dialog);

        // Created before the id check, so the lifecycle callbacks that use it find it even when
        // the activity finishes early.
        handler = new Handler(getMainLooper());

        // -1 marks a missing extra; any negative id finishes the screen before views are wired, so
        // initViews never runs.
        long id = getIntent().getLongExtra("log_id", -1);
        if (id < 0) {
            finish();
            return;
        }
        callRecord = loadCallRecord(id);

        // initViews must come first, because showCallResult writes to the text views and stops the
        // animations that initViews starts.
        initViews();
        showCallResult();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes the cleared calling sid synchronously.
        sharedPref.edit().putString("pref_key_calling_sid", "").commit();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog, releases the ad and drops the pending overlay check before the
        // superclass teardown.
        dismissLoadingDialog();
        releaseAd();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void dismissLoadingDialog() {
        // The field is nulled only after a successful dismiss; a failure is logged and the
        // reference is kept.
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                Log.w(TAG, "mLoadingDialog exception: " + e.getMessage());
            }
        }
    }

    public static Intent newIntent(Context context, long id) {
        // NEW_TASK lets a non-activity context start the screen, and EXCLUDE_FROM_RECENTS keeps it
        // out of recents; callers add the result extras themselves.
        Intent intent = new Intent();
        intent.setClass(context, EndCallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("log_id", id);
        return intent;
    }

    private void showCallResult() {
        Analytics.logEvent("action_result_display");
        // Nothing is filled in when User holds no user object.
        if (User.getInstance().getUser() != null) {
            boolean result = getIntent().getBooleanExtra("result", false);
            Double credit = getIntent().getDoubleExtra("credit", 0);
            // Missing extras default to 0 and a missing "result" reads as false, so in that case
            // the spinners stay.
            Double cost = getIntent().getDoubleExtra("TotalCost", 0);
            // Example: result true, credit 3.5 and cost 0.2 log "action_after_call_cost" and fill
            // both texts; cost 0 logs the not-cost event instead, and a NaN credit skips
            // everything.
            if (result && !credit.isNaN()) {
                if (costText != null) {
                    if (cost > 0) {
                        Analytics.logEvent("action_after_call_cost");
                    } else {
                        Analytics.logEvent("action_after_call_not_cost");
                    }
                    costText.setText(CommonTools.formatCentsTrimmed(this, cost, true));
                }
                if (leftText != null) {
                    leftText.setText(CommonTools.formatCentsTrimmed(this, credit, true));
                }
                EventMessenger.post("messenger_refresh_credit", ValueBox.Void());
                // The spinners are swapped for text only when all six views and animations exist.
                if (costText != null && costLoadingAnim != null && costLoadingIcon != null && leftText != null && leftLoadingAnim != null && leftLoadingIcon != null) {
                    costText.setVisibility(View.VISIBLE);
                    costLoadingAnim.stop();
                    costLoadingIcon.setVisibility(View.GONE);
                    leftText.setVisibility(View.VISIBLE);
                    leftLoadingAnim.stop();
                    leftLoadingIcon.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted on the activity handler 200 ms after creation so that onDestroy can cancel it.
        handler.postDelayed(() -> {
            checkOverlayPermission();
        }, 200);
    }

    private void checkOverlayPermission() {
        if (!PermissionUtils.hasOverlayPermission(this)) {
            showOverlayTip();
        }
    }

    private void showOverlayTip() {
        Analytics.logEvent("action_endcall_pop");
        // Throttle: with tipIntervalSeconds at 5, a tip shown at t=10000 ms blocks another until
        // after t=15000. The display event is logged even when the tip is throttled.
        if (System.currentTimeMillis() - lastTipTime > TimeUnit.SECONDS.toMillis(tipIntervalSeconds)) {
            lastTipTime = System.currentTimeMillis();
            // The action rechecks the permission, since it may have been granted while the tip was
            // showing.
            ToastUtils.showWithAction(costText,
                    getResources().getText(R.string.permission_overlay_tip),
                    "GO",
                    getResources().getColor(R.color.primary_color), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!PermissionUtils.hasOverlayPermission(EndCallingActivity.this)) {
                                requestOverlayPermission(EndCallingActivity.this);
                            }
                        }
                    });

        }
    }

    private CallLogItem loadCallRecord(long id){
        return CallLogDao.getCallLogById(this, id);
    }

    private void requestOverlayPermission(Activity activity) {
        if (!PermissionUtils.hasOverlayPermission(activity)) {
            ReturnService.start(activity);
            // Starts ReturnService, opens the overlay settings, then launches the reminder screen,
            // all only while the permission is still missing.
            PermissionUtils.openOverlaySettings(activity);
            OverlayReminderActivity.launch(activity);
        }
    }

}
