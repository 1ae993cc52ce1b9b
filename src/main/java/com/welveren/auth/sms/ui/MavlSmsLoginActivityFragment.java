/*
 * Runs a login by SMS code inside a fragment: the user gives a dial prefix and number, asks the
 * server to send a code, types six digits on an on-screen keypad and sends them back for checking.
 * Six full-screen layouts stand for the steps, and each show method makes exactly one of them
 * visible, so the screen moves between number input, loading, code input, success and two failure
 * screens. Both network calls share the client obtained in onCreate, set its basic auth from
 * prefix plus number before posting, and read a boolean "result" from the JSON reply. A passed
 * check returns area and number to the host activity as an OK result and finishes it.
 */
package com.welveren.auth.sms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.a.c_2;
import com.c.a.a.l;
import com.google.b.a.g;
import com.google.b.a.h;
import com.google.b.a.j;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.R;
import com.prinono.callfree.external.views.PasswordTextView;
import com.prinono.callfree.modules.msg.utils.PhoneNumberHelper;
import com.prinono.callfree.utils.ToastUtils;
import com.welveren.firebase.net.http.HttpClientManager;
import com.welveren.firebase.user.UserCreditInfo;
import com.welveren.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for every button bound in bindViews, so onClick dispatches on
 * view id rather than using one listener per button.
 */
public class MavlSmsLoginActivityFragment extends Fragment implements View.OnClickListener {

    private TextView countryText;
    private EditText numberInput;
    private View mRootView;
    private PasswordTextView verifyCode1, verifyCode2, verifyCode3, verifyCode4, verifyCode5, verifyCode6;
    private View mInputCodeLayout;
    private View mLoadingLayout;
    private View mSuccessLayout;
    private View mRequestFailedLayout;
    private View mVerifyFailedLayout;
    /**
     * Raw entries from the country_codes_array resource; each must hold at least four
     * '#'-separated fields, since onCreate reads the third and fourth.
     */
    private String[] countryEntries;
    /**
     * Parallel to countryDialCodes: index i in both lists comes from the same resource entry,
     * which lets the picker map a list position straight to a dial code.
     */
    private List<String> countryNames = new ArrayList<>();
    private List<String> countryDialCodes = new ArrayList<>();
    private View mInputNumberLayout;

    /**
     * Obtained from getInstance, so its timeout and basic auth are set on that shared instance
     * before each use here.
     */
    private HttpClientManager smsClient;

    public MavlSmsLoginActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsClient = HttpClientManager.getInstance();
        // Sets the client timeout to 7000 once per fragment creation; it applies to both the
        // request and verify posts.
        smsClient.setTimeout(7000);
        countryEntries = getResources().getStringArray(R.array.country_codes_array);
        for (int i = 0; i < countryEntries.length; ++i) {
            // For an entry such as "x#y#Name#+99" the name list gets "Name" and the dial-code list
            // gets "+99"; an entry with fewer than four fields throws and stops onCreate.
            String[] split = countryEntries[i].split("#");
            countryNames.add(split[2]);
            countryDialCodes.add(split[3]);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels whatever posts are still pending so their handlers do not switch layouts after
        // the fragment is gone; any exception from the cancel is swallowed so super.onDestroy
        // still runs.
        try {
            smsClient.cancelAllRequests(true);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mavl_sms_login, container, false);
        // Views must be bound before initCountry and showInputNumber, which both write to the
        // fields assigned here.
        bindViews(mRootView);
        initCountry();
        // The number-input layout is the starting step every time the view is created.
        showInputNumber();
        return mRootView;
    }

