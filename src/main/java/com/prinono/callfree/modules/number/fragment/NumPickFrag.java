/*
 * Lets the user type a three-digit area code on an on-screen keypad, fetches candidate phone
 * numbers for that code and the chosen country (US or CA), shows them in pages of ten and starts
 * acquiring the selected one. Digits fill three slots in order, and filling the third builds the
 * NumberParameter and calls getNumbers. Its callback fills mNumberList, copies the current page
 * into mShowList for NumberAdapter, and switches between the keypad, hint, error and result
 * layouts. The pick button opens PickNumberActivity, or calls subScribe when onPurchasesUpdated
 * has recorded a subscription purchase. mStopping, set in onStart and onStop, makes late network
 * callbacks return without touching views.
 */
package com.prinono.callfree.modules.number.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import call.free.international.phone.call.R;

import com.android.billingclient.api.Purchase;
import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.google.gson.Gson;
import com.prinono.callfree.external.views.PasswordTextView;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog;
import com.prinono.callfree.utils.DialogUtils;
import com.prinono.callfree.utils.PhoneFormatter;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.billing.core.BillingManager;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.http.ActivityResponseHandler;
import com.prinono.callfree.modules.entity.NumberData;
import com.prinono.callfree.modules.entity.NumberGroupData;
import com.prinono.callfree.modules.entity.NumberParameter;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.number.NumberFragment;
import com.prinono.callfree.modules.number.NumberParamManager;
import com.prinono.callfree.modules.number.PickNumberActivity;
import com.prinono.callfree.net.NetworkUtils;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog.Builder;
import base.sdk.net.http.client.AnalyticsManager;
import base.sdk.stats.EventLogger;
import com.loopj.android.http.g;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Acts as the click listener for the keypad digits, the delete key and the country selector, and
 * as the BillingManager listener whose onPurchasesUpdated decides whether picking goes through
 * subScribe.
 */
public class NumPickFrag extends NumberFragment implements View.OnClickListener, BillingManager.BillingListener {
    public static final String TAG = "NumPickFrag";
    private static final boolean DBG = false;
    private NumberAdapter mAdapter;
    /**
     * Full server result from the last successful parse. It is replaced on every response, and the
     * pick button checks it for emptiness before reading the focused number.
     */
    private List<NumberData> mNumberList = new ArrayList<>();
    /**
     * Numbers on the current page only, at most COUNT entries; NumberAdapter reads from this list,
     * so it must be rebuilt before notifyDataSetChanged.
     */
    private List<String> mShowList = new ArrayList<>();
    private View mViewContainer;
    private FragmentListener mFragmentListener;

    private TextView mPickNumTV;
    /**
     * Number of pages in mNumberList, counting a partial last page as one; worked out in
     * getNumbers' success callback.
     */
    private int mMaxIndex = 0;
    /**
     * Zero-based page shown; buildCurrentArray copies entries from mCurrentIndex * COUNT onward.
     */
    private int mCurrentIndex = 0;
    /**
     * Page size for splitting mNumberList.
     */
    private int COUNT = 10;
    private View mInputResultLayout;

