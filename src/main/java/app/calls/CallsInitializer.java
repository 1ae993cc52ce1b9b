package app.calls;

import tasks.ExecutorProvider;

/**
 * Prepares the shared executor of the call-log actions before the clear-call-log dialog is used.
 */
public final class CallsInitializer {
    private CallsInitializer() {
    }

    public static void init() {
        ExecutorProvider.getExecutor();
    }
}
