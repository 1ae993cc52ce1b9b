/*
 * Lets a user pick a subscription plan that either buys a newly chosen phone number or renews the
 * number already on their account, then reports a finished subscription purchase to the server.
 * onCreate picks buy or renew mode from the logged-in user's stored number. It fills a plan list
 * whose labels come from a string array and whose prices and SKUs come from fetchSubscribeList,
 * and the button starts a subscribe or upgrade through BillingManager. BillingManager calls back
 * into onPurchasesUpdated and onBillingError. A subscription purchase that follows a button press
 * goes to subScribe, which posts the purchase details with an md5 digest and shows a success or
 * failure dialog. The selected row index is shared by the list, the button handler and
 * SharedPreferences, and mStopping, toggled by onStart and onStop, decides whether server replies
 * are parsed.
 */
package com.prinono.callfree.modules.number;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import com.android.billingclient.api.N;
import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.util.AppUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.PhoneFormatter;
import com.prinono.callfree.util.ToastUtil;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.billing.core.BillingManager;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.http.ActivityResponseHandler;
import com.prinono.callfree.modules.entity.SubscribeInfo;
import com.prinono.callfree.modules.entity.SubscribeItem;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.loopj.android.http.r;

import lib.common.core.net.http.AnalyticsManager;
import lib.common.core.config.AppComponentHolder;
import lib.common.stats.EventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PickNumberActivity extends BaseActivity implements BillingManager.BillingListener {
    private static final String TAG = "PickNumberActivity";
    private static final boolean DBG = false;
    /**
     * Keys for intent extras and request fields. PARAMS_EXPIRED holds an expiry in epoch
     * milliseconds, since onCreate compares it with System.currentTimeMillis, and
     * PARAMS_PHONENUMBER is also the name of the number field posted by subScribe.
     */
    public static final String PARAMS_PHONENUMBER = "PhoneNumber";
    public static final String PARAMS_EXPIRED = "expiredTime";
    public static final String PARAMS_PRODUCT = "product";
    public static final String PARAMS_EXPIRED_NOTI = "actionTime";
    private Toolbar mToolbar;
    /**
     * True when the logged-in user has no number of their own; chooses buy or renew texts, which
     * string array labels the rows, and which number subScribe sends.
     */
    private boolean mIsBuyNumber;
    private Dialog mAuthProgressDialog;
    /**
     * Set true by onPurchasesUpdated once any subscription purchase is seen, and reset to false
     * only when an update arrives with no purchases at all.
     */
    private boolean mIsSubs;
    private N mPurchase;
    private String[] mTypeArray;
    private SharedPreferences mSharedPreferences;
    /**
     * Row labels; their count sets how many rows the adapter shows.
     */
    List<String> sListType;
    /**
     * Plans paired with the labels by index: row 0 takes plan 0's price and SKU, and so on.
     */
    List<SubscribeItem> sSubscribeList = new ArrayList<>();
    /**
     * Index into both lists above; default 1 selects the second row, and the value is persisted
     * under "renew_mothod_select_position".
     */
    int mSelectedPosition = 1;
    private BillingManager mBillingManager;
    /**
     * Created lazily in subScribe, so onStop only touches it after a purchase has been reported.
     */
    private AnalyticsManager mAsyncHttpClient;
    /**
     * Number passed in through the "tf_number" extra; used only in buy mode.
     */
    private String mSelectNumber;
    /**
     * The user's existing number; when non-empty, the screen is in renew mode.
     */
    private String mTextFunNumber;
    private String mCurrentPrice;
    private MaterialDialog mBuySuccessDialog;
    private MaterialDialog mBuyFailedDialog;
    private MaterialDialog mLowCreditDialog;
    /**
     * Starts true and is false only between onStart and onStop; server callbacks check it before
     * parsing or showing failure.
     */
    private boolean mStopping = true;
    /**
     * Set when the button starts a purchase. Only after that do purchase updates lead to
     * subScribe, and only then are billing errors logged and toasted.
     */
    private boolean mIsClickSubs = false;
    /**
     * Product id of the last subscription purchase seen; when non-empty, the button upgrades from
     * this SKU instead of starting a new subscription.
     */
    private String mSku = "";

    /**
     * Reads the JSON stored under "json_subscribe_list" and parses it with Gson into a
     * SubscribeInfo. When the string is empty, fails to parse, parses to null or has no
     * subscribe_list, three built-in plans are used: one month, three months and a year, in that
     * order. For example, stored JSON without a subscribe_list field yields exactly those three
     * defaults. The returned order must match the label arrays, because rows pair with plans by
     * index.
     */
    public static List<SubscribeItem> fetchSubscribeList() {
        String sub_info_string = AppComponentHolder.getInstance().getPrefs().getString("json_subscribe_list");
        SubscribeInfo sInfo = new SubscribeInfo();
        if (!TextUtils.isEmpty(sub_info_string)) {
            try {
                // A parse failure is swallowed, leaving the empty SubscribeInfo created above,
                // which then falls through to the defaults.
                sInfo = new Gson().fromJson(sub_info_string, new TypeToken<SubscribeInfo>() {}.getType());
            } catch (Exception ignore) {
            }
        }
        // Gson returns null for input such as the JSON literal null, so this guard keeps the field
        // access below from failing.
        if (sInfo == null) {
            sInfo = new SubscribeInfo();
        }
        if (sInfo.subscribe_list == null) {
            sInfo.subscribe_list = new ArrayList<>();
            SubscribeItem item1 = new SubscribeItem();
            item1.price = "1.49";
            item1.sku ="subscription_callfree_1month";

            SubscribeItem item2 = new SubscribeItem();
            item2.price = "3.99";
            item2.sku ="subscription_callfree_3months";

            SubscribeItem item3 = new SubscribeItem();
            item3.price = "13.99";
            item3.sku ="subscription_callfree_year";
            sInfo.subscribe_list.add(item1);
            sInfo.subscribe_list.add(item2);
            sInfo.subscribe_list.add(item3);
        }

        return sInfo.subscribe_list;
    }

    /**
     * Sets up the screen in buy or renew mode, or hands off to NumberActivity when a number-less
     * user arrives after the expiry time. Views, list and button are wired only after that check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_number_layout);
        final CommonUser user = CommonUser.getCurrentUser();
        // The activity is both context and listener, so every billing callback arrives at the
        // methods of this class.
        mBillingManager = new BillingManager(this,this);
        if(user.isLogin()){
            mTextFunNumber = user.getTFPhoneNum();
        }
        // A missing extra gives 0, which skips the expiry check below.
        long expiredDate = getIntent().getLongExtra(PARAMS_EXPIRED, 0);
        long now = System.currentTimeMillis();
        if (TextUtils.isEmpty(mTextFunNumber)) {
            // Example: expiredDate=1000 and now=2000 send the user to NumberActivity and finish;
            // expiredDate=0 falls through to buy mode. The return keeps the rest of setup from
            // running on a finishing activity.
            if (expiredDate>0&&now>expiredDate) {
                Intent intent = new Intent(PickNumberActivity.this, NumberActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            mIsBuyNumber = true;
        } else {
            mIsBuyNumber = false;
        }

        TextView pick_number_tv1 = (TextView)findViewById(R.id.pick_number_tv1);
        TextView pick_number_tv2 = (TextView)findViewById(R.id.pick_number_tv2);
        TextView pick_number_tv3 = (TextView)findViewById(R.id.pick_number_tv3);
        if (mIsBuyNumber) {
            // The number arrives without a leading plus, which is prepended before formatting; the
            // same raw value is posted later by subScribe.
            mSelectNumber = getIntent().getStringExtra("tf_number");
            pick_number_tv2.setText(PhoneFormatter.format("+" + mSelectNumber));
        } else {
            pick_number_tv1.setText(getString(R.string.renew_number_text1));
            pick_number_tv2.setText(PhoneFormatter.format("+" + mTextFunNumber));
            // INVISIBLE hides the third line but keeps its space in the layout.
            pick_number_tv3.setVisibility(View.INVISIBLE);
        }
        mSharedPreferences = AppPreferences.getInstance().getSharedPreferences();
        // Restores the plan chosen on an earlier visit; 1 when none was saved.
        mSelectedPosition = mSharedPreferences
                .getInt("renew_mothod_select_position", 1);
        if (mIsBuyNumber) {
            mTypeArray = getResources().getStringArray(
                    R.array.buy_number_type);
        } else {
            mTypeArray = getResources().getStringArray(
                    R.array.renew_type);
        }
        // A fixed-size list backed by the resource array; the adapter reads labels and the row
        // count from it.
        sListType = Arrays.asList(mTypeArray);
        sSubscribeList = fetchSubscribeList();


        ListView listView = (ListView) findViewById(R.id.number_type_listview);

        final ShowRenewTypeAdapter adapter = new ShowRenewTypeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // commit writes synchronously before the redraw, so the saved choice and the
                // checkmark move together.
                mSelectedPosition = position;
                mSharedPreferences.edit()
                        .putInt("renew_mothod_select_position", mSelectedPosition)
                        .commit();
                adapter.notifyDataSetChanged();
            }
        });
        setupToolBar();
        final Button btnGetNumber = (Button) findViewById(R.id.get_number);
        if (mIsBuyNumber) {
            btnGetNumber.setText(getString(R.string.get_number));
        } else {
            btnGetNumber.setText(getString(R.string.renew));
        }

        btnGetNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!user.isLogin()){
                    return;
                }
                // Guards a selection that has no matching plan, such as a saved index from a
                // longer label array.
                if (mSelectedPosition >= sSubscribeList.size()) {
                    return;
                }

                String sku = sSubscribeList.get(mSelectedPosition).sku;
                try {
                    if (mBillingManager != null && !TextUtils.isEmpty(sku)) {
                        mIsClickSubs = true;
                        EventLogger.logEvent(PickNumberActivity.this, "click_sub_btn");
                        // Uses indices 0 to 2, so sSubscribeList must hold at least three plans
                        // here. The selected SKU is passed together with this full list.
                        ArrayList<String> skuList=new ArrayList<>();
                        skuList.add(sSubscribeList.get(0).sku);
                        skuList.add(sSubscribeList.get(1).sku);
                        skuList.add(sSubscribeList.get(2).sku);
                        // With a known current subscription, the purchase upgrades from mSku;
                        // otherwise it starts a new one. Both calls pass "subs" as the product
                        // type.
                        if(!TextUtils.isEmpty(mSku)){
                            mBillingManager.upgrade(sku, skuList, mSku, "subs");
                        }else {
                            mBillingManager.subscribe(sku, skuList, "subs");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        EventLogger.logEvent(this, "subscription_show");
    }

    /**
     * Must run after mIsBuyNumber is set, because the title depends on it. The navigation arrow
     * just finishes the activity.
     */
    private void setupToolBar() {
        mToolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
        if (mIsBuyNumber) {
            mToolbar.setTitle(R.string.pick_your_number);
        } else {
            mToolbar.setTitle(R.string.tf_renewal_title);
        }
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_nav_back);
        mToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    /**
     * Builds a non-cancelable tip dialog whose body is a plain TextView, styled after build. OK
     * opens NumberActivity and closes this screen. The dialog is kept in mBuyFailedDialog so the
     * callback and onDestroy can dismiss it; each call replaces the previous reference.
     */
    private void showBuyFailedDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.title_activity_tips);
        builder.customView(new TextView(this));
        builder.positiveText(R.string.ok);
        builder.positiveColor(R.color.edit_dialog_positive_color);
        builder.titleColor(R.color.text_fun_profile_setting_item_color);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent(PickNumberActivity.this, NumberActivity.class);
                startActivity(intent);
                mBuyFailedDialog.dismiss();
                finish();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });

        mBuyFailedDialog = builder.build();
        // The cast holds because a TextView was passed to customView above.
        TextView customView = (TextView) mBuyFailedDialog.getCustomView();
        customView.setText(getResources().getString(R.string.buy_failed_tips));
        customView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        customView.setTextColor(getResources().getColor(R.color.md_gray_0));
        mBuyFailedDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        mBuyFailedDialog.setCancelable(false);
        mBuyFailedDialog.show();
    }

    /**
     * Text depends on mode. The positive button brings up MainActivity with SINGLE_TOP, so an
     * instance already on top is reused instead of stacked; this activity stays open. The dialog
     * cannot be cancelled by back or outside taps.
     */
    private void showBuySuccessDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.buy_number_success_dialog, null);
        TextView benefits = (TextView) dialogView.findViewById(R.id.buy_number_benifits);
        if (mIsBuyNumber) {
            benefits.setText(getString(R.string.buy_number_benifits));
        } else {
            benefits.setText(getString(R.string.renew_success));
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getString(R.string.congratulations));
        builder.customView(dialogView);
        builder.positiveText(R.string.btn_i_know);
        builder.positiveColor(R.color.text_fun_buy_number_tips_positive_color);
        builder.titleColor(R.color.text_fun_buy_number_tips_title_color);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent(PickNumberActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                mBuySuccessDialog.dismiss();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                mBuySuccessDialog.dismiss();
            }
        });

        mBuySuccessDialog = builder.build();
        mBuySuccessDialog.setCancelable(false);
        mBuySuccessDialog.show();
    }

    /**
     * Caches a row's three views on its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView chargeType;
        TextView chargePrice;
        ImageView choiceIndicator;
    }

    /**
     * Shows the given credit amount, formatted by AppUtils.formatAmount, inside the
     * low_credit_tips text. The positive button opens MainActivity with the
     * "com.prinono.callfree.ACTION_SHOW_CREDIT" action and REORDER_TO_FRONT, so an existing
     * instance is moved forward instead of recreated.
     */
    private void showLowCreditBuyDialog(double currentCredits) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.customView(new TextView(this));
        builder.positiveText(R.string.sign_in_credits_title);
        builder.positiveColor(R.color.text_fun_buy_number_tips_positive_color);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent(PickNumberActivity.this, MainActivity.class);
                intent.setAction("com.prinono.callfree.ACTION_SHOW_CREDIT");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                mLowCreditDialog.dismiss();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                mLowCreditDialog.dismiss();
            }
        });

        mLowCreditDialog = builder.build();
        TextView customView = (TextView) mLowCreditDialog.getCustomView();
        customView.setText(
                getString(R.string.low_credit_tips,
                        AppUtils.formatAmount(this, currentCredits, true)));
        customView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.text_fun_text_fun_buy_number_tips_message_size));
        customView.setTextColor(
                getResources().getColor(R.color.text_fun_buy_number_tips_title_color));
        mLowCreditDialog.show();
    }

    /**
     * Rows come from sListType. Prices come from sSubscribeList at the same index, and the
     * selection mark comes from mSelectedPosition.
     */
    private class ShowRenewTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sListType.size();
        }

        @Override
        public Object getItem(int position) {
            return sListType.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the label's hashCode, so two equal labels share an id.
            return (long) sListType.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.renew_method_item, parent, false);
                holder = new ViewHolder();
                holder.chargeType = (TextView) convertView
                        .findViewById(R.id.sms_charge_type);
                holder.chargePrice = (TextView) convertView
                        .findViewById(R.id.sms_charge_price);
                holder.choiceIndicator = (ImageView) convertView
                        .findViewById(R.id.choice_which_type_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.chargeType.setText(sListType.get(position));
            // A row past the end of the plan list gets no price text set here.
            if (position < sSubscribeList.size()) {
                holder.chargePrice.setText(sSubscribeList.get(position).price + "$");
            }
            // The indicator is always visible; only its image marks the selected row.
            holder.choiceIndicator.setVisibility(View.VISIBLE);
            if (mSelectedPosition == position) {
                holder.choiceIndicator
                        .setImageResource(R.drawable.ic_selected_circle_pry_clr);
            } else {
                holder.choiceIndicator.setImageResource(R.drawable.ic_con_unselected);
            }
            return convertView;
        }

    }

    /**
     * Releases billing and dismisses any dialog still held, so none outlives the window. Dismiss
     * errors are ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBillingManager != null) {
            mBillingManager.release();
        }
        try {
            if (mAuthProgressDialog != null) {
                mAuthProgressDialog.dismiss();
            }
            if (mBuySuccessDialog != null) {
                mBuySuccessDialog.dismiss();
            }
            if (mBuyFailedDialog != null) {
                mBuyFailedDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onBillingClientSetupFinished() {

    }

    /**
     * Ignored after destruction. Each purchase whose productId contains "subscription" and has a
     * non-empty purchaseToken is handled, stored in the fields and saved under the pref_sub_*
     * keys; with several matches, the last one wins. Example: after tapping the 3-month plan, an
     * update holding "subscription_callfree_3months" sets mSku and, with mIsClickSubs true,
     * reaches subScribe.
     */
    @Override
    public void onPurchasesUpdated(List<N> purchases) {
        if (isActivityDestroyed()) return;
        if (purchases == null || purchases.isEmpty()) {
            mIsSubs = false;
        } else {
            for (N purchase : purchases) {
                String productId = purchase.g();
                String orderId = purchase.a();
                String purchaseToken = purchase.e();
                if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(purchaseToken)
                        && productId.contains("subscription")) {
                    mBillingManager.handlePurchase(purchase);
                    mSku=productId;
                    mIsSubs = true;
                    mPurchase = purchase;
                    AppPreferences.getInstance().putString("pref_sub_sku", productId);
                    AppPreferences.getInstance().putString("pref_sub_orderId", orderId);
                    AppPreferences.getInstance().putString("pref_sub_token", purchaseToken);
                }
            }
        }

        // All three must hold, so purchases reported before any button press are saved but not
        // posted to the server.
        if (mIsSubs && mIsClickSubs && mPurchase != null) {
            EventLogger.logEvent(this, "subscription_success");
            subScribe(mPurchase);
        }
    }

    @Override
    public void onConsumeFinished(String token, int result) {

    }

    /**
     * Ignored after destruction. Failures are logged with their code, and a toast is shown, only
     * after the button was pressed; other statuses stay silent.
     */
    @Override
    public void onBillingError(int status) {
        if (isActivityDestroyed()) return;
        if (mIsClickSubs) {
            Bundle b = new Bundle();
            b.putInt("error_code", status);
            EventLogger.logEvent(PickNumberActivity.this, "subscription_failed", b);
        }
        // billing response codes that show the error toast
        switch (status) {
            case 2:
                if (mIsClickSubs) {
                    ToastUtil.showToast(getString(R.string.text_subs_error_msg));
                }
                break;
            case 3:
                if (mIsClickSubs) {
                    ToastUtil.showToast(getString(R.string.text_subs_error_msg));
                }
                break;
            case 6:
                if (mIsClickSubs) {
                    ToastUtil.showToast(getString(R.string.text_subs_error_msg));
                }
                break;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopping = false;
    }

    /**
     * Marks the activity stopped, so pending server callbacks skip their parsing, and calls
     * a(true) on the HTTP client if one was created.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mStopping = true;
        if (mAsyncHttpClient != null) {
            mAsyncHttpClient.a(true);
        }
    }

    /**
     * Returns silently, with no dialog, when the activity is destroyed, the user is not logged in
     * or TwilioManager has no credential. Otherwise it shows a progress dialog, sets the session
     * to the user's uid and a timestamp, and posts the account and purchase values to
     * BUY_NUMBER_URL with an md5 digest. The reply decides between the success and failure
     * dialogs.
     */
    public void subScribe(N purchase) {
        if (isActivityDestroyed()) return;
        CommonUser cuser = CommonUser.getCurrentUser();
        if (!cuser.isLogin()) {
            return;
        }
        TwilioManager tf = TwilioManager.getInstance();
        String cred = tf.getCredential();
        if (TextUtils.isEmpty(cred)) {
            return;
        }
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = AnalyticsManager.getInstance();
        }
        mAuthProgressDialog = DialogUtils.createProgressDialog((Context) this,
                getString(R.string.purchasing_number));
        if (mAuthProgressDialog != null && !mAuthProgressDialog.isShowing()) {
            mAuthProgressDialog.show();
        }
        String uid = cuser.getUid();
        // timeStamp
        String ts = CommonUser.getTimestampStr();
        mAsyncHttpClient.setSession(uid, ts);
        r params = new r();
        String area = cuser.getRegArea();
        String num = cuser.getNumParam();
        String type = cuser.getLoginType();
        // Device logins send an empty area, and that empty string also goes into the digest.
        if ("device".equals(type)) {
            area = "";
        }

        String orderId = purchase.a();
        String packageName = this.getPackageName();
        String productId = purchase.g();
        String purToken = purchase.e();
        params.b("area", area);
        params.b("num", num);
        String phoneNumber = "";
        // Buy mode reports the number chosen on the previous screen; renew mode reports the user's
        // own number.
        if (mIsBuyNumber) {
            phoneNumber = mSelectNumber;
        } else {
            phoneNumber = mTextFunNumber;
        }
        params.b(PARAMS_PHONENUMBER, phoneNumber);
        params.b("type", type);
        params.b("orderId", orderId);
        params.b("packageName", this.getPackageName());
        params.b("productId", productId);
        params.b("purchaseToken", purToken);
        // request signature over all parameters plus credential, device id and native key
        String meta = area + num + phoneNumber + type
                + orderId + packageName + productId + purToken
                + cred + AppUtils.getDeviceId(this)
                + CipherUtils.getCipherKeyFromJNI();
        // The digest covers the values in exactly the order concatenated above, so adding,
        // removing or reordering a value changes the md5.
        String md5 = AnalyticsManager.md5(meta.getBytes());
        params.b("md5", md5);
        mAsyncHttpClient.post(ApiConstants.BUY_NUMBER_URL, params,
                new ActivityResponseHandler(this, 2) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) {
                            // hide keeps the dialog object, so onDestroy can still dismiss it.
                            mAuthProgressDialog.hide();
                        }
                        boolean success = false;
                        // The reply is parsed only while the activity is started. When stopped,
                        // success stays false, so the failure dialog below is still shown.
                        if (!mStopping) {
                            try {
                                if (response != null) {
                                    JSONObject buyResult = new JSONObject(new String(response));
                                    // Success needs a "result" field equal to true; a missing
                                    // field gives false.
                                    success = buyResult.optBoolean("result", false);
                                    if (success) {
                                        org.greenrobot.eventbus.e.a().a(new RefreshUserInfoEvent());
                                        EventLogger.logEvent(PickNumberActivity.this,
                                                "sub_buy_num_success");
                                        showBuySuccessDialog();
                                    } else {
                                        EventLogger.logEvent(PickNumberActivity.this,
                                                "sub_buy_num_failed");
                                    }
                                } else {
                                    EventLogger.logEvent(PickNumberActivity.this,
                                            "sub_buy_num_failed");
                                }
                            } catch (Exception e) {
                                EventLogger.logEvent(PickNumberActivity.this,
                                        "sub_buy_num_failed");
                            }
                        }
                        if (!success) {
                            showBuyFailedDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headersArray,
                            byte[] errorResponseBody, Throwable error) {
                        // While stopped, a failure is neither logged nor shown, and the progress
                        // dialog is left as is.
                        if (!mStopping) {
                            EventLogger.logEvent(PickNumberActivity.this, "sub_buy_num_failed");
                            if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) {
                                mAuthProgressDialog.hide();
                            }
                            showBuyFailedDialog();
                        }
                        // The parent handler runs on every failure, whether or not the activity is
                        // stopped.
                        super.onFailure(statusCode, headersArray, errorResponseBody, error);
                    }
                });
    }
}
