/*
 * Works out which adapter positions are on screen and reports the smallest and largest to a
 * listener. track records each bound view with its position in a weak map, and each track call or
 * pre-draw pass of the observed parent schedules one dispatch 100 ms later, with repeated triggers
 * merged into it. The dispatch scans the recorded views, keeps those that are visible and
 * attached, and passes their position range on, or -1 and -1 when none qualify.
 */
package com.adsdk.android.ads.adPlacer;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewVisibilityTracker {
    public interface VisibleRangeListener {
        void onRangeChanged(int firstVisiblePosition, int lastVisiblePosition);
    }

    public final WeakReference<View> viewRef;
    /**
     * Weak keys let views the list drops be collected without an untrack call; a recycled view
     * that is tracked again just gets its new position.
     */
    public final WeakHashMap<View, Integer> visiblePositions = new WeakHashMap<>();
    public final Object lock = new Object();
    /**
     * Handler() binds to the looper of the constructing thread, so dispatches run on that thread.
     */
    public final Handler handler = new Handler();

    public final ViewTreeObserver.OnPreDrawListener preDrawListener;
    public boolean updatePending = false;
    @Nullable
    public VisibleRangeListener rangeListener;

    public ViewVisibilityTracker(View view) {
        viewRef = new WeakReference<>(view);
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            // The listener is kept in a field so detach can remove the same instance.
            preDrawListener = (this::onPreDraw);
            observer.addOnPreDrawListener(preDrawListener);
        } else {
            preDrawListener = null;
        }
    }

    public void track(View view, int position) {
        synchronized (lock) {
            visiblePositions.put(view, position);
            scheduleUpdate();
        }
    }

    public void untrack(View view) {
        synchronized (lock) {
            visiblePositions.remove(view);
        }
    }

    public void setRangeListener(@Nullable VisibleRangeListener listener) {
        rangeListener = listener;
    }

    public void detach() {
        // Clearing the listener also silences a dispatch that is already posted, since the handler
        // callback itself is not removed.
        rangeListener = null;
        final View view = viewRef.get();
        if (view != null) {
            final ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive() && preDrawListener != null) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
            viewRef.clear();
        }
    }

    private boolean onPreDraw() {
        scheduleUpdate();
        // Returning true lets the draw go ahead; this listener only observes.
        return true;
    }

    public final void scheduleUpdate() {
        // While a dispatch is posted, further calls do nothing until it runs and clears the flag.
        if (!updatePending) {
            updatePending = true;
            handler.postDelayed(this::dispatchVisibleRange, 100);
        }
    }

    private void dispatchVisibleRange() {
        synchronized (lock) {
            updatePending = false;
            int minVisiblePosition = -1;
            int maxVisiblePosition = -1;

            for (final Map.Entry<View, Integer> entry : visiblePositions.entrySet()) {
                final View view = entry.getKey();
                if (!isViewVisible(view)) continue;

                final int position = entry.getValue();
                // Both still being -1 marks the first visible view; e.g. visible views at 7, 4 and
                // 5 give 4 and 7.
                if (minVisiblePosition == -1 && maxVisiblePosition == -1) {
                    minVisiblePosition = position;
                    maxVisiblePosition = position;
                } else {
                    minVisiblePosition = Math.min(minVisiblePosition, entry.getValue());
                    maxVisiblePosition = Math.max(maxVisiblePosition, entry.getValue());
                }
            }

            if (rangeListener != null) {
                rangeListener.onRangeChanged(minVisiblePosition, maxVisiblePosition);
            }
        }
    }

    public final boolean isViewVisible(@Nullable final View view) {
        // A view with no parent has been detached from the list, so its stored position is stale
        // and is skipped.
        return view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null;
    }
}
