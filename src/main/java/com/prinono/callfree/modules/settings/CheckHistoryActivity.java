/*
 * Shows a seven-day check-in strip with a reward for each day, and runs the daily check-in when
 * the screen opens. onCreate reads the daily rates from remote config, builds the list and calls
 * startCheckIn. startCheckIn checks the user, the network and the enable flag, posts a 25 s
 * TIMEOUT, starts loading an interstitial and queues DISPLAY_AD for 7 s later. Handling DISPLAY_AD
 * sends the signed check-in request. A later DISPLAY_DATA_TASK redraws the list and hint from arg1
 * and shows the credits dialog for the amount in obj. onDestroy releases the handler, dialogs and
 * ad.
 */
package com.prinono.callfree.modules.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.anim.Rotate3dAnimation;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.loopj.android.http.RequestParams;
import com.mopub.common.util.DeviceUtils;
import com.mopub.mobileads.MoPubInterstitial;

import base.core.service.config.AppComponentHolder;
import base.core.service.http.client.AnalyticsManager;
import base.core.util.EventLogger;
import base.core.util.Logger;
import base.core.util.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckHistoryActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "CheckHistoryActivity";
    private ListView checkInDaysList;
    private CheckInHistoryAdapter adapter;

    private String feeListJson;
    private TextView titleView;


    private LinearLayout notifyLayout;
    private Switch notifySwitch;

    private int[] headerColors = null;
    /**
     * Default reward for each day in dollars, indexed 0–6. onCreate may replace these from remote
     * config. The list and hint show them multiplied by 100 as cents, and each check-in request
     * sends them as rate_list.
     */
    private double[] dayRates = {0.001, 0.002, 0.003, 0.004, 0.005, 0.006, 0.007};

    /**
     * Consecutive check-in days of the current user when the screen opened, or 0 without a user.
     * It decides which rows are highlighted and which rate the hint shows.
     */
    private int sustainedCount = 0;
    private AnalyticsManager checkInApi;
    MoPubInterstitial mopubInterstitial;
    private Dialog creditsDialog;
    private Dialog loadingDialog;
    MessageHandler handler;
    /**
     * Stays true until the first DISPLAY_AD message is handled, so a failed ad load posts an
     * immediate DISPLAY_AD only while the check-in has not yet been submitted.
     */
    boolean adLoadPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_history);
        feeListJson = loadFeeListJson();
        if (!TextUtils.isEmpty(feeListJson)) {
            try {
                JSONObject jsonObject = new JSONObject(feeListJson);
                JSONArray jsonArray = jsonObject.getJSONArray("rate_list");
                // The defaults are replaced only when the config list has exactly seven entries; a
                // shorter or longer list keeps all defaults. Each entry is parsed from its string
                // form, so both numbers and numeric strings are accepted.
                if (jsonArray != null && jsonArray.length() == dayRates.length) {
                    for (int i = 0; i < dayRates.length; i++) {
                        dayRates[i] = Double.parseDouble(jsonArray.get(i) + "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter indexes this array by row position for every checked day, so it needs at
        // least seven colors.
        headerColors = getResources().getIntArray(R.array.checkin_header_color);
        checkInApi = AnalyticsManager.getInstance();
        checkInApi.setTimeout(
                7000);
        setupActionBar();
        handler = new MessageHandler();
        // Read before initViews because the adapter is built with this count.
        sustainedCount = CommonUser.getCurrentUser() != null ? CommonUser.getCurrentUser().getSustainedCount() : 0;

        initViews();
        // Runs after the handler is created and after initViews, because it posts to the handler
        // and writes to the title view.
        startCheckIn();

        showRateForDay(sustainedCount);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending check-in request, closes both dialogs and drops every queued TIMEOUT
        // or DISPLAY_AD message, so none of them runs on a destroyed activity. The handler is then
        // set to null, which the failure path in loadInterstitialAd checks.
        checkInApi.cancelAllRequests(true);
        dismissCreditsDialog();
        dismissLoadingDialog();
        handler.removeCallbacksAndMessages(null);
        handler = null;

        try {
            if (mopubInterstitial != null) {
                mopubInterstitial.destroy();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.e(TAG, "IllegalArgumentException " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Shows the rate for the day the user reaches next as the hint, in cents. A negative count is
     * treated as 0. For example, a count of 3 picks dayRates[3], 0.004 by default, multiplied by
     * 100 to give 0.4.
     */
    private void showRateForDay(int sc) {
        int empty = sc;
        empty = Math.max(empty, 0);

        // After a full week the first day's rate is shown again
        double rate;
        if (empty == dayRates.length) {
            rate = dayRates[0];
        } else {
            rate = dayRates[empty];
        }
        rate = MathUtils.multiply(rate, 100.0D);

        setHintText("" + rate);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                // dismiss can throw when the dialog's window is no longer attached. The exception
                // is swallowed so that teardown and message handling carry on.
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    private void dismissCreditsDialog() {
        if (creditsDialog != null) {
            if (creditsDialog.isShowing()) {
                // Same guard as the loading dialog: a failed dismiss is ignored.
                try {
                    creditsDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the raw remote-config string stored under json_check_in_fee_list. An empty value
     * keeps the default rates.
     */
    private String loadFeeListJson() {
        String feeList = AppComponentHolder.getInstance().getConfig().getString("json_check_in_fee_list");
        return feeList;
    }

    private void initViews() {
        checkInDaysList = (ListView) findViewById(R.id.check_in_days_list);
        adapter = new CheckInHistoryAdapter(sustainedCount);
        checkInDaysList.setAdapter(adapter);

        notifyLayout = (LinearLayout) findViewById(R.id.ll_check_in_notify);
        notifySwitch = (Switch) findViewById(R.id.s_notify_toggle);
        notifySwitch.setOnCheckedChangeListener(new CheckInNotifyChangeListener(this));

        // The initial switch state comes from the "Daily check-in" preference, and is on when that
        // key is missing.
        boolean checked = AppPreferences.getInstance().getBoolean("Daily check-in", true);
        notifySwitch.setChecked(checked);
        notifyLayout.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.check_in_title);

    }

    /**
     * Starts the interstitial load and, separately, queues DISPLAY_AD for 7 s later. That message
     * submits the check-in, so the request goes out after 7 s whatever the ad does, or sooner if a
     * DISPLAY_AD arrives earlier.
     */
    private void loadInterstitialAd() {
        mopubInterstitial = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID");
        handler.sendEmptyMessageDelayed(MessageHandler.DISPLAY_AD, 7000);
        mopubInterstitial.setInterstitialAdListener(new CheckInInterstitialListener(this));
        try {
            mopubInterstitial.load();
            Logger.log(TAG, "mMoPubInterstitialForCheckIn: load");
        } catch (Exception e) {
            Logger.e(TAG, "Load out ad(check-in) failed.");
            // If loading throws, the check-in is submitted at once. The DISPLAY_AD case then
            // removes the queued delayed message, so the request is sent only once.
            if (handler != null && adLoadPending) {
                handler.sendEmptyMessage(MessageHandler.DISPLAY_AD);
            }
        }
    }

    /**
     * Tapping anywhere on the notify row flips the switch, which fires the same change listener as
     * touching the switch itself.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_check_in_notify) {
            boolean checked = notifySwitch.isChecked();
            notifySwitch.setChecked(!checked);
        }
    }

    /**
     * Setup ActionBar
     */
    private void setupActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        toolbar.setTitle(getString(R.string.check_in_history));
    }

    /**
     * Closes the credits dialog first, then shows the interstitial only if it has finished
     * loading. Otherwise it does nothing.
     */
    final void showInterstitialAd() {
        dismissCreditsDialog();
        if (mopubInterstitial != null && mopubInterstitial.isReady()) {
            mopubInterstitial.show();
        }
    }

    /**
     * Returns without sending a request in three cases. With no signed-in user or uid, it shows an
     * error toast and closes the screen. With no network, it shows a toast and leaves the history
     * visible. When check-in is disabled, it returns silently. A balance under 1.0 is only logged
     * and does not stop the check-in.
     */
    private void startCheckIn() {
        CommonUser currentUser = CommonUser.getCurrentUser();
        if (currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
            com.prinono.callfree.utils.widget.ToastCompat.makeText(this, getString(R.string.account_info_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (currentUser.getDollars() < 1.0) {
            EventLogger.logEvent(this, "tf_get_credits_insufficient");
        }

        if (!DeviceUtils.isNetworkAvailable(this)) {
            com.prinono.callfree.utils.widget.ToastCompat.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!currentUser.getCheckEnable()) return;

        if (titleView != null) {
            titleView.setText(getString(R.string.check_in_ing));
        }

        // If nothing resets the screen within 25 s, TIMEOUT closes the loading dialog and restores
        // the title.
        handler.sendEmptyMessageDelayed(MessageHandler.TIMEOUT, 1000 * 25);
        loadInterstitialAd();

        loadingDialog = createLoadingDialog(this);
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        EventLogger.logEvent(getApplicationContext(), "credits_check_in_click");

    }

    /**
     * Builds the hint sentence around the rate string, then colors and enlarges that number. The
     * singular resource is used only when the value parses to exactly 1.0. A string that fails to
     * parse also leaves value at 1, so it gets the singular form too.
     */
    private void setHintText(String hintTextValue) {
        TextView hintTextView = (TextView) findViewById(R.id.check_in_hint);

        double value = 1;
        try {
            value = Double.parseDouble(hintTextValue);
        } catch (Exception e) {
        }

        String hintFullText = value == 1.0 ? getString(R.string.check_in_hint_cent, hintTextValue)
                : getString(R.string.check_in_hint_cents, hintTextValue);

        // Both spans cover the first place the rate string appears in the formatted sentence.
        int startPos = hintFullText.indexOf(hintTextValue);
        int length = hintTextValue.length();

        Spannable spannable = new SpannableString(hintFullText);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.primary_color));
        spannable.setSpan(span, startPos, startPos + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int rectTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_huge_x);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(rectTextSize);
        spannable.setSpan(sizeSpan, startPos, startPos + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintTextView.setText(spannable);
    }

    /**
     * Destroys the interstitial only if it is not ready yet; a loaded one is kept, so
     * showInterstitialAd can still show it. titleView is not null-checked because initViews sets
     * it before any TIMEOUT is posted.
     */
    private void resetAfterTimeout() {
        if (mopubInterstitial != null && !mopubInterstitial.isReady()) {
            mopubInterstitial.destroy();
        }
        dismissLoadingDialog();
        titleView.setText(getString(R.string.check_in_history));
    }

    /**
     * Posts the check-in with the current rate list and an MD5 signature over the parameters.
     * Device logins send an empty area, and the same empty value goes into the signature, so the
     * parameters and the signature agree.
     */
    private void submitCheckIn(CommonUser currentUser) {
        final String credential = TwilioManager.getInstance().getCredential();
        JSONArray jsonArray = new JSONArray();
        try {
            for (double day : dayRates) {
                jsonArray.put(day);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RequestParams requestParams = new RequestParams();
        String area = currentUser.getRegArea();
        final String num = currentUser.getNumParam();
        int timezone = AccountLogger.getTimeZone();
        String rateList = jsonArray.toString();
        String loginType = currentUser.getLoginType();
        if ("device".equals(loginType)) {
            area = "";
        }
        requestParams.put("area", area);
        requestParams.put("num", num);
        requestParams.put("timezone", timezone);
        requestParams.put("rate_list", rateList);
        requestParams.put("type", loginType);

        // Request signature over all parameters plus credential, device value and native key
        StringBuilder paramBuilder = new StringBuilder(32);
        paramBuilder.append(area).append(num);
        paramBuilder.append(timezone);
        paramBuilder.append(rateList);
        paramBuilder.append(loginType);
        paramBuilder.append(credential);
        paramBuilder.append(AppUtils.getDeviceId(this));
        paramBuilder.append(CipherUtils.getCipherKeyFromJNI());
        String md5Str = paramBuilder.toString();
        byte[] md5Raw = md5Str.getBytes();
        String md5Result = AnalyticsManager.md5(md5Raw);
        requestParams.put("md5", md5Result);

        // Sets the auth info on the shared client before the post, so the request carries this
        // user's uid and a timestamp.
        checkInApi.setAuthInfo(currentUser.getUid(),  CommonUser.getTimestampStr());
        checkInApi.post(ApiConstants.CHECK_IN_URL, requestParams, new CheckInResponseHandler(this, this, 1));

    }

    /**
     * Shows the credits added by a completed check-in, formatted by AppUtils.formatCredits. The
     * dialog cannot be cancelled, and it is kept in creditsDialog so that showInterstitialAd and
     * onDestroy can close it.
     */
    private void showCreditsDialog(double addedCredits) {
        View dl = LayoutInflater.from(this).inflate(R.layout.get_credits_dialog, null);
        TextView enjoy = (TextView) dl.findViewById(R.id.get_credits_enjoy);
        TextView message = (TextView) dl.findViewById(R.id.get_credits_message);
        ((TextView) dl.findViewById(R.id.get_credits_title)).setText(getString(R.string.get_credits_title_watch_ad));
        message.setText(getString(R.string.get_credits_by_daily_check_in_tip, AppUtils.formatCredits(this, addedCredits, false)));
        creditsDialog = AppUtils.createDialog(this, dl);
        creditsDialog.setCancelable(false);
        enjoy.setOnClickListener(new CheckInEnjoyClickListener(this));
        creditsDialog.show();
    }

    /**
     * Always shows seven rows, one per day, and draws the first checkedDays rows as checked. For
     * example, a count of 3 highlights Day 1 to Day 3 with header colors 0–2 and shows the credit
     * icon only on those rows.
     */
    class CheckInHistoryAdapter extends BaseAdapter {
        private int checkedDays = 0;
        final static int DAYS = 7;

        public CheckInHistoryAdapter(int cd) {
            checkedDays = cd;
        }

        /**
         * Called from the handler after a successful check-in to redraw the rows with the new
         * count.
         */
        protected void setCheckedDays(int cd) {
            checkedDays = cd;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return DAYS;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View currView = convertView;

            if (currView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                currView = inflater.inflate(R.layout.item_checkin_history, parent, false);
                viewHolder.headerView = currView.findViewById(R.id.v_header);
                viewHolder.dayIndexView = (TextView) currView.findViewById(R.id.tv_day_index);
                viewHolder.creditValueView = (TextView) currView.findViewById(R.id.check_in_credit_value);
                viewHolder.creditIconView = (ImageView) currView.findViewById(R.id.check_in_credit_icon);
                currView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) currView.getTag();
            }

            // Both branches set every property, because a recycled row view keeps whatever the
            // previous row set.
            if (position <= checkedDays - 1) {
                viewHolder.headerView.setVisibility(View.VISIBLE);
                Drawable headerBg = viewHolder.headerView.getBackground();
                // Tints the header background with the color at this row's index in the resource
                // array.
                headerBg.setColorFilter(headerColors[position], PorterDuff.Mode.SRC_IN);
                viewHolder.dayIndexView.setTextColor(getResources().getColor(R.color.md_black_0));
                viewHolder.dayIndexView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                    getResources().getDimension(R.dimen.text_size_huge));
                viewHolder.creditIconView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.headerView.setVisibility(View.INVISIBLE);
                viewHolder.dayIndexView.setTextColor(getResources().getColor(R.color.md_black_2));
                viewHolder.dayIndexView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                    getResources().getDimensionPixelSize(R.dimen.text_size_normal));
                viewHolder.creditIconView.setVisibility(View.INVISIBLE);
            }
            viewHolder.dayIndexView.setText("Day " + (position + 1));
            // Uses the same rates as the hint, multiplied by 100 into cents.
            double creditValue = dayRates[position];
            creditValue = MathUtils.multiply(creditValue, 100.0D);
            viewHolder.creditValueView.setText(creditValue + " cents");

            return currView;
        }

        class ViewHolder {
            View headerView;
            TextView dayIndexView;
            TextView creditValueView;
            ImageView creditIconView;

            ViewHolder() {
            }
        }

    }

    /**
     * Builds a non-cancelable progress dialog. The ring turns once every 12 s, and the coin,
     * through Rotate3dAnimation, makes 16 full turns every 12 s; both repeat forever.
     */
    private Dialog createLoadingDialog(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.check_in_loading_view, null);
        RelativeLayout loadingDialogLayout = (RelativeLayout) view.findViewById(R.id.conn_loading_layout);
        ImageView loadingImage = (ImageView) view.findViewById(R.id.conn_loading_image);
        ImageView coinImage = (ImageView) view.findViewById(R.id.conn_loading_coin_image);

        AnimationSet animationSet = new AnimationSet(true);
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                                                              RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(12000);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        animationSet.addAnimation(rotateAnimation);
        loadingImage.startAnimation(animationSet);


        try {
            // The bitmap is decoded only to find the coin's center for the 3D pivot. Any failure
            // is caught: the coin then stays still, and the dialog still works.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_coin_img);
            float centerX = bitmap.getWidth() / 2.f;
            float centerY = bitmap.getHeight() / 2.f;
            Animation invertAnimation = new Rotate3dAnimation(activity, 0, 360 * 16, centerX, centerY, 1, true);
            invertAnimation.setDuration(12000);
            invertAnimation.setRepeatCount(Animation.INFINITE);
            coinImage.startAnimation(invertAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Dialog loadingDialog = new Dialog(activity, R.style.Dialog);

        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(loadingDialogLayout,

                                     new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

    /**
     * Runs each step of the check-in on the main thread. Each case first removes any queued
     * messages with the same code, so a duplicate already in the queue does not act a second time.
     */
    public class MessageHandler extends Handler {
        final static int DISPLAY_DATA_TASK = 1003;
        final static int RESET_TITLE_TASK = 1004;
        final static int DISPLAY_AD = 1001;
        final static int TIMEOUT = 1002;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT:
                    removeMessages(TIMEOUT);
                    resetAfterTimeout();
                    break;
                // Expects arg1 to be the new consecutive-day count, and obj, when present, to be a
                // Double with the credits added. The loading dialog closes before the credits
                // dialog opens.
                case DISPLAY_DATA_TASK:
                    removeMessages(DISPLAY_DATA_TASK);
                    dismissLoadingDialog();
                    if (msg.obj!= null) {
                        double addedCredits = (Double) msg.obj;
                        showCreditsDialog(addedCredits);
                    }
                    if (adapter != null) {
                        adapter.setCheckedDays(msg.arg1);
                        showRateForDay(msg.arg1);
                    }

                    if (titleView != null) {
                        titleView.setText(getString(R.string.check_in_success));
                    }
                    break;
                // Closes the loading dialog and puts the history title back, without changing the
                // list.
                case RESET_TITLE_TASK:
                    removeMessages(RESET_TITLE_TASK);
                    dismissLoadingDialog();
                    if (titleView != null) {
                        titleView.setText(getString(R.string.check_in_history));
                    }
                    break;
                // Clearing adLoadPending first stops the ad-load failure path from posting another
                // DISPLAY_AD after the check-in has been submitted.
                case DISPLAY_AD:
                    adLoadPending = false;
                    removeMessages(DISPLAY_AD);
                    CommonUser currentUser = CommonUser.getCurrentUser();
                    submitCheckIn(currentUser);
                    break;
                default:
                    break;
            }
        }
    }
}
