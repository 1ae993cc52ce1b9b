/*
 * Binds a list of ExcludedContact rows to views, each showing a name, a number, a checkbox toggled
 * by tapping the row, an optional selection circle and a contact photo. The adapter keeps its own
 * copy of the list. setContacts replaces that copy, resets the per-position checkedStates and
 * rebuilds the name-based section indexer before notifying the view. Photos come from BitmapCache
 * when cached, otherwise from a background task on the adapter's single executor that fills the
 * cache, or from a name-based head image when the contact has no photo URI. Filtering goes through
 * matchesFilter to a case-insensitive name substring test.
 */
package contacts.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.image.BitmapUtils;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.CircularContactView;
import call.free.international.phone.callfree.module.widgets.pinnedlistview.ExcludedContact;
import call.free.international.phone.callfree.tools.CommonTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listsupport.BackgroundTask;
import listsupport.BitmapCache;
import listsupport.PhotoLoader;
import listsupport.SectionedListAdapter;
import listsupport.StringSectionIndexer;
import listsupport.TaskExecutor;

/**
 * 联系人列表Adapter
 */
public class ContactListAdapter extends SectionedListAdapter {

    /**
     * Filled by copying from the caller, so later changes to the caller's list are not seen here;
     * getItems exposes this list directly.
     */
    private ArrayList<ExcludedContact> contacts = new ArrayList<>();
    private OnNumberSelectedListener listener;
    /**
     * One flag per position in contacts, read by getView to pick the selection circle image, so
     * its length must match contacts; it is reallocated, all false, whenever the list is replaced.
     */
    private boolean[] checkedStates;
    private boolean showSelectionIndicator;
    private Context context;
    /**
     * Edge length in pixels of the square photo, used both to load and to crop thumbnails.
     */
    private final int photoSize;
    /**
     * One executor shared by the photo tasks of every row.
     */
    private final TaskExecutor executor = new TaskExecutor(1, 2, 10);
    private boolean showCheckboxes = true;
    private ArrayList sectionList;


