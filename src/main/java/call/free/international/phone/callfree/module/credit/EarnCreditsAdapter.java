/*
 * Binds the earn-credits string array to list rows, one row per string. getView inflates the row
 * layout only when no recycled view is passed in, and it caches the row's child views in a
 * ViewHolder stored as the view's tag. Each label is compared with two localized string resources
 * to pick the row's icon, reward-range text and button label. The array entries must therefore
 * match those strings exactly.
 */
package call.free.international.phone.callfree.module.credit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;

class EarnCreditsAdapter extends BaseAdapter {
    private Context context;
    String[] items;

    public EarnCreditsAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Requires a non-null array; an empty array gives an empty list.
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // Ids are the labels' hash codes, so two identical labels share an id.
        return items[i].hashCode();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.earn_credits_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.earn_free_credits_icon);
            holder.typeText = (TextView) view.findViewById(R.id.earn_free_credits_type);
            holder.detailText = (TextView) view.findViewById(R.id.earn_free_credits_detail);
            holder.actionButton = (TextView) view.findViewById(R.id.earn_free_credits_click_btn);
            holder.divider = view.findViewById(R.id.divide);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The styling every row shares is reapplied on each bind, because a recycled view can
        // arrive with any earlier state.
        holder.divider.setVisibility(View.VISIBLE);

        holder.typeText.setText(items[pos]);
        holder.actionButton.setBackground(context.getResources().getDrawable(R.drawable.bg_sub_btn));
        holder.actionButton.setTextColor(context.getResources().getColor(R.color.credit_checkin_item));

        // The reward ranges are fixed text in cents and do not depend on any amount computed
        // elsewhere.
        if (items[pos].equals(context.getString(R.string.tap_watch_ad))) {
            holder.icon.setImageResource(R.mipmap.ic_get_coin);
            holder.detailText.setText("+0.1~10¢");
            holder.actionButton.setText(context.getResources().getString(R.string.go));
        } else if (items[pos].equals(context.getString(R.string.watch_videos))) {
            holder.icon.setImageResource(R.mipmap.ic_watch_video);
            holder.detailText.setText("+0.05~10¢");
            holder.actionButton.setText(context.getResources().getString(R.string.go));
        }
        return view;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView typeText, detailText, actionButton;
        View divider;
    }
}
