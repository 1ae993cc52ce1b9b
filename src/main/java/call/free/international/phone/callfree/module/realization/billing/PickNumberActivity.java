/*
 * Lets the user choose a phone number for a purchase already made. It reads the order details from
 * the launching intent, seeds a random three-digit area code, and asks the server for up to ten
 * numbers in that area and the chosen country. Digits typed on the on-screen keypad fill three
 * single-character slots, and filling the third runs a new search; the US/CA country dialog can
 * also rerun it. Picking a number and confirming sends the order data with that number to the
 * subscription endpoint. Success updates the shared user state, posts an event and closes the
 * screen, while some failures retry or redirect. The list adapter reads the activity's shared
 * numbers list directly, so every search rewrites that list and then notifies the adapter.
 */
package call.free.international.phone.callfree.module.realization.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsTracker;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.realization.billing.bean.NumbersBean;
import call.free.international.phone.callfree.module.user.CommonUser;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.module.widgets.PasswordTextView;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.Logger2;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import dialog.CommonDialog;
import phone.PhoneFormatter;

/**
 * The area code is kept both in the three slot views and in the areaCode string. The string is
 * rebuilt from the slots only when all three are filled, so in between it still holds the last
 * searched code.
 */
public class PickNumberActivity extends AppCompatActivity {


    /**
     * Three single-digit slots, filled left to right by appendText and emptied right to left by
     * removeLastDigit. Joined together they form the area code sent to the search.
     */
    private PasswordTextView areaCode1;
    private PasswordTextView areaCode2;
    private PasswordTextView areaCode3;
    /**
     * Underlines below the three slots. showErrorUnderlines tints them red after a failed search,
     * and resetUnderlines restores the normal color.
     */
    private View underline1;
    private View underline2;
    private View underline3;
    private ImageView countryImage;
    private TextView pickButton;
    private LinearLayout keyboardLayout;
    private TextView errorText;
    private CommonDialog countryDialog;
    /**
     * Holds whichever confirm or failure dialog was built last. The positive callbacks dismiss
     * through this field, so it is reassigned each time one of those dialogs is shown.
     */
    private CommonDialog tipDialog;
    /**
     * Country used for the search, set to "US" or "CA" by the country dialog. onCreate loads it
     * from preferences with "US" as the default, and confirming the dialog writes it back.
     */
    private String country;
    private NumberListAdapter numberAdapter;
    private String areaCode;
    private View numberLayout;
    private View inputHintLayout;
    private View inputErrorLayout;
    /**
     * Search parameters. The area code and country are set on it just before each searchNumbers
     * call.
     */
    private NumberParameter numberParam;
    /**
     * Purchase details that readIntent replaces from the intent; any missing extra leaves the
     * field null. subscribeNumber sends them as they are.
     */
    private String orderId = "";
    private String purchaseToken = "";
    private long purchaseTime = 0;
    private String sku = "";
    /**
     * Raw list of number strings shared with NumberListAdapter. searchNumbers clears it and
     * refills it with at most ten entries.
     */
    private List numbers = new ArrayList();
    /**
     * Ten three-digit area codes used to seed the first search. Each must be exactly three
     * characters, because initAreaCode splits it by substring.
     */
    private String[] areaCodes = new String[]{
            "620",
            "206",
            "213",
            "313",
            "201",
            "405",
            "210",
            "786",
            "720",
            "804"
    };
    /**
     * Single loading dialog, created lazily by showLoading and reused by both network calls.
     */
    Dialog loadingDialog = null;

    /**
     * Counts resubmissions after bind errors. retryBuy resets it to zero only once it goes above
     * 3.
     */
    private int retryCount = 0;

