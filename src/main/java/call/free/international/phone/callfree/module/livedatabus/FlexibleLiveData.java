/*
 * Tracks whether observers should receive updates and keeps one shared count of active observers.
 * A lifecycle-bound observer counts as active only while its owner is at least STARTED, and it
 * re-checks this on every lifecycle event. The wrapper's setActive changes the shared count only
 * when the flag really changes, so repeated calls with the same value leave the count alone. An
 * observer that becomes active is dispatched straight away through dispatchObserver.
 */
package call.free.international.phone.callfree.module.livedatabus;

import android.annotation.SuppressLint;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * LiveData 灵活版
 */
public abstract class FlexibleLiveData {
    private static final Object mutex = new Object();

    static int getActiveCount(FlexibleLiveData data) {
        throw null;
    }

    static void setActiveCount(FlexibleLiveData data, int count) {
        throw null;
    }

    static void dispatchObserver(FlexibleLiveData data, ObserverWrapper observer) {
        throw null;
    }

    @SuppressLint("RestrictedApi")
    class LifecycleBoundObserver extends ObserverWrapper
            implements LifecycleEventObserver {
        LifecycleOwner owner;

        /**
         * Both STARTED and RESUMED pass isAtLeast(STARTED), so an owner that is only CREATED, or
         * one that has been paused back to STARTED's lower states, yields false.
         */
        boolean shouldBeActive() {
            return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                throw null;
            }
            // Every event recomputes the flag from the owner's current state, not from the event
            // itself, so ON_START and ON_RESUME both give true and ON_STOP gives false.
            setActive(shouldBeActive());
        }
    }

    private abstract class ObserverWrapper {
        boolean active;

        // 由外部时调用方式，决定 active 的值，active 标志着对应的监听是否被回调
        void setActive(boolean newActive) {
            // Returning on an unchanged value keeps the shared count exact: two true calls in a
            // row add 1 once, not twice.
            if (newActive == active) {
                return;
            }
            active = newActive;
            // The zero check must be read before the count is updated, or a first activation would
            // already see 1 and never look like a change from zero.
            boolean wasInactive = FlexibleLiveData.getActiveCount(null) == 0;
            // 根据新状态将 active observer 计数 +1 或 -1
            FlexibleLiveData.setActiveCount(null,
                    FlexibleLiveData.getActiveCount(null) + (active ? 1 : -1));
            if (wasInactive && active) {
                throw null;
            }
            if (FlexibleLiveData.getActiveCount(null) == 0 && !active) {
                throw null;
            }
            // Only the switch to active dispatches, so a newly started observer is handed the
            // current value at once, while deactivation sends nothing.
            if (active) {
                FlexibleLiveData.dispatchObserver(null, this);
            }
        }
    }

}
