package stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows are grouped under headers: rows with the same header id share
 * one header, drawn by StickyHeaderDecoration.
 */
public interface HeaderAdapter<VH extends RecyclerView.ViewHolder> {
    /** The header id of the row; a negative id means the row has no header. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
