/*
 * Stand-in for the AppLovin MAX SDK: the waterfall a loaded ad came from.
 */
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {

    String getName();

    List<?> getNetworkResponses();

    long getLatencyMillis();
}
