/*
 * Builds the account screen: a top panel with the user's number, credit balance, subscription
 * prices and a shortened Firebase installation ID, plus a bottom list of menu rows built from a
 * string array. onCreateView finds and wires the views, registers event observers and fills in
 * prices. Later changes arrive through EventMessenger topics or onResume, which call the refresh
 * methods to rewrite the same cached view fields. The closeSubscribeEntry flag, changed only by
 * two events, decides together with whether the user has a number which subscription widgets show.
 * Each menu row carries a tag that one shared click listener maps to an activity, dialog,
 * navigation step or permission request.
 */
package call.free.international.phone.callfree.module.mine;

import launcher.AppStoreLauncher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.util.image.PhoneNumberHelper;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.record.RecordListActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.message.emoji.EmojiManagerActivity;
import call.free.international.phone.callfree.module.mine.recharge.RechargeRecordActivity;
import call.free.international.phone.callfree.module.mine.ringtone.RingtoneActivity;
import call.free.international.phone.callfree.module.mine.wallpaper.WallpaperActivity;
import call.free.international.phone.callfree.module.realization.billing.SubscriptionActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.LogUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.evroria.billing.Billing;

import constants.PermissionConstants;

import analytics.Analytics;

import toast.ToastUtils;

public class MineFragment extends Fragment {
    private View root;
    /**
     * Cached views. mTvDisplay stays null until initBottomPanel finds a display row, and
     * refreshCallerID relies on that null to skip its work.
     */
    private TextView mTvCredit, mTvMonth, mTvDisplay, mTvNumber, mTvYear, mTvCallFreeID;
    private ImageView mIvSub, mIvSubTip;
    private LinearLayoutCompat mLlSubPanel;
    private TextView mTvCopyCallFreeId;
    private LinearLayoutCompat mBottomPanel;
    /**
     * Set by the close event and cleared by the reset event. While the user has no number, true
     * hides the subscribe icon and panel and shows the tip icon instead.
     */
    private boolean closeSubscribeEntry = false;
    /**
     * Prices shown on the two subscription cards: either a formatted store price or a default
     * string resource.
     */
    private String mYearPrice, mMonthPrice;
    /**
     * Toast text for a tap on the number. refreshNumber rebuilds it and the listener reads it at
     * tap time, so the toast shows the latest value.
     */
    String mNumberTip = "";

