package analytics;

/**
 * Event logging under the name the billing screens use; events go to Analytics.
 */
public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void logEvent(String name) {
        Analytics.logEvent(name);
    }
}
