/*
 * Shows a summary after a call ends: the number, contact name and photo, missed or ended state,
 * call length and end time, plus an optional native ad. onCreate runs a fixed order: readIntent
 * fills fields from the launch extras, initViews looks up views, bindContent fills them,
 * bindClickListeners wires the buttons, and then the ad is built and loaded unless the user is
 * Chinese-locale. The three shortcut buttons save a page index, bring the main app forward and
 * post a messenger_jump event with that index before closing. The ad helper is released in
 * onDestroy or when the ad's own close button is tapped.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.widgets.CircleImageView;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.LocaleUtils;

import com.cysabex.localpreferences.components.LocalAppCompatActivity;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import analytics.Analytics;
import callrecord.CallRecordUtils;

public class CallResultActivity extends LocalAppCompatActivity implements View.OnClickListener {

    TextView nameView;
    TextView phoneCodeView;
    TextView typeView;
    TextView callTimeView;
    TextView endTimeView;
    ImageView closeView;
    CircleImageView avatarView;

    ImageView listView;
    ImageView phoneView;
    ImageView smsView;

    /**
     * Comes from the number extra and drives the contact lookup, the call-log queries in
     * showCallTimes and the payload of the dial shortcut.
     */
    String phoneNumber;
    /**
     * Only the value 1 is treated specially, shown as Missing Call; every other value, including
     * the default 0, shows as Call End.
     */
    int callType;

    TextView appNameView;

    private OxNativeAdHelper adHelper;
    private ViewGroup adLayout;
    private ViewGroup adContainer;
    /**
     * Comes from the ad_enable extra and defaults to true; when false, hideAdIfDisabled hides the
     * ad container during onCreate.
     */
    boolean adEnabled;

    long duration;

    @Override
    public void onClick(View v) {
        // The sms, dial and contacts buttons write page 1, 2 or 0 to current_page, return to the
        // main app and post the same index in a messenger_jump event, with the dial button also
        // sending the phone number; close and the app-name label only log and finish.
        switch (v.getId()) {
            case R.id.img_result_sms:
                Analytics.logEvent("click_call_result_sms");

                AppPrefs.getInstance().putInt2Async("current_page", 1);
                returnToMainApp();
                EventMessenger.post("messenger_jump", ValueBox.of(1));
                finish();
                break;
            case R.id.img_result_phone:
                Analytics.logEvent("click_call_result_dial");

                AppPrefs.getInstance().putInt2Async("current_page", 2);
                returnToMainApp();
                EventMessenger.post("messenger_jump", ValueBox.of(2, phoneNumber));
                finish();
                break;
            case R.id.img_result_list:
                Analytics.logEvent("click_call_result_contact");

                AppPrefs.getInstance().putInt2Async("current_page", 0);
                returnToMainApp();
                EventMessenger.post("messenger_jump", ValueBox.of(0));
                finish();
                break;
            case R.id.iv_close:
                Analytics.logEvent("click_call_result_close");
                finish();
                break;
            case R.id.tv_app_name:
                Analytics.logEvent("click_call_result_app_name");
                finish();
                break;
        }
    }

    /**
     * Brings an existing MainActivity task to the front or starts a new one. Any exception is
     * caught and ignored, so the calling button still goes on to finish the screen.
     */
    private void returnToMainApp() {
        try {
            ActivityManager am = (ActivityManager) CallFreeApplication.getInstance()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List list = am.getRunningTasks(Integer.MAX_VALUE);
            boolean flag = false;

            for(int i=0; i< list.size(); i++) {
                String actName = ((ActivityManager.RunningTaskInfo)list.get(i)).baseActivity.toShortString();
                // Matches tasks whose base activity's short component string contains the package
                // name, a slash and the fully qualified MainActivity name; the loop does not stop
                // at the first hit, so every matching task is moved forward.
                if(actName.indexOf(CallFreeApplication.getInstance().getPackageName() + "/" + MainActivity.class.getName()) > -1) {
                    // 已经打开应用
                    int id = ((ActivityManager.RunningTaskInfo)list.get(i)).id;
                    am.moveTaskToFront(id, ActivityManager.MOVE_TASK_WITH_HOME);
                    flag = true;
                }
            }
            if (!flag) {
                // 开启应用
                Intent intent = new Intent(CallFreeApplication.getInstance(), MainActivity.class);
                // The start uses the application context, which requires NEW_TASK; CLEAR_TOP drops
                // activities above an existing MainActivity in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CallFreeApplication.getInstance().startActivity(intent);
            }
        } catch (Exception e) { }
    }

    /**
     * Must run after initViews, because the view fields it uses are assigned there.
     */
    void bindClickListeners() {
        closeView.setOnClickListener(this);
        listView.setOnClickListener(this);
        smsView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
        appNameView.setOnClickListener(this);
    }

    public void showCallTimes() {
        CallRecordUtils.getCallDate(phoneNumber, this);
        long duration = CallRecordUtils.getCallDuration(phoneNumber, this);
        String end = CallRecordUtils.getCallEndTime(phoneNumber, this);
        endTimeView.setText(end);
        // Formats seconds as minutes:seconds in UTC so no local offset is added; 125 seconds
        // becomes 125000 ms and prints 02:05, while a 3725-second call also prints 02:05 because
        // hours are not in the pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        callTimeView.setText(simpleDateFormat.format(new Date(duration * 1000)));
    }

    /**
     * Reads the type, number, ad_enable and duration extras, using 0, true and 0 when an extra is
     * absent; a missing number extra leaves phoneNumber null.
     */
    void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            callType = 0;
            phoneNumber = "";
            adEnabled = true;
            duration = 0;
        }
        callType = intent.getIntExtra("type", 0);
        phoneNumber = intent.getStringExtra("number");
        adEnabled = intent.getBooleanExtra("ad_enable", true);
        duration = intent.getLongExtra("duration", 0);
    }

    void initViews() {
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
        adLayout = (ViewGroup)findViewById(R.id.ad_layout);
        adContainer = (ViewGroup)findViewById(R.id.ad_container);
    }

    /**
     * Destroys the ad helper and clears the ad views; it is called from onDestroy and from the
     * ad's close button, and a second call skips the helper because it is set to null after the
     * first.
     */
    private void releaseAd() {
        if (adHelper != null) {
            adHelper.destroyAd();
            adHelper = null;
        }

        if (adLayout != null) {
            adLayout.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from onAdLoaded, rendering the ad into adContainer with the view binder set in onCreate
     * and making both ad groups visible.
     */
    private void showAd() {
        if (adHelper != null) {
            if (adContainer != null && adLayout != null) {
                adHelper.showAd(adContainer, "CF_N_CallResult");

                adContainer.setVisibility(View.VISIBLE);
                adLayout.setVisibility(View.VISIBLE);

                // The close button exists only if the inflated ad layout contains tv_close;
                // tapping it removes the ad through releaseAd.
                View closeButton = adContainer.findViewById(R.id.tv_close);
                if (closeButton != null) {
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            releaseAd();
                        }
                    });
                }
            }
        }
    }

    private void hideAdIfDisabled() {
        if (!adEnabled) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before content is set, so it runs ahead of super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_result_activity);

        // Order matters: bindContent and bindClickListeners use the intent fields and views
        // assigned by the two calls before them.
        readIntent();
        initViews();
        bindContent();
        bindClickListeners();
        hideAdIfDisabled();

        // The display event is logged for every user, before the locale check that skips the ad.
        Analytics.logEvent("action_call_result_display");

        if (LocaleUtils.isChineseUser(this)) {
            return;
        }

        // The view binder maps ids in native_ad_result_layout to the ad's image, icon, headline,
        // body, action and options views.
        adHelper = OxNativeAdHelper.createAd(getApplicationContext(), "YOUR_AD_UNIT_ID");
        adHelper.setViewBinder(
            new ViewBinder.Builder()
                    .setLayoutId(R.layout.native_ad_result_layout)
                    .setMediaId(R.id.ad_image)
                    .setIconId(R.id.ad_icon)
                    .setTitleId(R.id.ad_headline)
                    .setBodyId(R.id.ad_body)
                    .setActionId(R.id.ad_action)
                    .setOptionViewId(R.id.ad_options_view)
                    .build()
                    );
        adHelper.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                showAd();
            }

            @Override
            public void onAdLoadFailed(String errorCode, String errorMsg) {
                super.onAdLoadFailed(errorCode, errorMsg);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                Analytics.logEvent("click_call_result_ad");

                // Clicking the ad closes this screen through normal back handling; if that throws,
                // finish is called instead.
                try {
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onAdDisplayed() {
                super.onAdDisplayed();

                Analytics.logEvent("action_call_result_ad_display");
            }
        });

        adHelper.loadAd("CF_N_CallResult");
    }

    @Override
    protected void onDestroy() {
        // Releases the ad helper and clears the ad views before the superclass teardown.
        releaseAd();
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

    void bindContent() {
        phoneCodeView.setText(phoneNumber);
        typeView.setText(callType == 1? "Missing Call" : "Call End");
        showCallTimes();

        // Looks up the contact for the number; the photo is set only when loadContactPhoto returns
        // a bitmap, otherwise the layout's default avatar stays.
        ContactData contactData = ContactUtils.lookupContact(this, phoneNumber);
        nameView.setText(contactData.getName());

        Bitmap bitmap = ContactUtils.loadContactPhoto(this, contactData);
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }
    }
}