    /**
     * Sends the user id, order id, package name, chosen number, product id, purchase token and
     * purchase time. The loading dialog shows while the request runs and is dismissed in both
     * outcomes.
     */
    private void subscribeNumber(final String number) {
        ParamsBuilder builder = new ParamsBuilder();
        builder
                .addUid(User.getInstance().getUid())
                .url("https://api.callapp.example/subscription.php")
                .checkParam("uid", User.getInstance().getUid())
                .checkParam("order", orderId)
                .checkParam("package", getPackageName())
                .checkParam("num", number)
                .checkParam("product", sku)
                .checkParam("token", purchaseToken)
                .addParam("time", String.valueOf(purchaseTime))
                .checkFingerprint();
        NetHunter.getInstance().execute(builder, new DataCallback<CommonUser>(CommonUser.class) {
            @Override
            public void onLoading(String message) {
                showLoading();
            }

            @Override
            public void onSuccess(CommonUser data) {
                // On success, the returned credit and subscriber data replace the user's state,
                // and the failed order saved by readIntent is cleared. The number is then posted
                // as a buy-success event before the screen closes.
                AnalyticsTracker.logEvent("sub_buy_num_success");
                AnalyticsTracker.logEvent("action_new_login_bind_success");
                dismissLoading();
                User.getInstance().refreshCredit(data.credit);
                User.getInstance().refreshSubscriber(data.subscriberItem);
                SubscriptionStore.getInstance().clearFailedOrder();
                EventMessenger.post("messenger_buy_number_success", ValueBox.of(number));
                User.getInstance().getToken();
                finish();
            }

            @Override
            public void onError(int code, String message) {
                AnalyticsTracker.logEvent("sub_buy_num_failed");
                AnalyticsTracker.logEvent("action_new_login_bind_failed");
                dismissLoading();
                Logger2.debug("BHF", " show PickNumber API_SUB_BUY_NUMBER message=" + message);
                // Messages are matched by substring. "Subscription expired" opens the subscription
                // screen and closes this one. "Subscription error" or "Bind failed" resubmit the
                // same number through retryBuy. Anything else clears the number-selection
                // preference and shows the failure dialog, unless the message is empty.
                if(message.contains("Subscription error") || message.contains("Subscription expired") || message.contains("Bind failed")){
                    if(message.contains("Subscription expired")){
                        Intent intent = new Intent(PickNumberActivity.this, SubscriptionActivity.class);
                        startActivitySafely(PickNumberActivity.this, intent);
                        finish();
                    } else {
                        retryBuy(orderId, number);
                    }
                } else {
                    AppPrefs.getInstance().putBoolean2("pref_sub_select_number", false);
                    if (!TextUtils.isEmpty(message)) {
                        showBuyFailedDialog();
                    }
                }
            }
        });
    }

    /**
     * Logs a fixed marker line, then starts the activity. A null intent is logged but never
     * started.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Empties all three slots and restores the normal underlines. It neither changes areaCode nor
     * starts a search.
     */
    private void clearInput() {
        resetUnderlines();
        areaCode1.setTextContent("");
        areaCode2.setTextContent("");
        areaCode3.setTextContent("");
    }

    /**
     * Appends the pressed key's label, which is one digit, to the next empty slot.
     */
    private void appendDigit(Button button) {
        String input = "" + button.getText().toString();
        appendText(input);
    }

    private void deleteDigit() {
        removeLastDigit();
    }

    /**
     * Clears the right-most filled slot, so repeated presses empty slot 3, then 2, then 1.
     * Underlines are reset only when slot 1 is cleared, so a red error state stays visible while
     * any digit remains.
     */
    private void removeLastDigit() {
        if (!TextUtils.isEmpty(areaCode3.getTextContent())) {
            areaCode3.setTextContent("");
        } else if (!TextUtils.isEmpty(areaCode2.getTextContent())) {
            areaCode2.setTextContent("");
        } else if (!TextUtils.isEmpty(areaCode1.getTextContent())) {
            areaCode1.setTextContent("");
            resetUnderlines();
        }
    }

