package call.free.international.phone.callfree.tools;

/**
 * Every method is a no-op, so all log output is discarded.
 */
public abstract class LogUtils {
    public static void log(String str, String str2) {
    }

    public static void logError(String str, String str2, Throwable th) {
    }

    public static void logInfo(String str, String str2) {
    }

    public static void logMessage(String str) {
    }

    public static void logWarning(String str, String str2) {
    }
}