    /**
     * Finds the top panel views and wires their clicks. refreshNumber and refreshSubWidgets run
     * only after the views they write to have been found, because both dereference those fields.
     */
    private void initTopPanel(final View root) {
        mTvCredit = root.findViewById(R.id.credit_value);
        mTvMonth = root.findViewById(R.id.tv_mine_month);
        mTvYear = root.findViewById(R.id.tv_monthly_lite);
        mTvNumber = root.findViewById(R.id.tv_user_number);
        mTvNumber.setOnClickListener(view -> ToastUtils.showToast(mTvNumber, mNumberTip));
        refreshNumber();

        mIvSub = root.findViewById(R.id.iv_sub);
        mIvSubTip = root.findViewById(R.id.iv_sub_tip);
        mIvSub.setOnClickListener(view -> {
            Analytics.logEvent("click_sub_icon_mine");
            startActivity(new Intent(getContext(), SubscriptionActivity.class));
        });
        mLlSubPanel = root.findViewById(R.id.ll_pick_number);
        refreshSubWidgets();

        // Both cards post the same start-subscription topic; only the product id inside the
        // ValueBox differs.
        root.findViewById(R.id.cv_sub_lite).setOnClickListener(view -> {
            Analytics.logEvent("click_sub_credit_9999");
            EventMessenger.post("messenger_start_sub", ValueBox.of("subscription_callfree_4200"));
        });
        root.findViewById(R.id.cv_sub).setOnClickListener(view -> {
            Analytics.logEvent("click_sub_credit_1999");
            EventMessenger.post("messenger_start_sub", ValueBox.of("subscription_callfree_1200"));
        });


        // get firebaseId
        mTvCallFreeID = root.findViewById(R.id.tv_callfree_id);
        // The ID label and copy button are set up only after the asynchronous installation-ID
        // lookup succeeds. On failure both stay as the layout left them.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String firebaseId = task.getResult();
                    LogUtils.logInfo("BHF", " show Mine firebaseId= " + firebaseId);
                    // Displays only the first eight characters plus an ellipsis. For example, an
                    // id starting 'abcdefgh' shows 'CallFree ID:abcdefgh...'. The full id is what
                    // gets copied.
                    String showId = firebaseId.substring(0, 8) + "...";
                    mTvCallFreeID.setText("CallFree ID:" + showId);
                    mTvCallFreeID.setVisibility(View.VISIBLE);

                    mTvCallFreeID.setOnClickListener(v -> {

                        // The click can come after the fragment is detached, so it stops when
                        // there is no host activity to inflate from.
                        if (getActivity() == null)
                            return;
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View popupView = inflater.inflate(R.layout.tap_to_get_credit_popup, null);
                        TextView tvPopupContent = popupView.findViewById(R.id.popup_content_tv);
                        tvPopupContent.setTextColor(getResources().getColor(R.color.md_black_0));
                        String content0 = "CallFree ID:" + showId;
                        tvPopupContent.setText(content0);

                        final PopupWindow popupWindow = new PopupWindow(getContext());
                        popupWindow.setAnimationStyle(R.style.popup_alpha_anim);
                        int popupHeight = getResources().getDimensionPixelOffset(R.dimen.dp_40);
                        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setHeight(popupHeight);
                        popupWindow.setContentView(popupView);
                        popupWindow.setFocusable(true);
                        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_dialog));

                        // Anchors the popup a fixed 16dp from the screen's left edge and 24dp
                        // below the ID label's top position on screen.
                        int location[] = new int[2];
                        mTvCallFreeID.getLocationOnScreen(location);
                        int xOffset = getResources().getDimensionPixelOffset(R.dimen.dp_16);
                        int yOffset = getResources().getDimensionPixelOffset(R.dimen.dp_24);

                        // Dims the host window while the popup is open. The dismiss listener
                        // restores full opacity, so every way of closing the popup also undoes the
                        // dimming.
                        CommonTools.setWindowAlpha(getContext(), 0.8f);
                        popupWindow.showAtLocation(mTvCallFreeID,
                                Gravity.TOP | Gravity.LEFT,
                                xOffset,
                                location[1] + yOffset);

                        // Tapping the popup copies the full, unshortened id and then closes the
                        // popup.
                        popupView.setOnClickListener((View vPop) -> {

                            copyCallFreeIdToClipboard(firebaseId);
                            popupWindow.dismiss();
                        });
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                CommonTools.setWindowAlpha(getContext(), 1f);
                            }
                        });
                    });

                    // The copy label copies the full id directly, without opening the popup.
                    mTvCopyCallFreeId = root.findViewById(R.id.tv_copy_callfree_id);
                    mTvCopyCallFreeId.setVisibility(View.VISIBLE);
                    mTvCopyCallFreeId.setOnClickListener(view -> {
                        copyCallFreeIdToClipboard(firebaseId);
                    });
                }

            }
        });
    }

    /**
     * Puts the id on the system clipboard as plain text and confirms with a toast anchored to the
     * ID label. It relies on the fragment being attached, since it reads getContext directly.
     */
    private void copyCallFreeIdToClipboard(String callFreeId) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", callFreeId);
        clipboard.setPrimaryClip(clip);
        ToastUtils.showToast(mTvCallFreeID, "The CallFree ID has been copied to the clipboard.");
    }

    /**
     * Adds one row for each entry of the string array. Each entry has the form iconName@title@tag
     * and is split on '@'. For example, 'a@b@faq' gives mipmap icon 'a', title 'b' and click tag
     * 'faq'.
     */
    private void initBottomPanel(final View root) {
        String[] items = getResources().getStringArray(R.array.mine_items_icons_titles);
        mBottomPanel = root.findViewById(R.id.ll_bottom_panel);
        // Cleared so that, when the view is recreated, the caller-ID text is bound to the new
        // layout's row rather than the old one.
        mTvDisplay = null;
        for (String item : items) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.mine_bottom_item, null);
            LinearLayoutCompat.LayoutParams llp =
                    new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The fixed 48dp row height replaces the WRAP_CONTENT height set just above.
            llp.height = getResources().getDimensionPixelSize(R.dimen.dp_48);
            view.setLayoutParams(llp);
            String[] resIds = item.split("@");
            TextView title = view.findViewById(R.id.title);
            title.setText(resIds[1]);
            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(getResourceId(resIds[0]));
            // The tag is the key that mBottomListener switches on.
            view.setTag(resIds[2]);
            view.setOnClickListener(mBottomListener);
            mBottomPanel.addView(view);
            // A divider follows a row whose tag is contained in 'setting' or 'rate', so those
            // exact tags get one. This is a substring test, not an equality test.
            if ("setting".contains(resIds[2]) || "rate".contains(resIds[2])) {
                View viewDivider = new View(getContext());
                LinearLayoutCompat.LayoutParams llp2 =
                        new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp2.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_4);
                llp2.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp_4);
                llp2.height = getResources().getDimensionPixelSize(R.dimen.dp_half);
                llp2.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dp_4);
                llp2.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_4);
                viewDivider.setLayoutParams(llp2);
                viewDivider.setBackgroundColor(getResources().getColor(R.color.divider_color));
                mBottomPanel.addView(viewDivider);
            }
            // Only the first display row's ViewStub is inflated into the caller-ID text; the null
            // check keeps later matches from replacing it.
            if ("display".contains(resIds[2])) {
                if (mTvDisplay == null) {
                    ViewStub stub = view.findViewById(R.id.value);
                    mTvDisplay = (TextView) stub.inflate();
                }
            }
        }
    }

    /**
     * Looks up an icon by name among the app's mipmap resources. An unknown name makes
     * getIdentifier return 0.
     */
    private int getResourceId(String idName) {
        return getResources().getIdentifier(idName, "mipmap", getContext().getPackageName());
    }

    /**
     * Shared by every bottom row. It dispatches on the row's string tag, and a tag with no
     * matching case does nothing.
     */
    private final View.OnClickListener mBottomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            // Starting activities and the MainActivity cast below both need an attached host.
            if (getActivity() == null) return;
            switch (tag) {
                case "wallpaper":
                    startActivity(new Intent(getContext(), WallpaperActivity.class));
                    break;
                case "ringtone":
                    startActivity(new Intent(getContext(), RingtoneActivity.class));
                    break;
                case "emoji":
                    startActivity(new Intent(getContext(), EmojiManagerActivity.class));
                    break;
                case "record_call":
                    Analytics.logEvent("click_mine_recorder_calls");
                    ((MainActivity) getActivity()).performCodeWithPermission(new PermissionActivity.PermissionCallback() {
                                                                                 @Override
                                                                                 public void hasPermission() {
                                                                                     startActivity(new Intent(getActivity(), RecordListActivity.class));
                                                                                 }

                                                                                 @Override
                                                                                 public void noPermission() {
                                                                                 }

                                                                                 @Override
                                                                                 public void allowPermission() {
                                                                                 }
                                                                             }, getResources().getString(R.string.dialog_storage_perm_title),
                            getResources().getString(R.string.dialog_storage_perm_des),
                            getResources().getString(R.string.dialog_storage_perm_grant), true, "font_storage_req", PermissionConstants.STORAGE_REQUEST_CODE);

                    break;
                case "setting":
                    startActivity(new Intent(getContext(), MessagingPreferenceActivity.class));
                    break;
                case "display":
                    Analytics.logEvent("click_mine_display");
                    DialogUtils.showCallerIdDialog(getActivity(), null);
                    break;
                case "credit":
                    // Moves to the credit destination in the navigation graph instead of starting
                    // an activity.
                    NavHostFragment.findNavController(MineFragment.this).navigate(R.id.navigation_credit);
                    break;
                case "recharge":
                    startActivity(new Intent(getContext(), RechargeRecordActivity.class));
                    break;
                case "faq":
                    startActivity(new Intent(getContext(), FAQActivity.class));
                    break;
                case "rate":
                    startActivity(new Intent(getContext(), SMSRatesActivity.class));
                    break;
                case "about":
                    startActivity(new Intent(getContext(), AboutActivity.class));
                    break;
                case "facebook":
                    AppStoreLauncher.openFacebook(getActivity());
                    break;
            }
        }
    };

    /**
     * Reads formatted prices for the two subscription products from the Billing singleton. A null
     * or empty result falls back to the matching default price string.
     */
    private void initBillingPrice() {
        Billing billing = Billing.INSTANCE;
        String yearPrice = billing.getFormattedPrice("subscription_callfree_4200");
        String monthPrice = billing.getFormattedPrice("subscription_callfree_1200");
        if (!TextUtils.isEmpty(yearPrice)) {
            mYearPrice = yearPrice;
        } else {
            mYearPrice = getResources().getString(R.string.default_year_price);
        }

        if (!TextUtils.isEmpty(monthPrice)) {
            mMonthPrice = monthPrice;
        } else {
            mMonthPrice = getResources().getString(R.string.default_month_price);
        }

        // Needs mTvYear and mTvMonth, so onCreateView calls this after initTopPanel.
        mTvYear.setText(mYearPrice);
        mTvMonth.setText(mMonthPrice);
    }


    /**
     * Order matters. initTopPanel finds the views that addMessengers' handlers and
     * initBillingPrice write to, and initBottomPanel creates mTvDisplay before onResume refreshes
     * it.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_mine, container, false);
        initTopPanel(root);
        addMessengers();
        initBottomPanel(root);
        initBillingPrice();
        return root;

    }


    /**
     * Shows 'anonymous' when no number is stored; otherwise the number is formatted with a leading
     * plus, e.g. stored '4412345' is passed as '+4412345'. The tap tip is renew_on plus the expiry
     * date, or a FAQ string when no date is set.
     */
    private void refreshNumber() {
        String number = User.getInstance().getNumber();
        mTvNumber.setText(TextUtils.isEmpty(number) ? "anonymous" : PhoneNumberHelper.formatIntlOrNational("+" + number));
        String expiredDate = User.getInstance().getExpiredDate();
        mNumberTip = TextUtils.isEmpty(expiredDate) ? getString(R.string.faq_activity_content10) : (getString(R.string.renew_on) + " " + expiredDate);
    }

    /**
     * Shows '0.0¢' unless a logged-in user has a non-NaN credit value, which is then formatted
     * through CommonTools. The null check covers events or resumes that arrive before initTopPanel
     * has run.
     */
    private void refreshCredits() {
        if (mTvCredit == null) return;
        String credits = "0.0¢";
        if (User.getInstance().isLoggedIn()) {
            Double value = User.getInstance().getCredits();
            if (!value.isNaN()) {
                credits = CommonTools.formatCentsValue(getContext(), value, true);
            }
        }
        mTvCredit.setText(credits);
    }

    /**
     * Writes the caller ID into the display row's text, or does nothing if no display row was
     * inflated.
     */
    private void refreshCallerID() {
        if (mTvDisplay == null) return;
        mTvDisplay.setText(User.getInstance().getCallerID());
        mTvDisplay.setTextColor(getResources().getColor(R.color.primary_color));
    }

    /**
     * Without a number, closeSubscribeEntry chooses between the subscribe icon plus panel (false)
     * and the tip icon alone (true). With a number, the tip icon shows and the others are hidden
     * whatever the flag says. setUnSubTip then wires the tip if it is visible.
     */
    private void refreshSubWidgets() {

        LogUtils.logInfo("BHF", " show MF refreshSubWidgets " + User.getInstance().getNumber() + "  entry =" + closeSubscribeEntry);
        if (TextUtils.isEmpty(User.getInstance().getNumber())) {
            mIvSub.setVisibility(closeSubscribeEntry ? View.GONE : View.VISIBLE);
            mLlSubPanel.setVisibility(closeSubscribeEntry ? View.GONE : View.VISIBLE);
            mIvSubTip.setVisibility(closeSubscribeEntry ? View.VISIBLE : View.GONE);
        } else {//User had number
            mIvSub.setVisibility(View.GONE);
            mIvSubTip.setVisibility(View.VISIBLE);
            mLlSubPanel.setVisibility(View.GONE);
        }
        setUnSubTip(mIvSubTip);
    }

    /**
     * Applies the flag alone, without the number check that refreshSubWidgets makes.
     */
    private void dealSubscribeNotice() {
        mIvSub.setVisibility(closeSubscribeEntry ? View.GONE : View.VISIBLE);
        mIvSubTip.setVisibility(closeSubscribeEntry ? View.VISIBLE : View.GONE);
        mLlSubPanel.setVisibility(closeSubscribeEntry ? View.GONE : View.VISIBLE);
        setUnSubTip(mIvSubTip);
    }

    /**
     * A tap on the visible tip icon posts the subscribe-tip event. An icon that is hidden here
     * gets no new listener, but one set earlier stays.
     */
    private void setUnSubTip(View ivSubTip) {
        if (ivSubTip.getVisibility() == View.VISIBLE) {
            ivSubTip.setOnClickListener(view -> dealNotice());
        }
    }


    /**
     * Turns the flag on and redraws the subscription widgets. The flag stays on until the reset
     * event clears it.
     */
    private void closeSubscribeEntry() {
        closeSubscribeEntry = true;
        refreshSubWidgets();
    }


    /**
     * Registers five observers. The three activity-bound GeneralLetter handlers check isAdded, so
     * they skip view work while the fragment is not attached.
     */
    private void addMessengers() {
        EventMessenger.observe(new GeneralLetter("messenger_refresh_credit", getActivity()) {
            @Override
            public void onReceived(ValueBox box) {
                if (isAdded()) {
                    refreshCredits();
                }
            }
        });


        // A bought number changes which subscription widgets show, the number label and its tip,
        // and the caller ID.
        EventMessenger.observe(new GeneralLetter("messenger_buy_number_success", getActivity()) {
            @Override
            public void onReceived(ValueBox box) {
                if (isAdded()) {
                    refreshSubWidgets();
                    refreshNumber();
                    refreshCallerID();
                }
            }
        });

        EventMessenger.observe(new GeneralLetter("messenger_refresh_caller_id", getActivity()) {
            @Override
            public void onReceived(ValueBox box) {
                if (isAdded()) {
                    refreshCallerID();
                }
            }
        });

        EventMessenger.observe(new RegisteredLetter("close_subscribe_entry_event", this) {
            @Override
            public void onReceived(ValueBox box) {
                closeSubscribeEntry();
            }
        });

        EventMessenger.observe(new GeneralLetter("reset_subscribe_entry_event", this) {

            @Override
            public void onReceived(ValueBox box) {
                // Clears the flag and redraws, so a user without a number sees the subscribe entry
                // again.
                refreshNumber();
                closeSubscribeEntry = false;
                refreshSubWidgets();
            }
        });
    }

    /**
     * Posts the tip topic with no payload.
     */
    private void dealNotice() {
        EventMessenger.post("subscribeUser_tip_event");
    }

    /**
     * Caller ID and credits are re-read on every resume, so changes made on other screens show
     * when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshCallerID();
        refreshCredits();
    }
}
