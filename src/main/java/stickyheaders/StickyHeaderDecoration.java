package stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.stickyheader.LinearStickyHeaderOrientation;
import app.ui.header.StickyHeaderViewProvider;

/**
 * Draws the headers of a vertical list with a LinearLayoutManager: space is left above the first
 * row of each group for its header, and the header of the group at the top stays pinned there
 * until the next group's header pushes it up.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final HeaderAdapter adapter;
    private final StickyHeaderViewProvider headerProvider;

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
        this.headerProvider = new StickyHeaderViewProvider(adapter, new LinearStickyHeaderOrientation());
    }

    private boolean startsGroup(int position) {
        if (position < 0 || position >= adapter.getItemCount() || adapter.getHeaderId(position) < 0) {
            return false;
        }
        return position == 0 || adapter.getHeaderId(position - 1) != adapter.getHeaderId(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (startsGroup(position)) {
            outRect.set(0, headerProvider.getHeaderView(parent, position).getHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int pinnedBottom = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || adapter.getHeaderId(position) < 0) {
                continue;
            }
            boolean first = pinnedBottom < 0;
            if (!first && !startsGroup(position)) {
                continue;
            }
            View header = headerProvider.getHeaderView(parent, position);
            int top = child.getTop() - header.getHeight();
            if (first) {
                // The top group's header sticks to the top, pushed up by the next group's header.
                top = Math.max(parent.getPaddingTop(), top);
                int next = nextGroupTop(parent, i, position);
                if (next >= 0 && next - header.getHeight() < top + header.getHeight()) {
                    top = next - 2 * header.getHeight();
                }
                pinnedBottom = top + header.getHeight();
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    /** Top of the first child after index i that starts another group, or -1. */
    private int nextGroupTop(RecyclerView parent, int i, int position) {
        long headerId = adapter.getHeaderId(position);
        for (int j = i + 1; j < parent.getChildCount(); j++) {
            View child = parent.getChildAt(j);
            int p = parent.getChildAdapterPosition(child);
            if (p != RecyclerView.NO_POSITION && adapter.getHeaderId(p) != headerId) {
                return child.getTop();
            }
        }
        return -1;
    }
}