    //构造 传入contact列表
    public ContactListAdapter(Context context, ArrayList<ExcludedContact> contacts, boolean showSelectionIndicator) {
        this.contacts.clear();
        this.context = context;
        // A null contacts argument leaves the adapter empty rather than failing.
        if (contacts != null) this.contacts.addAll(contacts);
        this.photoSize = this.context.getResources().getDimensionPixelSize(R.dimen.list_item__contact_imageview_size);

        // Sized after the copy so its indexes line up with this.contacts.
        checkedStates = new boolean[this.contacts.size()];
        //显示圆圈标志
        this.showSelectionIndicator = showSelectionIndicator;
    }

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip findViewById; photoTask
     * remembers the row's pending photo load so it can be cancelled when the row is rebound.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView phoneView;
        TextView headerView;
        public CircularContactView photoView;
        ImageView indicatorView;
        CheckBox checkBox;
        public BackgroundTask photoTask;
    }

    /**
     * Case-insensitive substring test on the contact name using the default locale: an empty or
     * null prefix matches every contact, while a null or empty name matches no non-empty prefix.
     * Example: name "Anna" and prefix "NN" lowercase to "anna" and "nn", so it matches.
     */
    public boolean matches(ExcludedContact contact, CharSequence prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return true;
        }
        String value = null;
        value = contact.name;
        return !TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains(prefix.toString().toLowerCase(Locale.getDefault()));
    }


    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        final ViewHolder holder;
        // Subviews are inflated and looked up only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if(convertview == null) {
            holder = new ViewHolder();
            convertview = LayoutInflater.from(this.context).inflate(R.layout.select_contact_item, parent, false);
            holder.photoView = (CircularContactView)convertview.findViewById(R.id.listview_item__friendPhotoImageView);
            holder.photoView.getTextView().setTextColor(Color.WHITE);
            holder.nameView = (TextView)convertview.findViewById(R.id.listview_item_contact_name);
            holder.phoneView = (TextView)convertview.findViewById(R.id.listview_item_contact_phone);
            holder.headerView = (TextView)convertview.findViewById(R.id.list_header_view);
            holder.indicatorView = (ImageView)convertview.findViewById(R.id.pick_contact_indicator);
            holder.checkBox = (CheckBox)convertview.findViewById(R.id.contact_select);
            // The checkbox ignores taps of its own; the row click listener below flips it instead,
            // keeping the checkbox and contact.selected in step.
            holder.checkBox.setClickable(false);
            convertview.setTag(holder);
        } else {
            holder = (ViewHolder)convertview.getTag();
        }
        final ExcludedContact contact = this.contacts.get(position);
        // A null entry returns the row unchanged, still showing whatever its previous binding set.
        if(contact == null) {
            return convertview;
        }
        final String name = contact.name;
        final String phone = contact.number;
        if(!this.showCheckboxes) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            // A new listener is set on each bind and captures this position's contact, so a
            // recycled row never toggles the contact it showed before.
            convertview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                        contact.selected = false;
                    } else {
                        holder.checkBox.setChecked(true);
                        contact.selected = true;
                    }
                    // The listener receives the phone number on both select and deselect, so it
                    // must read contact.selected or track state itself to tell which happened.
                    if(listener != null) listener.onNumberSelected(phone);
                }
            });
        }
        // Restores the checkbox from the model on every bind, since a recycled row still carries
        // the previous contact's check.
        holder.checkBox.setChecked(contact.selected);
        holder.nameView.setText(name);
        holder.phoneView.setText(phone);
        holder.headerView.setTextColor(this.context.getResources().getColor(R.color.header_text_color));
        if(this.showSelectionIndicator) {
            holder.indicatorView.setVisibility(View.VISIBLE);
            // Filled circle for positions marked in checkedStates, white circle otherwise.
            if(checkedStates[position]) {
                holder.indicatorView.setImageResource(R.mipmap.ic_selected_circle_small);
            } else {
                holder.indicatorView.setImageResource(R.mipmap.ic_selected_circle_white_small);
            }
        } else {
            holder.indicatorView.setVisibility(View.GONE);
        }

        final boolean isNullOrEmpty = TextUtils.isEmpty(contact.photoUri);

        // Cancels the load still pending from this row's previous binding; doInBackground checks
        // isCancelled before loading, so a cancelled task that has not started does no work.
        if(holder.photoTask != null && !holder.photoTask.isCancelled()) {
            holder.photoTask.cancel(true);
        }
        Bitmap photoImg = null;
        if(!isNullOrEmpty) {
            photoImg = BitmapCache.INSTANCE.get(contact.photoUri);
        }

        // A cache hit by photo URI sets the bitmap at once, a miss with a URI loads in the
        // background, and no URI at all builds a name-based head image.
        if(photoImg != null) {
            holder.photoView.setImageBitmap(photoImg);
        } else if(!isNullOrEmpty) {
            holder.photoTask = new BackgroundTask<Void, Void, Bitmap>() {
                @Override
                public Bitmap doInBackground(Void... params) {
                    if(isCancelled())return null;
                    Bitmap original = PhotoLoader.loadBitmap(context, contact.photoUri, photoSize);
                    // extractThumbnail scales and center-crops to a photoSize square. If loading
                    // fails, the default head drawable is converted instead, and onPostExecute
                    // caches that fallback under the URI too, so later binds show it without
                    // retrying.
                    if(original != null)return ThumbnailUtils.extractThumbnail(original, photoSize, photoSize);
                    return BitmapUtils.toBitmap(context.getResources().getDrawable(R.mipmap.ic_default_head_big));
                }

                @Override
                public void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // A null result leaves the row's current image in place and caches nothing.
                    if(result == null)return;
                    BitmapCache.INSTANCE.put(contact.photoUri, result);
                    holder.photoView.setImageBitmap(result);
                }
            };
            this.executor.execute(holder.photoTask);
        } else {
            Drawable defaultDrawable = context.getResources().getDrawable(R.mipmap.ic_default_head_big);
            // The head image is generated only once per contact: its PNG bytes are stored with
            // setPhoto, so a later bind with getPhoto() non-null skips this step.
            if (contact.getPhoto() == null) {
                Drawable image = CommonTools.getHeadDrawable(contact.name, context.getResources());
                byte[] bytes = BitmapUtils.toPngBytes(BitmapUtils.toBitmap(image));
                contact.setPhoto(bytes);
                // If no head image is produced, the generic default head stays the fallback passed
                // to getPhotoDrawable.
                if (image != null) {
                    defaultDrawable = image;
                }
            }
            Drawable entryPhoto = contact.getPhotoDrawable(context, defaultDrawable);
            holder.photoView.setImageBitmap(BitmapUtils.toBitmap(entryPhoto));
        }

        this.bindSectionHeader(holder.headerView, null, position);

        return convertview;
    }

    @Override
    public boolean matchesFilter(Object item, CharSequence constraint) {
        return this.matches((ExcludedContact)item, constraint);
    }

    /**
     * Collects names in list order so the indexer's entries line up with positions; a null list
     * gives an empty array.
     */
    private String[] toStringArray(List<ExcludedContact> list) {
        final List<String> strings = new ArrayList<>();
        if (list != null) {
            for (final ExcludedContact contact : list) {
                strings.add(contact.name);
            }
        }
        return strings.toArray(new String[strings.size()]);
    }

    public void setContacts(ArrayList<ExcludedContact> contacts) {
        this.contacts.clear();

        if (contacts != null) {
            this.contacts.addAll(contacts);
        }
        // Resets every selection circle to unselected and resizes the flags to fit the new list.
        checkedStates = new boolean[this.contacts.size()];
        this.sectionList = new ArrayList();
        final String[] firstNames = toStringArray(this.contacts);
        // The indexer is rebuilt from the new names before notifyDataSetChanged, so the redraw
        // sees sections matching the new list.
        setSectionIndexer(new StringSectionIndexer(firstNames, true));
        notifyDataSetChanged();

    }

    /**
     * Returns a shallow copy: callers may add or remove entries without affecting the adapter, but
     * the ExcludedContact objects are shared, so changing one's selected flag shows in the list.
     */
    public ArrayList<ExcludedContact> getContactsList() { return (ArrayList<ExcludedContact>) this.contacts.clone(); }

    public void setListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnNumberSelectedListener {
        void onNumberSelected(String number);
    }

    /**
     * Returns the adapter's own list rather than a copy, unlike getContactsList.
     */
    @Override
    public ArrayList getItems() {
        return this.contacts;
    }

    class MissingSectionException extends Exception {
        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Looks up the section title at this position; a null entry there yields an empty header and a
     * printed stack trace instead of an exception.
     */
    @Override
    public CharSequence getSectionHeader(int position){
        try {
            return getSectionTitle(getSections(), position);
        } catch (MissingSectionException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the entry at the given index as a StringSectionIndexer.Section and throws
     * MissingSectionException when that entry is null.
     */
    private CharSequence getSectionTitle(final Object[] sections, final int position)
            throws MissingSectionException {
        if (sections[position] == null)
            throw new MissingSectionException();
        return ((StringSectionIndexer.Section) sections[position]).getTitle();
    }
}
