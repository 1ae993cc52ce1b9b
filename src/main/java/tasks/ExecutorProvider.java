/*
 * Lazily builds one CallLogExecutor that runs each submitted AsyncTask on AsyncTask's shared
 * thread pool. Tasks may therefore run in parallel rather than in the serial default order.
 */
package tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The one CallLogExecutor of the app: tasks run on AsyncTask's thread pool.
 */
public final class ExecutorProvider {
    private static CallLogExecutor executor;

    private ExecutorProvider() {
    }

    public static synchronized CallLogExecutor getExecutor() {
        if (executor == null) {
            executor = new PoolExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return executor;
    }

    private static final class PoolExecutor implements CallLogExecutor {
        private final Executor pool;

        PoolExecutor(Executor pool) {
            this.pool = pool;
        }

        @Override
        @SafeVarargs
        public final <T> AsyncTask<T, ?, ?> submit(Object identifier, AsyncTask<T, ?, ?> task, T... params) {
            // The identifier is not used here; executeOnExecutor returns the same task it was
            // called on.
            return task.executeOnExecutor(pool, params);
        }
    }
}