    /**
     * Builds the request from numberParam, so callers must set the area code and country on it
     * first.
     */
    private void searchNumbers() {
        ParamsBuilder builder = NumberParamsHelper.buildParams(this, numberParam);
        builder
                .addUid(User.getInstance().getUid())
                .url("https://api.callapp.example/twSearchNum.php")
                .checkFingerprint();
        NetHunter.getInstance().execute(builder, new DataCallback<NumbersBean>(NumbersBean.class) {
            @Override
            public void onLoading(String message) {
                showLoading();
            }

            @Override
            public void onSuccess(NumbersBean data) {
                dismissLoading();
                // The list is cleared before refilling, so a null numbers field gives an empty
                // result. A reply of 25 numbers, for example, keeps only the first 10.
                numbers.clear();
                if (data.numbers != null) {
                    if (data.numbers.size() > 10) {
                        numbers.addAll(data.numbers.subList(0, 10));
                    } else {
                        numbers.addAll(data.numbers);
                    }
                }
                resetUnderlines();
                // Selection goes back to the first row because old indexes do not match the new
                // list.
                numberAdapter.setSelected(0);
                numberAdapter.notifyDataSetChanged();
                numberLayout.setVisibility(View.VISIBLE);

                // When there are results, the keypad, error and hint panels are hidden and only
                // the list panel shows. When there are none, an error naming the area code appears
                // and the keypad stays visible for another try.
                if (numbers.size() > 0) {
                    keyboardLayout.setVisibility(View.INVISIBLE);
                    inputErrorLayout.setVisibility(View.INVISIBLE);
                    inputHintLayout.setVisibility(View.INVISIBLE);
                } else {
                    showInputError(getString(R.string.number_pick_no_provide, areaCode));
                    keyboardLayout.setVisibility(View.VISIBLE);
                }
            }

            // A failed request turns the underlines red and shows an input error naming the area
            // code; showInputError also hides the list.
            @Override
            public void onError(int code, String message) {
                dismissLoading();
                AnalyticsTracker.logEvent("tf_area_code_error");
                showErrorUnderlines();
                showInputError(getString(R.string.number_pick_input_error_hint, areaCode));
            }
        });
    }

