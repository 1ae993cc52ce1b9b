/*
 * Shows a screen after a call ends, with the number, contact name and avatar, call time figures
 * and an optional cached native ad. onCreate reads the launching intent's extras into fields,
 * binds views, fills them, wires click handling and then decides on the ad, in that order, because
 * each step reads what the one before set. Buttons log an analytics event, store a page index in
 * shared preferences and hand off to MainActivity through navigateTo, either by raising its
 * running task and posting a ShowTargetFragEvent or by starting it fresh with extras. The ad is
 * taken only from AdManager's cache for the call result placement and released in onDestroy.
 */
package com.prinono.callfree.modules.calling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.adsdk.ads.AdListener;
import com.adsdk.ads.AdManager;
import com.adsdk.ads.AdPlacement;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.ad.PreAdConfig;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.views.CircleImageView;
import com.prinono.callfree.utils.AppPreferences;
import com.mopub.nativeads.NativeAd;
import analytics.events.tracking.EventLogger;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CallResultActivity extends AppCompatActivity implements View.OnClickListener, AdManager.AdListenerProvider {
    /**
     * Call kind from the "type" extra; 1 is shown as a missed call, any other value as an ended
     * call.
     */
    int callType;
    long callDuration;
    String phoneNumber;
    TextView typeView;
    TextView nameView;
    TextView appNameView;
    TextView callTimeView;
    TextView endTimeView;
    TextView phoneCodeView;
    ImageView closeView;
    ImageView listView;
    ImageView smsView;
    ImageView phoneView;
    CircleImageView avatarView;
    NativeAd nativeAd;
    boolean adEnabled;
    private ViewGroup adLayout;
    private ViewGroup adContainer;
    /**
     * Built once per activity so getAdListener hands AdManager the same instance on every request
     * for this placement.
     */
    private AdListener adListener = new CallResultAdListener(this);

    /**
     * Destroys the current native ad and clears the field, then empties the ad layout and hides
     * the outer container so no stale ad view stays on screen.
     */
    final void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (adLayout != null) {
            adLayout.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    final void showAd() {
        // All three must be present: the ad comes from the cache and the two groups come from
        // bindViews.
        if (nativeAd != null && adContainer != null && adLayout != null) {
            View nativeAdView = nativeAd.createAdView(this, null);
            // The ad view is rendered and prepared before it is attached, so it is filled in by
            // the time it becomes visible.
            nativeAd.renderAdView(nativeAdView);
            nativeAd.prepare(nativeAdView);

            adContainer.setVisibility(View.VISIBLE);
            adLayout.setVisibility(View.VISIBLE);
            // Clearing first keeps at most one ad view inside the layout when showAd runs again.
            adLayout.removeAllViews();
            adLayout.addView(nativeAdView);
            nativeAd.setMoPubNativeEventListener(new AdEventListener(this));
            if (nativeAdView != null) {
                // Expects the ad view layout to contain a tv_close view for the close listener.
                nativeAdView.findViewById(R.id.tv_close).
                        setOnClickListener(new CloseClickListener(this));
            }
        }
    }

    private void refreshAdVisibility() {
        // When the "ad_enable" extra is false the container is hidden; otherwise an ad appears
        // only if one is already cached, and nothing is requested here.
        if (!adEnabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            loadAd();
        }
    }

    private void loadAd() {
        Object ad = AdManager.getCachedAd(PreAdConfig.ENUM_CALL_RESULT, this);
        if (ad != null) {
            nativeAd = (NativeAd) ad;
            showAd();
        }
    }

    void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            callType = 0;
            phoneNumber = "";
            adEnabled = true;
            callDuration = 0;
        }
        // Missing extras fall back to type 0, ads enabled and duration 0; a missing "number"
        // leaves phoneNumber null.
        callType = intent.getIntExtra("type", 0);
        phoneNumber = intent.getStringExtra("number");
        adEnabled = intent.getBooleanExtra("ad_enable", true);
        callDuration = intent.getLongExtra("duration", 0);
    }

    void bindViews() {
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        nameView = (TextView) findViewById(R.id.tv_result_name);
        phoneCodeView = (TextView) findViewById(R.id.tv_result_phone_code);
        typeView = (TextView) findViewById(R.id.tv_type);
        callTimeView = (TextView) findViewById(R.id.tv_result_call_time);
        endTimeView = (TextView) findViewById(R.id.tv_result_call_end_time);
        closeView = (ImageView) findViewById(R.id.iv_close);
        avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
        listView = (ImageView) findViewById(R.id.img_result_list);
        phoneView = (ImageView) findViewById(R.id.img_result_phone);
        smsView = (ImageView) findViewById(R.id.img_result_sms);
        adLayout = (ViewGroup) findViewById(R.id.ad_layout);
        adContainer = (ViewGroup) findViewById(com.amazon.device.ads.R.id.ad_container);
    }

    /**
     * Depends on readIntentExtras and bindViews having run, since it reads phoneNumber and
     * callType and writes to the bound views.
     */
    void populateViews() {
        phoneCodeView.setText(phoneNumber);
        String type = callType != 1 ? "Call End" : "Missing Call";
        typeView.setText(type);
        updateContactInfo();
        ContactInfo contactInfo = ContactLookup.lookupContact(this, phoneNumber);
        nameView.setText(contactInfo.getName());
        Bitmap bitmap = ContactLookup.loadAvatar(this, contactInfo);
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }
    }

    /**
     * The three shortcut buttons use different pairs of values: list stores page 0 and opens
     * target 2, SMS stores page 1 and target 1, dial stores page 2 and target 0; each then
     * finishes this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_result_list:
                EventLogger.logEvent(this, "click_call_result_contact");
                AppPreferences.getInstance().getSharedPreferences().edit().
                        putInt("current_page", 0).commit();
                navigateTo(2);
                finish();
                break;
            case R.id.img_result_sms:
                EventLogger.logEvent(this, "click_call_result_sms");
                AppPreferences.getInstance().getSharedPreferences().edit().
                        putInt("current_page", 1).commit();
                navigateTo(1);
                finish();
                break;
            case R.id.img_result_phone:
                EventLogger.logEvent(this, "click_call_result_dial");
                AppPreferences.getInstance().getSharedPreferences().edit().
                        putInt("current_page", 2).commit();
                navigateTo(0);
                finish();
                break;
            case R.id.iv_close:
                EventLogger.logEvent(this, "click_call_result_close");
                finish();
                break;
            case R.id.tv_app_name:
                EventLogger.logEvent(this, "click_call_result_app_name");
                // Target -1 opens MainActivity without asking it for a fragment, and this screen
                // stays open.
                navigateTo(-1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView add
        // content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_result_activity);
        readIntentExtras();
        bindViews();
        populateViews();
        setClickListeners();
        // Runs after bindViews because it uses adContainer, and after readIntentExtras because it
        // reads adEnabled.
        refreshAdVisibility();
        EventLogger.logEvent(this, "action_call_result_display");
    }

    @Override
    protected void onDestroy() {
        // Lets AdManager drop its hold on the call result placement when this screen goes away.
        AdManager.releaseAd(PreAdConfig.ENUM_CALL_RESULT);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void setClickListeners() {
        closeView.setOnClickListener(this);
        listView.setOnClickListener(this);
        smsView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
        appNameView.setOnClickListener(this);
    }

    /**
     * The value from c is read as seconds and shown as minutes and seconds; in UTC the Date
     * carries no zone offset, so 125 becomes 125000 ms and is shown as "02:05".
     */
    public void updateContactInfo() {
        com.android.contacts.common.a_2.b(phoneNumber, this);
        long called = com.android.contacts.common.a_2.c(phoneNumber, this);
        String endTime = com.android.contacts.common.a_2.a(phoneNumber, this);
        endTimeView.setText(endTime);
        SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        callTimeView.setText(durationFormat.format(new Date(called * 1000)));
    }

    @Override
    public AdListener getAdListener(AdPlacement adPlacement) {
        if (adPlacement == PreAdConfig.ENUM_CALL_RESULT) {
            return adListener;
        } else {
            return null;
        }
    }

    // Brings an existing MainActivity task to the front, or starts a new one
    private void navigateTo(int target) {
        ActivityManager am = (ActivityManager) CallFreeApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(Integer.MAX_VALUE);
        boolean isActivityAlive = false;
        // Scans every running task; each task whose base activity short name contains
        // "package/MainActivity class name" is brought forward and, unless the target is -1, gets
        // its own ShowTargetFragEvent carrying the target and number.
        for (int i = 0; i < taskInfos.size(); i++) {
            if (taskInfos.get(i).baseActivity.toShortString().indexOf(CallFreeApplication.getInstance().getPackageName() + "/" + MainActivity.class.getName()) > -1) {
                am.moveTaskToFront(taskInfos.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                if (target != -1) {
                    EventBus.getDefault().post(new ShowTargetFragEvent(target, phoneNumber));
                }
                isActivityAlive = true;
            }
        }
        if (!isActivityAlive) {
            Intent intent = new Intent(CallFreeApplication.getInstance(), MainActivity.class);
            intent.putExtra("target", target);
            intent.putExtra("number", phoneNumber);
            // NEW_TASK is needed because the start goes through the application context, not this
            // activity; MainActivity reads the target and number from the extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            CallFreeApplication.getInstance().startActivity(intent);
        }
    }
}