    private LinearLayout mDigitalKBLayout;
    private View mInputHintLayout;
    private View mInputErrorLayout;
    private TextView mInputErrorTv;
    /**
     * Starts true so callbacks arriving before onStart are ignored; onStart clears it and onStop
     * sets it again.
     */
    private boolean mStopping = true;
    private NumberParameter mParameter;
    private Dialog mGetNumberProgressDialog;
    private Dialog mAuthProgressDialog;
    private PasswordTextView mETAreaCode1;
    private PasswordTextView mETAreaCode2;
    private PasswordTextView mETAreaCode3;
    private View mUnderLine1;
    private View mUnderLine2;
    private View mUnderLine3;
    private MaterialDialog mChooseCountryDialog;
    private ImageView mCountryImg;
    private String mAreaCode;
    private MaterialDialog mBuySuccessDialog;
    private MaterialDialog mBuyFailedDialog;
    private BillingManager mBillingManager;
    private String mNumber;
    /**
     * Country ISO sent with the query and persisted under "pref_pick_num_country_iso"; loaded in
     * onCreate with "US" as default and changed only by the country dialog.
     */
    private String mParamsIso;
    /**
     * True once onPurchasesUpdated has seen a subscription purchase, false after an update with no
     * purchases; it routes the pick button to subScribe instead of PickNumberActivity.
     */
    private boolean mIsSubs;
    private AnalyticsManager mAsyncHttpClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mParamsIso must be loaded here, before onCreateView, because refreshCountryImg reads it
        // when the view is built. The BillingManager gets this fragment as listener, so purchase
        // updates arrive at onPurchasesUpdated.
        super.onCreate(savedInstanceState);
        parseIntent();
        mParameter = new NumberParameter();
        NumberParamManager.resetParameter(mParameter);
        mParamsIso = AppPreferences.getInstance().getPreferences().getString("pref_pick_num_country_iso", "US");
        mBillingManager = new BillingManager(getActivity(), this);
    }

    private void parseIntent() {
    }

    /**
     * Sends mParameter, already filled with area code, country and login type, to URL_PICK_NUMBERS
     * and turns the reply into the paged list. Nothing happens when NetworkUtils.canRequest
     * rejects the client, so the keypad stays as it was.
     */
    private void getNumbers() {
        // The client is created lazily and kept in the field so onStop, onDestroyView and the
        // progress dialog's back key can call a(true) on the same instance.
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = AnalyticsManager.getInstance();
        }
        if (NetworkUtils.canRequest(mAsyncHttpClient)) {
            RequestParams params = NumberParamManager.buildParam(getContext(),mParameter);
            // Both callbacks check mStopping first, so a reply arriving after onStop leaves the
            // views and dialogs untouched.
            mAsyncHttpClient.a(ApiConstants.URL_PICK_NUMBERS, params, new g() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    error.printStackTrace();
                    if (mStopping){
                        return;
                    }
                    // A transport failure marks the three slots red and shows the generic fetch
                    // error, which also hides the progress dialog.
                    showRedUnderLine();
                    showErrorHint(getString(R.string.number_pick_get_error_hint));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (mStopping){
                        return;
                    }
                    StringBuilder builder = new StringBuilder();
                    String response = new String(responseBody);
                    builder.append(response);
                    try {
                        // Any exception from here on, such as malformed JSON or a missing field
                        // being dereferenced, falls to the catch below, which logs
                        // "tf_random_number_error" and shows the generic error.
                        NumberGroupData groupData = new Gson().fromJson(builder.toString(), NumberGroupData.class);
                        String result = groupData.getResult();
                        mNumberList = groupData.getNumbers();
                        // Whole pages only; the remainder is added below. Example: 23 numbers give
                        // limt = 23 / 10 = 2 and left = 3, so mMaxIndex = 3.
                        int limt = mNumberList.size() / COUNT;
                        // The server marks an unknown area code with the string "false"; the hint
                        // text then includes the typed mAreaCode.
                        if (result.equals("false")) {
                            EventLogger.logEvent(getActivity(), "tf_area_code_error");
                            showRedUnderLine();
                            showErrorHint(getString(R.string.number_pick_input_error_hint, mAreaCode));
                        } else {
                            // Every new result restarts at page 0, while the adapter's focus index
                            // is not reset here, so the previously focused row position carries
                            // over.
                            mShowList.clear();
                            showNormalUnderLine();
                            int left = mNumberList.size() % COUNT;
                            mCurrentIndex = 0;
                            mMaxIndex = left > 0 ? limt + 1 : limt;
                            buildCurrentArray();
                            mAdapter.notifyDataSetChanged();
                            mInputResultLayout.setVisibility(View.VISIBLE);
                            // Only a non-empty first page hides the progress dialog and the keypad
                            // directly. An empty page goes through showErrorHint, which hides the
                            // dialog itself, and brings the keypad back so another code can be
                            // typed.
                            if (mShowList.size() > 0) {
                                if (mGetNumberProgressDialog!=null&&mGetNumberProgressDialog.isShowing())
                                    mGetNumberProgressDialog.hide();
                                mDigitalKBLayout.setVisibility(View.INVISIBLE);
                                mInputErrorLayout.setVisibility(View.INVISIBLE);
                                mInputHintLayout.setVisibility(View.INVISIBLE);
                            } else {
                                showErrorHint(getString(R.string.number_pick_no_provide, mAreaCode));
                                mDigitalKBLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventLogger.logEvent(getActivity(), "tf_random_number_error");
                        showRedUnderLine();
                        showErrorHint(getString(R.string.number_pick_get_error_hint));
                    }
                }
            });
            // These run right after the request is queued, before any reply, so the old results
            // vanish while the progress dialog is up.
            mInputResultLayout.setVisibility(View.INVISIBLE);
            if (mGetNumberProgressDialog != null)
                mGetNumberProgressDialog.show();
        }
    }

    /**
     * Puts the view into its error state: progress dialog hidden, error text shown, results and
     * input hint hidden. The keypad's visibility is left as it is.
     */
    private void showErrorHint(String hint) {
        if (mGetNumberProgressDialog != null && mGetNumberProgressDialog.isShowing())
            mGetNumberProgressDialog.hide();
        mInputErrorLayout.setVisibility(View.VISIBLE);
        mInputResultLayout.setVisibility(View.INVISIBLE);
        mInputHintLayout.setVisibility(View.INVISIBLE);
        mInputErrorTv.setText(hint);
    }

    /**
     * Copies one page of phone numbers from mNumberList into mShowList. With an empty mNumberList
     * it returns early and mShowList keeps its previous contents.
     */
    private void buildCurrentArray() {
        //get current result
        if (mNumberList.size()>0){
            mShowList.clear();
            // Loops over a full COUNT-wide window and skips indexes past the end. Example: 23
            // numbers on page 2 give i from 20 to 29, of which only 20, 21 and 22 are added.
            for (int i = mCurrentIndex * COUNT; i < mCurrentIndex * COUNT + COUNT; i++) {
                if (i < mNumberList.size()) {
                    mShowList.add(mNumberList.get(i).getPhone_number());
                }
            }
        }
    }

    /**
     * Shows the current page of numbers and tracks one focused row, which is what the pick button
     * acts on.
     */
    private class NumberAdapter extends BaseAdapter {
        /**
         * Position of the focused row within mShowList; changed only by row clicks through
         * setTargetIndex.
         */
        int sFocusInd = 0;

        @Override
        public int getCount() {
            return mShowList.size();
        }

        @Override
        public Object getItem(int position) {
            return mShowList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the number string's hash, so it follows the number and not its row
            // position.
            return mShowList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.num_pick_list_item,
                        parent, false);
                vh = new ViewHolder();
                vh.name = (TextView) convertView.findViewById(R.id.number_text);
                vh.icon = (ImageView) convertView.findViewById(R.id.num_select);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The focused row gets the primary colour and a visible check icon, and every other
            // row gets the unselected colour with the icon hidden. Both branches are set because
            // recycled views keep their last state.
            if (position == sFocusInd) {
                vh.name.setTextColor(getResources().getColor(R.color.primary_color));
                vh.icon.setVisibility(View.VISIBLE);
            } else {
                vh.name.setTextColor(getResources().getColor(R.color.unselect_number_color));
                vh.icon.setVisibility(View.INVISIBLE);
            }
            String phoneNumber = mShowList.get(position);
            // Server numbers may lack the leading "+", so one is added before PhoneFormatter
            // formats it. Example: "14155550100" is shown formatted from "+14155550100".
            if (!phoneNumber.startsWith("+")){
                phoneNumber = "+"+phoneNumber;
            }
            phoneNumber = PhoneFormatter.format(phoneNumber);
            vh.name.setText(phoneNumber);
            return convertView;
        }

        protected void setTargetIndex(int index) {
            sFocusInd = index;
        }

        /**
         * Returns null when the focus index lies beyond the current page, for example focus 7
         * after a reload that returns 3 numbers. The pick button treats that as no selection.
         */
        protected String getFocusNumber() {
            if (sFocusInd<mShowList.size())
            return mShowList.get(sFocusInd);
            return null;
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;

    }

    /**
     * Only logs the event; it does not consume the back press or change any state.
     */
    @Override
    public void onBackPressed() {
        EventLogger.logEvent(getActivity(), "tf_area_code_back");
    }

    @Override
    public void setListener(FragmentListener listener) {
        this.mFragmentListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle state) {
        // initialRes must run first. It creates mAdapter and finds the result, hint and error
        // layouts that getNumbers and showErrorHint use.
        mViewContainer = inflater.inflate(R.layout.num_pick_layout, root, false);
        initialRes();
        // The progress dialog is created once per view and reused by every getNumbers call.
        // onDestroyView dismisses it and sets it to null, which is why callers check it for null.
        mGetNumberProgressDialog = DialogUtils.createProgressDialog(getContext(),getString(R.string.Waiting));
        mETAreaCode1 = (PasswordTextView) mViewContainer.findViewById(R.id.et_areacode1);
        mETAreaCode2 = (PasswordTextView) mViewContainer.findViewById(R.id.et_areacode2);
        mETAreaCode3 = (PasswordTextView) mViewContainer.findViewById(R.id.et_areacode3);
        mDigitalKBLayout = (LinearLayout) mViewContainer.findViewById(R.id.digital_kb);
        mUnderLine1 = mViewContainer.findViewById(R.id.underline1);
        mUnderLine2 = mViewContainer.findViewById(R.id.underline2);
        mUnderLine3 = mViewContainer.findViewById(R.id.underline3);
        mCountryImg = (ImageView) mViewContainer.findViewById(R.id.country_img);
        // mCountryImg has just been found and mParamsIso was loaded in onCreate, so the flag
        // matches the stored country from the start.
        refreshCountryImg();
        mViewContainer.findViewById(R.id.number_0).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_1).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_2).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_3).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_4).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_5).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_6).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_7).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_8).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_9).setOnClickListener(this);
        mViewContainer.findViewById(R.id.number_del).setOnClickListener(this);
        mViewContainer.findViewById(R.id.country_layout).setOnClickListener(this);

        // The back key on the progress dialog calls a(true) on the shared client and hides the
        // dialog. Returning false lets the dialog's normal key handling run as well.
        mGetNumberProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mAsyncHttpClient != null) {
                        mAsyncHttpClient.a(true);
                    }
                    if (mGetNumberProgressDialog != null && mGetNumberProgressDialog.isShowing()) {
                        mGetNumberProgressDialog.hide();
                    }
                }
                return false;
            }
        });
        return mViewContainer;
    }

    /**
     * Shows at most one country dialog at a time: a second tap while it is showing returns early.
     */
    private void showChooseCountryDialog() {
        if (mChooseCountryDialog != null && mChooseCountryDialog.isShowing()) {
            return;
        }
        Builder builder = new Builder(getContext());
        builder.m(R.string.choose_country_title);
        builder.c(R.layout.choose_country_layout);
        builder.l(R.string.confirm);
        builder.k(R.color.primary_color);
        builder.o(R.color.black_87_alpha);
        // On confirm, reads the checked radio button. isChanged is set only for a real switch
        // between US and CA, and choosing the country already set leaves it false.
        builder.a(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(@NonNull MaterialDialog dialog) {
                RadioGroup group = (RadioGroup) dialog.b().findViewById(R.id.choose_num_area_group);
                int checkId = group.getCheckedRadioButtonId();
                boolean isChanged = false;
                SharedPreferences.Editor editor = AppPreferences.getInstance().getPreferences().edit();
                if (checkId == R.id.us_button) {
                    if (TextUtils.equals(mParamsIso, "CA")) {
                        isChanged = true;
                    }
                    mParamsIso = "US";
                } else if (checkId == R.id.ca_button) {
                    if (TextUtils.equals(mParamsIso, "US")) {
                        isChanged = true;
                    }
                    mParamsIso = "CA";
                }
                // A new query runs only if the country really changed and all three slots are
                // filled, since the third slot fills last. Example: "416" typed under US, then CA
                // confirmed, refetches with country CA.
                if (isChanged && !TextUtils.isEmpty(mETAreaCode3.getTextContent())) {
                    mAreaCode = mETAreaCode1.getTextContent() + mETAreaCode2.getTextContent() + mETAreaCode3.getTextContent();
                    mParameter.setAreaCode(mAreaCode);
                    mParameter.setCountry(mParamsIso);
                    mParameter.setType(CommonUser.getCurrentUser().getLoginType());
                    getNumbers();
                }
                // The choice is saved on every confirm, changed or not, and is reused as the
                // default on the next onCreate.
                editor.putString("pref_pick_num_country_iso", mParamsIso).commit();
                dialog.dismiss();
            }

            @Override
            public void onNegative(@NonNull MaterialDialog dialog) {
                dialog.dismiss();
            }

        });
        // The dialog must be shown before b() is read and its radio buttons are checked below, so
        // the saved country appears preselected.
        mChooseCountryDialog = builder.a();
        mChooseCountryDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        mChooseCountryDialog.show();
        View view = mChooseCountryDialog.b();
        RadioButton usButton = (RadioButton) view.findViewById(R.id.us_button);
        RadioButton caButton = (RadioButton) view.findViewById(R.id.ca_button);
        if (TextUtils.equals(mParamsIso, "US")) {
            usButton.setChecked(true);
        } else if (TextUtils.equals(mParamsIso, "CA")) {
            caButton.setChecked(true);
        }
        // The flag image is updated on dismiss rather than on confirm, so it follows mParamsIso
        // however the dialog closes.
        mChooseCountryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshCountryImg();
            }
        });
    }

    /**
     * Only "US" and "CA" have flags; any other value leaves the image unchanged.
     */
    private void refreshCountryImg() {
        if (TextUtils.equals(mParamsIso, "US")) {
            mCountryImg.setImageResource(R.drawable.ic_country_us);
        } else if (TextUtils.equals(mParamsIso, "CA")) {
            mCountryImg.setImageResource(R.drawable.ic_country_canada);
        }
    }

    /**
     * Tears down in this order: the billing manager, then a(true) on the client, then every dialog
     * that may still be attached to the window.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (mAsyncHttpClient != null) {
            mAsyncHttpClient.a(true);
        }
        // Dismiss dialogs to avoid android.view.WindowLeaked error
        try {
            if (mGetNumberProgressDialog != null) {
                mGetNumberProgressDialog.dismiss();
                mGetNumberProgressDialog = null;
            }

            // The country dialog is dismissed and cleared only while showing. The others are
            // dismissed whenever they exist and are then set to null, so later null checks skip
            // them.
            if (mChooseCountryDialog != null && mChooseCountryDialog.isShowing()) {
                mChooseCountryDialog.dismiss();
                mChooseCountryDialog = null;
            }

            if (mAuthProgressDialog != null) {
                mAuthProgressDialog.dismiss();
                mAuthProgressDialog = null;
            }
            if (mBuySuccessDialog != null) {
                mBuySuccessDialog.dismiss();
                mBuySuccessDialog = null;
            }
            if (mBuyFailedDialog != null) {
                mBuyFailedDialog.dismiss();
                mBuyFailedDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires the number list and the pick and clear buttons. mViewListener is a field initializer,
     * so it already exists when this runs during onCreateView.
     */
    private void initialRes() {
        ListView numList = (ListView) mViewContainer.findViewById(R.id.num_pick_list);
        // Tapping a row only moves the focus and redraws. The actual pick happens on the num_pick
        // button.
        numList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setTargetIndex(position);
                mAdapter.notifyDataSetChanged();
            }
        });
        mAdapter = new NumberAdapter();
        numList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mPickNumTV = (TextView) mViewContainer.findViewById(R.id.num_pick);
        mPickNumTV.setOnClickListener(mViewListener);

        mViewContainer.findViewById(R.id.num_area_remove).setOnClickListener(mViewListener);
        mInputResultLayout = mViewContainer.findViewById(R.id.number_layout);
        mInputHintLayout = mViewContainer.findViewById(R.id.pick_input_hint_layout);
        mInputErrorLayout = mViewContainer.findViewById(R.id.pick_input_error_layout);
        mInputErrorTv = (TextView) mViewContainer.findViewById(R.id.pick_input_error_text);
    }

    /**
     * Handles the pick and clear-area-code buttons. The keypad digits go through the fragment's
     * own onClick instead.
     */
    private View.OnClickListener mViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.num_pick:
                    // Picking needs a fetched list, a focused number on the current page and a
                    // FragmentListener set through setListener; otherwise the tap does nothing.
                    if (mNumberList.size() > 0) {
                        if (v.getId() == R.id.num_pick) {
                            String num = mAdapter.getFocusNumber();
                            if (!TextUtils.isEmpty(num)) {
                                if (mFragmentListener != null) {
                                    mNumber = num;
                                    // When canRequest rejects the client nothing is launched, but
                                    // "tf_get_number_now" below is still logged.
                                    if (NetworkUtils.canRequest(mAsyncHttpClient)) {
                                        EventLogger.logEvent(getContext(), "tf_buy_number_when_pick_number");
                                        // mIsSubs comes from onPurchasesUpdated: with a recorded
                                        // subscription the number is sent straight to subScribe,
                                        // otherwise PickNumberActivity receives it under the
                                        // "tf_number" extra.
                                        if (mIsSubs) {
                                            subScribe(mNumber);
                                        }else {
                                            Intent intent = new Intent(getActivity(), PickNumberActivity.class);
                                            intent.putExtra("tf_number", mNumber);
                                            startActivity(intent);
                                        }
                                    }
                                    EventLogger.logEvent(getActivity(), "tf_get_number_now");
                                }
                            }
                        }
                    }
                    break;
                // When results are showing, switches back to the keypad and hint. The three slots
                // are cleared in either case so typing starts again from the first slot.
                case R.id.num_area_remove:
                    if (mInputResultLayout.getVisibility() == View.VISIBLE) {
                        mInputResultLayout.setVisibility(View.INVISIBLE);
                        mDigitalKBLayout.setVisibility(View.VISIBLE);
                        mInputHintLayout.setVisibility(View.VISIBLE);
                        mInputErrorLayout.setVisibility(View.INVISIBLE);
                    }
                    clearText();
                    break;
            }
        }
    };

    /**
     * Grey underlines mark a neutral input state; showRedUnderLine marks a rejected or failed
     * lookup. Both set all three underlines together.
     */
    public void showNormalUnderLine() {
        mUnderLine1.setBackgroundColor(getResources().getColor(R.color.normal_underline));
        mUnderLine2.setBackgroundColor(getResources().getColor(R.color.normal_underline));
        mUnderLine3.setBackgroundColor(getResources().getColor(R.color.normal_underline));
    }

    public void showRedUnderLine() {
        mUnderLine1.setBackgroundColor(getResources().getColor(R.color.red_underline));
        mUnderLine2.setBackgroundColor(getResources().getColor(R.color.red_underline));
        mUnderLine3.setBackgroundColor(getResources().getColor(R.color.red_underline));
    }

    /**
     * Clears all three slots and resets the underline colour. It does not touch the result list or
     * the layouts.
     */
    private void clearText() {
        showNormalUnderLine();
        mETAreaCode1.setTextContent("");
        mETAreaCode2.setTextContent("");
        mETAreaCode3.setTextContent("");
    }

    /**
     * Assumes the host activity is an AppCompatActivity; the title is set only when it has a
     * support action bar.
     */
    @Override
    public void updateTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(getString(R.string.profile_item_get_second_number));
    }

    /**
     * From here on, network callbacks may update the views.
     */
    @Override
    public void onStart() {
        super.onStart();
        mStopping = false;
    }

    /**
     * Setting mStopping makes replies that still arrive return early; a(true) is then called on
     * the shared client when it exists.
     */
    @Override
    public void onStop() {
        super.onStop();
        mStopping = true;
        if (mAsyncHttpClient != null)
            mAsyncHttpClient.a(true);
    }

    /**
     * All ten digit keys share one branch, because the digit comes from the button's own text.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
                clickNumber((Button) v);
                break;

            case R.id.number_del:
                deleteNumber();
                break;
            case R.id.country_layout:
                showChooseCountryDialog();
                break;
            default:
                break;

        }
    }

    /**
     * Passes the button's label to setText. For the digit keys this is the digit itself, so one
     * key press fills at most one slot.
     */
    private void clickNumber(Button button) {
        String text = button.getText().toString();
        setText(text + "");

    }

    /**
     * Fills the first empty slot of three. Filling the third builds mAreaCode and starts the
     * query, and digits typed after that are ignored until a slot is cleared. Example: pressing 4,
     * 1, 5 fills the slots in turn and queries "415".
     */
    private void setText(String text) {
        if (TextUtils.isEmpty(mETAreaCode1.getTextContent())) {
            mETAreaCode1.setTextContent(text);
        } else if (TextUtils.isEmpty(mETAreaCode2.getTextContent())) {
            mETAreaCode2.setTextContent(text);
        } else if (TextUtils.isEmpty(mETAreaCode3.getTextContent())) {
            mETAreaCode3.setTextContent(text);
            // The login type of the current user is sent with each query, so
            // CommonUser.getCurrentUser() must return a user here.
            mAreaCode = mETAreaCode1.getTextContent() + mETAreaCode2.getTextContent() + mETAreaCode3.getTextContent();
            mParameter.setAreaCode(mAreaCode);
            mParameter.setCountry(mParamsIso);
            mParameter.setType(CommonUser.getCurrentUser().getLoginType());
            getNumbers();
        }
    }

    private void deleteNumber() {
        deleteText();
    }

    /**
     * Clears the rightmost filled slot first, so delete undoes typing in reverse order.
     */
    private void deleteText() {
        if (!TextUtils.isEmpty(mETAreaCode3.getTextContent())) {
            mETAreaCode3.setTextContent("");
        } else if (!TextUtils.isEmpty(mETAreaCode2.getTextContent())) {
            mETAreaCode2.setTextContent("");
        } else if (!TextUtils.isEmpty(mETAreaCode1.getTextContent())) {
            mETAreaCode1.setTextContent("");
            // The underline goes back to grey only once the first slot is cleared. Removing just
            // the second or third digit keeps any red error colour.
            showNormalUnderLine();
        }
    }

    /**
     * Returns early if the fragment is detached. A null or empty list clears mIsSubs, while a
     * non-empty list with no subscription item leaves it as it was.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        if(getActivity() == null)
            return;

        if (purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                String prefSkuKey = purchase.g();
                String prefOrderIdKey = purchase.a();
                String prefTokenKey = purchase.e();
                if (!TextUtils.isEmpty(prefSkuKey) &&
                        !TextUtils.isEmpty(prefTokenKey)) {
                    // Only SKUs containing "subscription" count. Each match is passed to the
                    // BillingManager and its SKU, order id and token are saved to AppPreferences,
                    // so with several matches the last one stays stored for subScribe.
                    if (prefSkuKey.contains("subscription")) {
                        mBillingManager.handlePurchase(purchase);
                        mIsSubs = true;
                        AppPreferences.getInstance().putString("pref_sub_sku", prefSkuKey);
                        AppPreferences.getInstance().putString("pref_sub_orderId", prefOrderIdKey);
                        AppPreferences.getInstance().putString("pref_sub_token", prefTokenKey);
                    }
                }
            }
        }else {
            mIsSubs = false;
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onBillingError(int errorCode) {

    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    /**
     * Sends the chosen number together with the stored subscription purchase to
     * URL_SUBSCRIBE_NUMBER. It returns silently when the user is not logged in, no credential
     * exists or no order id was saved by onPurchasesUpdated.
     */
    public void subScribe(String phoneNumber) {
        CommonUser user = CommonUser.getCurrentUser();
        if (!user.isLogin()) {
            return;
        }
        String credential = TwilioManager.getInstance().getCredential();
        if(TextUtils.isEmpty(credential))
            return;
        String prefSkuKey = AppPreferences.getInstance().getString("pref_sub_sku");
        String prefOrderIdKey = AppPreferences.getInstance().getString("pref_sub_orderId");
        String prefTokenKey = AppPreferences.getInstance().getString("pref_sub_token");
        if (TextUtils.isEmpty(prefOrderIdKey)) return;

        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = AnalyticsManager.getInstance();
        }
        // A new progress dialog is created on every call and stored in mAuthProgressDialog, which
        // the response callbacks hide and onDestroyView dismisses.
        mAuthProgressDialog = DialogUtils.createProgressDialog(getContext(),getString(R.string.purchasing_number));
        if (mAuthProgressDialog != null && !mAuthProgressDialog.isShowing())
            mAuthProgressDialog.show();
        String loginUserUid = user.getUid();
        mAsyncHttpClient.b(loginUserUid, CommonUser.getTimestampStr());
        RequestParams params = new RequestParams();
        String area = user.getRegArea();
        String userNum = user.getNumParam();
        String type = user.getLoginType();
        // "device" logins send an empty area. The md5 input below uses the same emptied value, so
        // both stay consistent.
        if ("device".equals(type)) {
            area = "";
        }
        String pkgName = getActivity().getPackageName();
        params.b("area", area);
        params.b("num", userNum);
        params.b("PhoneNumber", phoneNumber);
        params.b("type", type);
        params.b("orderId", prefOrderIdKey);
        params.b("packageName", getContext().getPackageName());
        params.b("productId", prefSkuKey);
        params.b("purchaseToken", prefTokenKey);
        // The md5 field is computed over the sent fields in a fixed order, then the credential,
        // the device key and the value from CipherUtils. Changing any sent field or the order
        // changes this value.
        params.b("md5", AnalyticsManager.md5Hex((area + userNum + phoneNumber +
                type + prefOrderIdKey + pkgName + prefSkuKey + prefTokenKey +
                credential+ AppUtils.getDeviceKey(getContext()) + CipherUtils.getCipherKeyFromJNI()).getBytes()));
        // Handles the reply: result true posts RefreshUserInfoEvent and shows the success dialog,
        // the message "no permission" shows the failed dialog, and every other outcome, including
        // a null body or bad JSON, ends in the failure toast.
        mAsyncHttpClient.b(ApiConstants.URL_SUBSCRIBE_NUMBER, params, new ActivityResponseHandler(getActivity(),2){
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
                if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) {
                    mAuthProgressDialog.hide();
                }
                // The progress dialog is hidden before the stop check, so it does not stay up when
                // the reply arrives after onStop.
                if (mStopping){
                    return;
                }
                if (getContext() == null) {
                    return;
                }
                if ((responseBody != null)) {
                    try {
                        String responseStr = new String(responseBody);
                        JSONObject jsonObject = new JSONObject(responseStr);
                        boolean result = jsonObject.optBoolean("result", false);
                        String message = jsonObject.optString("message", "");

                        if (result) {
                            EventBus.a().a(new RefreshUserInfoEvent());
                            showBuySuccessDialog();
                            return;
                        } else if (!TextUtils.isEmpty(message) && "no permission".equals(message)) {
                            showBuyFailedDialog();
                            return;
                        }
                    } catch (Exception ignore) {
                    }
                }
                ToastUtil.show(getString(R.string.buy_number_failed));
            }

            // Shows the toast and hides the dialog only while the fragment is attached, then
            // always passes the failure on to ActivityResponseHandler.
            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                if (getContext() != null) {
                    ToastUtil.show(getString(R.string.buy_number_failed));
                    if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) {
                        mAuthProgressDialog.hide();
                    }
                }
                super.onFailure(responseCode, headers, responseBody, throwable);
            }
        });
    }

    /**
     * Returns early when detached. The dialog cannot be cancelled, so the user must press a
     * button; the positive one returns to MainActivity.
     */
    private void showBuySuccessDialog() {
        if (getContext() == null) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.buy_number_success_dialog, null);
        ((TextView) contentView.findViewById(R.id.buy_number_benifits)).setText(getString(R.string.buy_number_benifits));
        Builder builder = new Builder(getContext());
        builder.e(getString(R.string.congratulations));
        builder.a(contentView);
        builder.l(R.string.btn_i_know);
        builder.k(R.color.text_fun_buy_number_tips_positive_color);
        builder.o(R.color.text_fun_buy_number_tips_title_color);
        builder.a(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(@NonNull MaterialDialog dialog) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                // With FLAG_ACTIVITY_SINGLE_TOP, an instance of MainActivity already on top
                // receives the intent instead of a new one being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                mBuySuccessDialog.dismiss();
            }

            @Override
            public void onNegative(@NonNull MaterialDialog dialog) {
                mBuySuccessDialog.dismiss();
            }
        });

        mBuySuccessDialog = builder.a();
        mBuySuccessDialog.setCancelable(false);
        mBuySuccessDialog.show();
    }

    /**
     * Informs the user that the subscription is already linked to another account. The positive
     * button returns to MainActivity and finishes this activity.
     */
    private void showBuyFailedDialog() {
        Builder builder = new Builder(getContext());
        builder.m(R.string.title_activity_tips);
        // A plain TextView is passed as the custom content, so b() below can be cast back to
        // TextView and given its text, size and colour after building.
        builder.a(new TextView(getContext()));
        builder.l(R.string.ok);
        builder.k(R.color.edit_dialog_positive_color);
        builder.o(R.color.text_fun_profile_setting_item_color);

        builder.a(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(@NonNull MaterialDialog dialog) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    mBuyFailedDialog.dismiss();
                    getActivity().finish();
                }
            }

            @Override
            public void onNegative(@NonNull MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        mBuyFailedDialog = builder.a();
        TextView textView = (TextView) mBuyFailedDialog.b();
        textView.setText(getResources().getString(R.string.sub_account_already_linked));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        textView.setTextColor(getResources().getColor(R.color.md_gray_0));
        mBuyFailedDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Not cancellable, so only the two buttons close it; the positive one acts only while the
        // fragment is attached.
        mBuyFailedDialog.setCancelable(false);
        mBuyFailedDialog.show();
    }
}
