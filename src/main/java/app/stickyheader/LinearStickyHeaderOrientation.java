/*
 * Gives sticky-header code the orientation and reverse-layout flag of a RecyclerView whose layout
 * manager must be a LinearLayoutManager. Each method checks this first and throws
 * IllegalStateException otherwise, including when no layout manager is set.
 */
package app.stickyheader;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearStickyHeaderOrientation implements StickyHeaderOrientation {

    private void requireLinearLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "StickyListHeadersDecoration can only be used with a LinearLayoutManager.");
        }
    }

    @Override
    public int getOrientation(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        requireLinearLayoutManager(layoutManager);
        // Returns LinearLayoutManager.HORIZONTAL or VERTICAL.
        return ((LinearLayoutManager) layoutManager).getOrientation();
    }

    @Override
    public boolean isReverseLayout(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        requireLinearLayoutManager(layoutManager);
        // True when items are laid out from the end, which changes where a sticky header sits.
        return ((LinearLayoutManager) layoutManager).getReverseLayout();
    }

}
