/*
 * Stand-in for the Amazon Publisher Services (APS) SDK: bid request result.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {

    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
