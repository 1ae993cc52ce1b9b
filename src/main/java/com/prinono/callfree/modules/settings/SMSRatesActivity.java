/*
 * Shows a rate lookup screen with two parts: a query box that fills single result fields for a
 * typed code, and a sample list with call and message rates for every country in the
 * common_country_code resource array. onCreate splits each "#"-separated resource entry into
 * parallel flag, label and name lists, binds an empty RateResultAdapter and starts RateQueryTask
 * on the thread pool. The task fills sampleRates and sampleMessageRates with one entry per
 * country, then posts message 1 to mHandler, which copies both lists into the adapter and
 * refreshes it. Queries from the button run on the main thread through showRates.
 */
package com.prinono.callfree.modules.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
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

import call.free.international.phone.call.R;
import com.prinono.callfree.dao.data.CountryRate;
import com.prinono.callfree.dao.data.MessageRate;
import com.prinono.callfree.dao.data.RateDao;
import com.prinono.callfree.utils.AppHelper;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.rates.adapter.OperatorListAdapter;

import java.util.ArrayList;

public class SMSRatesActivity extends BaseActivity implements View.OnClickListener {
    private EditText searchInput;

    private TextView countryText;
    private TextView outVoiceText;
    private TextView inVoiceText;
    private TextView inMsgText;
    /**
     * Backs the per-country sample list; its row count follows countryNames rather than the rate
     * lists, so rows appear with "--" values before the background task finishes.
     */
    RateResultAdapter sampleAdapter;
    private ListView sampleList;
    private OperatorListAdapter operatorAdapter;
    private RateQueryTask queryTask;

    /**
     * Raw "#"-separated entries from common_country_code; field 0 is the flag code, field 1 the
     * shown label and field 2 the name used for rate lookups, both in onCreate and in
     * RateQueryTask.
     */
    private String[] countryCodes;
    private String[] rateData;
    /**
     * countryNames, countryLabels and flagCodes are parallel lists filled in one loop in onCreate,
     * so one sample-list position addresses all three.
     */
    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryLabels = new ArrayList<>();
    /**
     * Written only by RateQueryTask off the UI thread; onPostExecute runs after doInBackground
     * returns, so the handler reads them complete. Index i matches countryNames index i because a
     * null is added for each country without a rate.
     */
    ArrayList<CountryRate> sampleRates = new ArrayList<>();
    ArrayList<MessageRate> sampleMessageRates = new ArrayList<>();
    private ArrayList<String> flagCodes = new ArrayList<>();
    private ArrayList<String> operatorNames = new ArrayList<>();
    private ListView operatorList;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class RateResultViewHolder {
        TextView countryTitleText;
        TextView outVoiceText;
        TextView inVoiceText;
        TextView outMsgText;
        TextView inMsgText;
        ImageView flagView;
        View sampleTitleLayout;
        View titleContainer;

    }

    class RateResultAdapter extends BaseAdapter {
        private ArrayList<CountryRate> rates = new ArrayList<>();
        private ArrayList<MessageRate> messageRates = new ArrayList<>();

        /**
         * Clears and refills the adapter's own lists from the given ones; a null argument only
         * clears, which onCreate uses to start empty. Callers must call notifyDataSetChanged
         * afterwards, as the handler does.
         */
        public void setRates(ArrayList<CountryRate> result, ArrayList<MessageRate> msgResult) {
            rates.clear();
            if (result != null) {
                rates.addAll(result);
            }
            messageRates.clear();
            if (msgResult != null) {
                messageRates.addAll(msgResult);
            }
        }

        @Override
        public int getCount() {
            // Counts countries, not rates, so positions past the end of either rate list fall into
            // the "--" branches of getView.
            return countryNames.size();
        }

