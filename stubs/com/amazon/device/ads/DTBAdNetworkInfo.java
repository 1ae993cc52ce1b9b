/*
 * Stand-in for the Amazon Publisher Services (APS) SDK: mediation network info.
 */
package com.amazon.device.ads;

public class DTBAdNetworkInfo {

    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }

    public DTBAdNetwork getAdNetwork() {
        return network;
    }
}
