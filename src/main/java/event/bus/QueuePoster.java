/*
 * Delivers each post on its own executor task: every enqueue schedules one run and every run takes
 * one post, so an empty queue in run is an error.
 */
package event.bus;

/**
 * Posts events in background.
 */
class QueuePoster implements Runnable {
	private final EventQueue queue;
	private final EventBus bus;

	QueuePoster(EventBus bus) {
		this.bus = bus;
		queue = new EventQueue();
	}

	public void enqueue(Pair pair, Object payload) {
		PendingPost pendingPost = PendingPost.obtain(pair, payload);
		queue.enqueue(pendingPost);
		bus.getExecutorService().execute(this);
	}

	@Override
	public void run() {
		PendingPost pendingPost = queue.poll();
		if (pendingPost == null) {
			throw new IllegalStateException("No pending post available");
		}
		bus.invokeSubscriber(pendingPost);
	}

}
