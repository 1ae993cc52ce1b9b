/*
 * Shows a subscription offer with two plans, fills their price labels from the billing singleton
 * with string-resource fallbacks, and tracks which product id is selected. onCreate binds views
 * first, because the price loading and the looping animation both write to them, then fills prices
 * and registers for a success event that closes the screen. Confirming does not buy anything here;
 * it posts the selected product id on the event messenger for another component to handle. A
 * looping animation slides a lightning image and shakes the subscribe button until onDestroy
 * removes its listener and cancels it.
 */
package call.free.international.phone.callfree.module.realization.billing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.AnalyticsTracker;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;

import com.cysabex.localpreferences.components.LocalAppCompatActivity;
import com.evroria.billing.Billing;

import toast.ToastUtils;

/**
 * 订阅页面，提供年、月两种订阅方案
 */
public class SubscriptionActivity extends LocalAppCompatActivity {

    private LinearLayout weeklyLayout;
    private LinearLayout monthlyLayout;
    private TextView yearPriceView;
    private TextView monthPriceView;
    private TextView contentView;
    private ImageView lightningView;
    private LinearLayout subButtonLayout;
    private AnimatorSet lightningAnimator;

    private ViewStub descStub;
    private ViewGroup descPanel;
    private FrameLayout panelFrame;
    private TextView confirmButtonText;

    private String yearPrice, monthPrice;
    /**
     * The default selection is the year product, so confirming without tapping a plan subscribes
     * to it; onClickMonthlyLite sets the same id again.
     */
    private String selectedProductId = "subscription_callfree_4200";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Must run before loadPrices, which writes into the views bound here.
        bindViews();

