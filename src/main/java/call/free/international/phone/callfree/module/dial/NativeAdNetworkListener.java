package call.free.international.phone.callfree.module.dial;

import android.view.View;

import com.adsdk.android.ads.nativead.NativeAdListener;

/**
 * Shows the dialpad's native ad once it has loaded (adLoadState 2); a failed load resets the state
 * to 0 so that a later resume or remote-config update tries again.
 */
class NativeAdNetworkListener extends NativeAdListener {
    private final FragmentDial fragment;

    NativeAdNetworkListener(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        fragment.adLoadState = 2;
        if (fragment.getView() != null && fragment.adContainer != null && fragment.nativeAdLoader != null
                && fragment.nativeAdLoader.isReady()) {
            fragment.adContainer.removeAllViews();
            fragment.adContainer.setVisibility(View.VISIBLE);
            fragment.nativeAdLoader.showAd(fragment.adContainer, "CF_N_dialpad");
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, String errorInfo) {
        super.onAdLoadFailed(adUnitId, errorInfo);
        fragment.adLoadState = 0;
    }
}
