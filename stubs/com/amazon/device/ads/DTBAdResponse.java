/*
 * Stand-in for the Amazon Publisher Services (APS) SDK: a bid. The stand-in never makes one.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
}
