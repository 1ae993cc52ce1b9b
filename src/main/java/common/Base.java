package common;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import call.free.international.phone.callfree.module.widgets.pinnedlistview.PinnedListView;

import java.util.ArrayList;

/**
 * Base of the lists with letter sections and a pinned header (PinnedListView): the rows are
 * getItems(), a row shows its section's header when it is the section's first row, and the
 * header on top follows the scroll. Subclasses give the rows, the header titles and the search
 * rule (matchesFilter).
 */
public abstract class Base extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener,
        PinnedListView.PinnedHeaderAdapter {
    private Sections sections = new Sections(new String[0], true);
    private int headerBackground;
    private int headerTextColor;

    public abstract ArrayList getItems();

    /** The title of the section at this section index. */
    public abstract CharSequence getSectionTitle(int sectionIndex);

    /** Whether the row matches the search text. */
    public abstract boolean matchesFilter(Object item, CharSequence filter);

    public void setSections(Sections sections) {
        this.sections = sections;
    }

    public void setHeaderBackground(int color) {
        headerBackground = color;
    }

    public void setHeaderTextColor(int color) {
        headerTextColor = color;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getItems().size() ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return sections.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sections.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sections.getSectionForPosition(position);
    }

    private boolean isSectionStart(int position) {
        return getPositionForSection(getSectionForPosition(position)) == position;
    }

    /**
     * Shows the section title above the row that starts a section, and hides it on the other
     * rows; the divider, when given, is hidden on the last row of a section.
     */
    protected void bindHeader(TextView headerView, View divider, int position) {
        if (isSectionStart(position)) {
            headerView.setText(getSectionTitle(getSectionForPosition(position)));
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
        if (divider != null) {
            divider.setVisibility(position + 1 < getCount() && isSectionStart(position + 1) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        if (position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        // The header is pushed up by the next section's header when the next row starts a section.
        if (position + 1 < getCount() && isSectionStart(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView title = (TextView) header;
        title.setText(getSectionTitle(getSectionForPosition(position)));
        title.setBackgroundColor(headerBackground);
        title.setTextColor(headerTextColor);
        title.setAlpha(alpha / 255f);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedListView) {
            ((PinnedListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
