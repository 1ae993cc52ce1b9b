/*
 * Hosts the credits screen: the balance, the purchase and subscription cards, a two-row list of
 * ways to earn credits, and dialogs that offer earned credits. onCreateView wires a
 * CreditViewModel whose LiveData drive the balance text, list refreshes, panel visibility and
 * dialog flags. It then builds the views, the wheel controller and the ad manager that those
 * observers use. Card clicks post purchase messages through EventMessenger, while list rows and
 * the dialog button hand off to CreditAdManager. The differentDeviceId flag is set by a refresh
 * login or by a close event, and it keeps both subscribe panels hidden on later config updates.
 */
package call.free.international.phone.callfree.module.credit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.credit.ad.CreditAdManager;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;
import call.free.international.phone.callfree.module.user.CommonUser;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LogUtils;

import com.cysabex.nethunter.callback.DataCallback;
import com.evroria.billing.Billing;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import analytics.Analytics;

import launcher.AppStoreLauncher;

public class CreditFragment extends Fragment {
    private boolean dataLoaded = false;
    private ViewGroup iapCard;
    private ViewGroup subCard;
    private ViewGroup subLiteCard;
    private TextView iapTipText;

    private ViewGroup iapPanel;
    private ViewGroup pickNumberPanel;
    private EarnCreditsAdapter earnAdapter;
    private ListView earnList;
    private String[] earnItems;
    private CreditAdManager creditAds;
    private SmartRefreshLayout refreshLayout;
    private TextView creditsText;
    private TextView yearText;
    private TextView monthText;
    private String yearPrice;
    private String monthPrice;
    /**
     * When true, the config observer hides both the pick-number and purchase panels whatever the
     * login state. It is read from preferences after a pull-to-refresh login and set to true by
     * the close_subscribe_and_iap_event message.
     */
    private boolean differentDeviceId = false;

    /**
     * A single credits dialog; its dismiss and cancel listeners set this field back to null, so
     * the next offer builds a fresh Dialog.
     */
    private Dialog dialog;
    /**
     * Created in initCreditsViews; its dollar value is the amount offered when the flag is "0".
     */
    private LuckWheelController creditManager;
    private CreditViewModel viewModel;

    private View rootView;

    /**
     * Reports whether the ad manager has an interstitial loaded; false until initEarnList has
     * created the manager during onCreateView.
     */
    public boolean isAdReady() {
        if (creditAds != null) {
            return creditAds.isInterstitialReady();
        }
        return false;
    }

    /**
     * Asks the ad manager to load another interstitial; does nothing before the manager exists.
     */
    public void reloadAds() {
        if (creditAds != null) {
            creditAds.loadInterstitialAd();
        }
    }

    /**
     * Returns the ad manager's showInterstitialAd result, or false before the manager exists.
     */
    public boolean isAdShowing() {
        if (creditAds != null) {
            return creditAds.showInterstitialAd();
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_credit, container, false);
        // Scoped to this fragment, so the same CreditViewModel outlives configuration changes; its
        // event handlers are registered against the fragment's lifecycle.
        viewModel = ViewModelProviders.of(this).get(CreditViewModel.class);
        viewModel.observeRemoteEvents(this);
        // The observers are registered before the views exist. LiveData delivers values only once
        // the view lifecycle is started, which is after onCreateView has built the fields they
        // touch.
        observeViewModel();
        initCreditsViews(rootView);
        // initCreditsViews must run before initBillingPrice, which writes into the month and year
        // text views that initCreditsViews looks up.
        initIapPanel(rootView);
        initBillingPrice();
        LogUtils.logWarning(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<",
                "##########################################################");
        LogUtils.logWarning(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/20 8:58 PM");
        LogUtils.logWarning(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## CreditFragment --> 68");
        LogUtils.logWarning(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<",
                "##########################################################");

        // Also creates the ad manager, which the flag "1" observer and the list click handler
        // depend on.
        initEarnList(rootView);
        addMessengers();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the balance from User on each resume, not only when a refresh message arrives.
        updateCreditsText();
    }

    private void observeViewModel() {
        // ListView布局
        viewModel.getEarnListData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String data) {
                if (earnAdapter != null) {
                    earnAdapter.notifyDataSetChanged();
                }
            }
        });

