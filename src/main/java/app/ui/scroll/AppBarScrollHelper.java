/*
 * Reports to a ScrollStateListener whether a CoordinatorLayout's app bar is fully expanded and,
 * when the behavior's bottom is enabled, whether it is fully collapsed. Only CoordinatorLayout
 * roots are handled: nested scrolling on the behavior is turned off first, then each direct
 * AppBarLayout child gets an offset listener. Any error during attaching is swallowed.
 */
package app.ui.scroll;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import behavior.BehaviorHolder;
import behavior.ScrollBehavior;

public abstract class AppBarScrollHelper {
    public static void attachAppBarListener(View view, BehaviorHolder holder, ScrollStateListener listener) {
        try {
            if (view instanceof CoordinatorLayout) {
                holder.getScrollBehavior().setNestedScrollEnabled(false);
                attachToChildAppBars((ViewGroup) view, holder.getScrollBehavior(), listener);
            }
        } catch (Throwable ignore) {
            // ignore
        }
    }

    private static void attachToChildAppBars(ViewGroup container, ScrollBehavior behavior, ScrollStateListener listener) {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View view = container.getChildAt(i);
            if (view instanceof AppBarLayout) {
                ((AppBarLayout) view).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int vOffset) {
                        // The offset is 0 when fully expanded and minus the total range when
                        // collapsed. For example, with a range of 200 and an offset of -200, 200 +
                        // (-200) = 0, so the bottom flag is true if enabled; with an offset of 0
                        // the top flag is true.
                        listener.onScrollStateChanged(vOffset >= 0, behavior.isBottomEnabled() && appBarLayout.getTotalScrollRange() + vOffset <= 0);
                    }
                });
            }
        }
    }
}
