/*
 * Pooled queue entry that pairs an event with its payload, with next linking entries in a queue.
 * obtain reuses the most recently recycled entry, and recycle clears its references before
 * returning it to the pool, which is capped at 10000.
 */
package event.bus;

import java.util.ArrayList;
import java.util.List;

final class PendingPost {
	private final static List pool = new ArrayList();
	Object payload;
    Pair event;
    PendingPost next;

	private PendingPost(Object payload, Pair event) {
		this.payload = payload;
        this.event = event;
	}

	static PendingPost obtain(Pair event, Object payload) {
		synchronized (pool) {
			int size = pool.size();
			if (size > 0) {
				PendingPost pendingPost = (PendingPost) pool.remove(size - 1);
				pendingPost.payload = payload;
                pendingPost.event = event;
				pendingPost.next = null;
				return pendingPost;
			}
		}
		return new PendingPost(payload, event);
	}

	static void recycle(PendingPost pendingPost) {
		pendingPost.payload = null;
        pendingPost.event = null;
		pendingPost.next = null;
		synchronized (pool) {
			// Don't let the pool grow indefinitely
			if (pool.size() < 10000) {
				pool.add(pendingPost);
			}
		}
	}
}
