package app.calls;

/**
 * The outcome of a call-log action beyond its completion callback; DeleteCallLogDialog's
 * clear-all has none to report.
 */
public final class CallResult {
    private CallResult() {
    }
}
