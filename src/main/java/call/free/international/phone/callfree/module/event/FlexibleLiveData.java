/*
 * Holds one value and pushes each new value to registered observers, following the lifecycle-aware
 * LiveData design but letting each observer choose whether it also receives the value already
 * stored. setValue on the main thread, or postValue from any thread via a main-thread runnable,
 * raises mVersion and runs dispatchingValue. Each observer sits in an ObserverWrapper holding an
 * active flag and the last version it saw, and considerNotify delivers only to active wrappers
 * that are behind. Lifecycle-bound wrappers follow owner state and remove themselves on DESTROYED.
 */
package call.free.international.phone.callfree.module.event;

import android.annotation.SuppressLint;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.Map;

/**
 * 对于LiveData来说是及其顺滑和自适应的,它会自动适配组件的生命周期,及其安全.<br/>
 * 相反的,我们可以发现这种方式的LiveData并不是全局的,所以我们需要一些工作让LiveData是全局的.<br/>
 * 你将会发现LiveData是全局通知的另外一种选择,相反,它在一定程度上是一个observer ViewModel.
 */
@SuppressLint("RestrictedApi")
public class FlexibleLiveData<T> {

    private final Object mDataLock = new Object();
    /**
     * Version of a channel never set; any setValue raises mVersion to 0 or more, which is what
     * lets a wrapper starting at this value receive something.
     */
    static final int START_VERSION = -1;

    @SuppressLint("RestrictedApi")
    private SafeIterableMap<Observer<T>, ObserverWrapper> mObservers = new SafeIterableMap<Observer<T>, ObserverWrapper>();

    // How many observers are in active state
    //有多少个观察者在运行
    private int mActiveCount = 0;

    /**
     * Volatile so getValue on any thread sees the latest value written by setValue on the main
     * thread.
     */
    private volatile Object mData;

    /**
     * Sentinel for "no value ever set", kept distinct from an explicitly set null.
     */
    private static final Object NOT_SET = new Object();

    /**
     * Holds the newest postValue argument until the main-thread runnable takes it; NOT_SET means
     * no post is waiting.
     */
    private volatile Object mPendingData = NOT_SET;

    //定义一个版本
    private int mVersion;

    /**
     * Set while dispatchingValue runs, so a setValue called from inside an onChanged callback does
     * not start a nested dispatch.
     */
    private boolean mDispatchingValue;

    /**
     * Raised by such a nested call so the running loop restarts with the newer value.
     */
    private boolean mDispatchInvalidated;

    public FlexibleLiveData() {
        mData = NOT_SET;
        mVersion = START_VERSION;
    }

    /**
     * Throws if not called on the main thread
     */
    @SuppressLint("RestrictedApi")
    private static void assertMainThread(String methodName) {
        if (!ArchTaskExecutor.getInstance().isMainThread()) {
            throw new IllegalStateException("Cannot invoke " + methodName + " on a background"
                    + " thread");
        }
    }

    /**
     * Delivers the current value to an active observer that has not seen this version yet
     */
    private void considerNotify(ObserverWrapper observerWrapper) {
        if (!observerWrapper.mActive) {
            return;
        }

        // An owner that fell below STARTED since its last lifecycle event is deactivated here
        // instead of receiving the value.
        if (!observerWrapper.shouldBeActive()) {
            observerWrapper.activeStateChanged(false);
            return;
        }

        // After two setValue calls mVersion is 1; a wrapper created without multiple subscription
        // at that point holds 1 and skips, while one created with it holds -1 and receives the
        // value.
        if (observerWrapper.mLastVersion >= mVersion) {
            return;
        }

        observerWrapper.mLastVersion = mVersion;
        //noinspection unchecked
        observerWrapper.mObserver.onChanged((T) mData);
    }

    /**
     * With an initiator, only that newly active wrapper is checked; with null, every wrapper is.
     * If a callback sets a new value mid-loop, the loop breaks and starts over, so all observers
     * end on the latest value.
     */
    @SuppressLint("RestrictedApi")
    private void dispatchingValue(@Nullable ObserverWrapper initiator) {
        //mDispatchingValue表示我们现在是否在派发事件，
        if (mDispatchingValue) {
            mDispatchInvalidated = true;
            return;
        }
        mDispatchingValue = true;
        do {
            mDispatchInvalidated = false;
            if (initiator != null) {
                considerNotify(initiator);
                initiator = null;
            } else {
                // iteratorWithAdditions also visits observers registered during this pass.
                for (Iterator<Map.Entry<Observer<T>, ObserverWrapper>> iterator =
                     mObservers.iteratorWithAdditions(); iterator.hasNext(); ) {
                    considerNotify(iterator.next().getValue());
                    if (mDispatchInvalidated) {
                        break;
                    }
                }
            }
        } while (mDispatchInvalidated);
        //通知完成之后需要把标记恢复正常
        mDispatchingValue = false;
    }

