/*
 * Runs the app's purchase handling from a fragment. Event-bus messages start a subscription or
 * one-time purchase flow, and a billing data listener reacts to queried and updated purchases. The
 * volatile purchaseState ties the two together: an event handler moves it from STATE_NONE to
 * STATE_SUBSCRIBE or STATE_IAP, and the listener routes the purchase and then resets it. The
 * listener sends subscriptions to the number-picking screen or the restore endpoint, and sends
 * one-time purchases to the credit endpoint. Event observers are registered in onCreate, but the
 * billing listener only in onCreateView, because it is bound to the view lifecycle owner.
 */
package call.free.international.phone.callfree.module.realization.billing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.credit.bean.AddCreditBean;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.user.CommonUser;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.LogUtils;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.evroria.billing.Billing;

import dialog.MaterialDialog;
import callbacks.BillingDataResponseListener;
import app.util.image.PhoneNumberHelper;

import java.util.List;

/**
 * Created through newInstance and kept across configuration changes by setRetainInstance in
 * onCreate.
 */
public class BillingHolderFragment extends Fragment {

    /**
     * Inflated layout root, used as the anchor view for billing error toasts.
     */
    View rootView;
    /**
     * Overwritten for every purchase in a queried list, whatever its type, so after the loop these
     * hold the last purchase's values.
     */
    private String productId;
    private String subscriptionPurchaseToken;
    /**
     * Details of the last subscription seen in a query; they are not cleared when a later query
     * finds no subscription, so earlier values remain and still drive startPickNumber and the
     * SubscriptionActivity check.
     */
    private String orderId;
    private String purchaseToken;
    private long purchaseTime;
    private String sku;

    /**
     * Details of the last non-subscription purchase in a query, read later by verifyIapPurchase.
     */
    private String iapOrderId;
    private String iapPurchaseToken;
    private long iapPurchaseTime;
    private String iapSku;
    /**
     * Set only by startPurchaseFlow (subscriptions) and cleared by the listener after it logs one
     * success or failure event for that launch.
     */
    private boolean purchaseInProgress;

    /**
     * Makes the listener open SubscriptionActivity at most once per fragment instance.
     */
    private boolean subscriptionPrompted;
    /**
     * The latest congratulations dialog; its button handlers dismiss this field rather than the
     * dialog argument they receive.
     */
    private MaterialDialog congratsDialog;

    /** No purchase in progress. */
    private final int STATE_NONE = -1;
    private final int STATE_SUBSCRIBE = 0;
    private final int STATE_IAP = 1;

    /**
     * Single-slot guard: a new flow starts only from STATE_NONE, and every routing or error path
     * returns it to STATE_NONE; volatile because event handlers and billing callbacks both read
     * and write it.
     */
    private volatile int purchaseState = STATE_NONE;