        // 余额点数
        viewModel.getCreditsData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String data) {
                // The refresh message only acts as a trigger here; the balance shown is read from
                // User, not from the data string.
                updateCreditsText();
                earnAdapter.notifyDataSetChanged();
            }
        });

        // UI 切换
        viewModel.getConfigData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String data) {
                // A non-empty phone number counts as logged in: logged-in users see the purchase
                // panel, others see the pick-number panel.
                boolean isLogin = !TextUtils.isEmpty(User.getInstance().getNumber());
                pickNumberPanel.setVisibility(isLogin ? View.GONE : View.VISIBLE);
                iapPanel.setVisibility(isLogin ? View.VISIBLE : View.GONE);
                // The device flag overrides the login check and hides both panels.
                if (differentDeviceId) {
                    pickNumberPanel.setVisibility(View.GONE);
                    iapPanel.setVisibility(View.GONE);
                }
            }
        });

        // 按标记弹出获取点数对话框
        viewModel.getFlagData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String flag) {
                // Flag "0" offers the wheel's dollar value with the watch-ad button shown. Flag
                // "1" offers the ad manager's credit amount with the button hidden. Any other flag
                // opens nothing.
                switch (flag) {
                    case "0":
                        showGetCreditsDialog(creditManager.getDollarValue(), true);
                        break;
                    case "1":
                        showGetCreditsDialog(creditAds.getCreditAmount(), false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Hides both panels at once, and does nothing if either panel has not been looked up yet.
     */
    private void hideSubscribePanels() {
        if (iapPanel == null || pickNumberPanel == null) {
            return;
        }
        pickNumberPanel.setVisibility(View.GONE);
        iapPanel.setVisibility(View.GONE);
    }

    /**
     * The rows follow the order of the earn_credits_list string array, and onEarnItemClick relies
     * on that order by position.
     */
    private void initEarnList(View base) {
        earnList = (ListView) base.findViewById(R.id.earn_free_credits_list);
        earnItems = getResources().getStringArray(R.array.earn_credits_list);
        earnAdapter = new EarnCreditsAdapter(getContext(), earnItems);
        earnList.setAdapter(earnAdapter);
        earnAdapter.notifyDataSetChanged();
        earnList.setOnItemClickListener(this::onEarnItemClick);
        initAdController();
    }

    private void initAdController() {
        // Bound to the view lifecycle owner, and a new manager is made each time the view is
        // created.
        creditAds = new CreditAdManager(this, getViewLifecycleOwner());
    }

    private void initIapPanel(View base) {
        pickNumberPanel = base.findViewById(R.id.ll_pick_number);

        iapPanel = base.findViewById(R.id.ll_iap_panel);
        iapCard = base.findViewById(R.id.cv_iap);
        iapTipText = base.findViewById(R.id.tv_iap_tip);

        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/condensed_bold.ttf");
        iapTipText.setTypeface(fontBold);

        // When logged out only the purchase panel is hidden; the pick-number panel keeps its
        // layout visibility until a config update arrives.
        boolean isLogin = !TextUtils.isEmpty(User.getInstance().getNumber());
        if (isLogin) {
            iapPanel.setVisibility(View.VISIBLE);
            pickNumberPanel.setVisibility(View.GONE);
        } else {
            iapPanel.setVisibility(View.GONE);
        }
        // 点击购买icon
        iapCard.setOnClickListener(view -> {
            // Posts the 1000 in-app product id; the purchase itself runs wherever
            // messenger_start_iap is observed.
            Analytics.logEvent("click_iap_1000");
            EventMessenger.post("messenger_start_iap", ValueBox.of("iap_callfree_1000"));
        });

        subCard = base.findViewById(R.id.cv_sub);
        subCard.setOnClickListener(view -> {
            Analytics.logEvent("click_sub_credit_1999");
            // Posts the 1200 subscription id, the same id whose price initBillingPrice shows as
            // the monthly price.
            EventMessenger.post("messenger_start_sub", ValueBox.of("subscription_callfree_1200"));
        });
        subLiteCard = base.findViewById(R.id.cv_sub_lite);
        subLiteCard.setOnClickListener(view -> {
            Analytics.logEvent("click_sub_credit_9999");
            // Posts the 4200 subscription id, the same id whose price is shown as the yearly
            // price.
            EventMessenger.post("messenger_start_sub", ValueBox.of("subscription_callfree_4200"));
        });
    }

    private void initCreditsViews(View base) {
        creditsText = base.findViewById(R.id.credits_values);

        // Built from the root view here, so flag "0" always has a controller to read once the
        // observers start firing.
        creditManager = new LuckWheelController(this, base);
        monthText = base.findViewById(R.id.tv_credit_month);
        yearText = base.findViewById(R.id.tv_credit_year);

        final ImageView imageView = (ImageView) base.findViewById(R.id.credit_feedback_img);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap inflates a new popup; tapping its content opens the store launcher with
                // this device's info.
                final View contentView = getActivity().getLayoutInflater().inflate(R.layout.tap_to_get_credit_popup, null);
                TextView tipsTextView = contentView.findViewById(R.id.popup_content_tv);
                tipsTextView.setTextColor(getResources().getColor(R.color.md_black_0));
                tipsTextView.setText(getResources().getString(R.string.no_credits_feedback_tips));
                final PopupWindow window = new PopupWindow(getContext());
                window.setAnimationStyle(R.style.popup_alpha_anim);
                // The dp_40 dimension held in rightMargin is used as the popup's height.
                int rightMargin = getResources().getDimensionPixelOffset(R.dimen.dp_40);
                window.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                window.setHeight(rightMargin);
                window.setContentView(contentView);

                window.setFocusable(true);
                window.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_dialog));

                int[] location = new int[2];
                imageView.getLocationOnScreen(location);
                int xOffset = getResources().getDimensionPixelOffset(R.dimen.dp_16);
                int yOffset = getResources().getDimensionPixelOffset(R.dimen.dp_24);
                // Dims the host window to 80% while the popup shows; the dismiss listener below
                // restores full opacity.
                CommonTools.setWindowAlpha(getContext(), 0.8f);
                // Placed at the top-right of the screen, 16dp in from the right edge and 24dp
                // below the icon's top. With the icon at y 300 and 24dp equal to 72 px, the
                // popup's top sits at 372.
                window.showAtLocation(imageView, Gravity.TOP | Gravity.RIGHT, xOffset, location[1] + yOffset);

                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String deviceId = CommonTools.getDeviceInfo(getContext());
                        AppStoreLauncher.launch(getContext(), deviceId);

                        // Dismissing after the launch also triggers the dismiss listener, which
                        // undoes the dimming.
                        if (window != null && window.isShowing())
                            window.dismiss();
                    }
                });

                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        CommonTools.setWindowAlpha(getContext(), 1.0f);
                    }
                });
            }
        });

        refreshLayout = base.findViewById(R.id.refreshLayout);
        // Pull-to-refresh logs in again; the refresh animation is stopped on both success and
        // error.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                User.getInstance().login(getActivity(), new DataCallback<CommonUser>(CommonUser.class) {
                    @Override
                    public void onSuccess(CommonUser data) {
                        refreshLayout.finishRefresh();
                        // The stored device flag is reread only on success; the config observer
                        // then uses it to decide panel visibility.
                        differentDeviceId = AppPrefs.getInstance().getBoolean("different_deviceid ", false);
                        // After a successful login with no subscriber item, and with the device
                        // flag false, this asks listeners to reset the subscribe entry.
                        if (!differentDeviceId && data.subscriberItem == null) {
                            EventMessenger.post("reset_subscribe_entry_event");
                        }
                    }

                    @Override
                    public void onError(int err_code, String msg) {
                        refreshLayout.finishRefresh();
                    }
                });
            }
        });
    }

    /**
     * Position 0 starts the tap-to-earn ad flow with true as its flag, position 1 starts the video
     * flow, and other rows do nothing.
     */
    private void onEarnItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        switch (pos) {
            case 0:
                Analytics.logEvent("tap_to_get_coins_total");

                creditAds.onEarnCreditClick(earnList, true);
                break;
            case 1:
                Analytics.logEvent("click_watch_video");
                creditAds.onWatchVideoClick(earnList);
                break;
            default:
                break;
        }
    }

    private void updateCreditsText() {
        if (creditsText == null) {
            return;
        }

        // Shown when logged out or when the stored balance is NaN; otherwise the balance goes
        // through the shared cents formatter.
        String value = "0.0¢";
        if (User.getInstance().isLoggedIn()) {
            final Double balance = User.getInstance().getCredits();
            if (!balance.isNaN()) {
                value = CommonTools.formatCentsValue(getContext(), balance, true);
            }
        }
        creditsText.setText(value);
    }


    /**
     * Zero or negative amounts open nothing. If the dialog is already showing, the new offer is
     * dropped, so at most one credits dialog is visible.
     */
    private void showGetCreditsDialog(double amount, boolean buttonEnabled) {
        if (amount <= 0)
            return;

        if (dialog == null)
            dialog = new Dialog(getActivity(), R.style.rate_us_dialog);
        else if (dialog.isShowing())
            return;

        // A new content view is set on every call, so a reused Dialog shows only this offer's text
        // and button.
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.get_credits_dialog, null);
        dialog.setContentView(dialogView);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Configuration config = getResources().getConfiguration();
        // Width is 85% of the display width in portrait and 85% of the display height in
        // landscape; on a 1080×1920 screen this gives 918 px in either orientation.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            params.width = (int) (display.getWidth() * 0.85);
        else
            params.width = (int) (display.getHeight() * 0.85);

        final TextView messageTextView = (TextView) dialogView.findViewById(R.id.get_credits_message);
        messageTextView.setText(getString(R.string.get_credits_message_number, CommonTools.formatCentsValue(getContext(), amount, false)));

        final TextView buttonTextView = (TextView) dialogView.findViewById(R.id.get_credits_title);
        buttonTextView.setText(getString(R.string.get_credits_title_watch_ad));

        final LinearLayout buttonLayout = (LinearLayout) dialogView.findViewById(R.id.get_credits_btn_layout);
        // The button dismisses the dialog first and then starts the earn-credit ad flow with false
        // as its flag, unlike the list row, which passes true.
        if (buttonEnabled) {
            buttonLayout.setVisibility(View.VISIBLE);
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    creditAds.onEarnCreditClick(earnList, false);
                }
            });
        } else {
            buttonLayout.setVisibility(View.GONE);
        }

        // With the button shown, back presses and outside taps cannot close the dialog, so the
        // user has to take the button; without the button the dialog can be cancelled.
        dialog.setCancelable(!buttonEnabled);

        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        // Both listeners clear the field, so the next call creates a new Dialog instead of reusing
        // a dismissed one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog = null;
            }
        });
        dialog.show();
    }


    private void addMessengers() {
        // These first two handlers are bound to the view lifecycle and stop receiving when the
        // view is destroyed.
        EventMessenger.observe(new RegisteredLetter("close_subscribe_entry_event", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                closeSubscribeEntry();
            }
        });
        EventMessenger.observe(new RegisteredLetter("login_success_event", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                if (earnAdapter != null) {
                    earnAdapter.notifyDataSetChanged();
                }
            }
        });
        // This handler is bound to the fragment's own lifecycle rather than the view's.
        EventMessenger.observe(new RegisteredLetter("close_subscribe_and_iap_event", this) {
            @Override
            public void onReceived(ValueBox box) {
                // Setting the flag first makes later config updates keep both panels hidden as
                // well.
                differentDeviceId = true;
                hideSubscribePanels();
            }
        });
    }

    /**
     * The pick-number panel is hidden in both branches; the purchase panel is shown only when a
     * phone number is set.
     */
    private void closeSubscribeEntry() {
        if (pickNumberPanel == null || iapPanel == null) return;

        boolean isLogin = !TextUtils.isEmpty(User.getInstance().getNumber());
        if (!isLogin) {
            pickNumberPanel.setVisibility(View.GONE);
            iapPanel.setVisibility(View.GONE);
        } else {
            pickNumberPanel.setVisibility(View.GONE);
            iapPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prices come from Billing by product id. A null or empty result falls back to the default
     * price strings, so both labels always show text.
     */
    private void initBillingPrice() {
        // The 4200 id is shown as the yearly price and the 1200 id as the monthly price.
        final String yearlyPrice = Billing.INSTANCE.getFormattedPrice("subscription_callfree_4200");
        final String monthlyPrice = Billing.INSTANCE.getFormattedPrice("subscription_callfree_1200");

        if (!TextUtils.isEmpty(yearlyPrice)) {
            yearPrice = yearlyPrice;
        } else {
            yearPrice = getResources().getString(R.string.default_year_price);
        }
        if (!TextUtils.isEmpty(monthlyPrice)) {
            monthPrice = monthlyPrice;
        } else {
            monthPrice = getResources().getString(R.string.default_month_price);
        }
        yearText.setText(yearPrice);
        monthText.setText(monthPrice);
    }
}
