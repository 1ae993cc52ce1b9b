/*
 * Binds the rows of a conversation cursor to ConversationListItem views and tracks which thread
 * ids the user has selected. On each bind a Conversation is rebuilt from the current row and given
 * the adapter's display mode. Selection lives in two places, the selected flag on Conversation
 * objects and the selectedItems set of thread ids, and toggleSelection and updateSelection change
 * both together. Cursor content changes are reported to a SelectionListener, and row views moved
 * to the scrap heap release their badge.
 */
package app.conversation.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.conversation.mode.ItemMode;
import app.conversation.mode.SelectAllState;
import messaging.Conversation;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.adapter.item.ConversationListItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The inflater comes from the constructor's context and is reused by every newView call.
 */
public class ConversationCursorAdapter extends CursorAdapter implements AbsListView.RecyclerListener { private final LayoutInflater inflater;
    private ItemMode displayMode = ItemMode.normal;
    private SelectAllState selectionMode = SelectAllState.empty;
    /**
     * Raw set of thread ids from Conversation.getThreadId; it starts empty and getSelectedItems
     * returns this same object, so callers see and can change live selection state.
     */
    private Set selectedItems;
    private SelectionListener selectionListener;

    public SelectAllState getSelectionMode() {
        return selectionMode;
    }

    public ItemMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any other view type is left unbound.
        if (!(view instanceof ConversationListItem)) {
            return;
        }

        final ConversationListItem headerView = (ConversationListItem) view;

        // Get the conversation
        final Conversation conversation = Conversation.from(context, cursor);

        // The mode is set on every bind because a recycled view may still carry the mode of the
        // row it showed before.
        headerView.setMode(displayMode);
        headerView.bind(context, conversation);
    }

    public Set getSelectedItems() {
        return selectedItems;
    }

    public void setDisplayMode(ItemMode mode) {
        displayMode = mode;
    }

    /**
     * ConversationCursorAdapter methods...
     */

    public void setSelectionListener(SelectionListener listener) {  // 设置监听器对象
        selectionListener = listener;
    }

    /**
     * select and unselect also rewrite every row's Conversation flag and the thread-id set through
     * updateSelection; empty only stores the state and leaves current selections as they are.
     */
    public void setSelectionMode(SelectAllState newSelectionState) {
        switch (newSelectionState) {
            case empty:
                selectionMode = SelectAllState.empty;
                break;
            case select:
                selectionMode = SelectAllState.select;
                updateSelection(true);
                break;
            case unselect:
                selectionMode = SelectAllState.unselect;
                updateSelection(false);
                break;
        }
    }

    /**
     * Keeps the flag and the set in step: a selected conversation's thread id is removed, an
     * unselected one's is added. Since the set ignores duplicates, toggling twice returns to the
     * starting state.
     */
    public void toggleSelection(Conversation c) {
        if (c.isSelected()) {
            c.setSelected(false);
            selectedItems.remove(c.getThreadId());

        } else {
            c.setSelected(true);
            selectedItems.add(c.getThreadId());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.conversation_list_item, parent, false);
        return view;
    }

    @Override
    protected void onContentChanged() {
        // Only an open cursor is reported; a null or closed cursor gives no callback.
        if (mCursor != null && !mCursor.isClosed()) {
            if (selectionListener != null) {
                selectionListener.onCursorChanged(this);
            }
        }
    }


    /**
     * private methods...
     */
    private void updateSelection(boolean selection) {   // 更新选择状态
        // getItem moves the adapter's cursor to row i and returns it, so the cursor is left on the
        // last row after the loop.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            Cursor cursor = (Cursor) getItem(i);
            Conversation conv = Conversation.from(mContext, cursor);
            conv.setSelected(selection);

            // On select each row's thread id is added; on unselect the set is cleared on each
            // pass. With zero rows the loop never runs, so the set keeps its earlier contents in
            // both cases.
            if (selection) {
                selectedItems.add(conv.getThreadId());
            } else {
                selectedItems.clear();
            }
        }
    }

    public ConversationCursorAdapter(Context context, Cursor cursor) {
        // false registers a content observer without auto-requery, so cursor changes arrive only
        // through onContentChanged.
        super(context, cursor, false);
        selectedItems = new HashSet();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Called as the list recycles a row; the badge is released so the scrapped view does not
        // keep holding it.
        if (view instanceof ConversationListItem) {
            ConversationListItem cli = (ConversationListItem) view;
            cli.releaseBadge();
        }
    }

    public interface SelectionListener {
        public void onSelectionChanged(Collection<Long> set);

        public void onCursorChanged(ConversationCursorAdapter adapter);
    }
}