        loadPrices();
        observeBuySuccess();
        AnalyticsTracker.logEvent("subscription_show");
    }

    private void observeBuySuccess() {
        // Any message with this name closes the screen, whatever its payload.
        EventMessenger.observe(new GeneralLetter("messenger_buy_number_success", this) {
            @Override
            public void onReceived(ValueBox data) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void bindViews() {
        lightningView = findViewById(R.id.iv_lightning);
        subButtonLayout = findViewById(R.id.ll_sub_btn);
        // Started only after lightningView and subButtonLayout are assigned, since the animators
        // take them as targets.
        lightningAnimator = startLightningAnimation();

        confirmButtonText = findViewById(R.id.tv_sub_fee_tip_inner_btn);
        weeklyLayout = findViewById(R.id.ll_sub_weekly);
        monthlyLayout = findViewById(R.id.ll_sub_monthly);

        monthPriceView = findViewById(R.id.tv_month);
        yearPriceView = findViewById(R.id.tv_year);
        contentView = findViewById(R.id.tv_content);

        TextView goFreeTextView = findViewById(R.id.tv_go_free);
        goFreeTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void loadPrices() {
        Billing billing = Billing.INSTANCE;
        String tempYearPrice = billing.getFormattedPrice("subscription_callfree_4200");
        String tempMonthPrice = billing.getFormattedPrice("subscription_callfree_1200");
        // An empty price from billing leaves the label with its layout text; only the stored
        // string falls back, and the button and content texts use it.
        if (!TextUtils.isEmpty(tempYearPrice)) {
            yearPrice = tempYearPrice;
            yearPriceView.setText(tempYearPrice);
        } else {
            yearPrice = getResources().getString(R.string.default_year_price);
        }
        // The button starts with the year wording to match the default selection.
        confirmButtonText.setText(getResources().getString(R.string.sub_submit_tip_month_little_year, yearPrice));
        if (!TextUtils.isEmpty(tempMonthPrice)) {
            monthPrice = tempMonthPrice;
            monthPriceView.setText(tempMonthPrice);
        } else {
            monthPrice = getResources().getString(R.string.default_month_price);
        }
        // The format takes the month price first, then the year price.
        contentView.setText(getResources().getString(R.string.billing_context, monthPrice, yearPrice));
    }

    public void onClickConfirm(final View view) {
        AnalyticsTracker.logEvent("click_sub_btn");
        // The purchase itself is handled by whoever observes this message; the view argument is
        // unused, so it may be null.
        EventMessenger.post("messenger_start_sub", ValueBox.of(selectedProductId));
    }

    public void onSubscribeTip(final View view) {
        showDescPanel();
    }

    private void showDescPanel() {
        // A ViewStub can inflate only once, so the panel is cached and later calls only change its
        // visibility.
        if (descPanel == null) {
            if (descStub == null) {
                descStub = findViewById(R.id.vs_desc);
            }
            descPanel = (ViewGroup) descStub.inflate();
            panelFrame = descPanel.findViewById(R.id.fl_panel);
            // Tapping the frame hides the panel; the next tip tap shows it again without
            // inflating.
            panelFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (descPanel != null) {
                        descPanel.setVisibility(View.GONE);
                    }
                }
            });
        }
        descPanel.setVisibility(View.VISIBLE);
    }

    public void onClickClose(final View view) {
        AnalyticsTracker.logEvent("click_sub_skip");
        finish();
    }

    /**
     * Selects the year product: weeklyLayout gets the blue background and monthlyLayout the gray
     * one, mirroring onClickMonthly.
     */
    public void onClickMonthlyLite(View view) {
        confirmButtonText.setText(getResources().getString(R.string.sub_submit_tip_month_little_year, yearPrice));
        AnalyticsTracker.logEvent("click_sub_9999");
        weeklyLayout.setBackgroundResource(R.mipmap.img_vip_bg_blue);
        monthlyLayout.setBackgroundResource(R.mipmap.img_vip_bg_gray);
        selectedProductId = "subscription_callfree_4200";
    }

    /**
     * Selects the month product, switching the button text to the month price and swapping the two
     * backgrounds.
     */
    public void onClickMonthly(View view) {
        AnalyticsTracker.logEvent("click_sub_1999");
        confirmButtonText.setText(getResources().getString(R.string.sub_submit_tip_month, monthPrice));
        weeklyLayout.setBackgroundResource(R.mipmap.img_vip_bg_gray);
        monthlyLayout.setBackgroundResource(R.mipmap.img_vip_bg_blue);
        selectedProductId = "subscription_callfree_1200";
    }

    public void onClickFree(View view) {
        AnalyticsTracker.logEvent("click_sub_free");
        finish();
    }

    private AnimatorSet startLightningAnimation() {
        final AnimatorSet animatorSet = new AnimatorSet();

        // Slides the lightning from dp_54 pixels left of its position to dp_340 pixels right of
        // it.
        Animator lightningAnimator = ObjectAnimator.ofFloat(lightningView, "translationX",
                -getResources().getDimensionPixelSize(R.dimen.dp_54), getResources().getDimensionPixelSize(R.dimen.dp_340));
        lightningAnimator.setInterpolator(new AccelerateInterpolator());

        // Keyframes alternate in sign while shrinking, 54.2, -42.6, 33.3 and so on down to -1 and
        // 0, so the button shakes with decaying swings and ends at rest.
        Animator bounceAnim = ObjectAnimator.ofFloat(subButtonLayout, "translationX", 0, 54.20766f, -42.56612f, 33.25290f, -25.80232f,
                19.84185f, -15.07348f, 11.25878f, -8.20703f, 5.76762f, -3.8125f, 2.25f, -1f, 0f);
        bounceAnim.setInterpolator(new DecelerateInterpolator());

        animatorSet.playTogether(bounceAnim, lightningAnimator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // restart when finished so the animation loops
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restarting from the end listener makes the set loop; because the start delay
                // applies on each start, one cycle is 500 ms idle plus 1800 ms of motion, 2.3 s in
                // all.
                animatorSet.start();
            }
        });

        // The set's duration is applied to both child animators, so the shake and the slide run
        // together for the same time.
        animatorSet.setDuration(1800);
        animatorSet.setStartDelay(500);
        animatorSet.start();

        return animatorSet;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lightningAnimator != null) {
            // cancel() also calls onAnimationEnd, which would restart the loop
            lightningAnimator.removeAllListeners();
            lightningAnimator.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3009: a RESULT_OK re-runs confirm with a null view, and any other result
        // shows a toast anchored on monthlyLayout.
        switch (requestCode) {
            case 3009: {
                if (resultCode == Activity.RESULT_OK) {
                    onClickConfirm(null);
                } else {
                    ToastUtils.show(monthlyLayout, "You must select a number to subscribe.");
                }
                break;
            }

        }
    }
}
