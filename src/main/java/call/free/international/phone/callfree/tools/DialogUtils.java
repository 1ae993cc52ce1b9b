/*
 * Builds the app's dialogs: MaterialDialog alerts for low balance, tips, plain messages, reminders
 * and the caller ID choice, plus plain Dialogs for loading, daily check-in and full-width content.
 * showLowBalanceDialog, createLoadingDialog and showTipsDialog only build and return, leaving
 * show() to the caller; every other method shows before returning. All MaterialDialogs except the
 * caller ID one get a bare TextView as custom view, which is fetched back with getCustomView() and
 * filled in. showCallerIdDialog ties three radio rows to the stored call type and the user's two
 * numbers, saving the choice through CommonTools.
 */
package call.free.international.phone.callfree.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.login.LoginInputNumActivity;
import call.free.international.phone.callfree.module.realization.billing.SubscriptionActivity;
import call.free.international.phone.callfree.module.user.User;

import analytics.Analytics;
import dialog.MaterialDialog;

public abstract class DialogUtils {
    /**
     * Builds, but does not show, a centered low-balance alert. Type 1 picks the call wording and
     * any other value the message wording, both formatted from overdraftCost through
     * CommonTools.formatCentsValue. With a null listener a default is used whose positive button
     * posts a "messenger_jump" event carrying ValueBox.of(3) before dismissing.
     */
    public static MaterialDialog showLowBalanceDialog(Activity context, double overdraftCost, int type, MaterialDialog.DialogButtonListener listener) {
        if (listener == null) {
            listener = new MaterialDialog.DialogButtonListener() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    EventMessenger.post("messenger_jump", ValueBox.of(3));
                    dialog.dismiss();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                }
            };
        }

        MaterialDialog dialog = (new MaterialDialog.DialogBuilder(context)).titleRes(R.string.send_msg_low_title).customView(new TextView(context)).positiveTextRes(R.string.finish_low_btn_content).titleColorRes(R.color.black_87_alpha).callback(listener).build();
        // Gravity is written straight into the window's attributes object before the dialog is
        // ever shown.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        TextView message = (TextView) dialog.getCustomView();
        String content;
        if (type == 1) {
            content = context.getString(R.string.make_call_low_content, CommonTools.formatCentsValue(context, overdraftCost, false));
        } else {
            content = context.getString(R.string.send_msg_low_content, CommonTools.formatCentsValue(context, overdraftCost, false));
        }

        message.setText(content);
        // highlight the text from the "@" marker up to the next blank
        int targetPosition = content.indexOf("@");
        // Only the first marker's index is used, and it is the same in content and temp, so the
        // span starts at the character that followed the marker. Example: "Top up @now please"
        // gives targetPosition 7 and temp "Top up now please"; contentCopy "now please" has its
        // blank at 3, so characters 7 to 10, "now", are colored.
        String temp = content.replace("@", "");
        if (targetPosition != -1) {
            String contentCopy = temp.substring(targetPosition, temp.length());
            int nextBlankPosition = contentCopy.indexOf(" ");
            // Without a blank after the marker no span is applied, and the text set above, still
            // holding the "@", stays as it is.
            if (nextBlankPosition != -1 && targetPosition + nextBlankPosition < temp.length()) {
                SpannableString spannable = new SpannableString(temp);
                ForegroundColorSpan prefixColor = new ForegroundColorSpan(context.getResources().getColor(R.color.primary_color));
                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of
                // the span is not colored.
                spannable.setSpan(prefixColor, targetPosition, targetPosition + nextBlankPosition, 33);
                message.setText(spannable);
            }
        }

        return dialog;
    }

    /**
     * Builds a non-cancelable loading dialog with its image animation already started; the caller
     * shows and dismisses it. A null or empty content leaves the layout's own text in place.
     */
    public static Dialog createLoadingDialog(Context context, String content) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.text_fun_login_loading_view, (ViewGroup) null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.text_fun_login_loading_layout);
        ImageView imageView = (ImageView) v.findViewById(R.id.text_fun_login_loading_image);
        if (!TextUtils.isEmpty(content)) {
            TextView contentView = (TextView) v.findViewById(R.id.text_fun_login_loading_text);
            contentView.setText(content);
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.text_fun_login_loading_animation);
        imageView.startAnimation(animation);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        // Only the inner RelativeLayout becomes the content; -1 is MATCH_PARENT for both width and
        // height.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(-1, -1));
        return loadingDialog;
    }

    /**
     * Builds, but does not show, a tips alert with a single OK button; both button callbacks
     * dismiss it.
     */
    public static MaterialDialog showTipsDialog(final Activity activity, String message) {
        final MaterialDialog dialog = (new MaterialDialog.DialogBuilder(activity)).title(activity.getString(R.string.title_activity_tips)).customView(new TextView(activity)).positiveTextRes(R.string.ok).positiveColorRes(R.color.text_fun_buy_number_tips_positive_color).titleColorRes(R.color.text_fun_buy_number_tips_title_color).callback(new MaterialDialog.DialogButtonListener() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        }).build();
        TextView tipMessage = (TextView) dialog.getCustomView();
        tipMessage.setText(message);
        tipMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) activity.getResources().getDimensionPixelSize(R.dimen.text_fun_text_fun_buy_number_tips_message_size));
        tipMessage.setTextColor(activity.getResources().getColor(R.color.text_fun_buy_number_tips_title_color));
        // Outside touches do not close it; the back key is handled by the key listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Key code 4 is KEYCODE_BACK. The listener sees both the down and the up event of
                // one press; the isShowing check keeps the second from dismissing again, and
                // returning true consumes both so the default cancel path never runs.
                if (keyCode == 4) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }

    /**
     * Lets the user choose which number is shown as caller ID: the bound number, the user's own
     * number, or anonymous. A null or finishing activity makes this a no-op and the callback does
     * not run. When caller ID is disabled the callback runs at once and no dialog appears; with
     * caller ID disabled and a null callback the dialog is still shown.
     */
    public static void showCallerIdDialog(final Activity activity, final Runnable callback) {
        if (activity != null && !activity.isFinishing()) {
            if (!CommonTools.isCallerIdEnabled() && callback != null) {
                callback.run();
                return;
            }

            // These three values are read once and captured by every listener below, so changes
            // made while the dialog is open are not seen by it.
            final String callType = CommonTools.getCallType();
            final String bindNumber = User.getInstance().getBindNumber();
            final String number = User.getInstance().getNumber();
            final MaterialDialog dialog = (new MaterialDialog.DialogBuilder(activity))
                    .titleRes(R.string.caller_id_display)
                    .customViewRes(R.layout.setting_calling_num)
                    .positiveTextRes(R.string.ok)
                    .positiveColorRes(R.color.edit_dialog_positive_color)
                    .negativeTextRes(R.string.cancel)
                    .negativeColorRes(R.color.edit_dialog_negative_color)
                    .titleColorRes(R.color.text_color_black)
                    .callback(new MaterialDialog.DialogButtonListener() {
                        // Acts on whichever radio button is checked when OK is pressed. A choice
                        // whose number is missing opens the login or subscription screen instead
                        // of saving, yet the callback still runs and the dialog still closes. With
                        // no button checked the group returns -1 and the anonymous branch runs.
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            RadioGroup group = (RadioGroup) dialog.getCustomView().findViewById(R.id.choose_send_type_group);
                            int radioButtonId = group.getCheckedRadioButtonId();
                            Bundle bdl = new Bundle();
                            if (radioButtonId == R.id.choose_verify_num_button) {
                                if (TextUtils.isEmpty(bindNumber)) {
                                    Intent intent = new Intent(activity, LoginInputNumActivity.class);
                                    activity.startActivity(intent);
                                } else if (!TextUtils.equals("verify", callType)) {
                                    Analytics.logEvent("set_callerid_phone_number");
                                    CommonTools.saveCallType("verify");
                                }
                            } else if (radioButtonId == R.id.choose_tf_num_button) {
                                // Without an own number the subscription screen opens only for
                                // users who lack a subscription; nothing is saved in either case.
                                if (TextUtils.isEmpty(number)) {
                                    if (!User.getInstance().hasSubscription()) {
                                        Intent intent = new Intent(activity, SubscriptionActivity.class);
                                        activity.startActivity(intent);
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(number)) {
                                        bdl.putString("param", "twmdn");
                                    }

                                    // Unlike the other two branches, this event is logged on every
                                    // OK press that reaches it, even when the stored type is
                                    // already "buy".
                                    Analytics.logEventWithParams("set_callerid_second_number", bdl);
                                    if (!TextUtils.equals("buy", callType)) {
                                        CommonTools.saveCallType("buy");
                                    }
                                }
                            } else {
                                Analytics.logEvent("set_callerid_anonymous");
                                if (!TextUtils.equals("anonymous", callType)) {
                                    CommonTools.saveCallType("anonymous");
                                }
                            }

                            // The callback runs before dismissal and after any activity started
                            // above.
                            if (callback != null) {
                                callback.run();
                            }

                            dialog.dismiss();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    }).build();
            // Set before show so the first layout uses it.
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            dialog.show();
            Analytics.logEvent("tf_choose_calling_num_shown");
            View choosePhoneNumContent = dialog.getCustomView();
            TextView verifyNum = (TextView) choosePhoneNumContent.findViewById(R.id.verify_num);
            TextView tfNum = (TextView) choosePhoneNumContent.findViewById(R.id.tf_num);
            TextView anonymous = (TextView) choosePhoneNumContent.findViewById(R.id.anonymous);
            final RadioButton verifyNumButton = (RadioButton) choosePhoneNumContent.findViewById(R.id.choose_verify_num_button);
            final RadioButton tfNumButton = (RadioButton) choosePhoneNumContent.findViewById(R.id.choose_tf_num_button);
            final RadioButton anonymityButton = (RadioButton) choosePhoneNumContent.findViewById(R.id.choose_anonymity_button);
            // Preselect from the stored type; when none is stored, prefer the own number, then the
            // bound number, then anonymous. Any stored value other than "buy" or "verify" selects
            // anonymous.
            if (TextUtils.isEmpty(callType)) {
                if (!TextUtils.isEmpty(number)) {
                    tfNumButton.setChecked(true);
                } else if (!TextUtils.isEmpty(bindNumber)) {
                    verifyNumButton.setChecked(true);
                } else {
                    anonymityButton.setChecked(true);
                }
            } else if (TextUtils.equals(callType, "buy")) {
                tfNumButton.setChecked(true);
            } else if (TextUtils.equals(callType, "verify")) {
                verifyNumButton.setChecked(true);
            } else {
                anonymityButton.setChecked(true);
            }

            // Without a bound number the row invites verification and is drawn in the primary
            // color.
            if (TextUtils.isEmpty(bindNumber)) {
                verifyNum.setText(activity.getResources().getString(R.string.verify_and_display_own_num));
                verifyNum.setTextColor(activity.getResources().getColor(R.color.primary_color));
            } else {
                verifyNum.setText(activity.getResources().getString(R.string.display_xxx, new Object[]{bindNumber}));
            }

            // 8 is View.GONE: an own number hides the anonymous row, otherwise the own-number row
            // is hidden, so the verify row and one other are visible.
            if (!TextUtils.isEmpty(number)) {
                tfNum.setText(activity.getResources().getString(R.string.display_xxx, new Object[]{number}));
                anonymous.setVisibility(8);
                anonymityButton.setVisibility(8);
            } else {
                tfNum.setVisibility(8);
                tfNumButton.setVisibility(8);
            }

            // Tapping a row label checks its radio button; when the needed number is missing it
            // first opens the matching screen and closes the dialog without saving.
            verifyNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (TextUtils.isEmpty(bindNumber)) {
                        Intent intent = new Intent(activity, LoginInputNumActivity.class);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }

                    verifyNumButton.setChecked(true);
                }
            });
            tfNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (TextUtils.isEmpty(number)) {
                        if (!User.getInstance().hasSubscription()) {
                            Intent intent = new Intent(activity, SubscriptionActivity.class);
                            activity.startActivity(intent);
                        }

                        dialog.dismiss();
                    }

                    tfNumButton.setChecked(true);
                }
            });
            // Radio buttons check themselves on click; these listeners only add the redirect and
            // dismissal when the needed number is missing.
            verifyNumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (TextUtils.isEmpty(bindNumber)) {
                        Analytics.logEvent("first_call_click_show_own_number");
                        Intent intent = new Intent(activity, LoginInputNumActivity.class);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                }
            });
            tfNumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (TextUtils.isEmpty(number)) {
                        if (!User.getInstance().hasSubscription()) {
                            Intent intent = new Intent(activity, SubscriptionActivity.class);
                            activity.startActivity(intent);
                        }

                        dialog.dismiss();
                    }
                }
            });
            // The anonymous row needs no number, so its label only checks its button.
            anonymous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    anonymityButton.setChecked(true);
                }
            });
        }
    }

    /**
     * Shows at once a centered message whose positive button text is null. Neither callback
     * dismisses it, and back or outside touches cannot cancel it, so the returned reference is how
     * a caller closes it.
     */
    public static MaterialDialog showMessageDialog(Context context, String message) {
        MaterialDialog dialog = (new MaterialDialog.DialogBuilder(context)).customView(new TextView(context)).positiveText((String) null).positiveColorRes(R.color.edit_dialog_positive_color).callback(new MaterialDialog.DialogButtonListener() {
            @Override
            public void onPositive(MaterialDialog dialog) {
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
            }
        }).build();
        TextView contentTv = (TextView) dialog.getCustomView();
        contentTv.setText(message);
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) context.getResources().getDimensionPixelSize(R.dimen.text_size_main_content));
        contentTv.setTextColor(context.getResources().getColor(R.color.text_color_main));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The dismiss listener is attached after show() and does nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        return dialog;
    }

    /**
     * Returns null for a null context. Otherwise the check-in layout is shown through
     * showFullWidthDialog, so the returned dialog is already visible; the back key may cancel it
     * and the yes label dismisses it.
     */
    public static Dialog showCreditCheckInDialog(String content, Context context) {
        if (context == null) {
            return null;
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.get_credit_daily_check_in_dialog, (ViewGroup) null);
            TextView yes = (TextView) view.findViewById(R.id.get_credits_dialog_content_yes);
            TextView tv = (TextView) view.findViewById(R.id.dialog_content);
            tv.setText(content);
            final Dialog mCheckDialog = showFullWidthDialog(context, view);
            mCheckDialog.setCancelable(true);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    mCheckDialog.dismiss();
                }
            });
            return mCheckDialog;
        }
    }

    /**
     * Shows a centered alert titled "Reminder"; a null or empty button text falls back to the ok
     * or no string. After the dialog is dismissed the callback receives true for the positive
     * button and false for the negative one; a null callback is allowed.
     */
    public static void showReminderDialog(Context context, String msg, String positiveTxt, String negativeTxt, boolean cancelable, boolean canceledOnTouchOutside, final BooleanCallback callback) {
        MaterialDialog dialog = (new MaterialDialog.DialogBuilder(context)).customView(new TextView(context)).title("Reminder").positiveText(TextUtils.isEmpty(positiveTxt) ? context.getResources().getString(R.string.ok) : positiveTxt).positiveColorRes(R.color.edit_dialog_positive_color).negativeText(TextUtils.isEmpty(negativeTxt) ? context.getResources().getString(R.string.no) : negativeTxt).negativeColorRes(R.color.text_color_des).callback(new MaterialDialog.DialogButtonListener() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(true);
                }

            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(false);
                }

            }
        }).build();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        TextView contentTv = (TextView) dialog.getCustomView();
        contentTv.setText(msg);
        // Text size and color come from resources, replacing whatever the bare TextView had.
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) context.getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        contentTv.setTextColor(context.getResources().getColor(R.color.md_gray_0));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.show();
    }

    /**
     * Shows view in a dialog styled with rate_us_dialog, sized to a fraction of the display, and
     * returns it already visible.
     */
    public static Dialog showFullWidthDialog(Context context, View view) {
        Dialog mDialog = new Dialog(context, R.style.rate_us_dialog);
        mDialog.setContentView(view);
        int width = 0;
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wManager = (WindowManager) context.getSystemService("window");
        Display display = wManager.getDefaultDisplay();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Orientation 1 is portrait, so the width comes from the display width there and from its
        // height otherwise. On a 1080 x 1920 screen both cases give (int)(0.85 * 1080) = 918 px,
        // keeping the dialog the same width after rotation.
        if (context.getResources().getConfiguration().orientation == 1) {
            width = (int) (0.85D * (double) display.getWidth());
        } else {
            width = (int) (0.85D * (double) display.getHeight());
        }

        lp.width = width;
        window.setGravity(Gravity.CENTER);
        // Writing the attributes back through setAttributes applies the new width and gravity to
        // the window before show().
        window.setAttributes(lp);
        mDialog.show();
        return mDialog;
    }

    /**
     * Receives the reminder dialog's answer: true for the positive button, false for the negative
     * one.
     */
    public interface BooleanCallback {
        void onResult(boolean result);
    }
}
