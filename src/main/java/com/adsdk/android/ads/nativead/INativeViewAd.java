package com.adsdk.android.ads.nativead;

import android.view.ViewGroup;

/**
 * A native ad that is drawn into the app's container with the app's layout.
 */
public interface INativeViewAd {

    void setViewBinder(ViewBinder viewBinder);

    void showAd(ViewGroup viewGroup);

    void showAd(ViewGroup viewGroup, String placement);

    void hidAd();
}
