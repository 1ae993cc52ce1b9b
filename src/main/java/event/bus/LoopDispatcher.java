/*
 * Runs queued posts one after another on a single executor task, and enqueue starts that task only
 * when none is running. run waits up to one second for more posts, then rechecks under the lock
 * before stopping.
 */
package event.bus;

import android.util.Log;

final class LoopDispatcher implements Runnable {

	private final EventBus bus;
	private final EventQueue queue;
	private volatile boolean running;

	LoopDispatcher(EventBus bus) {
		this.bus = bus;
		queue = new EventQueue();
	}

	public void enqueue(Pair event, Object payload) {
		PendingPost pendingPost = PendingPost.obtain(event, payload);
		synchronized (this) {
			queue.enqueue(pendingPost);
			if (!running) {
				running = true;
				bus.getExecutorService().execute(this);
			}
		}
	}

	@Override
	public void run() {
		try {
			try {
				while (true) {
					PendingPost pendingPost = queue.poll(1000);
					if (pendingPost == null) {
						synchronized (this) {
							// Check again, this time in synchronized
							pendingPost = queue.poll();
							if (pendingPost == null) {
								running = false;
								return;
							}
						}
					}
					bus.invokeSubscriber(pendingPost);
				}
			} catch (InterruptedException e) {
				Log.w("Event", Thread.currentThread().getName() + " was interruppted", e);
			}
		} finally {
			// An interruption or a subscriber exception ends the loop and clears running, so the
			// next enqueue starts a new task.
			running = false;
		}
	}

}