    private void bindViews(View rootView) {
        countryText = (TextView) rootView.findViewById(R.id.sms_login_country_text);
        numberInput = (EditText) rootView.findViewById(R.id.sms_login_input_number_text);
        rootView.findViewById(R.id.request_btn).setOnClickListener(this);
        rootView.findViewById(R.id.verify_btn).setOnClickListener(this);
        rootView.findViewById(R.id.sms_login_pick_country).setOnClickListener(this);
        rootView.findViewById(R.id.mavl_sms_login_request_failed_btn).setOnClickListener(this);
        rootView.findViewById(R.id.mavl_sms_login_verify_failed_btn).setOnClickListener(this);

        //验证相关
        mInputCodeLayout = rootView.findViewById(R.id.input_verify_code_layout);
        mLoadingLayout = rootView.findViewById(R.id.loading_layout);
        mSuccessLayout = rootView.findViewById(R.id.success_layout);
        mRequestFailedLayout = rootView.findViewById(R.id.request_failed_layout);
        mVerifyFailedLayout = rootView.findViewById(R.id.verify_failed_layout);
        mInputNumberLayout = rootView.findViewById(R.id.input_number_layout);
        verifyCode1 = (PasswordTextView) rootView.findViewById(R.id.verify_code_1);
        verifyCode2 = (PasswordTextView) rootView.findViewById(R.id.verify_code_2);
        verifyCode3 = (PasswordTextView) rootView.findViewById(R.id.verify_code_3);
        verifyCode4 = (PasswordTextView) rootView.findViewById(R.id.verify_code_4);
        verifyCode5 = (PasswordTextView) rootView.findViewById(R.id.verify_code_5);
        verifyCode6 = (PasswordTextView) rootView.findViewById(R.id.verify_code_6);
        // The ten digit keys and the delete key all route through onClick to the six-box code
        // entry below.
        rootView.findViewById(R.id.number_0).setOnClickListener(this);
        rootView.findViewById(R.id.number_1).setOnClickListener(this);
        rootView.findViewById(R.id.number_2).setOnClickListener(this);
        rootView.findViewById(R.id.number_3).setOnClickListener(this);
        rootView.findViewById(R.id.number_4).setOnClickListener(this);
        rootView.findViewById(R.id.number_5).setOnClickListener(this);
        rootView.findViewById(R.id.number_6).setOnClickListener(this);
        rootView.findViewById(R.id.number_7).setOnClickListener(this);
        rootView.findViewById(R.id.number_8).setOnClickListener(this);
        rootView.findViewById(R.id.number_9).setOnClickListener(this);
        rootView.findViewById(R.id.number_del).setOnClickListener(this);
    }

    private void onNumberPressed(Button button) {
        // The button's label becomes the digit, so each keypad button's text must be the single
        // character to enter.
        appendDigit("" + button.getText().toString());
    }

    private void onDeletePressed() {
        deleteDigit();
    }


    /**
     * 输入验证码
     */
    private void appendDigit(String digit) {
        // Fills the first empty box from left to right; once all six hold a digit, further presses
        // are ignored, so at most six digits are ever entered.
        if (TextUtils.isEmpty(verifyCode1.getTextContent())) {
            verifyCode1.setTextContent(digit);
        } else if (TextUtils.isEmpty(verifyCode2.getTextContent())) {
            verifyCode2.setTextContent(digit);
        } else if (TextUtils.isEmpty(verifyCode3.getTextContent())) {
            verifyCode3.setTextContent(digit);
        } else if (TextUtils.isEmpty(verifyCode4.getTextContent())) {
            verifyCode4.setTextContent(digit);
        } else if (TextUtils.isEmpty(verifyCode5.getTextContent())) {
            verifyCode5.setTextContent(digit);
        } else if (TextUtils.isEmpty(verifyCode6.getTextContent())) {
            verifyCode6.setTextContent(digit);
        }
    }