    /**
     * Picks an index in 0..9 of areaCodes with equal chance, using a new Random on each call.
     */
    private String randomAreaCode() {
        Random random = new Random();
        int num = random.nextInt(areaCodes.length);
        return areaCodes[num];
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reads the purchase data from the launching intent. When an order id is present, it is saved
     * as a failed order before any number is bound; the success path of subscribeNumber clears it.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getStringExtra("orderId");
            purchaseToken = intent.getStringExtra("purchaseToken");
            purchaseTime = intent.getLongExtra("purchaseTime", 0);
            sku = intent.getStringExtra("sku");

            if (!TextUtils.isEmpty(orderId)) {
                SubscriptionStore.getInstance().saveFailedOrder(orderId, purchaseToken, purchaseTime, sku);
            }
        }
    }

    /**
     * initListAndButtons must run first, because it looks up the list, hint and error layouts that
     * later code reads. The flag is set from country, which onCreate loads before this call.
     */
    private void initViews() {
        initListAndButtons();

        areaCode1 = findViewById(R.id.et_areacode1);
        areaCode2 = findViewById(R.id.et_areacode2);
        areaCode3 = findViewById(R.id.et_areacode3);
        keyboardLayout = findViewById(R.id.digital_kb);
        underline1 = findViewById(R.id.underline1);
        underline2 = findViewById(R.id.underline2);
        underline3 = findViewById(R.id.underline3);
        countryImage = findViewById(R.id.country_img);
        updateCountryImage();
    }

    private void initListAndButtons() {
        ListView listView = findViewById(R.id.num_pick_list);
        // Tapping a row only moves the selection mark. Nothing is sent until the pick button is
        // confirmed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                numberAdapter.setSelected(position);
                numberAdapter.notifyDataSetChanged();
            }
        });
        numberAdapter = new NumberListAdapter();

        listView.setAdapter(numberAdapter);

        numberAdapter.setSelected(0);
        numberAdapter.notifyDataSetChanged();

        pickButton = findViewById(R.id.num_pick);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick button does nothing while the list is empty or the selected index holds
                // no number.
                if (numbers.size() > 0) {
                    String selected = numberAdapter.getSelectedNumber();
                    if (!TextUtils.isEmpty(selected)) {
                        showPickTip(selected);
                    }
                }
            }
        });

        // The remove button switches from the list back to the keypad and hint. It always clears
        // the three slots, even when the list was already hidden.
        findViewById(R.id.num_area_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (numberLayout.getVisibility() == View.VISIBLE) {
                    numberLayout.setVisibility(View.INVISIBLE);
                    keyboardLayout.setVisibility(View.VISIBLE);
                    inputHintLayout.setVisibility(View.VISIBLE);
                    inputErrorLayout.setVisibility(View.INVISIBLE);
                }
                clearInput();
            }
        });

        numberLayout = findViewById(R.id.number_layout);
        inputHintLayout = findViewById(R.id.pick_input_hint_layout);
        inputErrorLayout = findViewById(R.id.pick_input_error_layout);
        errorText = findViewById(R.id.pick_input_error_text);
        // The hint starts hidden because initAreaCode at once runs a search that shows either the
        // list or an error.
        inputHintLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets only the US flag; for any other country the image is left as it was.
     */
    private void updateCountryImage() {
        if (TextUtils.equals(country, "US")) {
            countryImage.setImageResource(R.mipmap.ic_country_us);
        }
    }

    // Retries the purchase a limited number of times before giving up
    private void retryBuy(String orderId, String num) {
        // Trace: failures one to four raise retryCount from 0 to 4, and each one resubmits. The
        // fifth failure finds it above 3, resets it to 0 and stops, with only the log lines below
        // as output.
        if (retryCount > 3) {
            retryCount = 0;
            Logger2.warn(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
            Logger2.warn(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/7/11 1:23 AM");
            Logger2.warn(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## PickNumberActivity --> 626");
            Logger2.warn(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
            return;
        }
        retryCount++;
        subscribeNumber(num);
    }

    /**
     * Splits the three-character code into the slots, for example "620" into "6", "2" and "0". It
     * then searches with that code and the current country.
     */
    private void initAreaCode() {
        areaCode = randomAreaCode();
        areaCode1.setTextContent(areaCode.substring(0, 1));
        areaCode2.setTextContent(areaCode.substring(1, 2));
        areaCode3.setTextContent(areaCode.substring(2, 3));
        numberParam.setAreaCode(areaCode);
        numberParam.setCountry(country);
        searchNumbers();
    }

    /**
     * Fills the first empty slot. Only filling the third builds the code and starts a search, for
     * example 2, 0, 6 gives "206". Once all three are full, more digits are ignored until one is
     * deleted.
     */
    private void appendText(String input) {
        if (TextUtils.isEmpty(areaCode1.getTextContent())) {
            areaCode1.setTextContent(input);
        } else if (TextUtils.isEmpty(areaCode2.getTextContent())) {
            areaCode2.setTextContent(input);
        } else if (TextUtils.isEmpty(areaCode3.getTextContent())) {
            areaCode3.setTextContent(input);
            areaCode = areaCode1.getTextContent() + areaCode2.getTextContent() + areaCode3.getTextContent();
            numberParam.setAreaCode(areaCode);
            numberParam.setCountry(country);
            searchNumbers();
        }
    }

    /**
     * Shows a message that the purchase failed. The dialog cannot be canceled, and both button
     * callbacks only dismiss it.
     */
    private void showBuyFailedDialog() {
        tipDialog = new CommonDialog.Builder(this)
                .title(R.string.title_activity_tips)
                .contentView(new TextView(this))
                .positiveText(R.string.ok)
                .positiveColor(R.color.edit_dialog_positive_color)
                .negativeColor(R.color.text_fun_profile_setting_item_color)
                .callback(new CommonDialog.ButtonCallback() {
                    @Override
                    public void onNegative(CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(CommonDialog dialog) {
                        tipDialog.dismiss();
                    }
                })
                .build();
        TextView tip = (TextView) tipDialog.getCustomView();
        tip.setText(getResources().getString(R.string.buy_failed_tips));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        tip.setTextColor(getResources().getColor(R.color.md_gray_0));
        tipDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        tipDialog.setCancelable(false);
        tipDialog.show();
        AnalyticsTracker.logEvent("sub_buy_num_failed_remaing");
    }

    /**
     * Returns early if the dialog is already showing, so repeated taps do not stack dialogs.
     */
    private void showCountryDialog() {
        if (countryDialog != null && countryDialog.isShowing()) {
            return;
        }

        countryDialog = new CommonDialog.Builder(this)
                .title(R.string.choose_country_title)
                .contentLayout(R.layout.choose_country_layout)
                .positiveText(R.string.confirm)
                .positiveColor(R.color.primary_color)
                .negativeColor(R.color.black_87_alpha)
                .callback(new CommonDialog.ButtonCallback() {
                    @Override
                    public void onNegative(CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(CommonDialog dialog) {
                        RadioGroup group = dialog.getCustomView().findViewById(R.id.choose_num_area_group);
                        int id = group.getCheckedRadioButtonId();
                        boolean needSearch = false;
                        SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
                        if (id == R.id.us_button) {
                            // Only a switch between CA and US triggers a new search, and only if
                            // all three digits are entered. Picking the country already in use
                            // does not search.
                            needSearch = TextUtils.equals(country, "CA");
                            country = "US";
                        } else if (id == R.id.ca_button) {
                            needSearch = TextUtils.equals(country, "US");
                            country = "CA";
                        }

                        if (needSearch) {
                            // A search runs only when slot 3 is filled, which by appendText's
                            // order means all three slots are.
                            if (!TextUtils.isEmpty(areaCode3.getTextContent())) {
                                areaCode = areaCode1.getTextContent() + areaCode2.getTextContent() + areaCode3.getTextContent();
                                numberParam.setAreaCode(areaCode);
                                numberParam.setCountry(country);
                                searchNumbers();
                            }
                        }
                        // The choice is saved even when no search runs, so the next onCreate
                        // starts with it.
                        editor.putString("pref_pick_num_country_iso", country).apply();
                        dialog.dismiss();
                    }
                })
                .build();
        countryDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        countryDialog.show();
        View contentView = countryDialog.getCustomView();
        RadioButton us = contentView.findViewById(R.id.us_button);
        RadioButton ca = contentView.findViewById(R.id.ca_button);

        // Only the US option is checked here; for CA this code checks no button.
        if (TextUtils.equals(country, "US")) {
            us.setChecked(true);
        }

        // The listener is set after show. It refreshes the flag whenever the dialog closes, by
        // either button.
        countryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateCountryImage();
            }
        });

    }


    public void resetUnderlines() {
        underline1.setBackgroundColor(getResources().getColor(R.color.normal_underline));
        underline2.setBackgroundColor(getResources().getColor(R.color.normal_underline));
        underline3.setBackgroundColor(getResources().getColor(R.color.normal_underline));
    }


    public void showErrorUnderlines() {
        underline1.setBackgroundColor(getResources().getColor(R.color.red_underline));
        underline2.setBackgroundColor(getResources().getColor(R.color.red_underline));
        underline3.setBackgroundColor(getResources().getColor(R.color.red_underline));
    }

    /**
     * Click handler shared by the digit keys, the delete key and the country row. Digits are
     * appended, delete removes the last digit, the country row opens the dialog, and other ids are
     * ignored.
     */
    public void onClickNumber(View view) {
        switch (view.getId()) {
            case R.id.number_0:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9: {
                Button button = (Button) view;
                appendDigit(button);
            }
            break;
            case R.id.number_del: {
                deleteDigit();
            }
            break;
            case R.id.country_layout: {
                showCountryDialog();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_number);
        numberParam = new NumberParameter();
        NumberParamsHelper.resetParameter(numberParam);
        country = AppPrefs.getInstance().getString("pref_pick_num_country_iso", "US");
        readIntent();
        initViews();
        initAreaCode();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }

        return false;
    }

    /**
     * Caches the two row views in each recycled row's tag, so getView avoids repeated lookups.
     */
    private static class ViewHolder {
        TextView numberText;
        ImageView selectIcon;
    }

    /**
     * Shows the error panel in place of both the list and the hint, with the given text.
     */
    private void showInputError(String str) {
        inputErrorLayout.setVisibility(View.VISIBLE);
        numberLayout.setVisibility(View.INVISIBLE);
        inputHintLayout.setVisibility(View.INVISIBLE);
        errorText.setText(str);
    }

    /**
     * Reuses one dialog and does not show it a second time if it is already visible.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createLoadingDialog(this, "Loading...");
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Asks the user to confirm the chosen number. The dialog is not cancelable, so one of its two
     * buttons must be pressed.
     */
    private void showPickTip(final String str) {
        tipDialog = new CommonDialog.Builder(this)
                .title(R.string.pick_number_tip)
                .contentView(new TextView(this))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .positiveColor(R.color.text_fun_info_text_color)
                .negativeColor(R.color.text_fun_profile_setting_item_color)
                .callback(new CommonDialog.ButtonCallback() {
                    @Override
                    public void onNegative(CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(CommonDialog dialog) {
                        // The dismiss is skipped once the activity is finishing, but the
                        // subscription request is still sent.
                        if (!isFinishing()) {
                            tipDialog.dismiss();
                        }
                        subscribeNumber(str);
                    }
                })
                .build();
        TextView tip = (TextView) tipDialog.getCustomView();
        tip.setText("You will use " + str + " as CallFree number");
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        tip.setTextColor(getResources().getColor(R.color.md_gray_0));
        tipDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        tipDialog.setCancelable(false);
        tipDialog.show();
    }

    /**
     * Reads the outer numbers list directly, so it must be notified after every change. selected
     * is an index into that list.
     */
    private class NumberListAdapter extends BaseAdapter {
        int selected = 0;

        /**
         * Returns null when selected is past the end, for example index 0 on an empty list.
         */
        protected String getSelectedNumber() {
            if (selected < numbers.size()) {
                return (String) numbers.get(selected);
            }
            return null;
        }

        protected void setSelected(int s) {
            selected = s;
        }


        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        /**
         * Uses the number string's hash as the id, so two equal numbers share an id.
         */
        @Override
        public long getItemId(int position) {
            return numbers.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row and its holder only when no recycled view is given. Otherwise it
            // reuses the holder stored in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.num_pick_list_item, parent, false);
                holder = new ViewHolder();
                holder.numberText = (TextView) convertView.findViewById(R.id.number_text);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.num_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Colors and marks only the selected row. Both branches set every property, so
            // recycled rows never keep a stale state.
            if (position == selected) {
                holder.numberText.setTextColor(getResources().getColor(R.color.primary_color));
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.numberText.setTextColor(getResources().getColor(R.color.unselect_number_color));
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }

            // Numbers without a leading plus get one before formatting, so "12065550100" and
            // "+12065550100" are shown the same way.
            String num = (String) numbers.get(position);
            if (!num.startsWith("+")) {
                num = "+" + num;
            }

            String numberAfterFormat = PhoneFormatter.formatNumber(num);
            holder.numberText.setText(numberAfterFormat);
            return convertView;
        }
    }
}
