/*
 * Stand-in for the AppLovin MAX SDK: a banner/MREC view. It loads nothing; only the members the
 * app's code calls.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private final Map<String, Object> localExtraParameters = new HashMap<>();

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }
}
