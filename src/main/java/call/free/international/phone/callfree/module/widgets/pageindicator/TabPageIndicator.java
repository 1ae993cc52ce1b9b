/*
 * Builds a row of TextView tabs inside a horizontal scroll view, one per page of the pager's
 * adapter, and keeps the selected tab in step with the pager. setViewPager requires an adapter,
 * registers this view as a page-change listener and calls notifyDataSetChanged. That method
 * creates the tabs, tags each one with its index and takes selectedIndex from the pager. Every
 * selection change goes through updateSelection, which marks the tab, sets icon alpha, scrolls,
 * and triggers onDraw for the underline. The title colour and size are read only when the tabs are
 * rebuilt.
 */
package call.free.international.phone.callfree.module.widgets.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import indicator.IconPagerAdapter;
import pageicons.PageIconProvider;

/**
 * A scrollable row of tabs, one per page of the ViewPager: the page title, with the page icon when
 * the adapter is a PageIconProvider or an IconPagerAdapter. A tap selects the page (a tap on the
 * current page goes to the OnTabReselectedListener); the current tab is underlined in the indicator
 * colour, or, with setUseIconIndicator(true), shown by its icon at full alpha while the others are
 * dimmed. Page events are handed on to the listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public interface OnTabReselectedListener {
        void showPager(int position);
    }

    /**
     * Alpha, out of 255, for the icons of unselected tabs when the icon indicator is on.
     */
    private static final int DIMMED_ALPHA = 120;

    private final LinearLayout tabLayout;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private OnTabReselectedListener reselectedListener;
    private boolean useIconIndicator;
    private int tabTitleColor = 0xFF404040;
    private int tabTitleSize = 14;
    /**
     * Index of the selected tab, read by updateSelection and onDraw; set from the pager in
     * notifyDataSetChanged and in onPageSelected.
     */
    private int selectedIndex;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tab's tag is its page index, set in notifyDataSetChanged.
            int index = (Integer) view.getTag();
            // Reselection is checked before setCurrentItem, because after that call the current
            // item always equals index.
            if (viewPager.getCurrentItem() == index && reselectedListener != null) {
                reselectedListener.showPager(index);
            }
            viewPager.setCurrentItem(index);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the tab row to at least this view's width, so the weight-1 tabs
        // share the spare space when they all fit.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and the underline is drawn there.
        setWillNotDraw(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Underline height: 3 dp in pixels, e.g. 6 px at density 2.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(0xFF1E88E5);
    }

    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // Tabs are built from the adapter, so a pager without one is rejected.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        this.reselectedListener = listener;
    }

    public void setUseIconIndicator(boolean useIconIndicator) {
        this.useIconIndicator = useIconIndicator;
        updateSelection();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTabTitleColor(int color) {
        this.tabTitleColor = color;
    }

    /** In sp; applies from the next notifyDataSetChanged. */
    public void setTabTitleSize(int size) {
        this.tabTitleSize = size;
    }

    /** Rebuilds the tabs from the pager's adapter with the current title colour and size. */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // Horizontal padding of 8 dp on each side of a tab.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setTag(i);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setSingleLine(true);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(tabTitleColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTitleSize);
            tab.setCompoundDrawablesWithIntrinsicBounds(getIcon(adapter, i), null, null, null);
            tab.setOnClickListener(tabClickListener);
            // Weight 1 makes the tabs split the leftover width evenly when the row is narrower
            // than the view.
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Clamps the pager's current item to the last tab index. For example, 3 pages with current
        // item 5 gives 2. With no pages it gives 0; getChildAt(0) then returns null, so nothing is
        // underlined or scrolled.
        selectedIndex = Math.min(viewPager.getCurrentItem(), Math.max(0, adapter.getCount() - 1));
        updateSelection();
        requestLayout();
    }

    /**
     * Prefers a drawable from a PageIconProvider, then that provider's resource id, then an
     * IconPagerAdapter's resource id; a resource id of 0 means no icon.
     */
    private Drawable getIcon(PagerAdapter adapter, int position) {
        Drawable icon = null;
        int resId = 0;
        if (adapter instanceof PageIconProvider) {
            icon = ((PageIconProvider) adapter).getPageIcon(position);
            resId = ((PageIconProvider) adapter).getPageIconResId(position);
        } else if (adapter instanceof IconPagerAdapter) {
            resId = ((IconPagerAdapter) adapter).getIconResId(position);
        }
        if (icon == null && resId != 0) {
            icon = getResources().getDrawable(resId);
        }
        // A drawable may be shared with other views, so this tab dims its own copy.
        return icon == null ? null : icon.mutate();
    }

    /**
     * For each tab, sets the selected state and the icon alpha: 255 unless icon mode is on and the
     * tab is not selected. It then scrolls to centre the selected tab and redraws for the
     * underline.
     */
    private void updateSelection() {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            tab.setSelected(i == selectedIndex);
            // Index 0 of getCompoundDrawables is the left drawable, where notifyDataSetChanged put
            // the icon.
            Drawable icon = tab.getCompoundDrawables()[0];
            if (icon != null) {
                icon.setAlpha(!useIconIndicator || i == selectedIndex ? 255 : DIMMED_ALPHA);
            }
        }
        View selected = tabLayout.getChildAt(selectedIndex);
        if (selected != null) {
            // This scroll x centres the tab. With tab left 400, tab width 100 and view width 300,
            // it scrolls to 400 − 100 = 300; out-of-range targets are clamped by the scroll view.
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View selected = tabLayout.getChildAt(selectedIndex);
        if (!useIconIndicator && selected != null) {
            // The underline spans the selected tab across the bottom indicatorHeight pixels. It is
            // drawn in scrolled content coordinates, so it moves with the tabs.
            canvas.drawRect(selected.getLeft(), getHeight() - indicatorHeight, selected.getRight(), getHeight(), indicatorPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // updateSelection runs before the outside listener hears of the new page.
        selectedIndex = position;
        updateSelection();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
