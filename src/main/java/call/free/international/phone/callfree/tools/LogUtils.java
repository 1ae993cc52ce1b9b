/*
 * Logging entry points whose bodies are all empty, so every call discards its tag, message and
 * throwable.
 */
package call.free.international.phone.callfree.tools;

public abstract class LogUtils {
    public static void log(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable throwable) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logMessage(String message) {
    }

    public static void logWarning(String tag, String message) {
    }
}
