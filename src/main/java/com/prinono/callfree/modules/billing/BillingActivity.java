/*
 * Shows the screen for a one-off in-app purchase and keeps a persisted premium flag in step with
 * it. onCreate reads the flag from AppPrefs and draws either the owned state or the buy state. It
 * then builds an IabHelper from a resource public key and starts setup when the network is
 * available. Listener objects created during field initialisation handle setup, purchase results
 * and button taps, and call back into this activity. updateUi is the one place that maps a
 * BillingResult response code to visible views and to the purchase button's listener. On back, an
 * owned purchase is saved and the app restarted.
 */
package com.prinono.callfree.modules.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.common.utils.NetworkUtils;
import com.prinono.callfree.external.widget.BaseListAdapter;
import com.prinono.callfree.external.widget.EasyLinearLayout;
import com.prinono.callfree.util.AppPrefs;
import com.prinono.callfree.util.AppRestarter;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.billing.util.BillingResult;
import com.prinono.callfree.modules.billing.util.BillingTask;
import com.prinono.callfree.modules.billing.util.IabHelper;
import com.umeng.analytics.MobclickAgent;

public class BillingActivity extends BaseActivity implements View.OnClickListener {
    private TextView productName;
    private TextView productSummary;
    private TextView statusText;
    /**
     * updateUi swaps this button's click listener between buyClickListener and okClickListener, so
     * its action depends on the last response code shown.
     */
    View purchaseButton;

    IabHelper iabHelper;

    private String[] proInfoList;
    BaseListAdapter introAdapter;
    EasyLinearLayout introLayout;
    ProgressDialog progressDialog;
    /**
     * Only updateUi's owned states (7, 9900, 9902) set this to true, and nothing here resets it.
     * onBackPressed reads it to decide whether to persist and restart.
     */
    boolean purchased = false;
    /**
     * Mirrors the int stored under "pref_messages_premium". loadTank reads it with a default of 0,
     * and onCreate treats 0 as not owned and any other value as owned.
     */
    int premiumTank;

    /**
     * These listeners are built while fields initialise, before onCreate runs, and each receives
     * this activity so it can reach its fields and methods.
     */
    IabHelper.OnIabSetupFinishedListener setupListener = new HelperSetupListener(this);

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new PurchaseFinishedListener(this);

    private View.OnClickListener buyClickListener = new BuyClickListener(this);

    private View.OnClickListener okClickListener = new OkClickListener(this);


    /**
     * A non-cancelable progress dialog is shown before setup begins. StartSetupCallback receives
     * this activity to report the outcome.
     */
    private void startBillingSetup() {
        Log.d("InAppBilling", "Starting setup.");
        showProgressDialog(null, "Starting setup...");
        iabHelper.startSetup(new StartSetupCallback(this));
    }

    void logError(String errorMsg) {
        Log.e("InAppBilling", "**** TrivialDrive Error: " + errorMsg);
    }

    void initViews() {
        introLayout = (EasyLinearLayout) findViewById(R.id.pro_intro);
        proInfoList = getResources().getStringArray(R.array.pro_infor_list);
        // Only updateUi's 9901 case attaches the adapter, so proInfoList and introAdapter must
        // exist before onCreate's first updateUi call.
        introAdapter = new IntroAdapter();
    }

    /**
     * Runs the task at once on the calling thread and always reports true.
     */
    boolean runDeferred(BillingTask deferredTask) {
        deferredTask.run();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d("InAppBilling", "onBackPressed.");
        // premiumTank is forced to 1 and committed before the restart, so the next onCreate loads
        // a non-zero value and opens in the owned state 9900. The restart is requested before
        // super.onBackPressed finishes this activity.
        if (purchased) {
            Log.d("InAppBilling", "onBackPressed. restartApp");
            premiumTank = 1;
            saveTank();
            AppRestarter.restartApp(getBaseContext());
        } else {
            Log.d("InAppBilling", "onBackPressed. showBillingScreenAd");
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("InAppBilling", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper sees every result first, because it started the purchase flow with request
        // code 10001. Only results it declines reach the superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("InAppBilling", "onActivityResult handled by IABUtil.");
        }
    }

    final class IntroAdapter extends BaseListAdapter {

        @Override
        public int getCount() {
            // One row per entry of the pro_infor_list string array.
            return proInfoList.length;
        }

        public Object getItem(int position) {
            return proInfoList[position];
        }

        @Override
        public View getView(int position, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.pro_intro, parent, false);
            TextView tv = (TextView) view.findViewById(R.id.pro_intro);
            // Rows are numbered from one, so position 0 holding "abc" reads "1. abc".
            tv.setText(position + 1 + ". " + ((String) getItem(position)));
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == R.id.purchase) {
            try {
                // Requests the "msg_pro_no_ads" product with request code 10001 and an empty
                // payload, and the result arrives through purchaseListener. If another helper
                // operation is still running, the tap does nothing.
                iabHelper.launchPurchaseFlow(this, "msg_pro_no_ads", 10001, purchaseListener, "");
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Ignored: another async operation is in progress
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_activity);
        Toolbar toolbar = (Toolbar) findViewById(com.amazon.device.ads.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.billing_activity_title);
        }
        loadTank();
        productSummary = (TextView) findViewById(R.id.product_pro_summary);
        productName = (TextView) findViewById(R.id.product_name_tv);
        statusText = (TextView) findViewById(R.id.statusText);
        purchaseButton = findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(this);
        initViews();
        // The stored flag decides the first screen before billing is reached. 0 gives 9901, the
        // numbered intro list with a Buy button. Any other value gives 9900, the owned text with
        // an OK button, which also sets purchased.
        if (premiumTank == 0) {
            updateUi(new BillingResult(9901, null));
        } else {
            updateUi(new BillingResult(9900, null));
        }
        String pk = getString(R.string.billing_public_key);
        Log.d("InAppBilling", "Creating IAB helper.");
        iabHelper = new IabHelper(this, pk);
        iabHelper.enableDebugLogging(true);
        // With no network, the UI switches to the 9903 message and hides the button. Setup is not
        // started, so the helper exists but is never set up.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            updateUi(new BillingResult(9903, null));
        } else if (iabHelper != null && !iabHelper.setupDone) {
            startBillingSetup();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("InAppBilling", "Destroying helper.");
        // The helper is disposed and cleared after super.onDestroy, so any later callback into
        // this activity finds iabHelper null.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    protected void onPause() {
        // The analytics session pause here pairs with the resume in onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    void loadTank() {
        premiumTank = AppPrefs.getInstance().getPreferences().getInt("pref_messages_premium", 0);
        Log.d("InAppBilling", "Loaded data: tank = " + String.valueOf(premiumTank));
    }

