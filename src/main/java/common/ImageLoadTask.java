package common;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.CancellationException;

/**
 * 类ImageLoadTask的简述  基于AsyncTask的封装，包括了任务是否执行的判断，取消等功能
 */
public abstract class ImageLoadTask<Params, Progress, Result> {

	private static final int CORE_POOL_SIZE = 2;
	private static final ThreadFactory sThreadFactory = new TaskThreadFactory();
	/**
	 * This is never below CORE_POOL_SIZE. For example, 8 counted CPU entries give 7 threads, and 2
	 * entries give 2.
	 */
	private static final int MAXIMUM_POOL_SIZE = Math.max(CORE_POOL_SIZE, getCpuCount() - 1);
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * The queue is unbounded, so the executor queues extra tasks instead of starting threads
	 * beyond CORE_POOL_SIZE.
	 */
	public static final Executor THREAD_POOL_EXECUTOR
			= new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
			sPoolWorkQueue, sThreadFactory);

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that loads this class.
	 * Callbacks run on that thread.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;

	public enum Status {
		PENDING,
		RUNNING,
		FINISHED
	}

	private volatile Status status = Status.PENDING;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	final AtomicBoolean taskInvoked = new AtomicBoolean();
	/**
	 * HashSet keeps each listener once and notifies them in no fixed order.
	 */
	private final Set<OnTaskFinishedListener> listeners = new HashSet<OnTaskFinishedListener>();
	private final WorkerCallable<Params, Result> worker = new TaskWorker<Params, Result>(this);
	private final FutureTask<Result> future;

	public ImageLoadTask() {
		future = new TaskFutureTask<Result>(this, worker);
	}

	private static int getCpuCount() {
		int count;
		try {
			File[] files = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter());
			count = files.length;
		} catch (Exception e) {
			// listFiles returns null when the directory cannot be read. The resulting exception
			// falls through to here.
			count = Math.max(1, Runtime.getRuntime().availableProcessors());
		}
		return count;
	}

	public abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {}

	protected void onPreExecute() {}

	public void onPostExecute(Result result) {}

	protected void onCancelled(Result result) { onCompleted(); }

	public final boolean isCancelled() {
		return cancelled.get();
	}

	public final ImageLoadTask<Params, Progress, Result> executeOnExecutor(Executor executor,
																		 Params... params) {
		if (status != Status.PENDING) {
			switch (status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
			}
		}
		// Status changes before onPreExecute, so a second execute call from within onPreExecute
		// throws. onPreExecute runs on the caller's thread.
		status = Status.RUNNING;
		onPreExecute();
		// The params must be stored before the future is queued, since the worker reads them.
		worker.params = params;
		executor.execute(future);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before cancelling, so finish routes to onCancelled.
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	/**
	 * Posts only while taskInvoked is still false.
	 */
	final void finishIfNotInvoked(Result result) {
		if (!taskInvoked.get()) {
			postResult(result);
		}
	}

	final Result postResult(Result result) {
		// Code 1 means finish and code 2 means progress, matching InternalHandler.
		Message message = sHandler.obtainMessage(1, new AsyncTaskResult<Result>(this, result));
		message.sendToTarget();
		return result;
	}

	/**
	 * Only the default onCancelled calls onCompleted. Listeners run after the callback, and
	 * FINISHED is set last.
	 */
	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}

		for (OnTaskFinishedListener listener : listeners) {
			listener.onTaskFinished();
		}
		status = Status.FINISHED;
	}

	public void addListener(OnTaskFinishedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(OnTaskFinishedListener listener) {
		listeners.remove(listener);
	}

	protected void onCompleted() {}

	private static class InternalHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
			switch (msg.what) {
				case 1:
					// The result travels as a one-element array.
					result.task.finish(result.data[0]);
					break;
				case 2:
					result.task.onProgressUpdate(result.data);
					break;
			}
		}
	}

	private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
		Params[] params;
	}

	@SuppressWarnings("RawUseOfParameterizedType")
	private static class AsyncTaskResult<Data> {
		final ImageLoadTask task;
		final Data[] data;

		AsyncTaskResult(ImageLoadTask task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	public interface OnTaskFinishedListener {
		void onTaskFinished();
	}

	/**
	 * Names the pool's threads "ImageLoadTask #n".
	 */
	private static class TaskThreadFactory implements ThreadFactory {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "ImageLoadTask #" + count.getAndIncrement());
		}
	}

	/**
	 * Accepts the per-core entries "cpu0", "cpu1", ... of /sys/devices/system/cpu.
	 */
	private static class CpuDirFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.getName().matches("cpu[0-9]+");
		}
	}

	/**
	 * Runs doInBackground at background priority and posts its result.
	 */
	private static class TaskWorker<Params, Result> extends WorkerCallable<Params, Result> {
		private final ImageLoadTask<Params, ?, Result> task;

		TaskWorker(ImageLoadTask<Params, ?, Result> task) {
			this.task = task;
		}

		@Override
		public Result call() {
			task.taskInvoked.set(true);
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			return task.postResult(task.doInBackground(params));
		}
	}

	/**
	 * Posts the result (null when cancelled) when the worker never got to post it itself.
	 */
	private static class TaskFutureTask<Result> extends FutureTask<Result> {
		private final ImageLoadTask<?, ?, Result> task;

		TaskFutureTask(ImageLoadTask<?, ?, Result> task, Callable<Result> worker) {
			super(worker);
			this.task = task;
		}

		@Override
		protected void done() {
			try {
				task.finishIfNotInvoked(get());
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException("An error occurred while executing doInBackground()", e);
			} catch (CancellationException e) {
				task.finishIfNotInvoked(null);
			}
		}
	}
}
