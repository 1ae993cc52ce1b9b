/*
 * Implements Logger2 by turning each call into a LogEvent and adding it to a caller-supplied queue
 * instead of writing it out. Every public method goes through recordArg, recordWithArgs or
 * recordThrowable into record. record stamps each event with the time, the current thread's name,
 * the delegate and its name. isEnabled always returns true, so nothing is filtered before
 * queueing.
 */
package logging.queue;

import com.plivo.endpoint.slf4j.helpers.i_2;

import java.util.Queue;

import logger.Logger2;
import logger.Marker;

public class QueueingLogger implements Logger2 {

    i_2 delegate;
    String name;
    Queue queue;

    public QueueingLogger(i_2 logger, Queue queue) {
        this.delegate = logger;
        // The name is read once at construction, so every event carries the name the delegate had
        // at that time.
        name = delegate.getName();
        this.queue = queue;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    private void recordArg(Level level, Marker marker, String message,
                           Object arg) {
        // Wraps the single argument in a one-element array; for example, trace("x={}", 7) queues
        // args [7] and no throwable.
        record(level, marker, message, new Object[] { arg }, null);
    }

    private void recordWithArgs(Level level, Marker marker, String message,
                                Object arg0, Object arg1) {
        // A trailing Throwable is taken as the event's throwable, not as an argument
        if (arg1 instanceof Throwable)
            record(level, marker, message, new Object[] { arg0 },
                    (Throwable) arg1);
        else
            record(level, marker, message, new Object[] { arg0, arg1 }, null);

    }

    private void recordThrowable(Level level, Marker marker, String message,
                                 Throwable throwable) {
        // Passes null args, so both message-only calls and throwable calls queue an event with no
        // arguments.
        record(level, marker, message, null, throwable);
    }

    private void record(Level level, Marker marker, String message,
                        Object[] args, Throwable throwable) {
        LogEvent event = new LogEvent();
        event.setTimestamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(delegate);
        event.setLoggerName(name);
        // Every caller here passes a null marker, so each event's marker list holds a single null
        // entry.
        event.addMarker(marker);
        event.setMessage(message);
        event.setThreadName(Thread.currentThread().getName());
        event.setArgs(args);
        event.setThrowable(throwable);
        queue.add(event);
    }

    @Override
    public void error(String message) {
        recordThrowable(Level.ERROR, null, message, null);
    }

    @Override
    public void error(String message, Throwable throwable) {
        recordThrowable(Level.ERROR, null, message, throwable);
    }

    @Override
    public void trace(String message) {
        recordThrowable(Level.TRACE, null, message, null);
    }

    @Override
    public void trace(String message, Object object) {
        recordArg(Level.TRACE, null, message, object);

    }

    @Override
    public void trace(String message, Object object0, Object object1) {
        recordWithArgs(Level.TRACE, null, message, object0, object1);

    }
    @Override
    public void trace(String message, Throwable throwable) {
        recordThrowable(Level.TRACE, null, message, throwable);

    }

}
