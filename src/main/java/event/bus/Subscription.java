/*
 * Pairs a greenrobot EventBus with an event object.
 */
package event.bus;

import org.greenrobot.eventbus.EventBus;

public final class Subscription {
	public final EventBus bus;
	public final Object event;

	public Subscription(EventBus bus, Object event) {
		this.bus = bus;
		this.event = event;
	}
}
