/*
 * Stand-in for the Amazon Publisher Services (APS) SDK: a bid request. No server is contacted:
 * each request is answered on the main thread with a NO_FILL error, and the app's MAX load goes
 * ahead without a bid.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid (stand-in SDK)")));
    }
}
