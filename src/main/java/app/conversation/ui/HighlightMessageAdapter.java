package app.conversation.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.conversation.mode.ItemMode;
import app.conversation.mode.SelectAllState;
import app.messaging.SmsMessage2;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.adapter.item.PushListItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Binds the rows of a push/team thread to PushListItemView, with matches of the highlight pattern
 * in bold. The cursor follows the column order of MessageCursorAdapter.MESSAGE_PROJECTION. In
 * edit mode rows are checked by position.
 */
public class HighlightMessageAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

    public interface AdapterChangeListener {
        /** The rows behind the cursor changed in the provider; the owner queries again. */
        void onDataChanged(HighlightMessageAdapter adapter);

        /** The cursor was dropped. */
        void onDataCleared(HighlightMessageAdapter adapter);
    }

    private final LruCache<Long, SmsMessage2> itemCache = new LruCache<>(50);
    private final LruCache<Long, String> itemTypes = new LruCache<>(50);
    private final MessageCursorAdapter.ColumnIndexes columnIndexes = new MessageCursorAdapter.ColumnIndexes();
    private final Pattern highlight;
    private final LayoutInflater inflater;
    private final List<Integer> checkedPositions = new ArrayList<>();
    private ItemMode itemMode = ItemMode.normal;
    private SelectAllState selectAllState = SelectAllState.empty;
    private AdapterChangeListener adapterChangeListener;

    public HighlightMessageAdapter(Context context, Cursor cursor, Pattern highlight) {
        super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.highlight = highlight;
        this.inflater = LayoutInflater.from(context);
    }

    public void setAdapterChangeListener(AdapterChangeListener listener) {
        this.adapterChangeListener = listener;
    }

    /**
     * The live list of checked positions: callers add and remove positions in it.
     */
    public List<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    public ItemMode getItemMode() {
        return itemMode;
    }

    public void setItemMode(ItemMode mode) {
        this.itemMode = mode;
    }

    public SelectAllState getSelectAllState() {
        return selectAllState;
    }

    /**
     * select checks every current position and unselect clears them; empty keeps the positions
     * checked by hand.
     */
    public void setSelectAllState(SelectAllState state) {
        selectAllState = state;
        if (state == SelectAllState.select) {
            checkedPositions.clear();
            for (int i = 0; i < getCount(); i++) {
                checkedPositions.add(i);
            }
        } else if (state == SelectAllState.unselect) {
            checkedPositions.clear();
        }
    }

    /**
     * The item of the cursor's current row, cached by message id and transport type. Null when the
     * row cannot be read.
     */
    public SmsMessage2 getMessageItem(Cursor cursor) {
        long messageId = cursor.getLong(columnIndexes.idColumn);
        String transportType = cursor.getString(columnIndexes.transportTypeColumn);
        SmsMessage2 item = itemCache.get(messageId);
        if (item == null || !TextUtils.equals(transportType, itemTypes.get(messageId))) {
            item = getSmsMessage(cursor);
            if (item != null) {
                itemCache.put(messageId, item);
                itemTypes.put(messageId, transportType);
            }
        }
        return item;
    }

    /**
     * A new item read from the cursor's current row, so it holds the row's present state (e.g.
     * locked). Null when the row cannot be read.
     */
    public SmsMessage2 getSmsMessage(Cursor cursor) {
        try {
            return new SmsMessage2(mContext, cursor.getString(columnIndexes.transportTypeColumn), cursor,
                    columnIndexes, highlight);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.push_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (!(view instanceof PushListItemView)) {
            return;
        }
        SmsMessage2 item = getMessageItem(cursor);
        if (item == null) {
            return;
        }
        int position = cursor.getPosition();
        boolean checked;
        if (selectAllState == SelectAllState.empty) {
            checked = checkedPositions.contains(position);
        } else {
            checked = selectAllState == SelectAllState.select;
        }
        PushListItemView itemView = (PushListItemView) view;
        itemView.setIsChecked(checked);
        itemView.setMode(itemMode);
        itemView.bind(item, position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Items are read again from the rows on the next bind.
        itemCache.evictAll();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        itemCache.evictAll();
        super.notifyDataSetInvalidated();
        if (adapterChangeListener != null) {
            adapterChangeListener.onDataCleared(this);
        }
    }

    /**
     * No automatic requery: the listener is told, while the cursor is open.
     */
    @Override
    protected void onContentChanged() {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && adapterChangeListener != null) {
            adapterChangeListener.onDataChanged(this);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof PushListItemView) {
            ((PushListItemView) view).reset();
        }
    }
}
