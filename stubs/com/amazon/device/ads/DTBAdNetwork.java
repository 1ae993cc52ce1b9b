/*
 * Stand-in for the Amazon Publisher Services (APS) SDK: the mediation network bids go through.
 */
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX,
    ADMOB,
    OTHER
}
