/*
 * Builds one header view per header id from a HeaderAdapter and measures and lays it out without
 * attaching it, so a caller can draw it. On a cache miss, getHeaderView creates and binds a
 * holder, measures it against the parent along the orientation reported by the helper, and stores
 * it by id. Later positions that share the id get the same view back without being bound again.
 */
package app.ui.header;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import app.stickyheader.StickyHeaderOrientation;
import stickyheaders.HeaderAdapter;

public class StickyHeaderViewProvider implements HeaderViewProvider {

    private final HeaderAdapter adapter;
    private final StickyHeaderOrientation orientationHelper;
    /**
     * Entries are never removed here, so the header bound for an id keeps that content for every
     * later position with the same id.
     */
    private final LongSparseArray headerCache = new LongSparseArray<>();

    public StickyHeaderViewProvider(HeaderAdapter adapter, StickyHeaderOrientation orientationHelper) {
        this.adapter = adapter;
        this.orientationHelper = orientationHelper;
    }

    @Override
    public View getHeaderView(RecyclerView parent, int itemPosition) {
        long headerId = adapter.getHeaderId(itemPosition);
        View headerView = (View) headerCache.get(headerId);
        if (headerView == null) {
            RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
            // The holder is bound with the first position requested for this header id.
            adapter.onBindHeaderViewHolder(holder, itemPosition);
            headerView = holder.itemView;

            // apply layout params so we can measure view
            ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
            // The measure code below reads layoutParams.width and height, so a view without params
            // gets wrap-content on both axes.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                headerView.setLayoutParams(layoutParams);
            }

            // perform measure and layout
            int widthSpec;
            int heightSpec;
            // Along the scroll axis the size is left unspecified so the header takes its natural
            // length. The cross axis is exact to the parent. For example, a vertical parent 1080
            // wide with padding 16 and 16 gives a match-parent header an exact width of 1048, or
            // at most 1048 for wrap-content.
            if (orientationHelper.getOrientation(parent) == RecyclerView.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    layoutParams.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    layoutParams.height);
            headerView.measure(childWidthSpec, childHeightSpec);

            // The view is laid out at the origin with its measured size; it is never added to the
            // parent.
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

            // cache it
            headerCache.put(headerId, headerView);
        }

        return headerView;
    }

}
