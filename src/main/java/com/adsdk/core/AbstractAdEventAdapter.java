/*
 * Implements seven AdEventListener2 callbacks, each passing its arguments unchanged and in the
 * same order to the same-named static method on AdListenerSupport.CallLimitManager, with this
 * adapter as the first argument. A subclass that overrides a callback without calling super stops
 * that event from reaching CallLimitManager.
 */
package com.adsdk.core;

/**
 * abstract of {@link AdEventListener2}.
 */

public abstract class AbstractAdEventAdapter implements AdEventListener2 {
    @Override
    public void onAdLoaded(String ad_unit_id, String ad_format, long valueMicros, String ad_network, String ad_network_placement, String precision_type, int adStatus, long responseTime, String ad_placement, double impressionRevenue) {
        // Arguments are matched only by position, so reordering parameters here or in
        // CallLimitManager.onAdLoaded would silently swap same-typed values such as the six String
        // fields.
        AdListenerSupport.CallLimitManager.onAdLoaded(this, ad_unit_id, ad_format, valueMicros, ad_network, ad_network_placement, precision_type, adStatus, responseTime, ad_placement, impressionRevenue);
    }

    @Override
    public void onAdOpened() {
        // An open carries no event data, so only the adapter reference is forwarded.
        AdListenerSupport.CallLimitManager.onAdOpened(this);
    }

    @Override
    public void onAdFailed(String adUnitId, String adFormat, String errorMsg, long responseTime) {
        AdListenerSupport.CallLimitManager.onAdFailed(this, adUnitId, adFormat, errorMsg, responseTime);
    }

    @Override
    public void onAdImpression(
        String ad_unit_id, String ad_format,
        String ad_source, String ad_source_unit_id, String precision_type,
        int adStatus,
        long adValueUrl, String nid, double impressionRevenue) {
        // adValueUrl is a long and, like nid, travels by position between adStatus and
        // impressionRevenue.
        AdListenerSupport.CallLimitManager.onAdImpression(this, ad_unit_id, ad_format,
            ad_source, ad_source_unit_id, precision_type,
            adStatus,
            adValueUrl, nid, impressionRevenue);
    }


    @Override
    public void onAdClosed(String adFormat,
        String adUnit,
        String sourceName,
        String networkName,
        String unitName,
        int adLevel,
        long showOutTime,
        String status, double value, long duration) {
        // The close arguments end with value and duration, in the order
        // CallLimitManager.onAdClosed expects after the adapter.
        AdListenerSupport.CallLimitManager.onAdClosed(this, adFormat, adUnit, sourceName, networkName, unitName, adLevel, showOutTime, status, value, duration);
    }

    @Override
    public void onAdClick(String ad_unit_id, String ad_format, String ad_network, String ad_source_unit_id, String precision_type, int adStatus, String ad_placement, double impressionRevenue) {
        AdListenerSupport.CallLimitManager.onAdClick(this, ad_unit_id, ad_format, ad_network, ad_source_unit_id, precision_type, adStatus, ad_placement, impressionRevenue);
    }

    @Override
    public void onAdShowFailed(String nid, String ad_unit_id, String ad_format, String lineItemName, String network, String precision_type, int adStatus, String error_msg, long system_time) {
        AdListenerSupport.CallLimitManager.onAdShowFailed(this, nid, ad_unit_id, ad_format, lineItemName, network, precision_type, adStatus, error_msg, system_time);
    }
}
