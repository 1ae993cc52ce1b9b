/*
 * Backs a read-only list of phone numbers on a contact detail screen. Each row shows a fixed label
 * and the formatted number, with dial and send buttons visible and the delete button hidden.
 * getView reuses rows through a holder kept in the view's tag. Dial posts an event carrying the
 * row's number and then finishes the activity. Send builds an intent through
 * DateFormatter.buildSmsIntent and starts it only when one is returned.
 */
package contact;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.image.PhoneNumberHelper;

import calllog.CallUtils;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;

import java.util.ArrayList;

import util.DateFormatter;

public class ContactDetailAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Number strings, held by reference rather than copied, so changes made to the caller's list
     * appear after the list is redrawn.
     */
    private ArrayList numbers;
    /**
     * Overwritten on each getView call for the row being drawn and used only for that call's text;
     * the click handlers read numbers.get(position) instead.
     */
    private String currentValue;

    public ContactDetailAdapter(Activity _activity, ArrayList arrayList) {
        activity = _activity;
        // A null list becomes one empty entry, so the screen still shows a row and getFirstValue
        // returns an empty string instead of failing.
        if (arrayList == null) {
            numbers = new ArrayList();
            numbers.add("");
        } else {
            numbers = arrayList;
        }
    }

    /**
     * Returns an empty string for an empty list; with a null constructor argument the first entry
     * is itself an empty string.
     */
    public String getFirstValue(){
        if(numbers.size()>0){
            return (String)numbers.get(0);
        }
        return "";
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the slot rather than the number when the list
        // changes.
        return position;
    }

    private static class ContactDetailViewHolder {
        TextView valueText;
        TextView keyText;
        ImageView sendButton;
        ImageView dialButton;
        ImageView deleteButton;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the view for drawing each row.
        ContactDetailViewHolder viewHolder;
        currentValue = (String) numbers.get(position);

        // Child views are looked up only when a row is first inflated; a recycled row gets its
        // holder back from the tag set below.
        if (convertView == null) {

            LayoutInflater layoutInflater = activity.getLayoutInflater();

            final int layoutResId = R.layout.activity_contact_detail_item;
            convertView = layoutInflater.inflate(layoutResId, parent, false);

            viewHolder = new ContactDetailViewHolder();
            viewHolder.valueText = (TextView) convertView.findViewById(R.id.contact_detail_item_value);
            viewHolder.keyText = (TextView) convertView.findViewById(R.id.contact_detail_item_key);
            viewHolder.dialButton = (ImageView) convertView.findViewById(R.id.contact_detail_item_dial);
            viewHolder.sendButton = (ImageView) convertView.findViewById(R.id.contact_detail_item_send_message);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.contact_detail_item_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactDetailViewHolder) convertView.getTag();
        }

        // Visibility is reset on every bind because a recycled row keeps whatever state it had;
        // delete always stays hidden in this list.
        viewHolder.valueText.setVisibility(View.VISIBLE);
        viewHolder.keyText.setVisibility(View.VISIBLE);
        viewHolder.dialButton.setVisibility(View.VISIBLE);
        viewHolder.sendButton.setVisibility(View.VISIBLE);
        viewHolder.deleteButton.setVisibility(View.GONE);
        viewHolder.keyText.setText(activity.getResources().getString(R.string.contact_edit_number_key));
        viewHolder.valueText.setText(PhoneNumberHelper.formatNumber(currentValue));

        // Listeners are replaced on each bind, so a recycled row acts on the position it now
        // shows.
        viewHolder.dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The number is posted as an event first, then the detail screen is finished.
                if (activity != null) {
                    EventMessenger.post("messenger_jump",
                            ValueBox.of(2, (String)numbers.get(position)));
                    activity.finish();
                }
            }
        });

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = DateFormatter.buildSmsIntent(activity, (String) numbers.get(position));
                // When no intent is returned, nothing is started.
                if (intent != null) {
                    CallUtils.startActivity(activity, intent);
                }
            }
        });

        return convertView;
    }
}
