/*
 * Extends the Material floating action button. attachToListView installs a scroll listener on a
 * list. On each scroll it compares the first visible item and that item's top with their values
 * from the previous call, hides the button when the list moves down and shows it when the list
 * moves up. After each change it tells the optional FabAnimationListener, and it forwards every
 * scroll call to an optional listener from the caller.
 */
package call.free.international.phone.callfree.module.widgets.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * A floating action button that can follow a list: it hides while the list scrolls down and
 * shows again when it scrolls up.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachToListView(AbsListView listView) {
        attachToListView(listView, null, null);
    }

    /**
     * Replaces the list's scroll listener; scrollListener, when given, still gets every call.
     */
    public void attachToListView(AbsListView listView, final FabAnimationListener animationListener,
                                 final AbsListView.OnScrollListener scrollListener) {
        // This replaces whatever scroll listener the list had. Pass that listener as
        // scrollListener to keep it working.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Both start at 0, so a first call at item 0 with top 0 neither hides nor shows the
            // button.
            private int lastFirstItem;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                View first = view.getChildAt(0);
                // An empty list has no child and is treated as top 0.
                int top = first != null ? first.getTop() : 0;
                // If the first item is unchanged, a smaller top means the content moved up, which
                // is a downward scroll. Otherwise a larger first index means a downward scroll.
                // Example: first item 3 with top going from -10 to -25 hides the button.
                if (firstVisibleItem == lastFirstItem ? top < lastTop : firstVisibleItem > lastFirstItem) {
                    // The visibility check skips hide and the callback when the button is not
                    // currently visible.
                    if (getVisibility() == View.VISIBLE) {
                        hide();
                        if (animationListener != null) {
                            animationListener.onHidden();
                        }
                    }
                } else if (firstVisibleItem == lastFirstItem ? top > lastTop : firstVisibleItem < lastFirstItem) {
                    if (getVisibility() != View.VISIBLE) {
                        show();
                        if (animationListener != null) {
                            animationListener.onShown();
                        }
                    }
                }
                // Saved on every call, so each comparison is against the previous scroll position.
                lastFirstItem = firstVisibleItem;
                lastTop = top;
            }
        });
    }
}
