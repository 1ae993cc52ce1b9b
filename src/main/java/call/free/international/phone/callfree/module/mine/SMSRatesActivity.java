/*
 * Shows call and SMS rates: a list of common countries with their cheapest rates from a local rate
 * database, and a number lookup that fills a top result area and an operator price list. onCreate
 * splits the common-country array into parallel flag, name and code lists, then starts
 * QueryLocalRateAsyncTask, which appends one call record and one message record per common country
 * off the main thread. When the task finishes it posts MSG_REFRESH_COMMON_LIST, and the handler
 * either reruns the query once if every result is null or copies the lists into
 * CommonCountryRateAdapter. The query button resets the top views to placeholders, then queryRate
 * fills them from direct database lookups on the main thread.
 */
package call.free.international.phone.callfree.module.mine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.EmojiUtils;
import call.free.international.phone.callfree.tools.dao.data.CallRateRecord;
import call.free.international.phone.callfree.tools.dao.data.MsgRateRecord;
import call.free.international.phone.callfree.tools.dao.data.RateDatabaseManager;

import java.util.ArrayList;
import java.util.Collections;

import app.conversation.ui.RateListAdapter;
import toast.ToastUtils;

public class SMSRatesActivity extends PermissionActivity implements View.OnClickListener {
    public static final String TAG = "SMSRatesActivity";
    /**
     * The only message mHandler acts on; it is sent when a background rate query finishes.
     */
    public static final int MSG_REFRESH_COMMON_LIST = 1;
    private TextView mTopCountryNameTV;
    private TextView mTopCallInRateTv;
    private TextView mTopCallOutRateTv;
    private TextView mTopMsgInRateTv;

