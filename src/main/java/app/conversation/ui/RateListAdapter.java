/*
 * Lists message rate records, one row per MsgRateRecord, showing an operator name and a formatted
 * price. setRates copies the given list into the adapter's own list and refreshes the view.
 * getView reuses row views through a ViewHolder kept as the view's tag.
 */
package app.conversation.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.dao.data.MsgRateRecord;

import java.util.ArrayList;

public class RateListAdapter extends BaseAdapter {
    /**
     * Raw list of MsgRateRecord owned by the adapter; setRates copies into it, so later changes to
     * the caller's list do not show here.
     */
    private ArrayList rates;
    private Context context;

    class ViewHolder {
        TextView operatorView;
        TextView priceView;
    }

    public RateListAdapter(Context context) {
        rates = new ArrayList();
        this.context = context;
    }

    /**
     * A null list just empties the rows before the refresh.
     */
    public void setRates(ArrayList list) {
        rates.clear();
        if (list != null) {
            rates.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.out_msg_rate_item, parent, false);
            holder.operatorView = view.findViewById(R.id.msg_out_operator);
            holder.priceView = view.findViewById(R.id.msg_out_price);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Both fields are cleared first so a recycled row shows nothing from its earlier record
        // when the current one is null or has no description.
        holder.operatorView.setText("");
        holder.priceView.setText("");
        if (position < rates.size() && rates.get(position) != null) {
            String rateDescription = ((MsgRateRecord) rates.get(position)).description;
            if (!TextUtils.isEmpty(rateDescription)) {
                // The operator is the text after the last dash, so "A-B-C" gives "C". split drops
                // trailing empty parts, so "abc-" splits to one part and the whole description is
                // shown, while "-abc" gives "abc".
                if (rateDescription.contains("-")) {
                    String[] splitValue = rateDescription.split("-");
                    if (splitValue.length >= 2) {
                        holder.operatorView.setText(splitValue[splitValue.length - 1]);
                    } else {
                        holder.operatorView.setText(rateDescription);
                    }
                } else {
                    holder.operatorView.setText(rateDescription);
                }
                // The price is shown only when a description exists; the record's price goes
                // through Double.valueOf and CommonTools.formatCentsValue, then fills the
                // unit_msg_rate string.
                holder.priceView.setText(context.getResources().getString(R.string.unit_msg_rate, CommonTools.formatCentsValue(context, Double.valueOf(((MsgRateRecord) rates.get(position)).price), true)));
            }
        }
        return view;
    }
}
