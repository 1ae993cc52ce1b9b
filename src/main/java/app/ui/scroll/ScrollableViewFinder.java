/*
 * Walks a view tree along the path of a touch point to decide how vertical scrolling is available
 * under that point. Each finder checks the view itself and then descends into the first visible
 * child that contains the point, with the event moved into that child's coordinates, recursing
 * until it gets an answer. findScrollableDown reports whether a view on the path can still scroll
 * down. findScrollableAtTop reports whether no view on the path can scroll up.
 * findScrollableAtBottom reports whether a view on the path has reached its bottom while still
 * able to scroll up.
 */
package app.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class ScrollableViewFinder {
    public static boolean findScrollableAtBottom(View target, MotionEvent ev) {
        // Requiring canScrollUp excludes views that cannot scroll at all, which would otherwise
        // count as being at the bottom.
        if (!canScrollDown(target) && canScrollUp(target) && target.getVisibility() == View.VISIBLE) {
            return true;
        }

        if (target instanceof ViewGroup && ev != null) {
            ViewGroup targetGroup = (ViewGroup) target;
            final int childCount = targetGroup.getChildCount();
            PointF mTempPoint = new PointF();
            for (int i = 0; i < childCount; i++) {
                View child = targetGroup.getChildAt(i);
                if (isPointInChild(targetGroup, child, ev.getX(), ev.getY(), mTempPoint)) {
                    MotionEvent obtain = MotionEvent.obtain(ev);
                    // The offset from isPointInChild is the parent's scroll minus the child's left
                    // and top edges. For example, a child at left 100 with no parent scroll moves
                    // a touch at x 150 by -100, to child-local x 50.
                    obtain.offsetLocation(mTempPoint.x, mTempPoint.y);
                    return findScrollableAtBottom(child, obtain);
                }
            }
        }

        return false;
    }

    public static boolean findScrollableAtTop(View target, MotionEvent ev) {
        if (canScrollUp(target) && target.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (target instanceof ViewGroup && ev != null) {
            ViewGroup targetGroup = (ViewGroup) target;
            final int childCount = targetGroup.getChildCount();
            final PointF mTempPoint = new PointF();

            // Children are checked from the last one, which is drawn on top by default; the other
            // two finders check from the first.
            for (int i = childCount; i > 0; i--) {
                View child = targetGroup.getChildAt(i - 1);
                if (isPointInChild(targetGroup, child, ev.getX(), ev.getY(), mTempPoint)) {
                    MotionEvent e = MotionEvent.obtain(ev);
                    e.offsetLocation(mTempPoint.x, mTempPoint.y);
                    return findScrollableAtTop(child, e);
                }
            }
        }
        return true;
    }

    public static boolean canScrollDown(View target) {
        return target.canScrollVertically(1);
    }

    public static boolean findScrollableDown(View target, MotionEvent ev) {
        if (canScrollDown(target) && target.getVisibility() == View.VISIBLE) {
            return true;
        }

        if (target instanceof ViewGroup && ev != null) {
            ViewGroup targetGroup = (ViewGroup) target;
            final int childCount = targetGroup.getChildCount();
            final PointF mTempPoint = new PointF();

            for (int i = 0; i < childCount; i++) {
                View child = targetGroup.getChildAt(i);
                // If the event is inside the child, find a scrollable view there
                if (isPointInChild(targetGroup, child, ev.getX(), ev.getY(), mTempPoint)) {
                    MotionEvent e = MotionEvent.obtain(ev);
                    e.offsetLocation(mTempPoint.x, mTempPoint.y);
                    return findScrollableDown(child, e);
                }
            }
        }

        return false;
    }

    public static boolean canScrollUp(View target) {
        return target.canScrollVertically(-1);
    }

    public static boolean isPointInChild(ViewGroup parent, View child, float x, float y, PointF point) {
        // Children that are invisible or gone never match, so the search never descends into them.
        if (child.getVisibility() != View.VISIBLE) {
            return false;
        }

        final float[] localXy = {x, y};

        offsetPointToChild(parent, child, localXy);

        final boolean isInView = isPointInView(child, localXy[0], localXy[1], 0);

        if (isInView) {
            if (point != null) {
                // The point receives the offset between the local and original coordinates, not
                // the local position itself.
                point.set(localXy[0] - x, localXy[1] - y);
            }
            return true;
        }

        return false;
    }

    public static boolean isPointInView(View child, float x, float y, float slop) {
        final float negativeSlop = -slop;
        final float width = child.getWidth(), height = child.getHeight();
        // The right and bottom edges are exclusive; slop widens the box on every side.
        return x >= negativeSlop && y >= negativeSlop && x < width + slop && y < height + slop;
    }

    public static void offsetPointToChild(ViewGroup parent, View child, float[] localXy) {
        // Adding the parent's scroll and subtracting the child's origin turns parent-view
        // coordinates into child-local ones.
        localXy[0] += parent.getScrollX() - child.getLeft();
        localXy[1] += parent.getScrollY() - child.getTop();
    }
}