    /**
     * Wires four bus messages: start subscription, start one-time purchase, external state reset,
     * and number-purchase success.
     */
    private void observeEvents() {
        EventMessenger.observeForever(new GeneralLetter("messenger_start_sub", getActivity()) {
            @Override
            public void onReceived(ValueBox data) {
                // A saved failed order resumes number picking with the stored details instead of
                // charging again, using the same extras keys as startPickNumber.
                if (SubscriptionStore.getInstance().hasFailedOrder()) {
                    Intent intent = new Intent(getContext(), PickNumberActivity.class);
                    intent.putExtra("orderId", SubscriptionStore.getInstance().getFailedOrderId());
                    intent.putExtra("purchaseToken", SubscriptionStore.getInstance().getFailedOrderToken());
                    intent.putExtra("purchaseTime", SubscriptionStore.getInstance().getFailedOrderTime());
                    intent.putExtra("sku", SubscriptionStore.getInstance().getFailedOrderSku());
                    startActivity(intent);
                } else {
                    // A start message arriving while another flow is active is dropped, not
                    // queued.
                    if (purchaseState == STATE_NONE) {
                        purchaseState = STATE_SUBSCRIBE;
                        startPurchaseFlow(data.data);
                    }
                }
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_start_iap", getActivity()) {
            @Override
            public void onReceived(ValueBox data) {
                if (purchaseState == STATE_NONE) {
                    // The one-time path does not set purchaseInProgress, so launch-flow analytics
                    // only cover subscriptions.
                    purchaseState = STATE_IAP;
                    launchBillingFlow(data.data);
                }
            }
        });

        EventMessenger.observe(new GeneralLetter("messenger_reset_billing_state", getActivity()) {
            @Override
            public void onReceived(ValueBox data) {
                // Lets other screens unblock purchasing when a flow ends outside this fragment's
                // callbacks.
                purchaseState = STATE_NONE;
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_buy_number_success", getActivity()) {
            @Override
            public void onReceived(ValueBox data) {
                // data.data is the purchased number, shown formatted in the dialog before the
                // credit refresh is requested.
                showCongratsDialog(data.data);
                EventMessenger.post("messenger_refresh_credit", ValueBox.of("success"));
            }
        });
    }

    /**
     * Dismisses only a non-null dialog that is currently showing.
     */
    private void dismissDialog(MaterialDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reads the subscription history asynchronously and logs success analytics only when the
     * history holds exactly one record. For example, sku "subscription_callfree_4200" with one
     * record logs the yearly event and then the generic try-all event, while an unmatched sku logs
     * only the generic one.
     */
    private void queryPurchaseHistory(final String sku) {
        Billing.INSTANCE.getBillingClient().queryPurchaseHistoryAsync(
                BillingClient.SkuType.SUBS,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List purchasesList) {
                        if (purchasesList != null && purchasesList.size() == 1) {
                            if (sku.equals("subscription_callfree_1200")) {
                                analytics.Analytics.logEvent("subs_1999_monthly_succeed");
                            } else if (sku.equals("subscription_callfree_4200")) {
                                analytics.Analytics.logEvent("subs_9999_yearly_succeed");
                            }
                            analytics.Analytics.logEvent("sub_success_try_all");
                        }
                    }
                });
    }


    /**
     * Sends the cached one-time purchase fields, with a fixed product string, to the credit
     * endpoint, so the listener must fill the iap fields first. Both success and error reset
     * purchaseState, so a failed call leaves the user free to retry.
     */
    private void verifyIapPurchase() {
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder.addUid(User.getInstance().getUid())
                .url("https://api.app.example/iap.php")
                .checkParam("area", User.getInstance().getRegion())
                .checkParam("uid", User.getInstance().getUid())
                .checkParam("order", iapOrderId)
                .checkParam("package", "call.free.international.phone.call")
                .checkParam("num", User.getInstance().getNumber())
                .checkParam("product", "iap_callfree_1000")
                .checkParam("token", iapPurchaseToken)
                .addParam("time", String.valueOf(iapPurchaseTime))
                .checkFingerprint();
        NetHunter.getInstance().execute(paramsBuilder, new DataCallback<AddCreditBean>(AddCreditBean.class) {
            @Override
            public void onLoading(String msg) {

            }

            @Override
            public void onSuccess(AddCreditBean data) {
                handleCredit(data);
            }

            @Override
            public void onError(int code, String msg) {
                purchaseState = STATE_NONE;
            }

            void handleCredit(AddCreditBean addCredit) {
                // The same credit value updates the user's balance and becomes the analytics
                // "dollars" parameter.
                User.getInstance().refreshCredit(addCredit.credit);
                EventMessenger.post("messenger_refresh_credit");
                Bundle params = new Bundle();
                params.putDouble("dollars", addCredit.credit);
                analytics.Analytics.logEventWithParams("tf_credits_GoogleIAP", params);
                purchaseState = STATE_NONE;
            }
        });
    }

    /**
     * Bound to the view lifecycle owner, so it is registered again on each onCreateView and
     * dropped with the view.
     */
    private void setupBillingListener() {
        Billing.INSTANCE.addBillingDataListener(new BillingDataResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                BillingDataResponseListener.super.onQueryPurchasesResponse(billingResult, list);
                boolean hasSubscription = false;
                if (!list.isEmpty()) {
                    String successOrderId = "";
                    // A purchase counts as a subscription only when its first product id contains
                    // "subscription" and both id and token are non-empty.
                    // "subscription_callfree_1200" with a token takes this branch;
                    // "iap_callfree_1000" goes to the else branch.
                    for (Object purchaseObj : list) {
                        Purchase purchase = (Purchase) purchaseObj;
                        productId = purchase.getProducts().get(0);
                        subscriptionPurchaseToken = purchase.getPurchaseToken();
                        if (!TextUtils.isEmpty(productId)
                                && !TextUtils.isEmpty(subscriptionPurchaseToken)
                                && productId.contains("subscription")) {
                            hasSubscription = true;
                            // An order id is captured for restore only when no flow is active;
                            // during an active subscribe the switch below handles the purchase
                            // instead.
                            if (purchaseState == STATE_NONE) {
                                successOrderId = purchase.getOrderId();
                            }
                            orderId = purchase.getOrderId();
                            purchaseToken = purchase.getPurchaseToken();
                            purchaseTime = purchase.getPurchaseTime();
                            sku = purchase.getProducts().get(0);
                            // Each subscription overwrites the offline sku, so the last one in the
                            // list wins.
                            SubscriptionStore.getInstance().saveOfflineSku(sku);
                            queryPurchaseHistory(sku);

                            analytics.Analytics.logEvent("subscription_success");

                            // Closes the subscribe entry unless a one-time purchase flow is
                            // running.
                            if (purchaseState != STATE_IAP) {
                                EventMessenger.post("close_subscribe_entry_event");
                            }
                        } else {
                            // Also reached by a subscription product whose id or token is empty.
                            iapOrderId = purchase.getOrderId();
                            iapPurchaseToken = purchase.getPurchaseToken();
                            iapPurchaseTime = purchase.getPurchaseTime();
                            iapSku = purchase.getProducts().get(0);
                        }
                    }

                    // Restore runs once per query using the last subscription's cached fields, not
                    // once per purchase.
                    if (!TextUtils.isEmpty(successOrderId)) {
                        // A saved failed order is kept only when it is the very order being
                        // restored, so the start-subscription message can still resume it.
                        if (!TextUtils.equals(successOrderId, SubscriptionStore.getInstance().getFailedOrderId())) {
                            SubscriptionStore.getInstance().clearFailedOrder();
                        }
                        restorePurchase(orderId, sku, purchaseToken, String.valueOf(purchaseTime));
                    }
                } else {
                    // An empty purchase list clears the failed order and resets the device flag.
                    SubscriptionStore.getInstance().clearFailedOrder();
                    AppPrefs.getInstance().putBoolean("different_deviceid ", false);
                }


                if (!hasSubscription) {
                    // Clears the offline sku to "", so hasOfflineSku returns false.
                    SubscriptionStore.getInstance().saveOfflineSku("");
                }


                // Routes a purchase the user just made and ends the flow right after dispatching
                // it.
                switch (purchaseState) {
                    case STATE_SUBSCRIBE:
                        // Uses the cached subscription fields; purchaseTime is turned into a
                        // string here and parsed back to a long in startPickNumber.
                        startPickNumber(orderId, sku, purchaseToken, String.valueOf(purchaseTime));
                        purchaseState = STATE_NONE;
                        break;
                    case STATE_IAP:
                        verifyIapPurchase();
                        purchaseState = STATE_NONE;
                        break;
                    default:
                        break;
                }

                // Prompts for a subscription when no subscription order is known, the user has no
                // number and the fragment is attached.
                if (getActivity() != null && TextUtils.isEmpty(orderId)
                        && TextUtils.isEmpty(User.getInstance().getNumber()) && !subscriptionPrompted) {
                    subscriptionPrompted = true;
                    Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                    startActivity(intent);
                }

                if (purchaseInProgress) {
                    // Success is logged only if an order id is known, and the flag is cleared
                    // either way.
                    if (!TextUtils.isEmpty(orderId)) {
                        analytics.Analytics.logEvent("launch_flow_subscription_success");
                    }
                    purchaseInProgress = false;
                }
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List list) {
                BillingDataResponseListener.super.onPurchasesUpdated(billingResult, list);
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Bundle params = new Bundle();
                    String code;
                    // Maps the code to a readable name for analytics; an unlisted code such as 99
                    // is sent as "99".
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.USER_CANCELED: code = "USER_CANCELED"; break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: code = "FEATURE_NOT_SUPPORTED"; break;
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: code = "SERVICE_UNAVAILABLE"; break;
                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: code = "BILLING_UNAVAILABLE"; break;
                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: code = "ITEM_UNAVAILABLE"; break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR: code = "DEVELOPER_ERROR"; break;
                        case BillingClient.BillingResponseCode.ERROR: code = "ERROR"; break;
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: code = "ITEM_ALREADY_OWNED"; break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: code = "ITEM_NOT_OWNED"; break;
                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: code = "SERVICE_DISCONNECTED"; break;
                        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: code = "SERVICE_TIMEOUT"; break;
                        default: code = responseCode + ""; break;
                    }
                    params.putString("result", code);

                    if (purchaseInProgress) {
                        analytics.Analytics.logEventWithParams("launch_flow_failed", params);
                        purchaseInProgress = false;
                    }

                    analytics.Analytics.logEvent("subscription_failed");
                    analytics.Analytics.logEventWithParams("sub_google_failed", params);

                    // The error toast appears only for these three codes and only if a flow was
                    // active.
                    if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                            || responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                            || responseCode == BillingClient.BillingResponseCode.ERROR) {
                        if (purchaseState != STATE_NONE) {
                            toast.ToastUtils.show(rootView, getString(R.string.text_subs_error_msg));
                        }
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        if (purchaseState == STATE_IAP) {
                            verifyIapPurchase();
                        }
                    }

                    purchaseState = STATE_NONE;
                }
            }
        }, getViewLifecycleOwner());
    }

    public static BillingHolderFragment newInstance() {
        return new BillingHolderFragment();
    }

    /**
     * Copies the server's credit, bound number and subscriber item into the shared User.
     */
    private void applyUserInfo(CommonUser commonUser) {
        User.getInstance().refreshCredit(commonUser.credit);
        User.getInstance().refreshBindNumber(commonUser.bindAreaNumber);
        User.getInstance().refreshSubscriber(commonUser.subscriberItem);
    }

    /**
     * Posts a subscription's details to the restore endpoint. On success the returned account data
     * replaces the local user state, and specific error codes trigger follow-up screens.
     */
    private void restorePurchase(String orderId, String sku, String purchaseToken, String purchaseTime) {
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder.addUid(User.getInstance().getUid())
                .url("https://api.app.example/restore.php")
                .checkParam("area", User.getInstance().getRegion())
                .checkParam("uid", User.getInstance().getUid())
                .checkParam("order", orderId)
                .checkParam("package", "call.free.international.phone.call")
                .checkParam("num", User.getInstance().getNumber())
                .checkParam("product", sku)
                .checkParam("token", purchaseToken)
                .addParam("time", purchaseTime)
                .checkFingerprint();
        NetHunter.getInstance().execute(paramsBuilder, new DataCallback<CommonUser>(CommonUser.class) {
            @Override
            public void onSuccess(CommonUser commonUser) {
                LogUtils.logInfo("BHF", " show restore commonUser=" + commonUser + " ::" + commonUser.bindAreaNumber + "  credit= " + commonUser.credit + " sku= " + sku + " BuyNumber ::= " + User.getInstance().getNumber());
                applyUserInfo(commonUser);
                EventMessenger.post("messenger_refresh_credit");
            }

            @Override
            public void onError(int code, String msg) {
                Log.e("->BillingHolderFragment", "onError@256 -->  restore失败 -> " + code + "：" + msg);
                LogUtils.logInfo("BHF", " show BHF onError " + "sku= " + sku + "   msg= " + msg);
                // Code 10209 with non-null sku and msg sets the device flag and asks subscribe and
                // purchase screens to close.
                if (sku != null && msg != null && code == 10209) {
                    Log.e("->BillingHolderFragment", "onError@256 --> Send Close");
                    AppPrefs.getInstance().putBoolean("different_deviceid ", true);
                    EventMessenger.post("close_subscribe_and_iap_event");
                }
                LogUtils.logInfo("BHF", " show BHF onError " + "mSubOrderId= " + orderId + " mSubPurchaseToken= " + purchaseToken + " mSubPurchaseTime= " + purchaseTime + " mSubSku= " + sku);
                // Code 20203 with non-null sku and msg reopens number picking with the same order
                // details.
                if (sku != null && msg != null && code == 20203) {
                    startPickNumber(orderId, sku, purchaseToken, purchaseTime);
                }
                LogUtils.logWarning("->BillingHolderFragment", "onError@256 -->  restore失败 -> " + code + "：" + msg);
            }
        });
    }

    /**
     * Builds the dialog and stores it in congratsDialog before wiring the buttons, because every
     * click handler reads that field.
     */
    private void showCongratsDialog(String enjoyTips) {
        MaterialDialog congratsDialog2 = new MaterialDialog.DialogBuilder(getContext()).setLayout(R.layout.dialog_congratulations).setButtonListener(new MaterialDialog.DialogButtonListener() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                congratsDialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                if (congratsDialog != null && congratsDialog.isShowing()) {
                    congratsDialog.dismiss();
                }
            }
        }).build();
        congratsDialog = congratsDialog2;
        View mDialogLayout = congratsDialog2.getContentView();
        TextView mEnjoyTip = mDialogLayout.findViewById(R.id.tv_enjoy_tip);
        Button mSelectNumberBtn = mDialogLayout.findViewById(R.id.select_number_enjoy);
        ImageView ivSvg = mDialogLayout.findViewById(R.id.iv_enjoy_svg);
        ImageView mCancelButton = mDialogLayout.findViewById(R.id.iv_enjoy_close);
        // Formats the received number text as a US number before display.
        String formatEnjoyTip = PhoneNumberHelper.formatUsNumber(enjoyTips);
        mSelectNumberBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(congratsDialog);
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDialog(congratsDialog);
            }
        });
        mEnjoyTip.setText(formatEnjoyTip);
        congratsDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Not cancelable, so only the select and close buttons dismiss it.
        congratsDialog.setCancelable(false);
        congratsDialog.show();
    }

    /**
     * Drafts billing parameters for the product value, then launches the flow on the host
     * activity; unlike startPurchaseFlow it logs nothing and leaves purchaseInProgress unset.
     */
    private void launchBillingFlow(String value) {
        Billing.INSTANCE.draftBillingFlow(value, getViewLifecycleOwner(), new com.evroria.billing.BillingFlowCallback() {
            @Override
            public void onBillingFlowParams(BillingFlowParams billingFlowParams) {
                Billing.INSTANCE.launchBillingFlow(getActivity(), billingFlowParams);
            }
        });
    }

    private void startPurchaseFlow(String value) {
        // Marks the launch so the listener logs exactly one outcome for it.
        purchaseInProgress = true;
        analytics.Analytics.logEvent("initiatePurchaseFlow");
        Billing.INSTANCE.draftBillingFlow(value, getViewLifecycleOwner(), new com.evroria.billing.BillingFlowCallback() {
            @Override
            public void onBillingFlowParams(BillingFlowParams billingFlowParams) {
                Billing.INSTANCE.launchBillingFlow(getActivity(), billingFlowParams);
            }
        });
    }

    /**
     * Opens number picking with the order details. purchaseTime must be numeric text, since
     * Long.parseLong throws NumberFormatException otherwise; the callers here pass String.valueOf
     * of a long.
     */
    private void startPickNumber(String orderId, String sku, String purchaseToken, String purchaseTime) {
        Intent intent = new Intent(getContext(), PickNumberActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("purchaseToken", purchaseToken);
        intent.putExtra("purchaseTime", Long.parseLong(purchaseTime));
        intent.putExtra("sku", sku);
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("->BillingHolderFragment", "onCreate@80 --> ");
        // Observers are registered once per instance; with the instance retained, onCreate is not
        // repeated on configuration changes.
        observeEvents();
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_billing_holder, container, false);
        // Set up here rather than in onCreate because it needs getViewLifecycleOwner, which exists
        // only once a view is being created.
        setupBillingListener();
        return rootView;
    }
}
