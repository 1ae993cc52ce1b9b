/*
 * Holds the bus flags and the executor for background delivery. By default every instance shares
 * one cached thread pool, and the package-private constructor limits creation to event.bus.
 */
package event.bus;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BusSettings {
    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

    boolean hasStickyEvent;
	boolean throwSubscriberException = true;
	boolean eventInheritance = true;
	boolean logSubscriberExceptions = true;
	boolean logNoSubscriberMessages = true;
	boolean sendNoSubscriberEvent = true;
	boolean stickyPending;
	boolean skipSubscribers;
	List subscriberList;

    BusSettings() {
    }

    ExecutorService executorService = DEFAULT_EXECUTOR;
}
