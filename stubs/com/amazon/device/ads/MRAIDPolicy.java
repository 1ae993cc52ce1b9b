/*
 * Stand-in for the Amazon Publisher Services (APS) SDK: MRAID policy.
 */
package com.amazon.device.ads;

public enum MRAIDPolicy {
    AUTO_DETECT,
    DFP,
    CUSTOM,
    NONE
}
