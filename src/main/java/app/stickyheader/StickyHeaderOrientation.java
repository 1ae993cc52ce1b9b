package app.stickyheader;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Used to access LayoutManager-specific attributes.
 */
public interface StickyHeaderOrientation {
    /**
     * Returns the orientation constant of the RecyclerView's current LayoutManager.
     */
    int getOrientation(RecyclerView rv);

    boolean isReverseLayout(RecyclerView rv);
}