    /**
     * 删除验证码
     */
    private void deleteDigit() {
        // Clears the last filled box from right to left, mirroring appendDigit; with boxes 1 to 3
        // filled, one press empties box 3. When every box is empty it does nothing.
        if (!TextUtils.isEmpty(verifyCode6.getTextContent())) {
            verifyCode6.setTextContent("");
        } else if (!TextUtils.isEmpty(verifyCode5.getTextContent())) {
            verifyCode5.setTextContent("");
        } else if (!TextUtils.isEmpty(verifyCode4.getTextContent())) {
            verifyCode4.setTextContent("");
        } else if (!TextUtils.isEmpty(verifyCode3.getTextContent())) {
            verifyCode3.setTextContent("");
        } else if (!TextUtils.isEmpty(verifyCode2.getTextContent())) {
            verifyCode2.setTextContent("");
        } else if (!TextUtils.isEmpty(verifyCode1.getTextContent())) {
            verifyCode1.setTextContent("");
        }
    }

    /**
     * 发送验证码
     */
    private void requestCode(String area, final String num) {
        // The basic-auth user name is prefix and number joined without a separator, e.g. area "44"
        // and num "7700" give "447700".
        smsClient.setBasicAuth(area + num, UserCreditInfo.getCredential());
        l params = new l();
        params.a("num", num);
        params.a("area", area);
        smsClient.post("https://sms.example/sms/request_code.php", params, new c_2() {
            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The reply body is read as JSON text; a missing or non-boolean "result"
                    // counts as false and leads to the request-failed screen, as does a body that
                    // is not valid JSON.
                    JSONObject object = new JSONObject(new String(responseBody));
                    boolean result = object.optBoolean("result", false);
                    // Only a true result advances to the code-input step; otherwise the user lands
                    // on the request-failed screen, whose button returns to number input.
                    if (result) {//发送验证码成功，显示验证码输入布局
                        showInputCode();
                    } else {//发送验证码失败
                        showRequestFailed();
                    }
                } catch (JSONException e) {
                    showRequestFailed();
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // This override also ends on the request-failed screen, so every outcome of the
                // post leaves the loading screen.
                showRequestFailed();
                error.printStackTrace();
            }
        });
        //显示Loading
        showLoading();
    }

    /**
     * 获取输入的验证码
     */
    private String getEnteredCode() {
        // Joins the six boxes in order into one string; onClick rejects anything whose length is
        // not exactly six before it is sent.
        String[] digits = new String[6];
        digits[0] = String.valueOf(verifyCode1.getText());
        digits[1] = String.valueOf(verifyCode2.getText());
        digits[2] = String.valueOf(verifyCode3.getText());
        digits[3] = String.valueOf(verifyCode4.getText());
        digits[4] = String.valueOf(verifyCode5.getText());
        digits[5] = String.valueOf(verifyCode6.getText());
        return digits[0] + digits[1] + digits[2] + digits[3] + digits[4] + digits[5];
    }

    /**
     * 验证输入的验证码
     */
    private void verifyCode(final String area, final String num, String code) {
        // Same auth user name as requestCode, so the check is tied to the same prefix and number
        // that asked for the code.
        smsClient.setBasicAuth(area + num, UserCreditInfo.getCredential());
        l params = new l();
        params.a("num", num);
        params.a("area", area);
        params.a("code", code);
        smsClient.post("https://sms.example/sms/verify_code.php", params, new c_2() {
            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    // "message" is read from the reply but not used in deciding the outcome; only
                    // "result" picks success or failure.
                    boolean result = object.optBoolean("result", false);
                    String message = object.optString("message", "");
                    if (result) {//验证成功，显示成功布局
                        // On success the success layout is shown, then area and number go back to
                        // the calling activity with RESULT_OK and the activity finishes, ending
                        // the flow.
                        showSuccess();
                        Intent intent = new Intent();
                        intent.putExtra("area", area);
                        intent.putExtra("num", num);
                        intent.putExtra("token", area + num + "MavlSmsLoginActivityFragmentcommavlauthsmsui");
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {//验证失败
                        // A false result or bad JSON shows the verify-failed screen; its button
                        // goes back to code input, where the entered digits are still in the boxes
                        // because nothing clears them.
                        showVerifyFailed();
                    }
                } catch (JSONException e) {
                    showVerifyFailed();
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showVerifyFailed();
                error.printStackTrace();
            }
        });
        //显示Loading
        showLoading();
    }

    /**
     * 显示输入电话号码布局
     */
    private void showInputNumber() {
        mInputNumberLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps each hidden layout's space in the parent.
        mInputCodeLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.INVISIBLE);
        mRequestFailedLayout.setVisibility(View.INVISIBLE);
        mVerifyFailedLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 展示Loading
     */
    private void showLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mInputNumberLayout.setVisibility(View.INVISIBLE);
        mInputCodeLayout.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.INVISIBLE);
        mRequestFailedLayout.setVisibility(View.INVISIBLE);
        mVerifyFailedLayout.setVisibility(View.INVISIBLE);

        // Restarts the spinner on the loading image each time loading is shown.
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.refresh_rotate);
        mRootView.findViewById(R.id.mavl_sms_login_loading_image).startAnimation(rotateAnimation);
        // Hides the keyboard so it does not cover the loading screen after the number field had
        // focus.
        KeyboardUtils.hideSoftKeyboard(getContext(), numberInput);
    }

    /**
     * 展示输入验证码界面
     */
    private void showInputCode() {
        mInputCodeLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        mInputNumberLayout.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.INVISIBLE);
        mRequestFailedLayout.setVisibility(View.INVISIBLE);
        mVerifyFailedLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示验证成功布局
     */
    private void showSuccess() {
        mSuccessLayout.setVisibility(View.VISIBLE);
        mInputCodeLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        mInputNumberLayout.setVisibility(View.INVISIBLE);
        mRequestFailedLayout.setVisibility(View.INVISIBLE);
        mVerifyFailedLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示请求验证码失败布局
     */
    private void showRequestFailed() {
        mRequestFailedLayout.setVisibility(View.VISIBLE);
        mVerifyFailedLayout.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.INVISIBLE);
        mInputCodeLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        mInputNumberLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示验证失败布局
     */
    private void showVerifyFailed() {
        mVerifyFailedLayout.setVisibility(View.VISIBLE);
        mRequestFailedLayout.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.INVISIBLE);
        mInputCodeLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        mInputNumberLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化国家和电话
     */
    private void initCountry() {
        // The app's country ISO is the default region used when parsing the stored phone number.
        String countryIso = CallFreeApplication.getInstance().getCountryIso();
        String firebasePhoneNumber = PhoneNumberHelper.getPhoneNumber();
        // With no stored number the prefix gets a fixed default and the number field stays as laid
        // out.
        if (TextUtils.isEmpty(firebasePhoneNumber)) {
            countryText.setText("+86");
        } else {
            h phoneNumberUtil = h.a();
            try {
                j.a_2 libPhoneNumber = phoneNumberUtil.a(
                        firebasePhoneNumber, countryIso);
                // The prefix shown is "+" followed by b() of the parsed result, and the number
                // field gets d() as text; onClick later strips the "+" again.
                countryText.setText("+" + libPhoneNumber.b());
                numberInput.setText(String.valueOf(libPhoneNumber.d()));
            } catch (g e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Any exception from hiding the keyboard is swallowed so a tap here cannot crash the
            // screen.
            case R.id.content_mavl_sms_login:
                try {
                    KeyboardUtils.hideSoftKeyboard(getContext(), numberInput);
                } catch (Exception e) {
                }
                break;
            case R.id.request_btn:
                String country = String.valueOf(countryText.getText());
                String num = String.valueOf(numberInput.getText());
                // Both prefix and number must be non-empty, otherwise the tap does nothing and no
                // feedback is shown. The "+" is removed, so "+44" is sent as area "44".
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(num)) {
                    requestCode(country.replace("+", ""), num);
                }
                break;
            case R.id.verify_btn:
                String code = getEnteredCode();
                // Rejects a code of fewer than six characters with a toast and stays on the code
                // screen; e.g. four digits entered gives length 4 and no request.
                if (TextUtils.isEmpty(code) || code.length() != 6) {
                    ToastUtils.showToast(R.string.mavl_sms_login_verify_input_hint);
                    return;
                }
                String areaCode = String.valueOf(countryText.getText());
                String cellPhoneNumber = String.valueOf(numberInput.getText());
                // Prefix and number are read again from the input fields rather than remembered
                // from the request, so they are the values currently in the fields.
                if (!TextUtils.isEmpty(areaCode) && !TextUtils.isEmpty(cellPhoneNumber)) {
                    verifyCode(
                            areaCode.replace("+", ""),
                            cellPhoneNumber,
                            code);
                }
                break;
            case R.id.sms_login_pick_country://选择国家
                pickCountry();
                break;
            case R.id.mavl_sms_login_request_failed_btn://从失败布局返回号码输入界面
                showInputNumber();
                break;
            case R.id.mavl_sms_login_verify_failed_btn://从失败布局返回验证码输入界面
                showInputCode();
                break;
            case R.id.number_0:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
                // The cast is sound only because just the ten digit views are listed here and each
                // must be a Button.
                onNumberPressed((Button) view);
                break;
            case R.id.number_del:
                onDeletePressed();
                break;
        }
    }

    private void pickCountry() {
        // Builds a fresh dialog on each tap; a chosen row writes its dial code into the prefix
        // field and dismisses the dialog.
        final Dialog dialog = new Dialog(getContext(), R.style.rate_us_dialog);
        View pickCountryView = getActivity().getLayoutInflater().inflate(R.layout.pick_country_dialog, null);
        ListView listView = (ListView) pickCountryView.findViewById(R.id.pick_country_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes countryDialCodes directly, relying on it being parallel to
                // countryNames, which backs the adapter's rows.
                countryText.setText(countryDialCodes.get(position));
                dialog.dismiss();
            }
        });
        listView.setAdapter(new CountryListAdapter());
        dialog.setContentView(pickCountryView);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Portrait sizes the dialog to 80% of display width and 90% of height, e.g. 1080x1920
        // gives 864x1728; landscape uses 90% of the height for both sides, e.g. 1920x1080 gives
        // 972x972.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = (int) (d.getWidth() * 0.8);
            layoutParams.height = (int) (d.getHeight() * 0.9);
        } else {
            layoutParams.width = (int) (d.getHeight() * 0.9);
            layoutParams.height = (int) (d.getHeight() * 0.9);
        }
        window.setGravity(Gravity.CENTER);
        // The size and centering take effect only once the changed attributes are written back to
        // the window before show.
        window.setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Shows one row per entry in countryNames, with its name and the dial code at the same index.
     */
    private class CountryListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return countryNames.size();
        }

        @Override
        public Object getItem(int position) {
            return countryNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the country name's hash, so two entries with the same name share an
            // id.
            return countryNames.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryItemHolder holder;
            // Rows are inflated only when no recycled view is given; a recycled row reuses the
            // holder stored in its tag to skip repeated findViewById calls.
            if (convertView == null) {
                convertView = getActivity()
                        .getLayoutInflater().inflate(R.layout.pick_country_item, parent, false);
                holder = new CountryItemHolder();
                holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
                holder.countryCode = (TextView) convertView.findViewById(R.id.country_code);
                convertView.setTag(holder);
            } else {
                holder = (CountryItemHolder) convertView.getTag();
            }
            holder.countryName.setText(countryNames.get(position));
            holder.countryCode.setText(countryDialCodes.get(position));
            return convertView;
        }
    }

    /**
     * Caches a row's two text views so getView can rebind a recycled row without looking them up
     * again.
     */
    private static class CountryItemHolder {
        TextView countryName;
        TextView countryCode;
    }

}