        @Override
        public Object getItem(int position) {
            return countryNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RateResultViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new RateResultViewHolder();
                convertView = LayoutInflater.from(SMSRatesActivity.this).inflate(R.layout.rate_result_layout, null, false);
                viewHolder.titleContainer = convertView.findViewById(R.id.search_result_title_container);
                viewHolder.sampleTitleLayout = convertView.findViewById(R.id.search_rate_sample_title_layout);
                viewHolder.flagView = (ImageView) convertView.findViewById(R.id.query_sample_flag);
                viewHolder.countryTitleText = (TextView) convertView.findViewById(R.id.sample_title_country);
                viewHolder.outVoiceText = (TextView) convertView.findViewById(R.id.query_out_voice_value);
                viewHolder.inVoiceText = (TextView) convertView.findViewById(R.id.query_in_voice_value);
                viewHolder.outMsgText = (TextView) convertView.findViewById(R.id.query_out_msg_value);
                viewHolder.inMsgText = (TextView) convertView.findViewById(R.id.query_in_msg_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RateResultViewHolder) convertView.getTag();
            }
            AppHelper.loadFlag(getApplicationContext(), flagCodes.get(position), viewHolder.flagView);
            viewHolder.countryTitleText.setText(countryLabels.get(position));
            viewHolder.titleContainer.setVisibility(View.INVISIBLE);

            // entries are null for countries that have no rate data
            if (rates != null && rates.size() > 0 && position < rates.size() && rates.get(position) != null) {
                // The incoming call value is the fixed 0.02 passed to formatPrice; only the
                // outgoing value comes from the CountryRate at this position.
                viewHolder.inVoiceText.setText(getString(R.string.unit_call_rate, AppUtils.formatPrice(SMSRatesActivity.this, 0.02, true)));
                viewHolder.outVoiceText.setText(getString(R.string.unit_call_rate, AppUtils.formatPrice(SMSRatesActivity.this, rates.get(position).callRate, true)));
            } else {
                viewHolder.outVoiceText.setText("--");
                viewHolder.inVoiceText.setText("--");
            }

