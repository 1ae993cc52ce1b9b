/*
 * Accepts a task only while idle threads can take it; otherwise offer fails, so ThreadPoolExecutor
 * adds a thread up to its maximum.
 */
package common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class ScalingQueue<T> extends LinkedBlockingQueue<T> {

	private static final long serialVersionUID = 2868771663367097439L;

	private ThreadPoolExecutor executor;

	public void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	@Override
	public boolean offer(T task) {
		return executor.getActiveCount() + super.size() < executor.getPoolSize() && super.offer(task);
	}
}
