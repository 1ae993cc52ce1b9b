/*
 * Holds the fields of one queued log call: level, logger and its name, message, arguments, thread
 * name, timestamp, throwable and markers. QueueingLogger fills an instance through the setters and
 * then adds it to its queue. Only the logger and the marker list have getters here.
 */
package logging.queue;

import com.plivo.endpoint.slf4j.helpers.i_2;

import java.util.ArrayList;
import java.util.List;

import logger.Marker;

public class LogEvent implements LogRecord {

    Level level;
    List markers;
    String loggerName;
    i_2 logger;
    String message;
    String threadName;
    Object[] args;
    long timestamp;
    Throwable throwable;

    public void addMarker(Marker marker) {
        getMarkers().add(marker);
    }

    public i_2 getLogger() {
        return this.logger;
    }

    /**
     * Creates the list on first use with room for five entries, so addMarker never finds it null.
     * A null marker is stored as given.
     */
    public List getMarkers() {
        if (markers == null)
            markers = new ArrayList(5);
        return markers;
    }

    public void setArgs(Object[] args){
        this.args = args;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setLogger(i_2 delegate) {
        this.logger = delegate;
    }

    public void setLoggerName(String name) {
        this.loggerName = name;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

}
