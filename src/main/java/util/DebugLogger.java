package util;

import call.free.international.phone.callfree.tools.LogUtils;

/**
 * Debug trace lines of the messaging code, written through LogUtils.
 */
public final class DebugLogger {
    private DebugLogger() {
    }

    public static void log(String message) {
        LogUtils.log("DebugLogger", message);
    }
}
