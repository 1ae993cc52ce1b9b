/*
 * Hosts the app's bottom-navigation main screen and drives most of its launch-time work. onCreate
 * may close a duplicate instance from the app icon, then asks for missing permissions and wires
 * the nav controller. It then registers event observers, handles any push payload in the launching
 * intent and starts the startup prompt chain. Tab changes requested elsewhere arrive as
 * "messenger_jump" events and are resolved to destination ids. Startup prompts run in order
 * through mainHandler messages, with dialogs prepared before the first message is sent. onDestroy
 * tears down observers, handlers and dialogs, and only does so when onCreate got past its
 * early-exit check.
 */
package call.free.international.phone.callfree.module.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.lifecycle.ViewModel;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.dial.calling.CallEndPresenter;
import call.free.international.phone.callfree.module.dial.calling.FlashMainService;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.login.VerifyLimitConfig;
import call.free.international.phone.callfree.module.overlay.ReturnService;
import call.free.international.phone.callfree.module.perm.MajorPermissionActivity;
import call.free.international.phone.callfree.module.push.CreditDialogActivity;
import call.free.international.phone.callfree.module.realization.billing.BillingHolderFragment;
import call.free.international.phone.callfree.module.twilio.CallManagerService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.ServiceStarter;

import com.adsdk.android.ads.gdpr.ConsentCheckResultListener;
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evroria.billing.Billing;

import constants.PermissionConstants;

import viewmodel.Base;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import credit.CreditHelper;

import dialog.MaterialDialog;

import toast.ToastUtils;

import launcher.AppStoreLauncher;
import app.calllog.CallLogDao;
import app.util.image.PermissionDialogFragment;
import config.AppPrefsProvider;
import upgrade.VersionUpgradeHandler;
import permission.PermissionUtils;
import analytics.Analytics;
import push.PushDispatcher;
import version.VersionChecker;
import registry.EventRegistry;

public class MainActivity extends PermissionActivity {

    /**
     * View models registered through putViewModel, keyed by navigation destination id; the dial
     * page is looked up under R.id.navigation_dial to pass it data and toggle events.
     */
    private SparseArray viewModels = new SparseArray();
    /**
     * Created lazily for a "credit" push and attached to this activity; its result comes back
     * through onActivityResult with request code 11.
     */
    private CreditHelper creditHelper = null;
    /**
     * Target tab for the current jump event; it is set in the "messenger_jump" observer and reset
     * to 0 once navigation is done.
     */
    int pendingDestinationId = 0;
    int unusedCounter = 0;
    /**
     * Kept so onDestroy can dismiss it if it is still on screen.
     */
    MaterialDialog emergencyDialog = null;
    /**
     * Built by prepareWhatsNewDialog before the prompt chain starts; stays null when there is
     * nothing new to show.
     */
    AlertDialog whatsNewDialog = null;
    /**
     * Upgrade screen intent, set only when a newer version is found; message 1 of mainHandler
     * launches it.
     */
    Intent pendingIntent = null;
    /**
     * Built either by the star-rate schedule or after a sent SMS; mainHandler message 2 shows it
     * when it exists.
     */
    MaterialDialog rateDialog = null;
    /**
     * Used for the periodic call-result check and for the delayed call-end screen, so onDestroy
     * clears both at once.
     */
    private CallResultHandler callResultHandler;
    /**
     * Set when the user is sent to the system notification settings.
     */
    private boolean settingsOpened;
    /**
     * Null when onCreate finished early, which is why onDestroy checks it first.
     */
    private NavController navController;
    private TextView knowText;
    /**
     * Inflated at most once by showProfileTip; a ViewStub cannot be inflated twice, so a non-null
     * stub means the tip view already exists.
     */
    private ViewStub descStub;
    private ViewGroup descView;

    /**
     * Decides when to start the call-result service after the first launch, rescheduling itself
     * with a delayed message until the configured number of hours has passed.
     */
    private static class CallResultHandler extends Handler {
        /**
         * Weak so a pending delayed message does not keep a destroyed activity reachable; messages
         * arriving after the activity is gone are ignored.
         */
        WeakReference activityRef;

