/*
 * Runs image loads on a pausable thread pool: execute hands each task to PausableExecutor, whose
 * workers check a lock-guarded paused flag before every task and wait on a condition until
 * setPaused(false) signals them. The executor's queue and its rejection handler share the same
 * ScalingQueue.
 */
package common;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The pool that loads the contact photos of a list: corePoolSize threads, growing to
 * maximumPoolSize under load (ScalingQueue), idle threads ending after keepAliveSeconds. While
 * paused, queued loads wait.
 */
public class NumberListAdapter {
    private final PausableExecutor executor;

    public NumberListAdapter(int corePoolSize, int maximumPoolSize, int keepAliveSeconds) {
        ScalingQueue<Runnable> queue = new ScalingQueue<>();
        executor = new PausableExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, queue);
        // The queue and the executor each refer to the other, so the queue can get the executor
        // only after the executor's constructor has taken the queue.
        queue.setExecutor(executor);
        // A task the queue refuses while all threads are busy waits in the queue after all.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                try {
                    // Called when the pool refuses a task; put queues it anyway, waiting if the
                    // queue has no room, so the load is not dropped.
                    queue.put(r);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new RejectedExecutionException(ex);
                }
            }
        });
    }

    public void execute(ImageLoadTask task) {
        task.executeOnExecutor(executor);
    }

    public void setPaused(boolean paused) {
        executor.setPaused(paused);
    }

    private static class PausableExecutor extends ThreadPoolExecutor {
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition unpaused = lock.newCondition();
        private boolean paused;

        PausableExecutor(int core, int max, int keepAliveSeconds, ScalingQueue<Runnable> queue) {
            super(core, max, keepAliveSeconds, TimeUnit.SECONDS, queue);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            lock.lock();
            try {
                // Runs on the worker just before its task, so pausing holds tasks not yet started
                // while running ones finish; the loop checks the flag again after each wakeup.
                while (paused) {
                    unpaused.await();
                }
            } catch (InterruptedException e) {
                t.interrupt();
            } finally {
                lock.unlock();
            }
        }

        void setPaused(boolean paused) {
            lock.lock();
            try {
                this.paused = paused;
                if (!paused) {
                    // Only resuming signals, and it wakes every worker held in beforeExecute.
                    unpaused.signalAll();
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