    private EditText mInputNum;
    private ListView mBottomRateLV;
    private ListView mMsgOperatorLV;
    private CommonCountryRateAdapter mCommonCountryAdapter;
    /**
     * Both arrays hold "#"-separated entries. Common entries are read as flag, name and code in
     * fields 0 to 2; all-country entries give their name from field 2.
     */
    private String[] mCommonArray, mAllCountryArray;
    /**
     * Together with mCommonNameList and mCommonCountryFlagList, these lists are index-aligned with
     * mCommonArray, so a row position selects the same country in each.
     */
    private ArrayList<String> mCommonCodeList = new ArrayList<>();
    private ArrayList<String> mCommonNameList = new ArrayList<>();
    /**
     * Filled by the background task and read on the main thread only after the refresh message, so
     * the two threads take turns rather than overlapping.
     */
    private ArrayList<CallRateRecord> mCallRateItemList = new ArrayList<>();
    private ArrayList<MsgRateRecord> mMsgRateItemList = new ArrayList<>();
    private ArrayList<String> mCommonCountryFlagList = new ArrayList<>();
    private ArrayList<String> mAllCountryNameList = new ArrayList<>();
    private QueryLocalRateAsyncTask mQueryLocalRateAsyncTask;
    private RateListAdapter mMsgOperatorPriceAdapter;
    /**
     * Limits the empty-result retry to one pass, so a database with no matching rates cannot loop
     * forever.
     */
    private boolean mHasRetried = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_rates_layout);
        setupActionBar();
        findViewById(R.id.sms_rate_query).setOnClickListener(this);
        mInputNum = findViewById(R.id.sms_rates_input_number);
        mTopCountryNameTV = findViewById(R.id.search_result_country);
        mTopCallOutRateTv = findViewById(R.id.query_out_voice_value);
        mTopCallInRateTv = findViewById(R.id.query_in_voice_value);
        mTopMsgInRateTv = findViewById(R.id.query_in_msg_value);
        mCommonArray = getResources().getStringArray(R.array.common_country_code);
        mAllCountryArray = CommonTools.getCountryCodes(this);
        // Every entry must split into at least three fields, or item[2] throws and onCreate fails.
        for (String country : mAllCountryArray) {
            String[] item = country.split("#");
            mAllCountryNameList.add(item[2]);
        }
        for (int i = 0; i < mCommonArray.length; i++) {
            String[] item = mCommonArray[i].split("#");
            mCommonCountryFlagList.add(item[0]);
            mCommonNameList.add(item[1]);
            mCommonCodeList.add(item[2]);
        }
        mBottomRateLV = findViewById(R.id.query_sample_list);
        mCommonCountryAdapter = new CommonCountryRateAdapter();
        // Clearing both rate lists makes every row show "--" until the query finishes, while the
        // flags and names still show because the row count comes from mCommonCodeList.
        mCommonCountryAdapter.setData(null, null);
        mBottomRateLV.setAdapter(mCommonCountryAdapter);
        mBottomRateLV.setVisibility(View.VISIBLE);
        mQueryLocalRateAsyncTask = new QueryLocalRateAsyncTask();
        // Uses the shared thread pool so this query does not wait behind other AsyncTasks on the
        // default serial executor.
        mQueryLocalRateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mMsgOperatorLV = findViewById(R.id.operator_list);
        mMsgOperatorPriceAdapter = new RateListAdapter(this);
        mMsgOperatorLV.setAdapter(mMsgOperatorPriceAdapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mQueryLocalRateAsyncTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no refresh is
            // posted for a destroyed screen.
            mQueryLocalRateAsyncTask.cancel(true);
        }
        // Drops any refresh already queued, so handleMessage cannot touch the adapter after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void hideSoftKeyboard() {
        InputMethodManager softKeyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (softKeyboard != null) {
            // Any view's window token would do; the decor view is used because it always exists,
            // whichever field has focus.
            softKeyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_COMMON_LIST:
                    // Retry the local query once if nothing was found
                    if ((Collections.frequency(mCallRateItemList, null) == mCallRateItemList.size()
                            && Collections.frequency(mMsgRateItemList, null) == mMsgRateItemList.size()) && !mHasRetried) {
                        mHasRetried = true;
                        // Cleared so the new pass appends to empty lists, keeping each list one
                        // entry per common country.
                        mCallRateItemList.clear();
                        mMsgRateItemList.clear();
                        mQueryLocalRateAsyncTask = new QueryLocalRateAsyncTask();
                        mQueryLocalRateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // The adapter copies the lists, so later changes to these fields do not
                        // reach the rows until setData is called again.
                        mCommonCountryAdapter.setData(mCallRateItemList, mMsgRateItemList);
                        mCommonCountryAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    class QueryLocalRateAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            RateDatabaseManager rateDatabaseManager = RateDatabaseManager.getInstance();
            // Runs off the main thread and only appends, so the lists hold results from this pass
            // alone as long as they were empty when it started, which the retry clears them for.
            // One entry per common country, null where it has no rate, keeps the lists aligned
            // with the rows.
            for (int i = 0; i < mCommonArray.length; i++) {
                String[] commonArrayItem = mCommonArray[i].split("#");
                // Field 2 of each "#"-separated common entry is the code used as the lookup key.
                CallRateRecord saveRateResultItem = rateDatabaseManager.findCheapestCallRate(commonArrayItem[2]);
                mCallRateItemList.add(saveRateResultItem);
                MsgRateRecord msgRate = rateDatabaseManager.findCheapestMsgRate(commonArrayItem[2]);
                mMsgRateItemList.add(msgRate);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // mHandler is assigned when the activity is built, so this check only guards a null
            // that the shown code never sets.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_REFRESH_COMMON_LIST);
            }
            super.onPostExecute(aVoid);
        }
    }

    private void queryRate(String inputNum) {

        RateDatabaseManager rateDatabaseManager = RateDatabaseManager.getInstance();
        // Looks up by the raw typed text, with no trimming or normalising here.
        CallRateRecord tItem = rateDatabaseManager.findCallRate(inputNum);
        ArrayList<MsgRateRecord> msgRateRecords = rateDatabaseManager.findMsgRates(inputNum);
        if (tItem != null) {
            mTopCountryNameTV.setText(getString(R.string.sms_rates_country, tItem.country));
            mTopCallOutRateTv.setText(getString(R.string.unit_call_rate, CommonTools.formatCentsValue(this, tItem.outPerMin, true)));
            // The incoming call rate shown is a fixed 0.02 formatted as cents, not taken from the
            // record.
            mTopCallInRateTv.setText(getString(R.string.unit_call_rate, CommonTools.formatCentsValue(this, 0.02d, true)));
        }
        // May receive null when no message rates match; onClick has already passed null before
        // this call.
        mMsgOperatorPriceAdapter.setRates(msgRateRecords);

        // Shows "unsupported" only when both lookups fail. If only the call rate is missing, the
        // country stays blank and the call values keep the "--" set in onClick, while message-in
        // shows the free text.
        if (tItem == null && null == msgRateRecords) {
            mTopCountryNameTV.setText(getString(R.string.rate_unsupported));
        } else {
            mTopMsgInRateTv.setText(getResources().getString(R.string.signal_free));
        }

    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sms_rate_query:

                String queryNum = mInputNum.getText().toString();
                // Empty input gets a toast and leaves the previous result on screen.
                if (TextUtils.isEmpty(queryNum)) {
                    ToastUtils.show(mInputNum, getString(R.string.invalid_query_number));
                } else {
                    // The reset runs before the lookup so a failed lookup never leaves the last
                    // number's rates showing.
                    mTopCountryNameTV.setText("");
                    mTopCallOutRateTv.setText("--");
                    mTopCallInRateTv.setText("--");
                    mTopMsgInRateTv.setText("--");
                    mMsgOperatorPriceAdapter.setRates(null);
                    queryRate(queryNum);
                    hideSoftKeyboard();
                }
                break;
        }
    }

    private class CommonCountryRateAdapter extends BaseAdapter {

        private ArrayList<CallRateRecord> mCallRateList = new ArrayList<>();
        private ArrayList<MsgRateRecord> mMsgRateList = new ArrayList<>();

        @Override
        public int getCount() {
            // The row count follows the common countries, not the rate lists, so rows exist before
            // any rates load.
            return mCommonCodeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCommonCodeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent; the ListView attaches the view itself.
                convertView = LayoutInflater.from(SMSRatesActivity.this).inflate(R.layout.rate_result_layout, null, false);
                viewHolder.resultTitleLayout = convertView.findViewById(R.id.search_result_title_container);
                viewHolder.sampleTitleLayout = convertView.findViewById(R.id.search_rate_sample_title_layout);
                viewHolder.countryFlagIcon = convertView.findViewById(R.id.query_sample_flag);
                viewHolder.countryNameTv = convertView.findViewById(R.id.sample_title_country);
                viewHolder.callOutTv = convertView.findViewById(R.id.query_out_voice_value);
                viewHolder.callInTv = convertView.findViewById(R.id.query_in_voice_value);
                viewHolder.msgOutTv = convertView.findViewById(R.id.query_out_msg_value);
                viewHolder.msgInTv = convertView.findViewById(R.id.query_in_msg_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            EmojiUtils.setEmojiImage(getApplicationContext(), mCommonCountryFlagList.get(position), viewHolder.countryFlagIcon);
            viewHolder.countryNameTv.setText(mCommonNameList.get(position));

            // INVISIBLE hides the result title but keeps the space it takes in the row layout.
            viewHolder.resultTitleLayout.setVisibility(View.INVISIBLE);
            // A row gets call rates only if its position is inside the loaded list and its record
            // is non-null; otherwise it shows "--". This covers both the empty state after
            // setData(null, null) and countries with no rate.
            if (mCallRateList != null && mCallRateList.size() > 0 && position < mCallRateList.size() && mCallRateList.get(position) != null) {
                viewHolder.callInTv.setText(getString(R.string.unit_call_rate, CommonTools.formatCentsValue(SMSRatesActivity.this, 0.02d, true)));
                viewHolder.callOutTv.setText(getString(R.string.unit_call_rate, CommonTools.formatCentsValue(SMSRatesActivity.this, mCallRateList.get(position).outPerMin, true)));
            } else {
                viewHolder.callOutTv.setText("--");
                viewHolder.callInTv.setText("--");
            }
            String smsInOut;
            if (mMsgRateList != null && mMsgRateList.size() > 0 && position < mMsgRateList.size() && mMsgRateList.get(position) != null) {
                double price = mMsgRateList.get(position).price;
                viewHolder.msgOutTv.setText(getString(R.string.unit_msg_rate, CommonTools.formatCentsValue(SMSRatesActivity.this, price, true)));
                double inSmsPerMsg = mMsgRateList.get(position).inSmsPerMsg;
                smsInOut = getString(R.string.signal_free);
                // A zero or negative incoming price shows the free text. For example, 0 gives the
                // free text and 0.01 gives a formatted per-message rate.
                if (inSmsPerMsg > 0) {
                    smsInOut = getString(R.string.unit_msg_rate, CommonTools.formatCentsValue(SMSRatesActivity.this, inSmsPerMsg, true));
                }
                viewHolder.msgInTv.setText(smsInOut);
            } else {
                viewHolder.msgOutTv.setText("--");
                viewHolder.msgInTv.setText("--");
            }
            return convertView;
        }

        /**
         * Copies into the adapter's own lists, and null clears that side, so callers may clear or
         * reuse their lists afterwards.
         */
        public void setData(ArrayList<CallRateRecord> callRateItemList, ArrayList<MsgRateRecord> msgRateItemList) {
            mCallRateList.clear();
            if (callRateItemList != null) {
                mCallRateList.addAll(callRateItemList);
            }
            mMsgRateList.clear();
            if (msgRateItemList != null) {
                mMsgRateList.addAll(msgRateItemList);
            }
        }
    }

    /**
     * Cached on each row through setTag, so recycled rows skip the findViewById calls.
     */
    private static class ViewHolder {
        View resultTitleLayout;
        View sampleTitleLayout;
        ImageView countryFlagIcon;
        TextView countryNameTv;
        TextView callOutTv;
        TextView callInTv;
        TextView msgOutTv;
        TextView msgInTv;
    }

}