    void saveTank() {
        // commit() writes synchronously, so the value is stored before onBackPressed goes on to
        // restart the app.
        SharedPreferences.Editor spe = AppPrefs.getInstance().getPreferences().edit();
        spe.putInt("pref_messages_premium", premiumTank);
        spe.commit();
        Log.d("InAppBilling", "Saved data: tank = " + String.valueOf(premiumTank));
    }

    public void updateUi(BillingResult result) {
        Log.d("InAppBilling", "updateUi:" + result);
        // The colour is reset first because error cases paint productName red; without the reset,
        // a later owned or buy state would keep red text.
        productName.setTextColor(getResources().getColor(R.color.black_87_alpha));
        // Codes fall into groups. 1, 3, 4, 5, 8 and 9903 show a red message and hide the button. 6
        // and -1002 show a red query-error message but keep a Buy button. 7, 9900 and 9902 show
        // the owned text with an OK button and set purchased. Any other code changes nothing but
        // the colour.
        switch (result.getResponse()) {
            case 1:
                productName.setText(R.string.product_billing_user_canceled);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case 3:
                productName.setText(R.string.product_billing_unavailable);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case 4:
                productName.setText(R.string.product_billing_item_unavailable);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case 5:
                productName.setText(R.string.product_billing_developer_error);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case 6:
                productName.setText(R.string.product_inventory_query_error);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                statusText.setText(R.string.product_action_btn_buy);
                purchaseButton.setOnClickListener(buyClickListener);
                purchaseButton.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case 7:
                productName.setText(R.string.product_has_buy);
                productName.setVisibility(View.VISIBLE);
                statusText.setText(R.string.product_action_btn_ok);
                purchaseButton.setOnClickListener(okClickListener);
                purchaseButton.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                purchased = true;
                break;
            case 8:
                productName.setText(R.string.product_billing_item_not_owned);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case -1002:
                productName.setText(R.string.product_inventory_query_error);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                statusText.setText(R.string.product_action_btn_buy);
                purchaseButton.setOnClickListener(buyClickListener);
                purchaseButton.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
            case 9900:
                productName.setText(R.string.product_has_buy);
                productName.setVisibility(View.VISIBLE);
                statusText.setText(R.string.product_action_btn_ok);
                purchaseButton.setOnClickListener(okClickListener);
                purchaseButton.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                purchased = true;
                break;
            // Unlike the other cases, 9901 neither sets productName's text nor hides
            // productSummary, and it is the only case that shows introLayout.
            case 9901:
                productName.setVisibility(View.GONE);
                statusText.setText(R.string.product_action_btn_buy);
                purchaseButton.setOnClickListener(buyClickListener);
                purchaseButton.setVisibility(View.VISIBLE);
                introLayout.setAdapter(introAdapter);
                introLayout.setVisibility(View.VISIBLE);
                break;
            case 9902:
                productName.setText(R.string.product_has_buy);
                productName.setVisibility(View.VISIBLE);
                statusText.setText(R.string.product_action_btn_ok);
                purchaseButton.setOnClickListener(okClickListener);
                purchaseButton.setVisibility(View.VISIBLE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                purchased = true;
                break;
            case 9903:
                productName.setText(R.string.product_billing_no_network);
                productName.setTextColor(Color.RED);
                productName.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                introLayout.setVisibility(View.GONE);
                productSummary.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * true shows the dialog with the default title and message. false dismisses the most recently
     * shown dialog, if there is one.
     */
    void showProgress(boolean show) {
        if (show) {
            showProgressDialog(null, null);
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A null title or message falls back to string resources. The dialog is indeterminate and not
     * cancelable, so it stays until code dismisses it. Each call overwrites the progressDialog
     * reference.
     */
    final void showProgressDialog(String title, String message) {
        if (title == null) {
            title = getString(R.string.billing_progress_title);
        }
        if (message == null) {
            message = getString(R.string.billing_progress_msg);
        }
        progressDialog = ProgressDialog.show(this, title, message, true, false);
    }
}
