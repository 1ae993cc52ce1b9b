/*
 * Routes clicks on a RecyclerView's rows to item-level listeners. Construction registers a
 * child-attach callback that installs the shared click and long-click handlers on each row as it
 * attaches. Those handlers look up the row's ViewHolder and pass its current adapter position and
 * item id to whichever listener is set. The listener fields are read both at attach time and at
 * click time.
 */
package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item click and long-click listeners for a RecyclerView, written from its callers (the app's
 * copy is missing): addTo attaches to each child as it is laid out and reports the adapter
 * position and item id.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            // Rows that are being removed or are not yet bound report NO_POSITION; such clicks are
            // dropped rather than passing -1 to the listener.
            if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(recyclerView, v, holder.getAdapterPosition(), holder.getItemId());
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            // Returns false when no listener is set or the position is unknown, so the long press
            // is not consumed and the view's normal handling goes on.
            return onItemLongClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(recyclerView, v, holder.getAdapterPosition(), holder.getItemId());
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // A handler is installed only if its listener is already set when the row
                // attaches. A row that attached before the setter ran gets the handler only on its
                // next attach.
                if (onItemClickListener != null) {
                    view.setOnClickListener(clickListener);
                }
                if (onItemLongClickListener != null) {
                    view.setOnLongClickListener(longClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
