/*
 * Fetches the current user's recharge history from the server once, when the fragment is created,
 * and shows each recharge as a row of date, credit and paid amount. The network callback refills
 * the shared records list and posts message 100 or 101 to a Handler made in onCreate, which then
 * tells the adapter to redraw. The list's empty view doubles as the status line: it starts with
 * loading text and is switched to a no-records or load-failed message once the server answers.
 */
package call.free.international.phone.callfree.module.mine.recharge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LogUtils;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge history of RechargeRecordActivity: date, credits and paid amount of each recharge,
 * as the server lists them for this user.
 */
public class RechargeRecordActivityFragment extends Fragment{
    /**
     * Built in onCreate with no looper argument, so it binds to the main thread and runs adapter
     * updates there.
     */
    RecordHandler handler;
    ListView recordList;
    /**
     * Read directly by the adapter and rewritten by the network callback, so the two stay in step
     * only through the handler messages.
     */
    List<CreditRecordItem> records = new ArrayList<CreditRecordItem>();
    private RecordAdapter adapter;
    /** The server's list of this user's recharges. */
    public static final String CREDIT_RECORD_URL = "https://api.example/getCreditRecord.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new RecordHandler();
        // Loading starts before onCreateView, so a reply can arrive while recordList and adapter
        // are still null; hence the view checks further down.
        loadRecords();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deposit_record, container, false);
        recordList = (ListView)view.findViewById(R.id.record_list);
        adapter = new RecordAdapter();
        recordList.setAdapter(adapter);
        TextView recordNull = (TextView)view.findViewById(R.id.record_null);
        // The empty view is shown only while records is empty, so the loading text disappears as
        // soon as rows arrive.
        recordList.setEmptyView(recordNull);
        recordNull.setText(getString(R.string.loading));
        recordNull.setVisibility(View.VISIBLE);
        return view;
    }

    public void loadRecords() {
        try {
            // The request carries the user's area and uid, signed the way the app signs its
            // other requests.
            String uid = User.getInstance().getUid();
            ParamsBuilder builder = new ParamsBuilder();
            builder.addUid(uid).url(CREDIT_RECORD_URL).checkParam("area", User.getInstance().getRegion()).checkParam("uid", uid).checkFingerprint();
            NetHunter.getInstance().execute(builder, new DataCallback<CreditRecordModel>(CreditRecordModel.class) {
                @Override
                public void onSuccess(CreditRecordModel data) {
                    // Clearing first makes a repeated load replace the rows, not append to them;
                    // null data or a null list leaves the list empty, which shows the no-records
                    // text.
                    records.clear();
                    if (data != null && data.records != null) {
                        records.addAll(data.records);
                    }
                    handler.sendEmptyMessage(100);
                    showEmptyText(R.string.no_recharge_record);
                }

                @Override
                public void onError(int code, String msg) {
                    // On failure the list is emptied by the handler, so the empty view with the
                    // load-failed text becomes visible.
                    handler.sendEmptyMessage(101);
                    showEmptyText(R.string.load_failed);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Sets the failure text in the empty view only while the fragment is attached and its view exists.
            if(isAdded() && recordList != null) {
                TextView textView = (TextView) recordList.getEmptyView();
                textView.setText(getString(R.string.load_failed));
            }
            LogUtils.logInfo("RechargeRecordActivityFragment", "exception: " + e.getMessage());
        }
    }

    /** Sets the text that the empty list shows, while the view exists. */
    private void showEmptyText(int textRes) {
        if (isAdded() && recordList != null) {
            ((TextView) recordList.getEmptyView()).setText(getString(textRes));
        }
    }

    /**
     * Caches a row's three TextViews in the row's tag, so a recycled row skips the findViewById
     * lookups.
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
            // Rows have no ids of their own; the position is used instead.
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
            // Coins are stored in hundredths: a value of 250 becomes 2.5 here and is passed on as
            // the string "2.50".
            double coinsForDynamo = Double.valueOf(recordItem.getCoins())/100;
            holder.dateView.setText(recordItem.getDate_created());
            holder.creditView.setText(CommonTools.formatCentsValue(getContext(), Double.valueOf(recordItem.getCredit()), true));
            holder.coinsView.setText(CommonTools.formatCentsFromString(getContext(), String.format("%.2f", coinsForDynamo), true));
            return view;
        }
    }




    class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // records updated
                case 100:
                    // The message may arrive after the fragment has been detached; the guard keeps
                    // the adapter from being touched then.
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