            if (messageRates != null && messageRates.size() > 0 && position < messageRates.size() && messageRates.get(position) != null) {
                double outmsg = messageRates.get(position).outgoingRate;
                viewHolder.outMsgText.setText(getString(R.string.unit_msg_rate, AppUtils.formatPrice(SMSRatesActivity.this, outmsg, true)));

                double inmsg = messageRates.get(position).incomingRate;
                // A zero or negative incoming message rate shows the signal_free string instead of
                // a price; for example 0.0 gives signal_free while 0.01 gives the formatted
                // unit_msg_rate text.
                String inmsgStr = getString(R.string.signal_free);
                if (inmsg > 0) {
                    inmsgStr = getString(R.string.unit_msg_rate, AppUtils.formatPrice(SMSRatesActivity.this, inmsg, true));
                }
                viewHolder.inMsgText.setText(inmsgStr);
            } else {
                viewHolder.outMsgText.setText("--");
                viewHolder.inMsgText.setText("--");
            }
            return convertView;
        }
    }

    /**
     * Created with the activity, so it handles messages on the UI thread and can touch the
     * adapter. Message 1 is the only code handled; RateQueryTask.onPostExecute sends it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    sampleAdapter.setRates(sampleRates, sampleMessageRates);
                    sampleAdapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_rates_layout);
        setupActionBar();
        findViewById(R.id.sms_rate_query).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.sms_rates_input_number);
        countryText = (TextView) findViewById(R.id.search_result_country);
        outVoiceText = (TextView) findViewById(R.id.query_out_voice_value);
        inVoiceText = (TextView) findViewById(R.id.query_in_voice_value);
        inMsgText = (TextView) findViewById(R.id.query_in_msg_value);

        countryCodes = getResources().getStringArray(R.array.common_country_code);

        // entries are "#"-separated fields
        rateData = AppUtils.getCountryEntries(this);
        // Each country entry must have at least three "#"-separated fields, or indexing field 2
        // throws ArrayIndexOutOfBoundsException.
        for (String rate : rateData) {
            String[] data = rate.split("#");
            operatorNames.add(data[2]);
        }
        // Each common_country_code entry needs at least three fields; all three lists grow
        // together, keeping them aligned by index.
        for (int i = 0; i < countryCodes.length; i++) {
            String[] codes = countryCodes[i].split("#");
            flagCodes.add(codes[0]);
            countryLabels.add(codes[1]);
            countryNames.add(codes[2]);
        }

        sampleList = (ListView) findViewById(R.id.query_sample_list);
        sampleAdapter = new RateResultAdapter();
        // Starts with empty rate lists so every row shows "--" until the task's results arrive.
        sampleAdapter.setRates(null, null);
        sampleList.setAdapter(sampleAdapter);
        sampleList.setVisibility(View.VISIBLE);
        queryTask = new RateQueryTask();
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the lookups without waiting behind
        // other AsyncTasks on the default serial executor.
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        operatorList = (ListView) findViewById(R.id.operator_list);
        operatorAdapter = new OperatorListAdapter(this);
        operatorList.setAdapter(operatorAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(queryTask != null) {
            // cancel(true) interrupts a running lookup and keeps onPostExecute from being called;
            // removing handler messages drops a message 1 already queued, so the adapter is not
            // updated after destroy.
            queryTask.cancel(true);
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SMSRatesActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Empty input is rejected with a toast. Otherwise the result fields reset to "--" and the
        // operator list is cleared before showRates, so values from an earlier query do not linger
        // when the new one finds nothing.
        if (id == R.id.sms_rate_query) {
            String number = searchInput.getText().toString();
            if(!TextUtils.isEmpty(number)) {
                countryText.setText("");
                outVoiceText.setText("--");
                inVoiceText.setText("--");
                inMsgText.setText("--");
                operatorAdapter.setMessageRates(null);
                showRates(number);
                hideKeyboard();
            } else {
                ToastUtil.show(getString(R.string.invalid_query_number));
            }

        }
    }

    /**
     * Looks up the typed code directly on the main thread. A found call rate sets the country line
     * and both voice values; the message rates, possibly null, are passed to the operator adapter
     * in every case. Only when both lookups return null is the country line set to
     * rate_unsupported and the incoming message value left at "--"; otherwise it becomes
     * signal_free.
     */
    private void showRates(String code) {
        RateDao rd = RateDao.getInstance();
        CountryRate cr = rd.findCallRate(code);
        ArrayList<MessageRate> messageRates = rd.findMessageRates(code);
        if (cr != null) {
            countryText.setText(getString(R.string.sms_rates_country, cr.countryName));
            outVoiceText.setText(getString(R.string.unit_call_rate, AppUtils.formatPrice(this, cr.callRate, true)));
            inVoiceText.setText(getString(R.string.unit_call_rate, AppUtils.formatPrice(this, 0.02, true)));
        }
        operatorAdapter.setMessageRates(messageRates);
        if (cr == null && messageRates == null) {
            countryText.setText(getString(R.string.rate_unsupported));
            return;
        }
        inMsgText.setText(getResources().getString(R.string.signal_free));
    }

    /**
     * Hides the soft keyboard through the decor view's window token; a null InputMethodManager is
     * skipped.
     */
    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Looks up call and message rates for every entry in countryCodes, keyed by field 2, and
     * appends exactly one item per country to each sample list, null when nothing is found.
     */
    class RateQueryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            RateDao rateDao = RateDao.getInstance();
            for (int i = 0; i < countryCodes.length; i++) {
                String[] codes = countryCodes[i].split("#");
                CountryRate rate = rateDao.findCountryCallRate(codes[2]);
                if(rate != null){
                    sampleRates.add(rate);
                } else {
                    sampleRates.add(null);
                }
                MessageRate msgRate = rateDao.findCountryMessageRate(codes[2]);
                if(msgRate != null){
                    sampleMessageRates.add(msgRate);
                } else {
                    sampleMessageRates.add(null);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hands the result to the UI through message 1 on mHandler instead of updating the
            // adapter directly.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(1);
            }
            super.onPostExecute(aVoid);
        }
    }
}
