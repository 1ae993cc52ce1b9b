package com.prinono.callfree.modules.credit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import base.core.log.Logger;
import base.core.net.http.client.AnalyticsManager;
import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.entity.CreditRecordItem;
import com.prinono.callfree.util.AppUtils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class RechargeRecordActivityFragment extends Fragment{
    RecordHandler handler;
    ListView recordList;
    List<CreditRecordItem> records = new ArrayList<CreditRecordItem>();
    private RecordAdapter adapter;
    private AnalyticsManager rechargeApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rechargeApi = AnalyticsManager.getInstance();
        handler = new RecordHandler();
        // Loading starts in onCreate, before onCreateView has built the list and adapter.
        loadRecords();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deposit_record, container, false);
        recordList = (ListView)view.findViewById(R.id.record_list);
        adapter = new RecordAdapter();
        recordList.setAdapter(adapter);
        TextView recordNull = (TextView)view.findViewById(R.id.record_null);
        // While the adapter count is 0 the list shows this view, first with the loading text.
        recordList.setEmptyView(recordNull);
        recordNull.setText(getString(R.string.loading));
        recordNull.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels any requests still pending for this context before the fragment is torn down,
        // interrupting ones already running.
        rechargeApi.cancelRequests(getContext(), true);
        super.onDestroy();
    }

    public void loadRecords() {
        try {
            CommonUser currentUser = CommonUser.getCurrentUser();
            RequestParams requestParams = new RequestParams();
            //get current user verification info
            String regArea = currentUser.getRegArea();
            String numParam = currentUser.getNumParam();
            String loginType = currentUser.getLoginType();
            // A device login sends an empty area, and the digest below is built from that same
            // empty value.
            if ("device".equals(loginType)) {
                regArea = "";
            }
            requestParams.b("area", regArea);
            requestParams.b("num", numParam);
            requestParams.b("type", loginType);
            String appVersion = AppUtils.getAppVersion(getContext());
            // The digest input joins area, num and type in the same form they are sent, then the
            // app version and the key from CipherUtils, in that order. Changing any value or the
            // order changes the digest.
            byte[] verificationBytes = (regArea + numParam + loginType + appVersion + CipherUtils.getCipherKeyFromJNI()).getBytes();
            String md5Info = AnalyticsManager.md5(verificationBytes);
            requestParams.b("md5", md5Info);
            String uid = currentUser.getUid();
            rechargeApi.setUserInfo(uid, CommonUser.getTimestampStr());
            rechargeApi.request(ApiConstants.CREDIT_RECORD_URL, requestParams, new RecordResponseCallback(this, getActivity(), 2));

        } catch (Exception e) {
            e.printStackTrace();
            // Sets the failure text in the empty view only while the fragment is attached.
            if(isAdded()) {
                TextView textView = (TextView) recordList.getEmptyView();
                textView.setText(getString(R.string.load_failed));
            }
            Logger.e("RechargeRecordActivityFragment", "exception: " + e.getMessage());
        }
    }

    /**
     * Caches the row's views in the row's tag so recycled rows skip findViewById.
     */
    private static class RecordHolder {
        TextView dateView;
        TextView creditView;
        TextView coinsView;
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids follow list order rather than the record.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordHolder holder;
            View view;
            if (convertView == null) {
                holder = new RecordHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.credit_record_item, null, false);
                holder.dateView = (TextView)view.findViewById(R.id.record_time);
                holder.creditView = (TextView)view.findViewById(R.id.record_credit);
                holder.coinsView = (TextView)view.findViewById(R.id.record_coins);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RecordHolder)view.getTag();
            }
            CreditRecordItem recordItem = records.get(position);
            // Coins arrive in hundredths, so "250" is shown as 2.50. A non-numeric value throws
            // NumberFormatException here.
            double coinsForDynamo = Double.valueOf(recordItem.getCoins())/100;
            holder.dateView.setText(recordItem.getDate_created());
            holder.creditView.setText(AppUtils.formatCredit(getContext(), Double.valueOf(recordItem.getCredit()), true));
            holder.coinsView.setText(AppUtils.formatCreditText(getContext(), String.format("%.2f", coinsForDynamo), true));
            return view;
        }
    }




    /**
     * Both cases use the adapter, which exists only after onCreateView. The isAdded checks skip
     * updates after the fragment is detached.
     */
    class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // records updated
                case 100:
                    if (isAdded()) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // loading failed: clear the list
                case 101:
                    if (isAdded()) {
                        records.clear();
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

}
