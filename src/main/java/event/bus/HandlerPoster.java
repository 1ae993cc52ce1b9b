/*
 * Queues pending posts and delivers them on the looper's thread. enqueue sends a handler message
 * only while no drain is active, and handleMessage drains posts until the queue is empty or
 * maxMillisInLoop has passed.
 */
package event.bus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Posts events on the thread of the given looper.
 */
final class HandlerPoster extends Handler {
	private final EventQueue queue;
	private final int maxMillisInLoop;
	private final EventBus bus;

	HandlerPoster(EventBus bus, Looper looper, int maxMillisInLoop) {
		super(looper);
		this.bus = bus;
		this.maxMillisInLoop = maxMillisInLoop;
		queue = new EventQueue();
	}

	void enqueue(Pair event, Object payload) {
		PendingPost pendingPost = PendingPost.obtain(event, payload);
		synchronized (this) {
			queue.enqueue(pendingPost);
			// Only one drain message is pending at a time; later posts join the queue that drain
			// is reading.
			if (!handlerActive) {
				handlerActive = true;
				if (!sendMessage(obtainMessage())) {
					throw new BusException("Could not send handler message");
				}
			}
		}
	}

	private boolean handlerActive;

	@Override
	public void handleMessage(Message message) {
		boolean rescheduled = false;
		try {
			long started = SystemClock.uptimeMillis();
			while (true) {
				PendingPost pendingPost = queue.poll();
				if (pendingPost == null) {
					synchronized (this) {
						// Check again, this time in synchronized
						pendingPost = queue.poll();
						if (pendingPost == null) {
							handlerActive = false;
							return;
						}
					}
				}
				bus.invokeSubscriber(pendingPost);
				long timeInMethod = SystemClock.uptimeMillis() - started;
				// With a 10 ms limit, a drain that started at 100 and finishes a post at 112 sends
				// a new message and returns, so the looper can run other work.
				if (timeInMethod >= maxMillisInLoop) {
					if (!sendMessage(obtainMessage())) {
						throw new BusException("Could not send handler message");
					}
					rescheduled = true;
					return;
				}
			}
		} finally {
			// If a subscriber throws, rescheduled stays false, the flag clears, and the next
			// enqueue starts a new drain.
			handlerActive = rescheduled;
		}
	}

}