        CallResultHandler(MainActivity activity) {
            super();
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Only message 11 is acted on, and only while SMS permission is held; without it nothing
         * is started or rescheduled.
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MainActivity activity = (MainActivity) this.activityRef.get();
            if (activity != null) {
                if (msg.what == 11) {
                    if (PermissionUtils.hasSmsPermission(activity)) {
                        // Stays 0 when remote config is unavailable, so the elapsed-time test
                        // below passes at once and the service starts immediately.
                        int period = 0;
                        FirebaseRemoteConfig config = AppPrefsProvider.getInstance().getRemoteConfig();
                        if (config != null) {
                            // When remote config disables the feature, the check stops here and no
                            // new message is queued.
                            if (!config.getBoolean("boolean_call_result_enable")) {
                                return;
                            }
                            period = (int) config.getDouble("double_call_result_interval");
                        }
                        // The first check stores the current time, so later checks measure hours
                        // since that first check rather than since install.
                        long firstLaunchTIme = AppPrefs.getInstance().getLong("pref_first_launch_call_result", 0);
                        if (firstLaunchTIme == 0) {
                            firstLaunchTIme = System.currentTimeMillis();
                            AppPrefs.getInstance().putLong2("pref_first_launch_call_result", firstLaunchTIme);
                        }
                        long lasTime = System.currentTimeMillis() - firstLaunchTIme;
                        // Example with a 24-hour interval: on the first check lasTime is 0, so a
                        // message is queued 24 hours ahead; a check 30 hours after the stored time
                        // starts the service.
                        if (lasTime >= TimeUnit.HOURS.toMillis((long) period)) {
                            // Drops any queued repeat so the service is started once per reached
                            // deadline rather than again on a later message.
                            removeMessages(11);
                            FlashMainService.start(activity);
                            return;
                        } else if (!hasMessages(11)) {
                            // Delay is the time still missing to the deadline, e.g. 24 h interval
                            // and 10 h elapsed gives 14 h.
                            sendEmptyMessageDelayed(11, TimeUnit.HOURS.toMillis((long) period) - lasTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the activity is reused for a new intent; setIntent must come first because
     * handlePushExtras reads getIntent().
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePushExtras();
    }

    /**
     * Each resume takes one auth branch: log in if required, else refresh an invalid access token,
     * else register the push token while call registration is not ready yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (User.getInstance().shallUserLogin()) {
            User.getInstance().login(this);
        } else if (User.getInstance().isAccessTokenInvalid()) {
            User.getInstance().getToken();
        } else if (!AppPrefs.getInstance().getSettingPrefs().getBoolean("pref_call_reg_ready", false)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // Only a successful token fetch is passed to the push dispatcher; a failed
                    // fetch is retried on a later resume because the flag is still false.
                    if (task.isSuccessful()) {
                        PushDispatcher.getInstance().registerToken(task.getResult());
                    }
                }
            });
        }
        // The delayed resume work runs 100 ms after resume via a handler on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MainActivity.this.runDelayedResumeTask();
            }
        }, 100);
    }

    /**
     * Request 11 returns from the credit dialog started in handlePushExtras; request 334 returns
     * from the upgrade screen and resumes the prompt chain at the rating step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (this.creditHelper != null) {
                this.creditHelper.handleResult(this);
            }
        } else if (requestCode == 334 && this.mainHandler != null) {
            this.mainHandler.sendEmptyMessage(2);
        }
    }

    private void runDelayedResumeTask() {
        onDelayedResume();
    }

    /**
     * Static so services and callbacks can start the call manager with any context; a null context
     * does nothing.
     */
    public static void wakeUpCallManager(Context context) {
        LogUtils.logInfo("BHF", " show wakeUpCallManager Main context= " + context);
        if (context != null) {
            ServiceStarter.startServiceCompat(context, new Intent(context, CallManagerService.class), "TextFreeUtil - 237");
        }
    }

    /**
     * Teardown runs only for an instance that completed onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An instance closed by the onAppIconClick check in onCreate set nothing up to release.
        if (this.navController == null) {
            return;
        }
        ReturnService.stop();
        // Observers are removed before other teardown so events no longer reach this instance
        // while it is being released.
        EventMessenger.getInstance().removeAll();
        // Must run while navController is still set; it stores the id of the tab that was showing.
        saveLastPageId();
        if (this.creditHelper != null) {
            this.creditHelper.release();
        }
        // Stops the prompt chain and dismisses any startup dialog so none outlives the window.
        releaseStartupDialogs();
        if (this.emergencyDialog != null && this.emergencyDialog.isShowing()) {
            this.emergencyDialog.dismiss();
        }
        this.emergencyDialog = null;
        // Clears both the pending call-result check and any delayed call-end screen posted by the
        // "messenger_dial_finish" observer.
        if (callResultHandler != null) {
            callResultHandler.removeCallbacksAndMessages(null);
        }
    }

    private void saveLastPageId() {
        int lastPageId = this.navController.getCurrentDestination().getId();
        AppPrefs.getInstance().putInt2("pref_last_page_id", lastPageId);
    }

    private void onDelayedResume() {
    }

    /**
     * Offers the rating dialog after a sent SMS at most three times, and only while
     * "sendMessageState" is on and "firstSend" is still false.
     */
    private void onSmsSendSuccess() {
        boolean isSendMessageState = AppPrefs.getInstance().getBoolean("sendMessageState", false);
        boolean isFirstSend = AppPrefs.getInstance().getBoolean("firstSend", false);
        int count = AppPrefs.getInstance().getInt("sendMessageCounter", 0);
        // Any early return sets "firstSend" to true, and this class never clears it, so every
        // later call also returns here.
        if (!isSendMessageState || isFirstSend || count >= 3) {
            AppPrefs.getInstance().putBoolean2("firstSend", true);
            return;
        }
        // Example: counter 0 becomes 1 and the dialog shows; after the third showing the counter
        // is 3 and the next call takes the early return.
        AppPrefs.getInstance().putInt2("sendMessageCounter", count + 1);
        buildRateDialog();
        rateDialog.show();
    }

    /**
     * Initialises the consent manager and shows its consent dialog only when the check reports the
     * user is subject to GDPR; dismissal needs no follow-up here.
     */
    private void initConsent() {
        OxConsentManager.getInstance().initialize(this, GDPRTool.MAX, "https://policy.example/privacypolicy.html", new ConsentCheckResultListener() {
            public void onConsentCheckResult(boolean isSubjectToGdpr) {
                if (isSubjectToGdpr) {
                    OxConsentManager.getInstance().showConsentDialog(MainActivity.this, false, new ConsentDialogDismissCallback() {
                        public void onDismiss() {
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds, but does not show, the rating dialog; the "show" event is logged at build time, and
     * both buttons log a close and dismiss.
     */
    private void buildRateDialog() {
        Analytics.logEvent("rating_popup_show");
        rateDialog = new MaterialDialog.DialogBuilder(this).customView(R.layout.dialog_rate).positiveText(R.string.rate_us_feedback_no).callback(new MaterialDialog.DialogButtonListener() {
            public void onNegative(@NonNull MaterialDialog dialog) {
                Analytics.logEvent("rating_popup_close");
                dialog.dismiss();
            }

            public void onPositive(@NonNull MaterialDialog dialog) {
                Analytics.logEvent("rating_popup_close");
                dialog.dismiss();
            }
        }).build();
        rateDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        ((AppCompatRatingBar) rateDialog.getCustomView().findViewById(R.id.rate_us_star_bar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                MainActivity.this.handleRating(ratingBar, rating, fromUser);
            }
        });
    }

    /**
     * Builds the dialog when remote config is missing or has the star dialog enabled; the prompt
     * chain shows it later.
     */
    private void buildRateDialogIfEnabled() {
        FirebaseRemoteConfig remoteConfig = AppPrefsProvider.getInstance().getRemoteConfig();
        if (remoteConfig == null || remoteConfig.getBoolean("boolean_star_dialog_enable")) {
            buildRateDialog();
        }
    }

    /**
     * Shows the profile tip panel, inflating it on first use; touching the "know" text hides it
     * again.
     */
    private void showProfileTip() {
        if (this.descStub == null) {
            this.descStub = (ViewStub) findViewById(R.id.vs_desc);
            this.descView = (ViewGroup) this.descStub.inflate();
            this.knowText = (TextView) this.descView.findViewById(R.id.tv_profile_know);
            this.knowText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (MainActivity.this.descView != null) {
                        MainActivity.this.descView.setVisibility(View.GONE);
                    }
                    // Returning true consumes the touch so the text view does no further handling
                    // of it.
                    return true;
                }
            });
        }
        if (this.descView != null) {
            this.descView.setVisibility(View.VISIBLE);
        }
    }

    private void startStartupDialogs() {
        prepareStartupDialogs();
        this.mainHandler.sendEmptyMessage(0);
    }

    /**
     * Schedules the rating prompt by a shown-count stored in preferences, and stops for good once
     * "pref_show_star_rate" is false.
     */
    private void checkStarRate() {
        if (AppPrefs.getInstance().getBoolean("pref_show_star_rate", true)) {
            int showRateCount = AppPrefs.getInstance().getInt("pref_show_star_rate_count", 0);
            // The first call only moves the count from 0 to 1, so no prompt is offered on the
            // first launch that reaches here.
            if (showRateCount == 0) {
                AppPrefs.getInstance().putInt2("pref_show_star_rate_count", showRateCount + 1);
                return;
            }
            long beginTime = AppPrefs.getInstance().getLong("pref_star_rate_begin_compute", 0);
            long currTime = System.currentTimeMillis();
            // The elapsed-time clock starts on the first call with a non-zero count, so days are
            // counted from then.
            if (beginTime == 0) {
                AppPrefs.getInstance().putLong2("pref_star_rate_begin_compute", currTime);
                beginTime = currTime;
            }
            long tmpCurrent = currTime - beginTime;
            // The rating dialog is offered one, three and seven days after counting started.
            if ((tmpCurrent > 86400000L && showRateCount == 1) || (tmpCurrent > 259200000L && showRateCount == 2) || (tmpCurrent > 604800000L && showRateCount == 3)) {
                buildRateDialogIfEnabled();
                // The count advances even when remote config suppresses the dialog, so each step
                // is spent once either way; after count 4 no branch matches again.
                AppPrefs.getInstance().putInt2("pref_show_star_rate_count", showRateCount + 1);
            }
        }
    }

    /**
     * Reads the current intent for a conversation-list jump and for push payloads keyed by
     * "msg_type", turning each known type into a notification or a credit dialog.
     */
    private void handlePushExtras() {
        // The notification for texts from several senders names the conversation list by its type.
        if ("vnd.android-dir/mms-sms".equals(getIntent().getType())) {
            EventMessenger.post("messenger_jump", ValueBox.of(1));
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String msgType = bundle.getString("msg_type");
            String pushauth = bundle.getString("string_push_auth");
            if ("notify_recycle_num".equals(msgType)) {
                String body = getString(R.string.noti_body_pretext_recycle_num);
                Map<String, String> notifyData = new HashMap<>();
                notifyData.put("msg_type", "notify_recycle_num");
                notifyData.put("body", body);
                CallLogDao.dispatchNotifyMessage(getApplicationContext(), notifyData);
            } else if ("notify_week_fee".equals(msgType)) {
                String body = getString(R.string.noti_body_pretext_mon_fee, new Object[]{CommonTools.formatCentsFromString(this, bundle.getString("numperweek"), false)});
                Map<String, String> notifyData = new HashMap<>();
                notifyData.put("msg_type", "notify_week_fee");
                notifyData.put("body", body);
                CallLogDao.dispatchNotifyMessage(getApplicationContext(), notifyData);
            } else if ("invite_reward".equals(msgType) && !TextUtils.isEmpty(pushauth) && TextUtils.equals(pushauth, AppPrefsProvider.getInstance().getString("string_push_auth"))) {
                // The reward path runs only when the user is not logged in, and then shows the
                // dialog, posts a notification, updates local credit and asks listeners to refresh
                // it.
                if (!User.getInstance().isLoggedIn()) {
                    String title = bundle.getString("push_credit_title");
                    String content = bundle.getString("push_credit_content");
                    double push_credit_dollar = bundle.getDouble("push_credit_dollar");
                    try {
                        startActivity(CreditDialogActivity.createCreditIntent(this, title, content, 0));
                    } catch (NumberFormatException e) {
                    }
                    Map<String, String> notifyData = new HashMap<>();
                    notifyData.put("msg_type", "notify_got_credit");
                    notifyData.put("body", content);
                    CallLogDao.dispatchNotifyMessage(getApplicationContext(), notifyData);
                    User.getInstance().refreshCredit(push_credit_dollar);
                    EventMessenger.post("messenger_refresh_credit");
                }
            } else if ("credit".equals(msgType) && !TextUtils.isEmpty(pushauth) && TextUtils.equals(pushauth, AppPrefsProvider.getInstance().getString("string_push_auth"))) {
                String title = bundle.getString("push_credit_title");
                String content = bundle.getString("push_credit_content");
                String credit = bundle.getString("push_credit_credit");
                if (this.creditHelper == null) {
                    this.creditHelper = new CreditHelper();
                }
                this.creditHelper.attach(this);
                try {
                    // An empty credit string counts as 0.0, e.g. "2.5" becomes 2.5; a non-numeric
                    // value throws and no dialog is started.
                    double push_credit_credit = !TextUtils.isEmpty(credit) ? Double.parseDouble(credit) : 0.0d;
                    startActivityForResult(CreditDialogActivity.createCreditIntentWithAction(this, title, content, push_credit_credit, 2), 11);
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    private void addBillingHolder() {
        // commitNow adds the billing fragment synchronously, so it exists once onCreate continues.
        getSupportFragmentManager().beginTransaction().add(BillingHolderFragment.newInstance(), "Billing Holder").commitNow();
    }

    /**
     * Fills the fields read by mainHandler; it must run before message 0 is sent.
     */
    private void prepareStartupDialogs() {
        prepareWhatsNewDialog();
        prepareUpgradeIntent();
        checkStarRate();
    }

    /**
     * Escalates after repeated denials: with counts 0 and 1 the permission is requested again, and
     * from a count of 2 the user is sent to system settings.
     */
    private void onNotificationPermissionDenied() {
        boolean needGoSetting = AppPrefs.getInstance().getInt("pref_notification_permission_refuse_count", 0) >= 2;
        requestNotificationPermission(needGoSetting);
    }

    private void requestNotificationPermission(boolean goSetting) {
        // The settings intent carries package extras under both the platform keys and the older
        // "app_package"/"app_uid" keys; if it cannot be started, the app details screen opens
        // instead.
        if (goSetting) {
            try {
                startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", getApplicationInfo().uid).putExtra("app_package", getPackageName()).putExtra("app_uid", getApplicationInfo().uid));
            } catch (Exception e) {
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", getPackageName(), null)));
                e.printStackTrace();
            }
            this.settingsOpened = true;
            return;
        }
        // The refuse count grows on each in-app request, which is what eventually switches
        // onNotificationPermissionDenied to the settings route.
        AppPrefs.getInstance().putInt2("pref_notification_permission_refuse_count", AppPrefs.getInstance().getInt("pref_notification_permission_refuse_count", 0) + 1);
        performCodeWithPermission(new PermissionActivity.PermissionCallback() {
            public void hasPermission() {
            }

            public void noPermission() {
            }

            // Once notifications are granted, the call manager service is started again through
            // the application context.
            public void allowPermission() {
                MainActivity.wakeUpCallManager(CallFreeApplication.getInstance());
            }
        }, PermissionConstants.NOTIFICATION);
    }

    /**
     * Shows the emergency-number notice until the user confirms it; the dialog cannot be cancelled
     * by back or an outside touch, so only its buttons close it.
     */
    private void showEmergencyDialog(Context context) {
        final SharedPreferences prefs2 = AppPrefs.getInstance().getPrefs();
        if (prefs2.getBoolean("pref_show_emergency_number_dialog", true)) {
            this.emergencyDialog = new MaterialDialog.DialogBuilder(context).title(R.string.please_be_aware).content(R.string.emergency_hint_content).positiveText(R.string.btn_i_know).contentColor(R.color.black_87_alpha).positiveColor(R.color.edit_dialog_positive_color).callback(new MaterialDialog.DialogButtonListener() {
                public void onNegative(@NonNull MaterialDialog dialog) {
                    dialog.dismiss();
                }

                public void onPositive(@NonNull MaterialDialog dialog) {
                    // Only the positive button clears the preference, with a synchronous commit;
                    // the negative button just closes, so the notice shows again next time.
                    prefs2.edit().putBoolean("pref_show_emergency_number_dialog", false).commit();
                    dialog.dismiss();
                }
            }).build();
            this.emergencyDialog.setCanceledOnTouchOutside(false);
            this.emergencyDialog.setCancelable(false);
            this.emergencyDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            this.emergencyDialog.show();
        }
    }

    /**
     * Subscribes this activity to app events: config and emergency updates, tab jumps, call end,
     * sent SMS, profile tip and login.
     */
    private void registerEventObservers() {
        EventMessenger.observe(new RegisteredLetter("messenger_remote_config", this) {
            @Override
            public void onReceived(ValueBox valueBox) {
                VersionChecker.showEmergencyFixPopup(MainActivity.this);
                VerifyLimitConfig.getInstance().loadRemoteConfig();
            }
        });
        EventMessenger.observe(new RegisteredLetter("messenger_emergency_push", this) {
            @Override
            public void onReceived(ValueBox valueBox) {
                VersionChecker.showEmergencyFixPopup(MainActivity.this);
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_jump", this) {
            @Override
            public void onReceived(ValueBox box) {
                // Flags map to tabs: 0 contacts, 1 messages, 3 credit, 4 mine, 5 and 6 dial; any
                // other flag, including 2, also lands on dial.
                int flag = box.flag;
                switch (flag) {
                    case 0:
                        MainActivity.this.pendingDestinationId = R.id.navigation_contact;
                        break;
                    case 1:
                        Analytics.logEvent("click_message");
                        MainActivity.this.pendingDestinationId = R.id.navigation_message;
                        break;
                    case 3:
                        Analytics.logEvent("tf_get_credits_activity_in");
                        MainActivity.this.pendingDestinationId = R.id.navigation_credit;
                        break;
                    case 4:
                        MainActivity.this.pendingDestinationId = R.id.navigation_mine;
                        break;
                    case 5:
                        MainActivity.this.pendingDestinationId = R.id.navigation_dial;
                        // The number in box.data is handed to the dial page's view model before
                        // navigating, so the page has it when shown.
                        Base viewModel = (Base) MainActivity.this.viewModels.get(R.id.navigation_dial);
                        if (viewModel != null) {
                            viewModel.getDataEvent().setValue(box.data);
                        }
                        break;
                    case 6:
                        MainActivity.this.pendingDestinationId = R.id.navigation_dial;
                        Base viewModel2 = (Base) MainActivity.this.viewModels.get(R.id.navigation_dial);
                        if (viewModel2 != null) {
                            // Asks an existing dial page to show its pad; with no registered dial
                            // view model, only the navigation happens.
                            viewModel2.getToggleEvent().setValue("show");
                            break;
                        }
                        break;
                    default:
                        MainActivity.this.pendingDestinationId = R.id.navigation_dial;
                        break;
                }
                // The tab in front is kept: navigating to it again would put a fresh page in place of
                // the one that was just handed the number.
                NavDestination current = MainActivity.this.navController.getCurrentDestination();
                if (current == null || current.getId() != MainActivity.this.pendingDestinationId) {
                    MainActivity.this.navController.navigate(MainActivity.this.pendingDestinationId, (Bundle) null);
                }
                MainActivity.this.pendingDestinationId = 0;
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_dial_finish", this) {
            private void openCallEnd(ValueBox box) {
                // box.data1 must hold a Long; the cast fails for any other type.
                new CallEndPresenter(MainActivity.this, (Long) box.data1);
            }

            @Override
            public void onReceived(final ValueBox box) {
                // The call-end screen opens 2 seconds after the event; posting through
                // callResultHandler lets onDestroy cancel it.
                MainActivity.this.callResultHandler.postDelayed(new Runnable() {
                    public void run() {
                        openCallEnd(box);
                    }
                }, 2000);
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_sms_send_success", this) {
            @Override
            public void onReceived(ValueBox box) {
                MainActivity.this.onSmsSendSuccess();
            }
        });
        EventMessenger.observe(new RegisteredLetter("subscribeUser_tip_event", this) {
            @Override
            public void onReceived(ValueBox box) {
                MainActivity.this.showProfileTip();
            }
        });
        EventMessenger.observe(new RegisteredLetter("login_success_event", this) {
            @Override
            public void onReceived(ValueBox box) {
                MainActivity.this.showEmergencyDialogIfNeeded();
            }
        });
    }

    /**
     * The notice goes only to logged-in users who are not new users.
     */
    private void showEmergencyDialogIfNeeded() {
        if (User.getInstance().isLoggedIn() && !User.getInstance().isNewUser()) {
            showEmergencyDialog(this);
        }
    }

    /**
     * Stores whether an upgrade exists in "has_new_version_code" either way, and keeps the upgrade
     * intent only when one does.
     */
    private void prepareUpgradeIntent() {
        boolean hasNewVersion = VersionChecker.checkNewVersion(this);
        if (hasNewVersion) {
            this.pendingIntent = VersionChecker.getUpgradeIntent(this);
        }
        AppPrefs.getInstance().putBoolean2("has_new_version_code", hasNewVersion);
    }

    private void prepareWhatsNewDialog() {
        if (VersionChecker.shouldShowWhatsNew(this)) {
            // The flag is cleared as the dialog is created, so the what's-new dialog is prepared
            // once per flag setting.
            AppPrefs.getInstance().putBoolean2("VersionChecker_show_whats_new", false);
            this.whatsNewDialog = VersionChecker.createWhatsNewDialog(this);
        }
    }

    /**
     * Records in preferences whether this is the first launch and whether the app version changed,
     * running upgrade work in the latter case.
     */
    private void recordLaunchState() {
        if (CommonTools.isFirstLaunch(this)) {
            Analytics.logEvent("first_open_main");
            AppPrefs.getInstance().putBoolean2("pref_first_launch", true);
        } else {
            AppPrefs.getInstance().putBoolean2("pref_first_launch", false);
        }
        if (CommonTools.isVersionUpgraded(this)) {
            VersionUpgradeHandler.onUpgrade(this);
            AppPrefs.getInstance().putBoolean2("pref_update_version", true);
            return;
        }
        AppPrefs.getInstance().putBoolean2("pref_update_version", false);
    }

    /**
     * Called from onDestroy; nulling mainHandler is what stops dismiss listeners from continuing
     * the chain after teardown.
     */
    private void releaseStartupDialogs() {
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacksAndMessages((Object) null);
            this.mainHandler = null;
        }
        if (this.whatsNewDialog != null && this.whatsNewDialog.isShowing()) {
            this.whatsNewDialog.dismiss();
        }
        this.whatsNewDialog = null;
        if (this.rateDialog != null && this.rateDialog.isShowing()) {
            this.rateDialog.dismiss();
        }
        this.rateDialog = null;
        // Drops the upgrade intent so a released activity does not keep it.
        this.pendingIntent = null;
    }


    // Shows the startup prompts one after another: what's new, upgrade screen, rating dialog.
    Handler mainHandler = new Handler() {
        // Chain order is 0 what's new, 1 upgrade screen, 2 rating dialog; each step advances on
        // dismiss, on activity result 334, or at once when its item is absent.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (MainActivity.this.whatsNewDialog != null && !MainActivity.this.whatsNewDialog.isShowing() && !MainActivity.this.isFinishing()) {
                        MainActivity.this.whatsNewDialog.show();
                        // The listener is set after show, and it checks mainHandler because the
                        // dialog may be dismissed during teardown.
                        MainActivity.this.whatsNewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                if (MainActivity.this.mainHandler != null) {
                                    MainActivity.this.mainHandler.sendEmptyMessage(1);
                                }
                            }
                        });
                        break;
                    } else {
                        MainActivity.this.mainHandler.sendEmptyMessage(1);
                        break;
                    }
                case 1:
                    if (MainActivity.this.pendingIntent != null) {
                        // The chain pauses here until onActivityResult sees request 334 and sends
                        // message 2.
                        MainActivity.this.startActivityForResult(MainActivity.this.pendingIntent, 334);
                        return;
                    } else {
                        MainActivity.this.mainHandler.sendEmptyMessage(2);
                        return;
                    }
                case 2:
                    if (MainActivity.this.rateDialog != null && !MainActivity.this.rateDialog.isShowing() && !MainActivity.this.isFinishing()) {
                        MainActivity.this.rateDialog.show();
                        MainActivity.this.rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                if (MainActivity.this.mainHandler != null) {
                                    // Message 3 matches no case here, so the chain ends after the
                                    // rating step.
                                    MainActivity.this.mainHandler.sendEmptyMessage(3);
                                }
                            }
                        });
                        return;
                    }
                    MainActivity.this.mainHandler.sendEmptyMessage(3);
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(R.style.AppListTheme);
        setContentView(R.layout.activity_main);

        // Billing and the event registry are set up before the duplicate check, so even an
        // instance that finishes at once has passed through both.
        Billing.INSTANCE.enterMainActivity(this);
        EventRegistry.getInstance().register(this);


        // When launched from the app icon while this activity is not the task root, this instance
        // closes and all remaining setup is skipped.
        if (!isTaskRoot() && getIntent() != null && getIntent().getBooleanExtra("onAppIconClick", false)) {
            finish();
            return;
        }
        // Missing core permissions or overlay permission open the permission screen; only when
        // those are fine is the notification prompt considered on API 33 and above.
        if (PermissionUtils.isPermissionMissing(this) || !PermissionUtils.hasOverlayPermission(this)) {
            startActivity(new Intent(this, MajorPermissionActivity.class));
        } else if (Build.VERSION.SDK_INT >= 33 && !PermissionUtils.isNotificationEnabled(getApplicationContext())) {
            PermissionDialogFragment dialog = new PermissionDialogFragment();
            dialog.setCallback(new PermissionDialogFragment.Callback() {

                public void onPermissionDenied() {

                    // Each denial reported by the dialog runs the escalation in
                    // onNotificationPermissionDenied.
                    onNotificationPermissionDenied();
                }
            });
            dialog.show(getSupportFragmentManager(), (String)null);
        }
        EventMessenger.post("messenger_refresh_credit");
        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.nav_view);
        // A null tint list keeps the icons' own colours instead of tinting them.
        navView.setItemIconTintList(null);
        this.navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, this.navController);
        navView.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                MainActivity.this.onNavItemReselected(item);
            }
        });
        // Created before registerEventObservers because the call-end observer posts through it;
        // message 11 starts the call-result check at once.
        this.callResultHandler = new CallResultHandler(this);
        this.callResultHandler.sendEmptyMessage(11);
        recordLaunchState();
        // Observers are registered before handlePushExtras so a "messenger_jump" it posts is sent
        // after its observer exists.
        registerEventObservers();
        addBillingHolder();

        wakeUpCallManager(CallFreeApplication.getInstance());
        handlePushExtras();
        // Runs after push handling, so any push dialog is already started when the prompt chain
        // begins.
        startStartupDialogs();
        if (User.getInstance().isLoggedIn() && !TextUtils.isEmpty(User.getInstance().getNumber())) {
            User.getInstance().getToken();
        }
        VersionChecker.checkForceUpgrade(this);
        initConsent();
    }

    /**
     * Reselecting any tab sends "toggle" to the dial page's view model when one is registered; the
     * item itself is not checked.
     */
    private void onNavItemReselected(MenuItem item) {
        Base viewModel;
        if ((viewModel = (Base) this.viewModels.get(R.id.navigation_dial)) != null) {
            viewModel.getToggleEvent().setValue("toggle");
        }
    }

    /**
     * Back moves the whole task behind others instead of finishing, so the activity and its state
     * stay alive.
     */
    public void onBackPressed() {
        moveTaskToBack(true);
    }


    /**
     * Keyed by destination id; a second put with the same key replaces the earlier view model.
     */
    public void putViewModel(int key, ViewModel viewModel) {
        this.viewModels.put(key, viewModel);
    }

    /**
     * Five stars send the user to the store; 1 to 4 stars show a thank-you toast and close; a
     * rating of 0 just closes.
     */
    private void handleRating(RatingBar ratingBar, float rating, boolean fromUser) {
        if (rating >= 5.0f) {
            Analytics.logEvent("rating_popup_five");
            rateInStore();
        } else if (rating > 0.0f) {
            Analytics.logEvent("rating_popup_no_five");
            // Assumes rateDialog is set, which holds while the dialog that hosts this rating bar
            // exists.
            ToastUtils.makeText((Context) this, (int) R.string.rate_us_feedback_toast, 1).show();
            this.rateDialog.dismiss();
        } else {
            Analytics.logEvent("rating_popup_close");
            this.rateDialog.dismiss();
        }
    }

    /**
     * Dismisses the dialog, opens the store page for this package, then sets flags that stop both
     * rating paths from asking again.
     */
    private void rateInStore() {
        try {
            if (this.rateDialog != null) {
                this.rateDialog.dismiss();
            }
        } catch (Exception e) {
        }
        AppStoreLauncher.openStore(this, "call.free.international.phone.call");
        // With this false checkStarRate does nothing, and with "firstSend" true onSmsSendSuccess
        // returns early.
        AppPrefs.getInstance().putBoolean2("pref_show_star_rate", false);
        AppPrefs.getInstance().putBoolean2("subRatingState", true);
        AppPrefs.getInstance().putBoolean2("firstDial", true);
        AppPrefs.getInstance().putBoolean2("firstSend", true);
    }
}
