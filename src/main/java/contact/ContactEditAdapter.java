/*
 * Backs an editable list of phone numbers on the contact edit screen and writes every change
 * straight into the list that getNumbers returns. Each row owns one TextWatcher, created when the
 * row is inflated. The watcher reads the holder's position, which getView updates on every bind,
 * so a recycled row writes to the slot it currently shows. startEditing and stopEditing set the
 * editing flag, and that flag together with the row count decides whether delete buttons appear.
 * Text and delete events report to the NumbersChangedListener and call back into the host
 * activity, which the casts require to be a ContactEditActivity.
 */
package contact;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.contact.ContactEditActivity;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

public class ContactEditAdapter extends BaseAdapter {

    /**
     * Shared with the caller by reference; edits and deletions change it in place.
     */
    private ArrayList numbers;
    private String currentNumber;
    /**
     * When true, delete buttons show even on a single row; the delete handler also resets it from
     * the activity's state.
     */
    boolean editing = false;
    private NumbersChangedListener listener = null;

    private Activity activity;

    /**
     * A null list becomes one empty entry, so the screen opens with a blank field to type into.
     */
    public ContactEditAdapter(Activity _activity, ArrayList arrayList) {
        activity = _activity;
        if (arrayList == null) {
            numbers = new ArrayList();
            numbers.add("");
        } else {
            numbers = arrayList;
        }
    }

    /**
     * Called with true after a non-empty edit and with false after a field is cleared or the last
     * entry is deleted.
     */
    public interface NumbersChangedListener {
        void onChanged(Boolean hasNumbers);
    }

    public void setListener(NumbersChangedListener l) {
        listener = l;
    }

    public ArrayList getNumbers() {
        return numbers;
    }

    public void stopEditing() {
        editing = false;
        notifyDataSetChanged();
    }

    public boolean hasNumbers(){
        // Counts entries, not content, so a list holding one empty string still reports true.
        return numbers != null && numbers.size() != 0;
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
        return position;
    }

    private static class ContactEditViewHolder {
        /**
         * Created once per inflated row and reused; getView removes it before adding it, so the
         * field never holds two copies.
         */
        TextWatcher watcher;
        /**
         * Row index, rewritten on every bind; the watcher reads it when text changes instead of
         * capturing a fixed position.
         */
        int position;
        MaterialEditText editText;
        ImageView deleteButton;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the view for drawing each row.
        ContactEditViewHolder viewHolder;
        currentNumber = (String) numbers.get(position);

        if (convertView == null) {

            LayoutInflater layoutInflater = activity.getLayoutInflater();

            final int layoutResId = R.layout.activity_contact_detail_item;
            convertView = layoutInflater.inflate(layoutResId, parent, false);

            viewHolder = new ContactEditViewHolder();
            viewHolder.editText = (MaterialEditText) convertView.findViewById(R.id.contact_detail_item_edit_text);
            viewHolder.editText.setFloatingLabelText("Number");
            viewHolder.editText.setHint("Edit Number");
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.contact_detail_item_delete);
            final ContactEditViewHolder holder = viewHolder;
            viewHolder.watcher = new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    // Reading holder.position rather than the getView parameter keeps a recycled
                    // row writing to the entry it now shows.
                    final int position = holder.position;
                    // Replace the edited entry in place with the new text
                    if (numbers.size() > position) {
                        // Removing and re-adding at the same index keeps the order: editing index
                        // 1 of [a, b, c] to x gives [a, x, c]. The size check above skips a
                        // position that is past the end.
                        numbers.remove(position);
                        // A cleared field stays in the list as an empty-string slot instead of
                        // being dropped, and the listener receives false on both branches.
                        if (TextUtils.isEmpty(editable.toString())) {
                            numbers.add(position, "");
                            if (hasNumbers()) {
                                if (listener != null) {
                                    listener.onChanged(false);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onChanged(false);
                                }
                            }
                        } else {
                            // A non-empty entry reports true on both branches.
                            numbers.add(position, editable.toString());
                            if (listener != null) {
                                if (numbers.size() > 0) {
                                    listener.onChanged(true);
                                } else {
                                    listener.onChanged(true);
                                }
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Marks the host activity as changed on every text change.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ((ContactEditActivity) activity).markChanged();
                }
            };
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactEditViewHolder) convertView.getTag();
        }

        viewHolder.editText.setVisibility(View.VISIBLE);
        viewHolder.position = position;
        // Example: with one entry and editing false, the single row hides delete; with two
        // entries, every row shows it.
        boolean showDelete = editing || getCount() > 1;
        viewHolder.deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry at the position captured at bind time, reports false only when
                // the list becomes empty, then sets editing from the activity's own emptiness
                // check.
                numbers.remove(position);
                if (numbers.size() == 0) {
                    listener.onChanged(false);
                }
                editing = !(((ContactEditActivity) activity).isNumbersEmpty());
                // Redraws so positions and delete visibility match the shorter list, then lets the
                // activity refresh.
                notifyDataSetChanged();
                ((ContactEditActivity) activity).onContactLoaded();
            }
        });

        // An empty entry gets a hint from resources, which replaces the hint set at inflation.
        if (!TextUtils.isEmpty(currentNumber)) {
            viewHolder.editText.setText(currentNumber);
        } else {
            viewHolder.editText.setText("");
            viewHolder.editText.setHint(activity.getResources().getString(R.string.contact_edit_number_hint));
        }

        viewHolder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Removing before adding keeps exactly one copy of the watcher on a recycled row.
        viewHolder.editText.removeTextChangedListener(viewHolder.watcher);
        viewHolder.editText.addTextChangedListener(viewHolder.watcher);

        return convertView;
    }

    /**
     * Returns early when already editing, so no redraw is triggered.
     */
    public void startEditing() {
        if (editing) {
            return;
        }
        editing = true;
        notifyDataSetChanged();
    }
}
