/*
 * Loads one native ad through the Google Mobile Ads AdLoader, keeps it in nativeAd alongside a
 * ready flag, and renders it into a caller's container using the layout and view ids from the
 * inherited ViewBinder. loadAdInternal destroys any previous ad and starts a request, then lets
 * the superclass record the request time. onNativeAdLoaded stores the result, sets ready and
 * routes paid events to revenue reporting. Load, click, impression, close and failure callbacks go
 * to the base class's mInternalAdListener, carrying the mediation adapter class name from the ad's
 * ResponseInfo when there is one. showAd checks its preconditions, builds a NativeAdView with
 * createAdView, swaps it into the container and clears ready.
 */
package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdRevenueReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import call.free.international.phone.call.R;

public class AdMobNativeAd extends OxNativeAdHelper {

    /**
     * The loaded ad. It is null before the first load completes, after destroyAd, and from the
     * moment loadAdInternal starts a new request until onNativeAdLoaded runs.
     */
    public NativeAd nativeAd;

    /**
     * The view built by the last successful showAd; hidAd and destroyAd act on it.
     */
    public NativeAdView nativeAdView;

    /**
     * True only from onNativeAdLoaded until the next showAd, load start, load failure or
     * destroyAd. It is volatile so that a write made on one thread is seen by isReady calls on
     * another.
     */
    public volatile boolean ready;

