/*
 * Static do-nothing bodies for the AdEventListener2 callbacks. Each takes the listener first and
 * then that callback's own arguments, so an adapter can pass an event it leaves unhandled straight
 * through. Nothing is stored, so the calls share no state and need no order.
 */
package adtrack;

import com.adsdk.core.AdEventListener2;

/**
 * The default bodies of the AdEventListener2 callbacks, used by its abstract adapters: an event
 * that a listener does not override needs no handling, so each default does nothing.
 */
public final class AdEventDefaults {

    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private AdEventDefaults() {
    }

    /**
     * Load cost time, waterfall size and latency, creative id and revenue all arrive here and are
     * dropped.
     */
    public static void onAdLoaded(AdEventListener2 listener, String adUnitId, String placement,
                                  long costTime, String adapterName, String networkName,
                                  String waterfallName, int waterfallSize, long waterfallLatency,
                                  String creativeId, double revenue) {
    }

    public static void onAdOpened(AdEventListener2 listener) {
    }

    /**
     * The error info and cost time are ignored, so a load failure has no effect through this
     * default.
     */
    public static void onAdFailed(AdEventListener2 listener, String adUnitId, String errorInfo,
                                  String placement, long costTime) {
    }

    public static void onAdImpression(AdEventListener2 listener, String adUnitId, String placement,
                                      String networkName, String adapterName, String waterfallName,
                                      int waterfallSize, long waterfallLatency, String creativeId,
                                      double revenue) {
    }

    /**
     * Its arguments are those of onAdImpression plus showDuration, and all of them are ignored.
     */
    public static void onAdClosed(AdEventListener2 listener, String adUnitId, String placement,
                                  String networkName, String adapterName, String waterfallName,
                                  int waterfallSize, long waterfallLatency, String creativeId,
                                  double revenue, long showDuration) {
    }

    /**
     * Unlike impression and close, a click carries no waterfall latency.
     */
    public static void onAdClick(AdEventListener2 listener, String adUnitId, String placement,
                                 String networkName, String adapterName, String waterfallName,
                                 int waterfallSize, String creativeId, double revenue) {
    }

    /**
     * A show failure reports cost time instead of revenue, and this default ignores it.
     */
    public static void onAdShowFailed(AdEventListener2 listener, String adUnitId, String errorInfo,
                                      String placement, String networkName, String adapterName,
                                      String waterfallName, int waterfallSize, String creativeId,
                                      long costTime) {
    }
}