    /**
     * Returns the current value, or null if none has been set
     */
    @Nullable
    public T getValue() {
        Object data = mData;
        // A stored null and no value at all both come back as null.
        if (data != NOT_SET) {
            //noinspection unchecked
            return (T) data;
        }
        return null;
    }

    int getVersion() {
        return mVersion;
    }

    /**
     * Called when the number of active observers changes from 0 to 1
     */

    protected void onActive() {
        // Empty
    }

    /**
     * Called when the number of active observers changes from 1 to 0
     */
    protected void onInactive() {
        // Empty
    }

    /**
     * Returns true if there are active observers
     */
    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    /**
     * Returns true if there are any observers
     */
    @SuppressLint("RestrictedApi")
    public boolean hasObservers() {
        return mObservers.size() > 0;
    }

    /**
     * Add Observer to the Owner Lifecycle
     */
    @MainThread
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
        observe(owner, observer, false);
    }

    @SuppressLint("RestrictedApi")
    @MainThread
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer, boolean multipleSubscription) {
        // A destroyed owner would never become active, so nothing is registered for it.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            // ignore
            //已经销毁，所以不用再Assemble了
            return;
        }
        LifecycleBoundObserver wrapper = new LifecycleBoundObserver(owner, observer, multipleSubscription);

        // Keyed by observer instance: registering the same observer again with the same owner does
        // nothing, while registering it with another owner, or after observeForever, throws.
        ObserverWrapper existing = mObservers.putIfAbsent(observer, wrapper);
        if (existing != null && !existing.isAttachedTo(owner)) {
            throw new IllegalArgumentException("Cannot add the same observer"
                    + " with different lifecycles");
        }
        if (existing != null) {
            return;
        }
        // Adding to the lifecycle replays the owner's current state into onStateChanged, which
        // activates the wrapper and may deliver at once when the owner is already STARTED.
        owner.getLifecycle().addObserver(wrapper);
    }

    /**
     * observeForever(@NonNull final Observer<T> observer)
     */
    @MainThread
    public void observeForever(@NonNull final Observer<T> observer) {
        observeForever(observer, false);
    }

    /**
     * 不同于LiveData的官方实现，我们希望这个是一个全局的功能。我们希望它是一个通知所有Observer的事件。
     */
    @SuppressLint("RestrictedApi")
    @MainThread
    public void observeForever(@NonNull final Observer<T> observer, boolean multipleSubscription) {
        //表示一直存在，activeState改变?
        ObserverWrapper wrapper = new AlwaysActiveObserver(observer, multipleSubscription);
        ObserverWrapper existing = mObservers.putIfAbsent(observer, wrapper);
        // Re-registering an observer already added here does nothing; one already bound to a
        // lifecycle throws.
        if (existing != null && existing instanceof LifecycleBoundObserver) {
            throw new IllegalArgumentException("Cannot add the same observer"
                    + " with different lifecycles");
        }
        if (existing != null) {
            return;
        }

        // Always active, so activation immediately tries to deliver the stored value, subject to
        // the version check.
        wrapper.activeStateChanged(true);
    }

    @MainThread
    public void removeObserver(@NonNull final Observer<T> observer) {
        assertMainThread("removeObserver");
        ObserverWrapper removed = mObservers.remove(observer);
        if (removed == null) {
            return;
        }
        // Detaching from the owner's lifecycle before deactivating keeps later lifecycle events
        // from reviving the removed wrapper.
        removed.detachObserver();
        removed.activeStateChanged(false);
    }

    @MainThread
    public void removeObservers(@NonNull LifecycleOwner owner) {
        assertMainThread("removeObservers");
        // SafeIterableMap tolerates removeObserver deleting entries while this loop walks it.
        for (Map.Entry<Observer<T>, ObserverWrapper> entry : mObservers) {
            if (entry.getValue().isAttachedTo(owner)) {
                removeObserver(entry.getKey());
            }
        }
    }

    /**
     * Post value to the main thread
     * 如果在主线程执行前多次发布值，只有最后一个会被分发
     */
    @SuppressLint("RestrictedApi")
    public void postValue(T data) {
        boolean postTask;
        synchronized (mDataLock) {
            // Only the first post since the last run schedules the runnable; later posts overwrite
            // the pending value, so posting a then b before the main thread runs delivers only b,
            // in one setValue.
            postTask = mPendingData == NOT_SET;
            mPendingData = data;
        }
        if (!postTask) {
            return;
        }
        ArchTaskExecutor.getInstance().postToMainThread(mPostValueRunnable);
    }

    /**
     * 在主线程任务中调用setValue
     */
    @MainThread
    public void setValue(T value) {
        //检查动作是否在主线程进行
        assertMainThread("setValue");
        // Raising the version before storing and dispatching makes every wrapper with an older
        // mLastVersion eligible for this value.
        mVersion++;
        this.mData = value;
        dispatchingValue(null);
    }

    private final Runnable mPostValueRunnable = new Runnable() {
        @Override
        public void run() {
            Object newValue;
            // Taking and resetting the pending value under the lock lets the next postValue
            // schedule a fresh run.
            synchronized (mDataLock) {
                newValue = mPendingData;
                mPendingData = NOT_SET;
            }
            //数据异步转换为主线程转发，这里会判断所有observer的宿主生命周期，如果符合条件则进行回调返回
            //noinspection unchecked
            setValue((T) newValue);

        }
    };

    /**
     * This is a observer of LiveData core structure
     */
    private abstract class ObserverWrapper {

        final Observer<T> mObserver;
        /**
         * Is the observer active
         * 监听器是否运行中
         */
        boolean mActive;

        int mLastVersion;

        /**
         * true starts at START_VERSION so any stored value arrives on activation; false starts at
         * the current version so only later values arrive.
         */
        ObserverWrapper(Observer<T> observer, boolean multipleSubscription) {
            mObserver = observer;
            //判断是否为多次消息订阅
            if (multipleSubscription) {
                mLastVersion = START_VERSION;
            } else {
                mLastVersion = FlexibleLiveData.this.mVersion;
            }
        }

        abstract boolean shouldBeActive();

        boolean isAttachedTo(LifecycleOwner owner) {
            return false;
        }

        void detachObserver() {
        }

        /**
         * If the whole LiveData active count + 1/-1
         *
         * @param newActive set true/false
         */
        @SuppressLint("RestrictedApi")
        void activeStateChanged(boolean newActive) {
            if (newActive == mActive) {
                return;
            }
            // immediately set active state, so we'll not receive observer again
            // 设置为主动消息订阅状态
            mActive = newActive;
            // Counts active wrappers across the whole instance: onActive fires on the change from
            // 0 to 1, onInactive when the count returns to 0.
            boolean wasInactive = FlexibleLiveData.this.mActiveCount == 0;
            FlexibleLiveData.this.mActiveCount += mActive ? 1 : -1;
            if (wasInactive && mActive) {
                //这是一个空的实现，对于被观察者修改这个区域不影响被观察者
                onActive();
            }
            if (FlexibleLiveData.this.mActiveCount == 0 && !mActive) {
                //同样是空的实现
                onInactive();
            }
            // Becoming active delivers the stored value if this wrapper has not yet seen its
            // version.
            if (mActive) {
                dispatchingValue(this);
            }
        }

    }

    class LifecycleBoundObserver extends ObserverWrapper implements LifecycleEventObserver {

        @NonNull
        final LifecycleOwner mOwner;

        LifecycleBoundObserver(@NonNull LifecycleOwner owner, Observer<T> observer, boolean multipleSubscription) {
            super(observer, multipleSubscription);
            mOwner = owner;
        }

        /**
         * 检查目标组件在生命周期中是否至少处于STARTED状态,这里是官方LiveData的精华,生命周期的检测
         */
        @Override
        boolean shouldBeActive() {
            // True only in STARTED or RESUMED, so an owner that is merely CREATED holds values
            // back until it starts again.
            return mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        /**
         * 自定义的拥有者生命周期状态回调方法
         */
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            // Runs on each owner lifecycle event; DESTROYED removes the observer entirely, and any
            // other state just refreshes the active flag.
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
                return;
            }
            activeStateChanged(shouldBeActive());
        }

        @Override
        boolean isAttachedTo(LifecycleOwner owner) {
            return mOwner == owner;
        }

        @Override
        void detachObserver() {
            mOwner.getLifecycle().removeObserver(this);
        }
    }

    private class AlwaysActiveObserver extends ObserverWrapper {

        AlwaysActiveObserver(Observer<T> observer, boolean multipleSubscription) {
            super(observer, multipleSubscription);
        }

        /**
         * Never deactivated by lifecycle; only removeObserver turns it off.
         */
        @Override
        boolean shouldBeActive() {
            return true;
        }
    }

}
