/*
 * Forwards each call unchanged to a LogUtils method. debug reaches LogUtils.log and warn reaches
 * LogUtils.logWarning, so each of those pairs of names logs the same way.
 */
package call.free.international.phone.callfree.tools;

/**
 * Same log calls under the names some classes use; all go through LogUtils.
 */
public final class Logger2 {
    /**
     * The private constructor keeps other classes from creating instances; every method is static.
     */
    private Logger2() {
    }

    public static void log(String tag, String msg) {
        LogUtils.log(tag, msg);
    }

    public static void debug(String tag, String msg) {
        LogUtils.log(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        LogUtils.logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        LogUtils.logWarning(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.logWarning(tag, msg);
    }

    public static void logMessage(String msg) {
        LogUtils.logMessage(msg);
    }
}