    public AdMobNativeAd(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    @Override
    public void destroyAd() {
        // The ad is destroyed before the reference is dropped, so the SDK object is released and
        // not just forgotten; super then clears the app listener and resets the status.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        ready = false;

        nativeAdView = null;

        super.destroyAd();
    }

    @Override
    public void hidAd() {
        // Only a view that is still attached is hidden. The view is kept, so destroyAd is still
        // needed to let it go.
        if (nativeAdView != null && nativeAdView.getParent() != null) {
            nativeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAdInternal(String definedPlacement) {
        // The old ad is destroyed and cleared before the request, so it can't be shown or reported
        // as ready while the new request is pending.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = null;

        ready = false;

        // A successful load goes to onNativeAdLoaded and every other lifecycle event goes to the
        // listener below; definedPlacement is captured so each event from this request is tagged
        // with its placement.
        new AdLoader.Builder(mContext.getApplicationContext(), mAdUnitId)
                .forNativeAd(nativeAd -> onNativeAdLoaded(definedPlacement, nativeAd))
                .withAdListener(new AdListener() {

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        if (mInternalAdListener != null) {
                            // This reads the nativeAd field, which may already be cleared by
                            // destroyAd; in that case the network name is sent as null. The
                            // adapter class name goes in the mediated network slot and the other
                            // detail fields are empty or zero.
                            ResponseInfo responseInfo1 = null;
                            if (nativeAd != null) {
                                responseInfo1 = nativeAd.getResponseInfo();
                            }
                            String mediatedNetworkName = null;
                            if (responseInfo1 != null) {
                                mediatedNetworkName = responseInfo1.getMediationAdapterClassName();
                            }

                            mInternalAdListener.onAdClick(mAdUnitId, definedPlacement, null, mediatedNetworkName, null, 0, null, 0d);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (mInternalAdListener != null) {
                            ResponseInfo responseInfo1 = null;
                            if (nativeAd != null) {
                                responseInfo1 = nativeAd.getResponseInfo();
                            }
                            String mediatedNetworkName = null;
                            if (responseInfo1 != null) {
                                mediatedNetworkName = responseInfo1.getMediationAdapterClassName();
                            }

                            // The show duration is measured from mShowingTimestamp, which the base
                            // listener sets when the impression is reported.
                            mInternalAdListener.onAdClosed(mAdUnitId, definedPlacement, null, mediatedNetworkName, null, 0, 0, null, 0D, getDuration(mShowingTimestamp));
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        ready = false;

                        if (mInternalAdListener != null) {
                            // The cost time is measured from mRequestTimestamp, which
                            // super.loadAdInternal set when this request started.
                            mInternalAdListener.onAdFailed(mAdUnitId, adError.getMessage(), definedPlacement, getDuration(mRequestTimestamp));
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        if (mInternalAdListener != null) {
                            ResponseInfo responseInfo1 = null;
                            if (nativeAd != null) {
                                responseInfo1 = nativeAd.getResponseInfo();
                            }
                            String mediatedNetworkName = null;
                            if (responseInfo1 != null) {
                                mediatedNetworkName = responseInfo1.getMediationAdapterClassName();
                            }

                            mInternalAdListener.onAdImpression(mAdUnitId, definedPlacement, null, mediatedNetworkName, null, 0, 0, null, 0d);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        if (mInternalAdListener != null) {
                            mInternalAdListener.onAdOpened();
                        }
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build().loadAd(new AdRequest.Builder().build());

        // super runs after loadAd has been issued; it sets the loading status and the request
        // timestamp and logs the request.
        super.loadAdInternal(definedPlacement);
    }

    @Override
    public void showAd(ViewGroup viewGroup) {
        // Shows without a placement.
        showAd(viewGroup, null);
    }

    @Override
    public void showAd(ViewGroup viewGroup, String definedPlacement) {
        // The checks run in this order: ad, binder, container. Each one logs the failed show
        // attempt through clientInvokingShowAd and stops; for "Ad Not Ready" the base class
        // appends the limitation text.
        if (nativeAd == null) {
            clientInvokingShowAd(definedPlacement, "Ad Not Ready");
            return;
        }

        if (mViewBinder == null) {
            clientInvokingShowAd(definedPlacement, "ViewBinder not set");
            return;
        }

        if (viewGroup == null) {
            clientInvokingShowAd(definedPlacement, "Ad Container Not Found");
            return;
        }

        // The memory limit is reported as a display failure, not through clientInvokingShowAd, so
        // no show attempt is logged for this case.
        if (OxRemoteConfigHelper.isMemoryLimitReached("native")) {
            AdEventLogger.logMemoryLimited("native", mAdUnitId, definedPlacement);
            reportDisplayFailed(definedPlacement, "Memory limit reached");
            return;
        }

        // A null error logs a successful show attempt before anything is rendered.
        clientInvokingShowAd(definedPlacement, null);

        nativeAdView = createAdView(mContext.getApplicationContext(), nativeAd);

        // The container is emptied so this ad's view is its only child.
        viewGroup.removeAllViews();

        viewGroup.addView(nativeAdView);

        nativeAdView.setVisibility(View.VISIBLE);

        // The ad stays in nativeAd but ready is cleared, so isReady reports false until the next
        // load. A second showAd with the same ad still passes the null check and renders it again.
        ready = false;

        // The base class stores the placement in mShowPlacement, which onPaidEvent reports revenue
        // against.
        super.showAd(viewGroup, definedPlacement);
    }

    /**
     * Runs on a successful load. The ad is stored before the listener is told, so code reacting to
     * onAdLoaded finds it in place.
     */
    private void onNativeAdLoaded(String definedPlacement, NativeAd nativeAd) {
        ready = true;

        this.nativeAd = nativeAd;

        nativeAd.setOnPaidEventListener(this::onPaidEvent);

        if (mInternalAdListener != null) {
            ResponseInfo responseInfo = nativeAd.getResponseInfo();
            String mediatedNetworkName = null;
            if (responseInfo != null) {
                mediatedNetworkName = responseInfo.getMediationAdapterClassName();
            }

            mInternalAdListener.onAdLoaded(mAdUnitId, definedPlacement, getDuration(mRequestTimestamp), null, mediatedNetworkName, null, 0, 0, null, 0d);
        }
    }

    /**
     * Revenue is tagged with the adapter class name, or "unknown" when there is no ad or no
     * response info. The placement is the one from the last showAd, or null if the ad was never
     * shown.
     */
    private void onPaidEvent(AdValue adValue) {
        String mediationAdapter = "unknown";
        if (nativeAd != null) {
            ResponseInfo responseInfo1 = nativeAd.getResponseInfo();
            if (responseInfo1 != null) {
                mediationAdapter = responseInfo1.getMediationAdapterClassName();
            }
        }
        AdRevenueReporter.reportAdMobRevenue(mAdUnitId, "native", mediationAdapter, adValue, mShowPlacement);
    }

    /**
     * Inflates the binder's layout inside a new NativeAdView and binds each asset whose view id is
     * found in it. A missing view just skips that asset, so a layout may leave out any of them.
     * mViewBinder must be set, which showAd checks first. setNativeAd is called last, after every
     * asset view has been registered.
     */
    public final NativeAdView createAdView(Context context, NativeAd nativeAd) {

        int layoutId = mViewBinder.getLayoutId();

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the LayoutParams of the layout's root element are not
        // applied.
        View contentView = mInflater.inflate(layoutId, null);

        NativeAdView adRootView = new NativeAdView(context);

        adRootView.addView(contentView);

        TextView titleView = adRootView.findViewById(mViewBinder.getTitleId());
        if (titleView != null) {
            titleView.setText(nativeAd.getHeadline());
            adRootView.setHeadlineView(titleView);
        }

        TextView bodyView = adRootView.findViewById(mViewBinder.getBodyId());
        if (bodyView != null) {
            bodyView.setText(nativeAd.getBody());
            adRootView.setBodyView(bodyView);
        }

        TextView actionView = adRootView.findViewById(mViewBinder.getActionId());
        if (actionView != null) {
            actionView.setText(nativeAd.getCallToAction());
            adRootView.setCallToActionView(actionView);
        }

        ImageView iconView = adRootView.findViewById(mViewBinder.getIconId());
        if (iconView != null) {
            // The icon view is registered even when the ad has no icon; it then keeps whatever
            // drawable the layout gave it.
            if (nativeAd.getIcon() != null) {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
            adRootView.setIconView(iconView);
        }

        // A plain placeholder view is replaced by a real MediaView; a null result leaves the media
        // view unset.
        View mediaView = adRootView.findViewById(mViewBinder.getMediaId());
        mediaView = wrapInMediaView(mediaView);
        if (mediaView != null) {
            adRootView.setMediaView((MediaView) mediaView);
        }

        ViewGroup starRatingView = adRootView.findViewById(mViewBinder.getStarRatingViewId());
        // A rating is shown only if the ad has one, the container exists and the value maps to a
        // drawable. For example, 4.2 gives drawableSecond and 3.0 gives null, and with null the
        // container is left as it is and not registered. The container's children are replaced by
        // one ImageView that reuses the container's own layout params.
        if (nativeAd.getStarRating() != null && starRatingView != null) {
            Drawable ratingDrawable = starRatingDrawable(nativeAd.getStarRating().floatValue());
            if (ratingDrawable != null) {
                ImageView starImageView = new ImageView(mContext.getApplicationContext());
                starImageView.setLayoutParams(starRatingView.getLayoutParams());
                starImageView.setImageDrawable(ratingDrawable);
                starRatingView.removeAllViews();
                starRatingView.addView(starImageView);
                adRootView.setStarRatingView(starRatingView);
            }
        }


        TextView advertiserView = adRootView.findViewById(mViewBinder.getAdvertiserId());
        // The advertiser view is bound only when the ad has an advertiser. Title, body and action,
        // by contrast, are set even when the ad's value is null.
        if (advertiserView != null && nativeAd.getAdvertiser() != null) {
            advertiserView.setText(nativeAd.getAdvertiser());
            adRootView.setAdvertiserView(advertiserView);
        }

        adRootView.setNativeAd(nativeAd);

        return adRootView;
    }

    /**
     * Returns null when there is no view and the view itself when it is already a MediaView.
     * Otherwise it hides the placeholder and inserts a new MediaView just after it in the same
     * parent, using the same layout params. The placeholder must have a ViewGroup parent, or the
     * cast and the insert fail.
     */
    public static MediaView wrapInMediaView(View view) {

        if (view == null) {
            // 无mediaView节点
            return null;
        }

        if (view instanceof MediaView) {
            return (MediaView) view;
        }

        Context context = view.getContext();
        ViewGroup.LayoutParams params = view.getLayoutParams();

        MediaView mediaView = new MediaView(context.getApplicationContext());

        ViewGroup superView = (ViewGroup) view.getParent();
        // Example: a placeholder at index 2 puts the MediaView at index 3, which keeps its place
        // in the layout order, with the hidden placeholder just before it.
        int index = superView.indexOfChild(view);
        view.setVisibility(View.GONE);
        superView.addView(mediaView, index + 1, params);

        return mediaView;
    }

    /**
     * Maps a rating to one of four drawables by threshold, checked from the top. For example, 5.0
     * gives drawableFourth, 4.7 drawableThird, 4.2 drawableSecond and 3.6 drawableFirst. Anything
     * below 3.5, including NaN, gives null.
     */
    public final Drawable starRatingDrawable(float starRatingValue) {
        if (starRatingValue >= 5f) {
            return mContext.getResources().getDrawable(R.drawable.drawableFourth);
        } else if (starRatingValue >= 4.5F) {
            return mContext.getResources().getDrawable(R.drawable.drawableThird);
        } else if (starRatingValue >= 4F) {
            return mContext.getResources().getDrawable(R.drawable.drawableSecond);
        } else if (starRatingValue >= 3.5F) {
            return mContext.getResources().getDrawable(R.drawable.drawableFirst);
        }
        return null;
    }

    /**
     * Sends a show failure to the internal listener with the adapter class name when an ad is
     * present. The duration is measured from the last request time.
     */
    public final void reportDisplayFailed(String definedPlacement, String errorInfo) {
        if (mInternalAdListener != null) {
            ResponseInfo responseInfo = null;
            if (nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }
            String mediatedNetworkName = null;
            if (responseInfo != null) {
                mediatedNetworkName = responseInfo.getMediationAdapterClassName();
            }

            mInternalAdListener.onAdShowFailed(mAdUnitId, errorInfo, definedPlacement, null, mediatedNetworkName, null, 0, null, getDuration(mRequestTimestamp));
        }
    }
}
